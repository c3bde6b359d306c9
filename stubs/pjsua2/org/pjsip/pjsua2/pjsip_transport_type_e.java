// Stand-in for the pjsua2 library (not the real native library): the pjsip_transport_type_e enum.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP
}
