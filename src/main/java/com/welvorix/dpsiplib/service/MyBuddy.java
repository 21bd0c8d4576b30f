/*
 * Wraps a pjsua2 Buddy together with its BuddyConfig and turns its presence into a short text. On
 * each presence callback it logs that text and passes itself to MyApp.observer.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.PresenceStatus;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;

public class MyBuddy extends Buddy {
	public BuddyConfig 	config;

	public MyBuddy(BuddyConfig budcfg) {
	    config = budcfg;
	}
    
    String getPresenceText() {
        BuddyInfo info;
        try {
            info = getInfo();
        } catch (Exception e) {
        	// "?" means the buddy info could not be read.
        	return "?";
        }
        
    	String status = "";
       
    	PresenceStatus presStatus = info.getPresStatus();

        // The text stays empty unless the subscription is active. When online it is the peer's
        // status text, or "Online" if that is blank. Offline gives "Offline", and any other status
        // gives "Unknown".
        if (info.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE) {
        	if (presStatus.getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE) {
        		status = presStatus.getStatusText();
        		if (status == null || status.length() == 0) {
        			status = "Online";
        		}
        	} else if (presStatus.getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE) {
        		status = "Offline";
        	} else {
        		status = "Unknown";
        	}
        }

		return status;
    }

	@Override
	public void onBuddyState() {
		DPLog.logInfo("MYAPP onBuddyState " + getPresenceText());
		MyApp.observer.onBuddyChanged(this);
    }

}
