// Stand-in for the pjsua2 library (not the real native library): the far side of the stand-in
// switch, driven by tests and runs. "The current call" is the newest call not yet ended.
package org.pjsip.pjsua2;

public final class Peer {

    private Peer() {
    }

    /** Answers the current outgoing call: CONNECTING, then CONFIRMED with audio. */
    public static void answer() {
        synchronized (StandInSwitch.LOCK) {
            SwitchCall c = current();
            if (c == null || c.role != pjsip_role_e.PJSIP_ROLE_UAC || c.isAnswered()) {
                throw new IllegalStateException("no outgoing call waiting for an answer");
            }
            c.connect();
        }
    }

    /** Hangs up the current call from the far end. */
    public static void hangup() {
        synchronized (StandInSwitch.LOCK) {
            SwitchCall c = current();
            if (c == null) {
                throw new IllegalStateException("no call to hang up");
            }
            c.end();
        }
    }

    /** Calls the registered account from fromNumber; returns the new call id. */
    public static int ringIncoming(String fromNumber) {
        final Account acc;
        final int id;
        synchronized (StandInSwitch.LOCK) {
            acc = registeredAccount();
            String local = acc.idUri();
            SwitchCall c = new SwitchCall(pjsip_role_e.PJSIP_ROLE_UAS, uriOf(fromNumber, local));
            c.change(pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
            id = c.id;
        }
        StandInSwitch.post(new Runnable() {
            @Override
            public void run() {
                acc.onIncomingCall(new OnIncomingCallParam(id));
            }
        });
        return id;
    }

    /** Sends a text/plain message from fromNumber to the registered account. */
    public static void sendMessage(String fromNumber, final String body) {
        final Account acc;
        final String from;
        final String to;
        synchronized (StandInSwitch.LOCK) {
            acc = registeredAccount();
            to = acc.idUri();
            from = uriOf(fromNumber, to);
        }
        StandInSwitch.post(new Runnable() {
            @Override
            public void run() {
                acc.onInstantMessage(new OnInstantMessageParam(from, to, "<" + from + ">", "text/plain", body));
            }
        });
    }

    /** The DTMF digits the app sent on the newest call (ended or not). */
    public static String dtmfReceived() {
        synchronized (StandInSwitch.LOCK) {
            int n = StandInSwitch.calls.size();
            return n == 0 ? "" : StandInSwitch.calls.get(n - 1).dtmf.toString();
        }
    }

    /** Info of the current call, or null when there is none. */
    public static CallInfo currentCall() {
        synchronized (StandInSwitch.LOCK) {
            SwitchCall c = current();
            return c == null ? null : new CallInfo(c);
        }
    }

    /** Waits until the callbacks due now have run (not the delayed ones, e.g. 180 Ringing). */
    public static void sync() throws InterruptedException {
        StandInSwitch.flush();
    }

    private static SwitchCall current() {
        for (int i = StandInSwitch.calls.size() - 1; i >= 0; i--) {
            SwitchCall c = StandInSwitch.calls.get(i);
            if (!c.isEnded()) {
                return c;
            }
        }
        return null;
    }

    private static Account registeredAccount() {
        for (int i = StandInSwitch.accounts.size() - 1; i >= 0; i--) {
            if (StandInSwitch.accounts.get(i).isRegistered()) {
                return StandInSwitch.accounts.get(i);
            }
        }
        throw new IllegalStateException("no registered account");
    }

    /** sip:<number>@<host of the account's id URI>. */
    private static String uriOf(String number, String accountUri) {
        if (number == null || number.isEmpty()) {
            throw new IllegalArgumentException("no caller number");
        }
        String host = accountUri.substring(accountUri.indexOf('@') + 1);
        if (host.startsWith("sip:")) {
            host = host.substring(4);
        }
        int end = host.indexOf(':');
        if (end >= 0) {
            host = host.substring(0, end);
        }
        return "sip:" + number + "@" + host;
    }
}
