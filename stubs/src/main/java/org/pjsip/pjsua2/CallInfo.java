// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

/**
 * A snapshot of a call, taken by Call.getInfo.
 */
public class CallInfo {
    private final pjsip_inv_state state;
    private final String lastReason;
    private final String remoteUri;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, String lastReason, String remoteUri, CallMediaInfoVector media) {
        this.state = state;
        this.lastReason = lastReason;
        this.remoteUri = remoteUri;
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    /**
     * The state as pjsip names it: CALLING, INCOMING, EARLY, CONNECTING, CONFIRMED, ...
     */
    public String getStateText() {
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    /**
     * Reason phrase of the last status, e.g. "Busy Here" or "Normal call clearing".
     */
    public String getLastReason() {
        return lastReason;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
