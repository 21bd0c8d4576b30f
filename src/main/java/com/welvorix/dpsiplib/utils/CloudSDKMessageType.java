/*
 * Holds the short codes used in JSON messages between SDK and server and the broadcast action
 * names. It also declares native bindings for Base64 and AES. A few static helpers give the log
 * folder, a timestamp and the app version, or run a command. Every member is static, so the class
 * is used without an instance.
 */
package com.welvorix.dpsiplib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudSDKMessageType {
	//json格式
	public static final String loginType = "login";
	public static final String successType = "success";

	public static final String loginMsgAckType = "loginMsgAck";
	//loginMessageAck的statusCodeOne
	public static final int statusCodeOne = 1;
	//loginMessageAck的statusCodeTwo
	public static final int statusCodeTwo = 2;

	public static final int defaultCode = 1;

	//loginType SDK发出的登陆的消息
	public static final String loginKey = "login";

	//successType SDK判断是否成功的KEY值
	public static final String successKey = "success";

    //SDK 在线确认
    public static final String onlineCode = "ol";

    //SDK 在线确认应答
    public static final String onlineAckCode = "ola";

    //客户端获取图片列表消息
    public static final String getHistoryListCode = "ghl";

    //服务器应答图片列表消息
    public static final String getHistoryListAckCode = "ghla";

    //客户端获取图片消息(分页)
    public static final String getHistoryPageCode = "ghp";

    //服务器应答图片消息(分页)
    public static final String getHistoryPageAckCode = "ghpa";

    //客户端/服务器同步新的图片状态消息
    public static final String syncHistoryStatusCode = "shs";

    //客户端/服务器应答同步新的图片状态消息
    public static final String syncHistoryStatusAckCode = "shsa";

	//客户端获取未读图片消息
	public static final String getMissedRecordsCode = "gmrn";

	//服务器应答未读图片消息
	public static final String getMissedRecordsAckCode = "gmrna";

	//服务器发送未读图片记录
	public static final String sendMissedRecordsCode = "smr";

	//SDK呼叫超时消息
	public static final String timeoutCode = "t";

	//SDK呼叫超时应答消息
	public static final String timeoutAckCode = "ta";

	//新的来电广播
	public static final String ACTION_NEW_CALLIN = "com.action.welvorix.newCallin";

	//挂断广播
	public static final String ACTION_CALL_END = "com.action.welvorix.callEnd";

	//启动服务
	public static final String ACTION_START_SERVICE = "com.action.welvorix.startService";

	//停止服务
	public static final String ACTION_STOP_SERVICE = "com.action.welvorix.stopService";

	// 开锁成功的广播
	public static final String ACTION_OPENDOOR_SUCCESS = "com.action.welvorix.opendoor.success";

	// 开锁失败的广播
	public static final String ACTION_OPENDOOR_FAIL = "com.action.welvorix.opendoor.fail";

	// 开锁超时的广播
	public static final String ACTION_OPENDOOR_TIMEOUT = "com.action.welvorix.opendoor.timeout";

	// 在线广播
	public static final String ACTION_ONLINE_PJSUA2 = "com.welvorix.online.pjsua2";

	// 离线广播(无网络)
	public static final String ACTION_OFFLINE_NO_INTERNET = "com.welvorix.offline.pjsua2.noInternet";

	// 拍照截图
	public static final String ACTION_RECEIVE_CAPTURE = "com.welvorix.receive.capture";

	//=======================================底层调用==========================================
	//base64 encode
	public static native String Base64Encode(byte[] data, int encode_len);
	//base64 decode
	public static native int Base64Decode(String str, String out_buff, int length);
	//aes encode
	public static native String AesEncode2Base64(String encode, int length);
	/**
	 * Each native method throws UnsatisfiedLinkError if called before the library that implements
	 * it has been loaded.
	 */
	public static native void setAesRandom(String encode, int encode_len);
	public static native String GetAesRandom();
	//aes decode
	public static native String AesBase64Decode(String encode, int encode_len);

	//======================获取系统参数Start=======================================
	public static String getLogDirectory() {
		// The folder is created on the first call that finds it absent, with any missing parent
		// folders.
		File logDir = new File("/mnt/sdcard/PJSIP/log/");
		if (!logDir.exists()) {
			logDir.mkdirs();
		}
		return "/mnt/sdcard/PJSIP/log/";
	}

	public static String getTimestamp() {
		// Fields run day, month, hour, minute, second, year with no separators, giving 14
		// characters; hh is the 1 to 12 clock hour and no AM/PM marker is added.
		SimpleDateFormat df = new SimpleDateFormat("ddMMhhmmssyyyy");
		String date = df.format(new Date());
		return date;
	}
	public static String getAppVersionName(Context context) {
		// Stays null, and null is returned, if the package manager cannot find this app's own
		// package.
		String versionName = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static int execShellCommand(String command) {
        DPLog.logInfo("exec " + command);
        try {
			// exec with one string splits it on whitespace and runs no shell, so quoting, pipes
			// and redirection are not interpreted; waitFor blocks the calling thread until the
			// process exits and returns its exit code.
			Process process = Runtime.getRuntime().exec(command);
			return process.waitFor();
		} catch (Throwable t) {
			t.printStackTrace();
		}
        // -1 is returned for any failure to start or wait, including interruption.
        return -1;
    }

	//======================获取系统参数End========================================
}
