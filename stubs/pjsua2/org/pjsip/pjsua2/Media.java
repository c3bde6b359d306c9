// Stand-in for the pjsua2 library (not the real native library): base class of media ports.
package org.pjsip.pjsua2;

public class Media {

    public Media() {
    }
}
