/*
 * Parses JSON text into a three-field bean and uses messages of type "gsp" with status "ok" to
 * rebuild an image sent in Base64 chunks. Each payload is an offset, an eight-character marker,
 * then data. Offset -1 announces the total decoded byte count, and offsets 1 and up carry numbered
 * pieces. Once the counted bytes reach the announced total and pieces 1..n are all present, they
 * are decoded in order into capture.jpg and a broadcast is sent. The progress is kept in static
 * fields, so every instance shares one capture in progress.
 */
package com.welvorix.dpsiplib.protocol;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.welvorix.dpsiplib.SipClient;
import com.welvorix.dpsiplib.service.DPSipService;
import com.welvorix.dpsiplib.utils.DPLog;
import com.welvorix.dpsiplib.utils.MyFunction;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BaseProtocol {

    public static final String TYPE_GSP = "gsp";
    public static final String TYPE_GSPA = "gspa";
    public static final String STATUS_OK = "ok";
    /**
     * A value of -1 means no total has been announced yet, so assembly cannot start.
     */
    private static long captureLength = -1;
    private static long currentCaptureLength = 0;
    /**
     * Keys are offsets as decimal strings and values are the still-encoded chunk text; a repeated
     * offset replaces the stored text, but its length is counted again.
     */
    private static final Map<String, String> pendingChunks = new HashMap<>();

    /**
     * Returns true only when the text parses and handleCaptureChunk accepts a gsp message; the
     * returned Message is used only as a flag.
     */
    public boolean handleMessage(SipClient sipClient, final String message) {
        if (message == null) {
            return false;
        }
        ProtocolBean protocolBean = null;
        try {
            protocolBean = (ProtocolBean) new Gson().fromJson(message, ProtocolBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable throwable) {
            return false;
        }
        if (protocolBean == null) {
            return false;
        }
        Message msg = null;
        if (TYPE_GSP.equals(protocolBean.b)) {
            msg = handleCaptureChunk(sipClient, protocolBean);
        }
        if (msg != null) {
            return true;
        }
        return false;
    }

    private Message handleCaptureChunk(SipClient sipClient, ProtocolBean protocolBean) {
        // A status other than ok is ignored and leaves any partial capture untouched.
        if (!STATUS_OK.equals(protocolBean.a)) {
            return null;
        }
        String content = protocolBean.c;
        if (content == null) {
            DPLog.logInfo("recv msg invalid ");
            resetCapture();
            return null;
        }
        // The marker is eight characters long, which is why the data starts at start + 8.
        int start = content.indexOf("##*%@$##");
        if (start == -1) {
            DPLog.logInfo("recv msg invalid ");
            resetCapture();
            return null;
        }
        //判断数据包是有效的
        int offset;
        String strData = content.substring(start + 8);
        try {
            // For example, "3##*%@$##<data>" gives offset 3, and "-1##*%@$##5000" announces 5000
            // bytes.
            offset = Integer.valueOf(content.substring(0, start));
            if (offset == -1) {
                int length = Integer.valueOf(strData);
                if (length < 0) {
                    throw new NumberFormatException();
                }
                // offset -1 announces the total capture length
                captureLength = length;
            } else if (offset < 1) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            DPLog.logInfo("recv msg invalid ");
            resetCapture();
            return null;
        }
        if (offset == -1) {
            // total capture length already recorded above
        } else {
            // Decoded bytes are counted so they match the announced total; if decoding fails, the
            // character count is used instead.
            byte[] decoded = MyFunction.Base64Decode(strData, strData.length());
            currentCaptureLength += decoded != null ? decoded.length : strData.length();
            pendingChunks.put(offset + "", strData);
        }
        DPLog.logInfo("mCurrentCaptureLength " + currentCaptureLength + " mCaptureLength " + captureLength);
        // The total can arrive before or after the chunks, so this check runs after every accepted
        // message.
        if (captureLength != -1 && captureLength <= currentCaptureLength) {
            // Keys "1" to "n" are checked, where n is the map size; with chunks 1, 2 and 4, key
            // "3" is missing, so the method waits for more and still reports the message as
            // handled.
            for (int i = 0; i < pendingChunks.size(); i++) {
                if( !(pendingChunks.get((i+1) + "") != null)){
                    return new Message();
                }
            }
            DPLog.logInfo("@@@@@@@save to " + DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
            File f = new File(DPSipService.getStoragePath("capture") + File.separator + "capture.jpg");
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    Log.e("MyApp", "create file fail!");
                    return null;
                }
            }

            FileOutputStream fos = null;
            try {
                // Opening the stream truncates any earlier capture.jpg.
                fos = new FileOutputStream(f);
                for (int i = 0; i < pendingChunks.size(); i++) {
                    String tmpStr = pendingChunks.get((i+1) + "");
                    byte[] b = MyFunction.Base64Decode(tmpStr, tmpStr.length());

                    // A chunk that cannot be decoded leaves a partial image, so the file is
                    // deleted.
                    if (b == null) {
                        f.delete();
                        return null;
                    }
                    fos.write(b);
                    fos.flush();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                f.delete();
                return null;
            } finally {
                // Every exit after this point clears the chunks, so a failed write discards the
                // whole capture.
                resetCapture();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    f.delete();
                }
            }
            // The broadcast is sent only after all chunks were written.
            DPSipService.getContext().sendBroadcast(new Intent("com.welvorix.receive.capture"));
        }
        // This is returned while chunks are still awaited, so each accepted chunk counts as
        // handled.
        return new Message();
    }

    private void resetCapture() {
        currentCaptureLength = 0;
        captureLength = -1;
        pendingChunks.clear();
    }

    /**
     * From its use above, a holds the status, b the message type and c the chunk payload.
     */
    public static class ProtocolBean {
        public String a = null;
        public String b = null;
        public String c = null;
    }
}
