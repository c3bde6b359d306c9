// Stand-in for the pjsua2 library (not the real native library): a call of an account on the
// stand-in switch. State and media callbacks come on the stand-in thread.
package org.pjsip.pjsua2;

import java.util.regex.Pattern;

public class Call {

    private static final Pattern SIP_URI = Pattern.compile("sip:[A-Za-z0-9*#+]+@[A-Za-z0-9.-]+(:[0-9]+)?");
    private static final Pattern DTMF = Pattern.compile("[0-9A-Da-d*#]+");

    private final Account account;
    // Guarded by StandInSwitch.LOCK.
    private SwitchCall leg;
    /** While onCallState runs: the info of the change it reports. */
    CallInfo delivering;

    /** callId -1 makes a new outgoing call; otherwise binds to the switch's call with that id. */
    public Call(Account acc, int callId) {
        account = acc;
        if (callId >= 0) {
            synchronized (StandInSwitch.LOCK) {
                leg = StandInSwitch.findCall(callId);
                if (leg != null) {
                    leg.owner = this;
                }
            }
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            StandInSwitch.requireLib(StandInSwitch.LIB_INITIALIZED, "makeCall");
            if (leg != null) {
                throw new Exception("makeCall: the call was already made");
            }
            if (dstUri == null || !SIP_URI.matcher(dstUri).matches()) {
                throw new Exception("makeCall: invalid URI " + dstUri);
            }
            if (account == null || !account.isRegistered()) {
                throw new Exception("makeCall: the account is not registered");
            }
            leg = new SwitchCall(pjsip_role_e.PJSIP_ROLE_UAC, dstUri);
            leg.owner = this;
            leg.setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
            final SwitchCall c = leg;
            StandInSwitch.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (StandInSwitch.LOCK) {
                        if (c.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                            c.setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
                        }
                    }
                }
            }, StandInSwitch.NETWORK_DELAY_MS);
        }
    }

    /** 180 keeps an incoming call ringing, 2xx connects it, 3xx and up reject it. */
    public void answer(CallOpParam prm) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            SwitchCall c = requireLeg("answer");
            if (c.role != pjsip_role_e.PJSIP_ROLE_UAS || (c.state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                    && c.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
                throw new Exception("answer: not a ringing incoming call");
            }
            pjsip_status_code code = statusOf(prm, pjsip_status_code.PJSIP_SC_OK);
            if (code.swigValue() < 200) {
                if (code == pjsip_status_code.PJSIP_SC_RINGING && c.state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                    c.setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
                }
            } else if (code.swigValue() < 300) {
                c.connect();
            } else {
                c.end();
            }
        }
    }

    /** Ends the call in any state. */
    public void hangup(CallOpParam prm) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            requireLeg("hangup").end();
        }
    }

    public void setHold(CallOpParam prm) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            requireConfirmed("setHold").setMediaStatus(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
        }
    }

    /** Re-INVITE: with the PJSUA_CALL_UNHOLD flag it takes the call off hold. */
    public void reinvite(CallOpParam prm) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            SwitchCall c = requireConfirmed("reinvite");
            if ((prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0) {
                c.setMediaStatus(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            }
        }
    }

    public void dialDtmf(String digits) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            SwitchCall c = requireConfirmed("dialDtmf");
            if (digits == null || !DTMF.matcher(digits).matches()) {
                throw new Exception("dialDtmf: invalid digits " + digits);
            }
            c.dtmf.append(digits);
        }
    }

    public CallInfo getInfo() throws Exception {
        synchronized (StandInSwitch.LOCK) {
            SwitchCall c = requireLeg("getInfo");
            if (delivering != null && StandInSwitch.onWorker()) {
                return delivering;
            }
            return new CallInfo(c);
        }
    }

    /** The call's audio port while it has media (index 0), else null. */
    public Media getMedia(long medIdx) {
        synchronized (StandInSwitch.LOCK) {
            return leg != null && medIdx == 0 ? leg.audio : null;
        }
    }

    /** Unbinds this object; a call still going is ended without further callbacks. */
    public void delete() {
        synchronized (StandInSwitch.LOCK) {
            if (leg != null && leg.owner == this) {
                leg.owner = null;
                leg.end();
            }
            leg = null;
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private SwitchCall requireLeg(String what) throws Exception {
        if (leg == null) {
            throw new Exception(what + ": no such call");
        }
        return leg;
    }

    private SwitchCall requireConfirmed(String what) throws Exception {
        SwitchCall c = requireLeg(what);
        if (c.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new Exception(what + ": the call is not confirmed");
        }
        return c;
    }

    private static pjsip_status_code statusOf(CallOpParam prm, pjsip_status_code fallback) {
        return prm == null || prm.getStatusCode() == null ? fallback : prm.getStatusCode();
    }
}
