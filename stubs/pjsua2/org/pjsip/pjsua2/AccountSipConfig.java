// Stand-in for the pjsua2 library (not the real native library): an account's SIP settings.
package org.pjsip.pjsua2;

public class AccountSipConfig {

    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public AccountSipConfig() {
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}
