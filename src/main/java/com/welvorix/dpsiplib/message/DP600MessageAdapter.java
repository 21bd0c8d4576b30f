/*
 * Encodes unlock and capture requests as small JSON commands and decodes the replies. handle
 * treats the ola and ol commands as an unlock acknowledgement, and rebuilds a capture image from a
 * stream of gspa replies: one reply announces the total byte length, the others carry numbered
 * Base64 chunks. When the received byte count reaches the announced length and chunks 1 to n are
 * all present, they are written in order to capture.jpg and the result carries the file path. The
 * chunk state is static, so every instance shares one capture in progress, and reset clears it.
 */
package com.welvorix.dpsiplib.message;

import android.util.Log;

import com.welvorix.dpsiplib.SipClient;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.utils.MyFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DP600MessageAdapter extends MessageAdapter {
    private final String logTag = DP600MessageAdapter.class.getSimpleName();
    /**
     * 开门
     */
    public static final String MSG_UNLOCK = "msg_unlock";
    /**
     * 抓图
     */
    public static final String MSG_CAPTURE = "msg_capture";
    public static final String CMD_GSPA = "gspa";
    public static final String CMD_OLA = "ola";
    /**
     * open lock
     */
    public static final String CMD_OL = "ol";

    /**
     * 开锁
     * {"c": "ol"}
     * ol ola
     * <p>
     * {"c": "gsp"}
     * gspa
     */
    @Override
    public String encode(MessageHelper.SipMessage msg, Map<String, String> params) {
        // Any message name other than the unlock and capture names returns null, so there is
        // nothing to send.
        String message = null;

        if (MSG_UNLOCK.equals(msg.messageName)) {
            message = "{\"c\": \"ol\"}";

        } else if (MSG_CAPTURE.equals(msg.messageName)) {
            message = "{\"c\": \"gsp\"}";

        }

        return message;
    }

    static private class ByteArrayHolder {
        byte[] data = null;
    }

    /**
     * Shared capture state: -1 means no length has been announced yet, the current count sums
     * decoded chunk sizes, and chunks are keyed by their number as a string.
     */
    static private long captureLength = -1;
    static private long currentCaptureLength = 0;
    static private String captureSessionId = null;
    static final private Map<String, ByteArrayHolder> captureChunks = new HashMap<>();

    @Override
    protected MessageHelper.Result handle(MessageHelper helper, String command, JSONObject json) throws JSONException, UnsupportedEncodingException {
        MessageHelper.Result result = new MessageHelper.Result();
        FileOutputStream stream = null;

        // Reply status; stays null when the reply has no r field.
        String r = null;
        try {
            if (json.has("r")) {
                r = json.getString("r");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (CMD_GSPA.equals(command)) {
            if (captureSessionId == null)
                //开始接收数据重新赋值
                captureSessionId = "" + System.currentTimeMillis();

            // A gspa reply whose r is not ok discards any partial capture.
            if (r != null && r.equals("ok")) {
                //数据传输
                String str = json.getString("ct");

                // The ct field is a prefix, this separator, then a body. Prefix a with body 5120
                // sets the expected length to 5120; prefix 3 with Base64 text stores decoded chunk
                // 3.
                int index = str.indexOf("##*%@$##");
                if (index == -1) {
                    //既不是长度也不是数据，不处理
                    Log.e(logTag, "recv msg invalid ");
                    reset();
                    return result;
                }
                Log.i(logTag, "recv msg " + str.substring(0, index + 2) + "...");

                String numStr = str.substring(0, index);
                // A prefix that is neither a nor an integer throws here, and the exception reaches
                // the catch in dispatch.
                int num = "a".equals(numStr) ? -1 : Integer.valueOf(numStr);
                // The separator is 8 characters long, so this skips it to reach the body.
                str = str.substring(index + 8);
                if (num == -1) {
                    Log.i(logTag, "mCaptureLength " + str);
                    captureLength = Integer.valueOf(str).intValue();
                } else if (num > 0) {
                    ByteArrayHolder byteArrayHolder = new ByteArrayHolder();

                    byteArrayHolder.data = MyFunction.Base64Decode(str, str.length());

                    if (byteArrayHolder.data != null) {
                        // Counts decoded bytes, not Base64 characters, so the total compares
                        // directly with the announced length.
                        currentCaptureLength += byteArrayHolder.data.length;
                        captureChunks.put("" + num, byteArrayHolder);

                        String temp = "";
                        for (int i = 0; i < byteArrayHolder.data.length; i++) {
                            String hex = Integer.toHexString(byteArrayHolder.data[i] & 0xFF);
                            if (hex.length() == 1) {
                                hex = '0' + hex;
                            }
                            temp += hex.toUpperCase();
                        }
                        Log.i(logTag, temp);
                    }
                }

                Log.i(logTag, "mCurrentCaptureLength " + currentCaptureLength + " mCaptureLength " + captureLength + " num" + num);
                // Completion needs a known length and enough bytes, e.g. length 5120 with chunks
                // of 2048, 2048 and 1024 completes on whichever chunk arrives last.
                if (captureLength != -1 && currentCaptureLength >= captureLength) {
                    Log.e("aa", "come in");
                    // Keys must run from 1 to the chunk count without gaps; if one is missing the
                    // state is kept, so a later chunk can still complete the image.
                    for (int i = 0; i < captureChunks.size(); i++) {
                        if (captureChunks.get("" + (i + 1)) == null) {
                            Log.e(logTag, "str == null i" + i);
                            return result;
                        }
                    }

                    Log.i(logTag, "@@@@@@@save to " + DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
                    // Each completed capture overwrites the same file.
                    File file = new File(DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
                    file.getParentFile().mkdirs();
                    if (file.exists() == false) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            Log.e(logTag, "create file fail!");
                            return result;
                        }
                    }
                    try {
                        stream = new FileOutputStream(file);
                        for (int i = 0; i < captureChunks.size(); i++) {
                            ByteArrayHolder byteArrayHolder = captureChunks.get("" + (i + 1));
                            if (byteArrayHolder.data != null) {
                                stream.write(byteArrayHolder.data);
                                stream.flush();
                            } else {
                                file.delete();
                                return result;
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return result;
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        return result;
                    } finally {
                        reset();
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            file.delete();
                        }
                    }

                    result.resultCode = MessageHelper.Result.CODE_OK;

                    // Using the pending capture request lets MessageHelper match it and cancel its
                    // timeout; without one, a new capture message is built.
                    result.message = helper.getSipMessage(MSG_CAPTURE);
                    if (result.message == null)
                        result.message = new MessageHelper.SipMessage(SipClient.EVENT_CAPTURE, MSG_CAPTURE);

                    result.payload = file.getAbsolutePath();

                    reset();
                }
            } else {
                reset();
            }
        } else if (CMD_OLA.equals(command)) {
            // Both ola and ol resolve to the pending unlock message, which is null if none was
            // sent.
            result.resultCode = MessageHelper.Result.CODE_OK;

            result.message = helper.getSipMessage(MSG_UNLOCK);
        } else if (CMD_OL.equals(command)) {
            result.resultCode = MessageHelper.Result.CODE_OK;

            result.message = helper.getSipMessage(MSG_UNLOCK);
        }

        return result;
    }

    public void reset() {
        currentCaptureLength = 0;
        captureLength = -1;
        captureChunks.clear();

        captureSessionId = null;
    }
}
