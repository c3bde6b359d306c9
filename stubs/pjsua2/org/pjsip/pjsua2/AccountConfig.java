// Stand-in for the pjsua2 library (not the real native library): an account's settings,
// readable from and writable to a ContainerNode under "AccountConfig".
package org.pjsip.pjsua2;

public class AccountConfig {

    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public AccountConfig() {
    }

    public void setIdUri(String uri) {
        idUri = uri == null ? "" : uri;
    }

    public String getIdUri() {
        return idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode n = node.readContainer("AccountConfig");
        setIdUri(n.readString("idUri"));
        ContainerNode reg = n.readContainer("regConfig");
        regConfig.setRegistrarUri(reg.readString("registrarUri"));
        regConfig.setTimeoutSec(reg.readInt("timeoutSec"));
        ContainerNode creds = n.readContainer("sipConfig").readArray("authCreds");
        AuthCredInfoVector v = sipConfig.getAuthCreds();
        v.clear();
        while (creds.hasUnread()) {
            ContainerNode c = creds.readContainer("AuthCredInfo");
            v.add(new AuthCredInfo(c.readString("scheme"), c.readString("realm"), c.readString("username"),
                    c.readInt("dataType"), c.readString("data")));
        }
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode n = node.writeNewContainer("AccountConfig");
        n.writeString("idUri", idUri);
        ContainerNode reg = n.writeNewContainer("regConfig");
        reg.writeString("registrarUri", regConfig.getRegistrarUri());
        reg.writeInt("timeoutSec", (int) regConfig.getTimeoutSec());
        ContainerNode creds = n.writeNewContainer("sipConfig").writeNewArray("authCreds");
        AuthCredInfoVector v = sipConfig.getAuthCreds();
        for (int i = 0; i < v.size(); i++) {
            AuthCredInfo a = v.get(i);
            ContainerNode c = creds.writeNewContainer("AuthCredInfo");
            c.writeString("scheme", a.getScheme());
            c.writeString("realm", a.getRealm());
            c.writeString("username", a.getUsername());
            c.writeInt("dataType", a.getDataType());
            c.writeString("data", a.getData());
        }
    }

    /** The snapshot an account keeps, so later edits do not count. */
    AccountConfig copy() {
        AccountConfig c = new AccountConfig();
        c.setIdUri(idUri);
        c.regConfig.setRegistrarUri(regConfig.getRegistrarUri());
        c.regConfig.setTimeoutSec(regConfig.getTimeoutSec());
        for (int i = 0; i < sipConfig.getAuthCreds().size(); i++) {
            c.sipConfig.getAuthCreds().add(sipConfig.getAuthCreds().get(i));
        }
        return c;
    }
}
