// Stand-in for the pjsua2 library (not the real native library): an incoming call's id.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {

    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
