// Stand-in for the pjsua2 library (not the real native library): transport settings.
package org.pjsip.pjsua2;

public class TransportConfig {

    private long port;

    public TransportConfig() {
    }

    public void setPort(long port) {
        this.port = port;
    }

    public long getPort() {
        return port;
    }
}
