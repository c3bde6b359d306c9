// Stand-in for the pjsua2 library (not the real native library): one call as the stand-in switch
// keeps it. Every method is called with StandInSwitch.LOCK held.
package org.pjsip.pjsua2;

final class SwitchCall {

    final int id;
    final pjsip_role_e role;
    final String remoteUri;
    final StringBuilder dtmf = new StringBuilder();

    /** The Call object the callbacks go to; null until an incoming call is bound. */
    Call owner;
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    /** -1 until CONFIRMED. */
    long confirmedMs = -1;
    long endMs;
    /** Null while the call has no media. */
    pjsua_call_media_status mediaStatus;
    AudioMedia audio;

    SwitchCall(pjsip_role_e role, String remoteUri) {
        this.id = StandInSwitch.nextCallId++;
        this.role = role;
        this.remoteUri = remoteUri;
        StandInSwitch.calls.add(this);
    }

    /** Changes the state without a callback. */
    void change(pjsip_inv_state s) {
        if (owner != null) {
            owner.delivering = null;
        }
        state = s;
        if (s == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            confirmedMs = System.currentTimeMillis();
            mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
            audio = new AudioMedia();
        } else if (s == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            endMs = System.currentTimeMillis();
            mediaStatus = null;
            if (audio != null) {
                audio.close();
                audio = null;
            }
        }
    }

    void setState(pjsip_inv_state s) {
        change(s);
        postState();
    }

    /** A 200 OK: CONNECTING now, CONFIRMED with active audio once the ACK is through. */
    void connect() {
        setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
        StandInSwitch.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInSwitch.LOCK) {
                    if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
                        postMedia();
                    }
                }
            }
        });
    }

    void end() {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    boolean isEnded() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    boolean isAnswered() {
        return state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
                || state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    }

    void setMediaStatus(pjsua_call_media_status status) {
        mediaStatus = status;
        postMedia();
    }

    /** The callback sees the call as it was at this change, even if it has changed again since. */
    private void postState() {
        final CallInfo info = new CallInfo(this);
        StandInSwitch.post(new Runnable() {
            @Override
            public void run() {
                Call c;
                synchronized (StandInSwitch.LOCK) {
                    c = owner;
                    if (c == null) {
                        return;
                    }
                    c.delivering = info;
                }
                try {
                    c.onCallState(new OnCallStateParam());
                } finally {
                    synchronized (StandInSwitch.LOCK) {
                        if (c.delivering == info) {
                            c.delivering = null;
                        }
                    }
                }
            }
        });
    }

    private void postMedia() {
        StandInSwitch.post(new Runnable() {
            @Override
            public void run() {
                Call c;
                synchronized (StandInSwitch.LOCK) {
                    c = owner;
                }
                if (c != null) {
                    c.onCallMediaState(new OnCallMediaStateParam());
                }
            }
        });
    }
}
