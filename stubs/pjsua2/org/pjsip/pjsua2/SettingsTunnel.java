// Stand-in for the pjsua2 library (not the real native library): the maker's tunnel settings.
// It keeps the values set; playRBT() tells whether a call is ringing (EARLY).
package org.pjsip.pjsua2;

public class SettingsTunnel {

    private static final int OVERHEAD = 60;

    private static double micLoudness;
    private static double speakerLoudness;
    private static int jitterAnalysis;
    private static String callerId = "";

    private SettingsTunnel() {
    }

    public static int playRBT() {
        synchronized (StandInSwitch.LOCK) {
            for (SwitchCall c : StandInSwitch.calls) {
                if (c.state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                    return 1;
                }
            }
            return 0;
        }
    }

    public static int getOverHead() {
        return OVERHEAD;
    }

    public static synchronized void setLoudnessValue(double mic, double speaker) {
        micLoudness = mic;
        speakerLoudness = speaker;
    }

    public static synchronized void setJitterAnalysis(int on) {
        jitterAnalysis = on;
    }

    public static synchronized void setCallerId(String id) {
        callerId = id;
    }

    public static synchronized double getMicLoudness() {
        return micLoudness;
    }

    public static synchronized double getSpeakerLoudness() {
        return speakerLoudness;
    }

    public static synchronized int getJitterAnalysis() {
        return jitterAnalysis;
    }

    public static synchronized String getCallerId() {
        return callerId;
    }
}
