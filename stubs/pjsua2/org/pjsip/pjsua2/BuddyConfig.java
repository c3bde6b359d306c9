// Stand-in for the pjsua2 library (not the real native library): a buddy's settings, readable
// from and writable to a ContainerNode under "BuddyConfig".
package org.pjsip.pjsua2;

public class BuddyConfig {

    private String uri = "";

    public BuddyConfig() {
    }

    public void setUri(String uri) {
        this.uri = uri == null ? "" : uri;
    }

    public String getUri() {
        return uri;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode n = node.readContainer("BuddyConfig");
        setUri(n.readString("uri"));
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode n = node.writeNewContainer("BuddyConfig");
        n.writeString("uri", uri);
    }
}
