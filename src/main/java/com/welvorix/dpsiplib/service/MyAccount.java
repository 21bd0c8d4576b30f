package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The SIP account of the logged-in user: reports registration, takes incoming calls and passes
 * incoming messages on to DPSipService.
 */
public class MyAccount extends Account {
    @Override
    public void onRegState(OnRegStateParam prm) {
        DPLog.logInfo("MyAccount onRegState " + prm.getCode() + " " + prm.getReason() + " " + prm.getExpiration());
        MyApp.observer.onAccountError(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        DPLog.logInfo("MyAccount onIncomingCall " + prm.getCallId());
        MyCall call = new MyCall(this, prm.getCallId());
        MyApp.observer.onCallChanged(call);
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        DPLog.logInfo("MyAccount onInstantMessage from " + prm.getFromUri());
        DPSipService service = DPSipService.getInstance();
        if (service != null) {
            service.onInstantMessage(prm.getFromUri(), prm.getMsgBody());
        }
    }
}
