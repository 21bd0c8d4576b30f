// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

/**
 * A call between an account and a door station (DoorStation). State and media changes arrive
 * through onCallState / onCallMediaState on the main thread.
 */
public class Call {
    private static long lastCPtr = 0;

    private final long cPtr;
    final Account account;
    final AudioMedia audioMedia = new AudioMedia("call audio");
    int id;
    String remoteUri = "";
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    String lastReason = "";
    boolean mediaActive = false;
    boolean deleted = false;

    /**
     * callId is INVALID_ID for a new outgoing call, or the id given by onIncomingCall.
     */
    public Call(Account acc, int callId) {
        cPtr = ++lastCPtr;
        account = acc;
        id = callId;
        if (callId != pjsua2.INVALID_ID) {
            DoorStation.bindIncoming(this, callId);
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (deleted || state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new Exception("makeCall: call object already used");
        }
        DoorStation.placeCall(this, dstUri);
    }

    /**
     * 180 rings, 200 (or no code) answers, any other code rejects.
     */
    public void answer(CallOpParam prm) throws Exception {
        DoorStation.answer(this, prm.statusCode);
    }

    public void hangup(CallOpParam prm) throws Exception {
        DoorStation.hangup(this, prm.statusCode);
    }

    public CallInfo getInfo() throws Exception {
        if (deleted) {
            throw new Exception("getInfo: call deleted");
        }
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (mediaActive) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, pjsua2.INVALID_ID));
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_VIDEO,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, id));
        }
        return new CallInfo(state, lastReason, remoteUri, media);
    }

    public int getId() {
        return id;
    }

    /**
     * Index 0 is the audio stream while media is active; the video stream has no audio port.
     */
    public Media getMedia(long medIdx) {
        return mediaActive && medIdx == 0 ? audioMedia : null;
    }

    public String dump(boolean withMedia, String indent) throws Exception {
        CallInfo info = getInfo();
        String text = "Call " + id + " to " + remoteUri + ": " + info.getStateText() + " " + lastReason;
        if (withMedia) {
            text += "\n" + indent + "media " + (mediaActive ? "audio+video active" : "none");
        }
        return text;
    }

    /**
     * Hangs up a call that is still going, without callbacks.
     */
    public void delete() {
        if (!deleted) {
            deleted = true;
            DoorStation.callDeleted(this);
        }
    }

    protected static long getCPtr(Call obj) {
        return obj == null ? 0 : obj.cPtr;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    void changeState(pjsip_inv_state newState, String reason) {
        state = newState;
        lastReason = reason;
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            mediaActive = false;
        }
        Endpoint.log("call " + id + " state " + newState + " " + reason);
        if (!deleted) {
            onCallState(new OnCallStateParam());
        }
    }

    void changeMedia() {
        mediaActive = true;
        Endpoint.log("call " + id + " media active");
        if (!deleted) {
            onCallMediaState(new OnCallMediaStateParam());
        }
    }
}
