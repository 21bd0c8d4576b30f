/*
 * Callback that MsgCallbackReceiver invokes with each broadcast intent it receives.
 */
package com.welvorix.dpsiplib.broadcast;

import android.content.Intent;

public interface Msgcallback {
	
	/**
	 * 接收到对应动作的广播回调
	 */
	void onIntentReceived(Intent intent );
}
