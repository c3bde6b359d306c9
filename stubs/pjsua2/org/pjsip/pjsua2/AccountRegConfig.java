// Stand-in for the pjsua2 library (not the real native library): an account's registration settings.
package org.pjsip.pjsua2;

public class AccountRegConfig {

    private String registrarUri = "";
    private long timeoutSec = 300;

    public AccountRegConfig() {
    }

    public void setRegistrarUri(String uri) {
        registrarUri = uri == null ? "" : uri;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setTimeoutSec(long sec) {
        timeoutSec = sec;
    }

    public long getTimeoutSec() {
        return timeoutSec;
    }
}
