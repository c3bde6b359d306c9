// Stand-in for the pjsua2 library (not the real native library): an audio port of the
// conference bridge.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {

    // Guarded by StandInSwitch.LOCK.
    private boolean closed;

    public AudioMedia() {
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            if (sink == null || closed || sink.closed) {
                throw new Exception("startTransmit: media port is not available");
            }
        }
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        if (sink == null) {
            throw new Exception("stopTransmit: no sink");
        }
    }

    public static AudioMedia typecastFromMedia(Media m) {
        return m instanceof AudioMedia ? (AudioMedia) m : null;
    }

    /** The port is gone (call ended, recorder deleted): unusable. */
    void close() {
        synchronized (StandInSwitch.LOCK) {
            closed = true;
        }
    }
}
