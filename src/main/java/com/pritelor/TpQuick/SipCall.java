package com.pritelor.TpQuick;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

import app.log.AsyncLogger;

/**
 * A call of the SIP account. State changes go to SipService.observer; active audio is connected
 * to the sound device both ways.
 */
class SipCall extends Call {

    SipCall(SipAccount account, int callId) {
        super(account, callId);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        SipService.observer.notifyCallState(this);
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            CallInfo info = getInfo();
            AudDevManager devices = SipService.endpoint.audDevManager();
            for (int i = 0; i < info.getMedia().size(); i++) {
                CallMediaInfo media = info.getMedia().get(i);
                if (media.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
                        && media.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                    AudioMedia audio = AudioMedia.typecastFromMedia(getMedia(i));
                    audio.startTransmit(devices.getPlaybackDevMedia());
                    devices.getCaptureDevMedia().startTransmit(audio);
                }
            }
        } catch (Exception e) {
            AsyncLogger.instance.error("Call media: ", e);
        }
    }
}
