// Stand-in for the pjsua2 library (not the real native library): the pjmedia_type enum.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_NONE(0),
    PJMEDIA_TYPE_AUDIO(1),
    PJMEDIA_TYPE_VIDEO(2);

    private final int value;

    pjmedia_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }

    public static pjmedia_type swigToEnum(int value) {
        for (pjmedia_type e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        throw new IllegalArgumentException("No pjmedia_type with value " + value);
    }
}
