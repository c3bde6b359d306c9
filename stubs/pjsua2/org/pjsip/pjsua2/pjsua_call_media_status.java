// Stand-in for the pjsua2 library (not the real native library): the pjsua_call_media_status enum.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_ACTIVE,
    PJSUA_CALL_MEDIA_LOCAL_HOLD
}
