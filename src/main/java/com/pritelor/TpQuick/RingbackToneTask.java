package com.pritelor.TpQuick;

import android.media.AudioManager;
import android.media.ToneGenerator;

import org.pjsip.pjsua2.SettingsTunnel;

import app.log.AsyncLogger;

/**
 * Plays ringback while MainActivity.earlyStateHandled holds and SettingsTunnel.playRBT() returns
 * 1. Each cycle plays two 500 ms tones followed by 1000 ms of silence, for 2000 ms in total. Any
 * other value, or an interrupt, ends the loop.
 */
class RingbackToneTask implements Runnable {
    ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
            ToneGenerator.MAX_VOLUME);

    public RingbackToneTask() {

    }

    @Override
    public void run() {
        try {
            while (MainActivity.earlyStateHandled && true) {
                int value = SettingsTunnel.playRBT();
                AsyncLogger.instance.info("Value is " + value);
                if (value == 1) {
                    this.tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    Thread.sleep(500);
                    this.tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    Thread.sleep(500 + 1000);
                } else break;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
