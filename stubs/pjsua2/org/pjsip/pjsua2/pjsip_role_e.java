// Stand-in for the pjsua2 library (not the real native library): the pjsip_role_e enum.
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC,
    PJSIP_ROLE_UAS
}
