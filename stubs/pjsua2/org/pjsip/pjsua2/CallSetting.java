// Stand-in for the pjsua2 library (not the real native library): stream counts of a call.
package org.pjsip.pjsua2;

public class CallSetting {

    public CallSetting() {
    }

    public void setAudioCount(long count) {
    }

    public void setVideoCount(long count) {
    }
}
