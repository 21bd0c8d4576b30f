// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

/**
 * A peer of an account. Instant messages go to the door station of that SIP user (DoorStation).
 */
public class Buddy {
    private Account account = null;
    private BuddyConfig config = null;

    public void create(Account acc, BuddyConfig cfg) throws Exception {
        account = acc;
        config = cfg;
    }

    /**
     * Online while a door station with the buddy's user name is installed.
     */
    public BuddyInfo getInfo() throws Exception {
        if (account == null) {
            throw new Exception("getInfo: buddy not created");
        }
        boolean online = DoorStation.find(DoorStation.userOf(config.getUri())) != null;
        return new BuddyInfo(new PresenceStatus(online ? pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE
                : pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE, ""), pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE);
    }

    public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
        if (account == null) {
            throw new Exception("sendInstantMessage: buddy not created");
        }
        DoorStation.sendMessage(account, config.getUri(), prm.content);
    }

    public void delete() {
        account = null;
    }

    public void onBuddyState() {
    }
}
