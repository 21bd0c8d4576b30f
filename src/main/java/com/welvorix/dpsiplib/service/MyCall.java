/*
 * Extends the pjsua2 Call to report call events to MyApp.observer and to connect call media to the
 * device. onCallState notifies the observer on every state change and, once the call is
 * disconnected, deletes the native call. onCallMediaState walks the call's media, connects each
 * usable audio stream both ways to the sound device and keeps the incoming video window. It then
 * notifies the observer. The static hangup id and pointer are shared by every instance, written by
 * setHangup and only logged here.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import java.io.Serializable;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class MyCall extends Call implements Serializable {

    private static final long serialVersionUID = -6470574927973900913L;

    /**
     * Set from the last audio stream found active or on remote hold; null until a media-state
     * callback finds one.
     */
    public AudioMedia audmedia;
    public VideoWindow vidWin;

    /**
     * Static, so the most recent setHangup on any call overwrites these for all calls.
     */
    private static long lastHangupCptr;
    private static int lastHangupId = -1;

    MyCall(MyAccount acc, int call_id) {
        super(acc, call_id);
        DPLog.logInfo("MyCall vidWin constructor " + call_id);
        vidWin = null;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        DPLog.logInfo("MyCall vidWin onCallState " + lastHangupId + " " + getId());
        MyApp.observer.onCallChanged(this);
        CallInfo ci = null;
        try {
            ci = getInfo();
            if (ci.getState() ==
                    pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                DPLog.logInfo("call hangup .....");
                /* Delete the call */
                dump(true, " ");
                DPLog.logInfo("call hangup1 .....");
                // Deleting releases the native call, so this object must not be used after the
                // disconnected state.
                this.delete();
            }
        } catch (Exception e) {
            // If getInfo fails the callback ends quietly; the observer was already told of the
            // change above.
            return;
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        DPLog.logInfo("MyCall vidWin===" + lastHangupCptr + " " + getCPtr(this) + " " + lastHangupId + " " + getId());
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            // Without call info nothing is wired and onCallConnected is not sent.
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() ==
                    pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() ==
                            pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() ==
                                    pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                // unfortunately, on Java too, the returned Media cannot be
                // downcasted to AudioMedia
                audmedia = AudioMedia.typecastFromMedia(getMedia(i));

                // connect audio media to sound device
                try {
                    // Capture into the call and call into playback give a two-way audio path; a
                    // failure is ignored so the loop and the observer call still run.
                    MyApp.endpoint.audDevManager().getCaptureDevMedia().
                            startTransmit(audmedia);
                    audmedia.startTransmit(MyApp.endpoint.audDevManager().
                            getPlaybackDevMedia());
                } catch (Exception e) {
                }

            } else if (cmi.getType() ==
                    pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                    cmi.getStatus() ==
                            pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE &&
                    cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID)
            {
                // Only an active video stream with a valid incoming window id replaces vidWin;
                // otherwise the earlier window, or null, stays.
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
            }
        }
        DPLog.logInfo("MyCall vidWin=" + vidWin);

        MyApp.observer.onCallConnected(this);
    }

    public void setHangup(int callid) {
        DPLog.logInfo("MyCall vidWin hangupid " + callid);
        lastHangupId = callid;
        lastHangupCptr = getCPtr(this);
    }
}
