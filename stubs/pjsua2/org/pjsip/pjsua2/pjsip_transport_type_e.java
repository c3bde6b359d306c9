// Stand-in for the pjsua2 library (not the real native library): the pjsip_transport_type_e enum.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP(1);

    private final int value;

    pjsip_transport_type_e(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    public static pjsip_transport_type_e swigToEnum(int value) {
        for (pjsip_transport_type_e e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No pjsip_transport_type_e with value " + value);
    }
}
