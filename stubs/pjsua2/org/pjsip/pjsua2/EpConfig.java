// Stand-in for the pjsua2 library (not the real native library): endpoint settings (none used).
package org.pjsip.pjsua2;

public class EpConfig {

    public EpConfig() {
    }
}
