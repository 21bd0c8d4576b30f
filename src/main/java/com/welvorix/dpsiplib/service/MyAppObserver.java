/*
 * Callbacks for buddy and call changes, call connect and disconnect, and account errors that carry
 * a status code, reason phrase and expires value.
 */
package com.welvorix.dpsiplib.service;

import org.pjsip.pjsua2.pjsip_status_code;

public interface MyAppObserver {
	 public void onBuddyChanged(final MyBuddy buddy);
	 public void onCallChanged(final MyCall call);
	 public void onAccountError(final pjsip_status_code status_code, final String phrase, final int expires);

	 public void onCallConnected(final MyCall call);
	 public void onCallDisconnected(final MyCall call);
}
