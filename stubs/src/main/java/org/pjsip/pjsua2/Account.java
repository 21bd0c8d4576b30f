// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

/**
 * A SIP account. Registration always succeeds at the in-process registrar (DoorStation); the
 * callbacks arrive on the main thread.
 */
public class Account {
    AccountConfig config = null;
    boolean valid = false;

    public void create(AccountConfig cfg) throws Exception {
        if (!Endpoint.isStarted()) {
            throw new Exception("create: library not started");
        }
        config = cfg;
        valid = true;
        DoorStation.register(this, true);
    }

    public void setRegistration(boolean renew) throws Exception {
        if (!valid) {
            throw new Exception("setRegistration: account not created");
        }
        DoorStation.register(this, renew);
    }

    /**
     * Drops the account and its calls without further callbacks.
     */
    public void delete() {
        if (valid) {
            valid = false;
            DoorStation.unregister(this);
        }
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }
}
