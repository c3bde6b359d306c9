// Stand-in for the pjsua2 library (not the real native library): a snapshot of a call's info.
package org.pjsip.pjsua2;

public class CallInfo {

    private static final String[] STATE_TEXT = {
        "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"
    };

    private final int id;
    private final pjsip_role_e role;
    private final pjsip_inv_state state;
    private final String remoteUri;
    private final String localUri;
    private final TimeVal connectDuration;
    private final TimeVal totalDuration;
    private final CallMediaInfoVector media = new CallMediaInfoVector();
    private final pjsip_status_code lastStatusCode;
    private final String lastReason;

    /** Called with StandInSwitch.LOCK held. */
    CallInfo(SwitchCall c) {
        long until = c.isEnded() ? c.endMs : System.currentTimeMillis();
        id = c.id;
        role = c.role;
        state = c.state;
        remoteUri = c.remoteUri;
        localUri = c.localUri;
        connectDuration = TimeVal.ofMillis(c.confirmedMs < 0 ? 0 : until - c.confirmedMs);
        totalDuration = TimeVal.ofMillis(until - c.startMs);
        if (c.mediaStatus != null) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, c.mediaStatus, 0));
        }
        lastStatusCode = c.lastStatus;
        lastReason = c.lastReason;
    }

    public int getId() {
        return id;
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

    public String getLocalUri() {
        return localUri;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public TimeVal getTotalDuration() {
        return totalDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastReason() {
        return lastReason;
    }
}
