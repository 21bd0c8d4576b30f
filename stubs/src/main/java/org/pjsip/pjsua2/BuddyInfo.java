// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

public class BuddyInfo {
    private final PresenceStatus presStatus;
    private final pjsip_evsub_state subState;

    BuddyInfo(PresenceStatus presStatus, pjsip_evsub_state subState) {
        this.presStatus = presStatus;
        this.subState = subState;
    }

    public PresenceStatus getPresStatus() {
        return presStatus;
    }

    public pjsip_evsub_state getSubState() {
        return subState;
    }
}
