// Stand-in for the pjsua2 library (not the real native library): callback parameter (no fields used).
package org.pjsip.pjsua2;

public class OnCallStateParam {

    public OnCallStateParam() {
    }
}
