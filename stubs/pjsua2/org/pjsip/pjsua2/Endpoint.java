// Stand-in for the pjsua2 library (not the real native library): the library endpoint.
package org.pjsip.pjsua2;

public class Endpoint {

    public Endpoint() {
    }

    /** Starts a fresh stand-in library; anything left from an earlier one is ended. */
    public void libCreate() throws Exception {
        StandInSwitch.reset();
        synchronized (StandInSwitch.LOCK) {
            StandInSwitch.libState = StandInSwitch.LIB_CREATED;
        }
    }

    public void libInit(EpConfig cfg) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            StandInSwitch.requireLib(StandInSwitch.LIB_CREATED, "libInit");
            StandInSwitch.libState = Math.max(StandInSwitch.libState, StandInSwitch.LIB_INITIALIZED);
        }
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        synchronized (StandInSwitch.LOCK) {
            StandInSwitch.requireLib(StandInSwitch.LIB_INITIALIZED, "transportCreate");
            if (type == null || cfg == null) {
                throw new Exception("transportCreate: no transport type or config");
            }
            if (cfg.getPort() < 0 || cfg.getPort() > 65535) {
                throw new Exception("transportCreate: bad port " + cfg.getPort());
            }
            return StandInSwitch.transports++;
        }
    }

    public void libStart() throws Exception {
        synchronized (StandInSwitch.LOCK) {
            StandInSwitch.requireLib(StandInSwitch.LIB_INITIALIZED, "libStart");
            StandInSwitch.libState = StandInSwitch.LIB_STARTED;
        }
    }

    /** Ends all calls and registrations of the stand-in switch. */
    public void libDestroy() throws Exception {
        StandInSwitch.reset();
    }

    public void delete() {
        synchronized (StandInSwitch.LOCK) {
            if (StandInSwitch.libState != StandInSwitch.LIB_NONE) {
                StandInSwitch.reset();
            }
        }
    }

    public AudDevManager audDevManager() {
        return StandInSwitch.audDevManager;
    }
}
