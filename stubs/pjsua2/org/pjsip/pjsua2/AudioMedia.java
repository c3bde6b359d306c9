// Stand-in for the pjsua2 library (not the real native library): an audio port of the
// conference bridge. Transmissions are tracked both ways, so a sink knows its sources.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {

    // Guarded by StandInSwitch.LOCK.
    private final List<AudioMedia> sources = new ArrayList<AudioMedia>();
    private final List<AudioMedia> sinks = new ArrayList<AudioMedia>();
    private boolean closed;

    public AudioMedia() {
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            if (sink == null || closed || sink.closed) {
                throw new Exception("startTransmit: media port is not available");
            }
            if (!sinks.contains(sink)) {
                sinks.add(sink);
                sink.sources.add(this);
            }
        }
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        if (sink == null) {
            throw new Exception("stopTransmit: no sink");
        }
        synchronized (StandInSwitch.LOCK) {
            sinks.remove(sink);
            sink.sources.remove(this);
        }
    }

    public static AudioMedia typecastFromMedia(Media m) {
        return m instanceof AudioMedia ? (AudioMedia) m : null;
    }

    /** How many ports transmit into this one (for runs and tests). */
    public int getSourceCount() {
        synchronized (StandInSwitch.LOCK) {
            return sources.size();
        }
    }

    void detachAll() {
        synchronized (StandInSwitch.LOCK) {
            for (AudioMedia sink : sinks) {
                sink.sources.remove(this);
            }
            for (AudioMedia source : sources) {
                source.sinks.remove(this);
            }
            sinks.clear();
            sources.clear();
        }
    }

    /** The port is gone (call ended, recorder deleted): detached and unusable. */
    void close() {
        synchronized (StandInSwitch.LOCK) {
            detachAll();
            closed = true;
        }
    }
}
