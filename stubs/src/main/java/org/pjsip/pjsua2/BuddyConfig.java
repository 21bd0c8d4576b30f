// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri = "";

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode c = node.readContainer("BuddyConfig");
        uri = c.readString("uri");
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode c = node.writeNewContainer("BuddyConfig");
        c.writeString("uri", uri);
    }
}
