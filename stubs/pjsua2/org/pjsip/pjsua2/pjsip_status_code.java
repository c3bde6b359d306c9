// Stand-in for the pjsua2 library (not the real native library): the SIP status codes it uses.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_RINGING(180, "Ringing"),
    PJSIP_SC_OK(200, "OK"),
    PJSIP_SC_UNAUTHORIZED(401, "Unauthorized"),
    PJSIP_SC_BUSY_HERE(486, "Busy Here"),
    PJSIP_SC_DECLINE(603, "Decline");

    private final int value;
    private final String reason;

    pjsip_status_code(int value, String reason) {
        this.value = value;
        this.reason = reason;
    }

    public int swigValue() {
        return value;
    }

    /** The reason phrase the stand-in switch sends with this code. */
    String reason() {
        return reason;
    }
}
