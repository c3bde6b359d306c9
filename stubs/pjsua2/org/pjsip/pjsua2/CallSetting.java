// Stand-in for the pjsua2 library (not the real native library): stream counts and flags of a call.
package org.pjsip.pjsua2;

public class CallSetting {

    private long flag;

    public CallSetting() {
    }

    public void setFlag(long value) {
        flag = value;
    }

    public long getFlag() {
        return flag;
    }

    public void setAudioCount(long count) {
    }

    public void setVideoCount(long count) {
    }
}
