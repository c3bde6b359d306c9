// Stand-in for the pjsua2 library (not the real native library): stream counts of a call.
package org.pjsip.pjsua2;

public class CallSetting {

    private long audioCount = 1;
    private long videoCount;

    public CallSetting() {
    }

    public void setAudioCount(long count) {
        audioCount = count;
    }

    public long getAudioCount() {
        return audioCount;
    }

    public void setVideoCount(long count) {
        videoCount = count;
    }

    public long getVideoCount() {
        return videoCount;
    }
}
