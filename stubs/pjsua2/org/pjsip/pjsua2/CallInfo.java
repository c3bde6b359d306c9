// Stand-in for the pjsua2 library (not the real native library): a snapshot of a call's info.
package org.pjsip.pjsua2;

public class CallInfo {

    private static final String[] STATE_TEXT = {
        "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"
    };

    private final pjsip_role_e role;
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final TimeVal connectDuration;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    /** Called with StandInSwitch.LOCK held. */
    CallInfo(SwitchCall c) {
        long until = c.isEnded() ? c.endMs : System.currentTimeMillis();
        role = c.role;
        state = c.state;
        remoteUri = c.remoteUri;
        connectDuration = TimeVal.ofMillis(c.confirmedMs < 0 ? 0 : until - c.confirmedMs);
        if (c.mediaStatus != null) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, c.mediaStatus));
        }
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return STATE_TEXT[state.swigValue()];
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
