// Stand-in for the pjsua2 library (not the real native library): the pjsip_role_e enum.
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    public static pjsip_role_e swigToEnum(int value) {
        for (pjsip_role_e e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No pjsip_role_e with value " + value);
    }
}
