// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public String getIdUri() {
        return idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode c = node.readContainer("AccountConfig");
        idUri = c.readString("idUri");
        regConfig.setRegistrarUri(c.readString("registrarUri"));
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode c = node.writeNewContainer("AccountConfig");
        c.writeString("idUri", idUri);
        c.writeString("registrarUri", regConfig.getRegistrarUri());
    }
}
