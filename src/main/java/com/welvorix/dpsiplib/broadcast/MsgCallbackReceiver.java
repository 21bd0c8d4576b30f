/*
 * Broadcast receiver that forwards each intent it gets to a Msgcallback. The callback constructor
 * builds a filter of fixed network, call, service, door-open and capture actions; callers register
 * the receiver with getFilter after any addAction calls.
 */
package com.welvorix.dpsiplib.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MsgCallbackReceiver extends BroadcastReceiver {
	
	private IntentFilter filter = null;
	private Msgcallback callback = null;
	
	//无参构造函数
	public MsgCallbackReceiver() {
		
	}
	
	//自定义构造函数，实际的广播接收处理
	public MsgCallbackReceiver(Msgcallback callback) {
		this.callback = callback;
		
		// 动态注册动作
		filter = new IntentFilter();
		filter.addAction("com.welvorix.offline.pjsua2.noInternet");
		filter.addAction("com.welvorix.online.pjsua2");
		filter.addAction("com.action.welvorix.newCallin");
		filter.addAction("com.action.welvorix.callEnd");
		filter.addAction("com.action.welvorix.startService");
		filter.addAction("com.action.welvorix.stopService");
		filter.addAction("com.action.welvorix.opendoor.success");
		filter.addAction("com.action.welvorix.opendoor.fail");
		filter.addAction("com.action.welvorix.opendoor.timeout");
		filter.addAction("com.welvorix.receive.capture");
	}
	
	public IntentFilter getFilter() {
		return filter;
	}
	
	/**
	 * Needs the callback constructor; with the no-argument constructor filter is still null.
	 */
	public void addAction(String action) {
		filter.addAction(action);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Null when built with the no-argument constructor, in which case broadcasts are ignored.
		if( callback != null )
			callback.onIntentReceived(intent);
	}

}
