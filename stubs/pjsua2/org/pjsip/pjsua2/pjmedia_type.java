// Stand-in for the pjsua2 library (not the real native library): the pjmedia_type enum.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO
}
