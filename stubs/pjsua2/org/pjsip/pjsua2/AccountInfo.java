// Stand-in for the pjsua2 library (not the real native library): an account's registration info.
package org.pjsip.pjsua2;

public class AccountInfo {

    private final String uri;
    private final boolean regIsActive;
    private final pjsip_status_code regStatus;
    private final long regExpiresSec;

    AccountInfo(String uri, boolean regIsActive, pjsip_status_code regStatus, long regExpiresSec) {
        this.uri = uri;
        this.regIsActive = regIsActive;
        this.regStatus = regStatus;
        this.regExpiresSec = regExpiresSec;
    }

    public String getUri() {
        return uri;
    }

    public boolean getRegIsActive() {
        return regIsActive;
    }

    /** Null until the switch has answered a registration. */
    public pjsip_status_code getRegStatus() {
        return regStatus;
    }

    public long getRegExpiresSec() {
        return regExpiresSec;
    }
}
