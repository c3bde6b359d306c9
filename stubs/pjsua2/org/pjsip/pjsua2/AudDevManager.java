// Stand-in for the pjsua2 library (not the real native library): the sound device's two ports.
package org.pjsip.pjsua2;

public class AudDevManager {

    AudDevManager() {
    }

    public AudioMedia getCaptureDevMedia() throws Exception {
        StandInSwitch.requireLib(StandInSwitch.LIB_CREATED, "getCaptureDevMedia");
        return StandInSwitch.captureDev;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        StandInSwitch.requireLib(StandInSwitch.LIB_CREATED, "getPlaybackDevMedia");
        return StandInSwitch.playbackDev;
    }
}
