// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }
}
