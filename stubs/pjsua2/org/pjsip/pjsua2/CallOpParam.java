// Stand-in for the pjsua2 library (not the real native library): parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {

    private final CallSetting opt;
    private pjsip_status_code statusCode;

    public CallOpParam() {
        opt = new CallSetting();
    }

    public CallOpParam(boolean useDefaultCallSetting) {
        this();
    }

    public CallSetting getOpt() {
        return opt;
    }

    public void setStatusCode(pjsip_status_code code) {
        statusCode = code;
    }

    /** Null when not set. */
    public pjsip_status_code getStatusCode() {
        return statusCode;
    }
}
