/*
 * Records one SIP call's audio to a WAV file in the app's external files directory, named after
 * the dialled number and the time in milliseconds. The constructor creates the empty file and a
 * recorder object. start then connects the capture device media and the call's audio media to that
 * recorder, and stop disconnects both and releases the recorder. stop uses the media fields that
 * start sets, so start must run first.
 */
package com.pritelor.TpQuick;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.CallMediaInfoVector;

import app.log.AsyncLogger;
import com.pritelor.utils.RecordCleanupThread;

public class CallRecorder {

	private String filePath = null;
	private AudioMediaRecorder recorder;
	private AudioMedia captureMedia = null;
	AudioMedia playbackMedia = null;
	


	private boolean recording=false;

	private Context context;
	private SipCall call;
	
	
	
	public CallRecorder(Context ctx, SipCall c, String toNumber) {
		super();
		this.context = ctx;
		this.call = c;
		
		// For number 100 the name is 100_ followed by the current milliseconds and .wav, so each
		// recorder built at a different millisecond gets its own file.
		String fl = toNumber + "_" + System.currentTimeMillis() + ".wav";
		filePath = context.getExternalFilesDir(null) + File.separator + fl;
		
		
		try {

			AsyncLogger.instance.info(4,"CallRecording","creating file");

			File file = new File(filePath);

			file.createNewFile();
		} catch (Exception e) {
			AsyncLogger.instance.info(4,"CallRecording",e);
		}
		
		
		recorder = new AudioMediaRecorder();



	}
	
	
	public boolean isRecording() {
		return recording;
	}


	


	public void start() {

		AsyncLogger.instance.info(4,"CallRecording","start recording");

		// A cleanup thread is started with each recording and runs alongside it.
		RecordCleanupThread rcl = new RecordCleanupThread(context);
		rcl.start();
		
	
		try {

			captureMedia = SipService.endpoint.audDevManager().getCaptureDevMedia();
			
			AsyncLogger.instance.info(4,"CallRecording","creating recorder");

			recorder.createRecorder(filePath);
			
			AsyncLogger.instance.info(4,"CallRecording","starting outgoing media transmission");

			// Feeds the capture device into the recorder, which records the local side of the
			// call.
			captureMedia.startTransmit(recorder);

		} catch (Exception e) {
			Log.e("CallRecording", e.getMessage());
			e.printStackTrace();
		}
		
		
		
		
		AsyncLogger.instance.info(4,"CallRecording","getting incoming media");

		
		try {
			CallMediaInfoVector cmiv = call.getInfo().getMedia();

			AsyncLogger.instance.info(4,"CallRecording","CallMediaInfoVector size: "+cmiv.size());

			
			// playbackMedia ends up as the media at the highest index, and that media is the one
			// connected to the recorder.
			for (int i = 0; i < cmiv.size(); i++) {
				playbackMedia = AudioMedia.typecastFromMedia(call.getMedia(i));
			}
			
			
			AsyncLogger.instance.info(4,"CallRecording","starting incoming media transmission");

			playbackMedia.startTransmit(recorder);
		} catch (Exception e) {
			Log.e("CallRecording", e.getMessage());
			e.printStackTrace();
		}
		
		
		
		
		
		recording = true;

		return;


	}
	
	
	public void stop() {

		AsyncLogger.instance.info(4,"CallRecording","stop recording");

		try {
			captureMedia.stopTransmit(recorder);
		} catch (Exception e) {
			Log.e("CallRecording", e.getMessage());
			e.printStackTrace();
		}
		
		try {
			playbackMedia.stopTransmit(recorder);
		} catch (Exception e) {
			Log.e("CallRecording", e.getMessage());
			e.printStackTrace();
		}
		
		// Releases the native recorder, so one instance serves a single start/stop cycle.
		recorder.delete();
		recording = false;

		return;

	}

}
