package com.welvorix.dpsiplib.service;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.pjsua2;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the pjsua2 endpoint, the account and the buddies used to send messages.
 */
public class MyApp {
    public static Endpoint endpoint = null;
    public static MyAppObserver observer = null;

    private MyAccount account = null;
    private final Map<String, MyBuddy> buddies = new HashMap<>();
    private final MyLogWriter logWriter = new MyLogWriter();

    public void init(MyAppObserver obs) throws Exception {
        observer = obs;
        endpoint = new Endpoint();
        endpoint.libCreate();
        EpConfig epConfig = new EpConfig();
        epConfig.getLogConfig().setWriter(logWriter);
        endpoint.libInit(epConfig);
        endpoint.libStart();
    }

    /**
     * Replaces any previous account with "sip:username@server" registered at "sip:server".
     */
    public void login(String username, String server) throws Exception {
        removeAccount();
        AccountConfig config = new AccountConfig();
        config.setIdUri("sip:" + username + "@" + server);
        config.getRegConfig().setRegistrarUri("sip:" + server);
        account = new MyAccount();
        account.create(config);
    }

    public boolean relogin() {
        if (account == null) {
            return false;
        }
        try {
            account.setRegistration(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean logout() {
        if (account == null) {
            return false;
        }
        removeAccount();
        return true;
    }

    public MyCall makeCall(String uri) throws Exception {
        if (account == null) {
            throw new Exception("makeCall: not logged in");
        }
        MyCall call = new MyCall(account, pjsua2.INVALID_ID);
        call.makeCall(uri, new CallOpParam(true));
        return call;
    }

    public boolean sendMessage(String uri, String payload) {
        if (account == null) {
            return false;
        }
        try {
            MyBuddy buddy = buddies.get(uri);
            if (buddy == null) {
                BuddyConfig config = new BuddyConfig();
                config.setUri(uri);
                buddy = new MyBuddy(config);
                buddy.create(account, config);
                buddies.put(uri, buddy);
            }
            SendInstantMessageParam prm = new SendInstantMessageParam();
            prm.setContent(payload);
            buddy.sendInstantMessage(prm);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void deinit() {
        removeAccount();
        if (endpoint != null) {
            try {
                endpoint.libDestroy();
            } catch (Exception e) {
            }
            endpoint.delete();
            endpoint = null;
        }
    }

    private void removeAccount() {
        for (MyBuddy buddy : buddies.values()) {
            buddy.delete();
        }
        buddies.clear();
        if (account != null) {
            account.delete();
            account = null;
        }
    }
}
