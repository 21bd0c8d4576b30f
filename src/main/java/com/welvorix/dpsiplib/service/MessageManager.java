/*
 * Pairs requests with their replies and handles incoming JSON messages keyed by their "c" field. A
 * caller registers a waiter with create, then polls in waitForResponse while deliver, called from
 * dispatch or dispatchLogin, hands the first waiter of a matching type its reply through the
 * shared synchronized list. For "gspa" replies, dispatch rebuilds a capture image from numbered
 * base64 chunks kept in static state that reset clears. Once the image is complete it writes
 * capture.jpg, acknowledges the peer, delivers "ok" and broadcasts an intent.
 */
package com.welvorix.dpsiplib.service;

import android.content.Intent;
import android.util.Log;

import com.welvorix.dpsiplib.SipClient;
import com.welvorix.dpsiplib.utils.DPLog;
import com.welvorix.dpsiplib.utils.HistoryImgUtils;
import com.welvorix.dpsiplib.utils.MyFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	private String msgType;
	/**
	 * Volatile so the polling loop in waitForResponse sees the flag that deliver sets on another
	 * thread.
	 */
	private volatile boolean received;
	private Object response;
	private static List<MessageManager> _pendingMessageManagers = Collections.synchronizedList(new ArrayList<MessageManager>());

	private static long mCaptureLength = -1;
	private static long mCurrentCaptureLength = 0;
	
	private static class ByteArrayHolder
	{
		byte []data = null;		
	}

	private static final Map<String, ByteArrayHolder> mReceiveMap = new HashMap<String, ByteArrayHolder>(); //每个回调的数据

	private MessageManager(String msgType) {
		this.msgType = msgType;
		this.response = null;
		this.received = false;
	}

	public static MessageManager create(String msgType) throws Exception {
		MessageManager msgMgr = new MessageManager(msgType);

		_pendingMessageManagers.add(msgMgr);

		return msgMgr;
	}

	/**
	 * Checks every 100 ms. With msec 3000 it gives up once more than 3000 ms have passed, removes
	 * itself so a late deliver can't pick it, and returns null. An interrupted sleep is only
	 * logged and the wait goes on.
	 */
	public Object waitForResponse(long msec) {
		long startTime = new Date().getTime();
		while (!received) {
			long endTime = new Date().getTime();
			if ((msec < (endTime - startTime))) {
				_pendingMessageManagers.remove(this);
				return null;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	public static void deliver(String msgType, Object arg) {
		synchronized (_pendingMessageManagers) {
			for (MessageManager msgMgr : _pendingMessageManagers) {
				DPLog.logAtLevel(1, "distribute msg type=" + msgMgr.msgType + ", recv type=" + msgType);
				if (msgMgr.msgType.equals(msgType)) {
					// response is written before the volatile received flag, so a waiter that sees
					// received as true also sees the response.
					msgMgr.response = arg;
					msgMgr.received = true;
					// The loop breaks right after removing, so the iterator never advances past
					// the change. Only the first matching waiter gets arg, and with no match arg
					// is dropped.
					_pendingMessageManagers.remove(msgMgr);
					break;
				}
			}
		}
	}
	
	public static void reset()
	{
		mCurrentCaptureLength = 0;
		mCaptureLength = -1;
		mReceiveMap.clear();
	}
	
	/**
	 * Malformed JSON is logged and ignored, but a missing "c" field throws JSONException out to
	 * the caller.
	 */
	public static void dispatch(String in) throws JSONException {

		if(in == null)
			return;
		
		DPLog.logInfo("@@@@@@2dispatch len=" + in.length() + " msg " + in);
		
		DPLog.logAtLevel(4, "test11111111111111111111111");
		JSONObject json_obj = null;
		try {
			json_obj = new JSONObject(in);  
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}

		if(json_obj == null)
			return;
		
		DPLog.logAtLevel(4, "test111222222222222222111");
		String msgType = null;

		if (json_obj != null) {
			msgType = json_obj.getString("c");
		}
		
		DPLog.logAtLevel(4, "test111133333333333333333111");
		if (msgType == null) {
			DPLog.logInfo("cannot dispatch msg " + in);
			return;
		}
		
		if ("cla".equals(msgType) || "sca".equals(msgType) || "sfa".equals(msgType)) {

		}
		// 开门
		else if ("ola".equals(msgType)) {
			
			Intent intent = new Intent("com.action.welvorix.opendoor.success");
			DPSipService.getContext().sendBroadcast(intent);
		}
		else if ("login".equals(msgType) || "ghla".equals(msgType) || "gcnla".equals(msgType) || "gsfnla".equals(msgType) || "ghpa".equals(msgType)) {
			
		}
		else if ("gspa".equals(msgType)) {
			String status = null;
			try {
				status = json_obj.getString("r");
			} catch (Exception e) {
				DPLog.logInfo(e.toString());
			}

			if (status != null && status.equals("ok")) {
				String msg = json_obj.getString("ct");

				int start;
				
				// ct has the form number##*%@$##payload, and the marker is 8 characters, hence
				// start + 8. A missing marker or a non-numeric number drops all partial chunks via
				// reset.
				start = msg.indexOf("##*%@$##");
				
				if(start == -1)
				{
					DPLog.logInfo("recv msg invalid ");
					
					Log.e("aa", "recv msg invalid");
					reset();
					return;
				}
				
				Log.e("aa", "recv msg " + msg.substring(0, start) + "...");
				
				int num;
				String msgStr = msg.substring(start + 8);
				try {
					num = Integer.valueOf(msg.substring(0, start));
					// Chunk -1 carries the total byte count as decimal text: "-1##*%@$##2048" sets
					// mCaptureLength to 2048, which until then stays -1 and blocks completion.
					if(num == -1)
					{
						Log.e("aa", "mCaptureLength " + msgStr);
						mCaptureLength = Integer.valueOf(msgStr);
					}
				} catch (NumberFormatException e) {
					DPLog.logInfo("recv msg invalid ");
					
					Log.e("aa", "recv msg invalid");
					reset();
					return;
				}
				
				if(num == -1)
				{
				}
				else if(num > 0)
				{
					// Positive chunks are decoded and stored under their number as a string.
					// Numbers of 0 and below, other than -1, are not stored but still reach the
					// completion check.
					ByteArrayHolder byteHolder = new ByteArrayHolder();
					
					byteHolder.data = MyFunction.Base64Decode(msgStr, msgStr.length());
					
					if(byteHolder.data != null)
					{
						mCurrentCaptureLength += byteHolder.data.length;
						mReceiveMap.put(num + "", byteHolder);
						
						// Builds an uppercase two-digit hex dump for the log. Byte -1 masks to 255
						// and gives "FF", and byte 10 gives "a", padded to "0A".
						String str = "";
						for(int i=0;i<byteHolder.data.length;i++)
						{	
							String hex = Integer.toHexString(byteHolder.data[i] & 0xFF);
							if (hex.length() == 1) {
								hex = '0' + hex;
							}
							str += hex.toUpperCase();
						}
						Log.e("aa", str);
					}
				}
				
				DPLog.logInfo("mCurrentCaptureLength " + mCurrentCaptureLength + " mCaptureLength " + mCaptureLength);
				Log.e("aa", "mCurrentCaptureLength " + mCurrentCaptureLength + " mCaptureLength " + mCaptureLength + " num" + num);
				
				// Complete once the total is known and enough bytes have arrived, e.g. total 2048
				// with two chunks of 1024. Keys must then run from 1 to n without gaps. If one is
				// missing the method returns and keeps its state so later chunks can fill the gap.
				if(mCaptureLength != -1 && mCurrentCaptureLength >= mCaptureLength)
				{
					Log.e("aa", "come in");
					
					for(int i=0;i<mReceiveMap.size();i++)
					{
						ByteArrayHolder str = mReceiveMap.get((i+1) + "");
						if(str == null)
						{
							Log.e("aa", "str == null i" + i);
							return;
						}
					}
					
					Log.e("aa", "@@@@@@@save to " + DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
					DPLog.logInfo("@@@@@@@save to " + DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
					File captureFile = new File(DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
					captureFile.getParentFile().mkdirs();
			
					if (!captureFile.exists()) {
						try {
							captureFile.createNewFile();
						} catch (IOException e) {
							Log.e("MyApp", "create file fail!");
							return;
						}
					}

					FileOutputStream out=null;
					try {
						out = new FileOutputStream(captureFile);
						// Chunks are written in number order, so the order they arrived in doesn't
						// matter.
						for(int i=0;i<mReceiveMap.size();i++)
						{
							ByteArrayHolder byteData = mReceiveMap.get((i+1) + "");
							if(byteData.data == null)
							{
								captureFile.delete();
								return;
							}
							else
							{
								out.write(byteData.data);
								out.flush();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						captureFile.delete();
						return;
					} finally{
						try {
							// This finally block also runs on the early returns, so the chunk
							// state is cleared once writing begins. If the stream never opened,
							// the file is deleted.
							reset();
							
							if(out!=null)
			                out.close();
							else
							{
								captureFile.delete();
							}
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
					}	
					
					
					// 回客户端
					SipClient client = SipClient.getInstance();
					// Without a SipClient instance the method stops here, so this image gets no
					// ack, delivery or broadcast.
					if(client == null)
						return;
					
					String myAccount = client.getPeerName();
					if(myAccount != null)
					{
						HistoryImgUtils.sendHistoryAck(myAccount);
					}
					else
					{
						Log.e("aa", "getRemoteAccount return null send capture ack fail");
					}
					
					
					// 本地通知
					deliver("ok", msgType);
					
					//发送图片
					
					Log.e("aa", "sendBroadcast com.welvorix.receive.capture");
					Intent intent = new Intent("com.welvorix.receive.capture");
					DPSipService.getContext().sendBroadcast(intent);
				}
			} else {
				// Any status other than "ok", including a missing r, wakes a waiter registered as
				// "fail" with "gspa" as its response.
				deliver("fail", msgType);
			}

		}
		else if ("gmrna".equals(msgType) || "smr".equals(msgType) || "ta".equals(msgType)) {
		}
		else if ("ghca".equals(msgType)) {
		}
	}
	
	/**
	 * Unlike dispatch, malformed JSON throws here. Only "login" is handled: its r value, or null
	 * if absent, goes to a waiter registered as "login".
	 */
	public static void dispatchLogin(String who, String in) throws JSONException {

		if(in == null)
			return;
		
		DPLog.logInfo("@@@@@@2dispatch len=" + in.length() + " msg " + in);
		
		JSONObject json_obj = new JSONObject(in);  

		String msgType = null;

		if (json_obj != null) {
			msgType = json_obj.getString("c");
		}
		
		if (msgType == null) {
			DPLog.logInfo("cannot dispatch msg " + in);
			return;
		}
		
		if ("login".equals(msgType) ) {
			
			String status = null;
			try {
				status = json_obj.getString("r");
			} catch (Exception e) {
				DPLog.logInfo(e.toString());
			}

		
			deliver(msgType, status);
		}
	}
}
