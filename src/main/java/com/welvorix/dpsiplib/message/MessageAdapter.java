/*
 * Base for device protocols: dispatch parses incoming text as JSON, takes its c field as the
 * command and passes both to handle, which subclasses override. encode turns an outgoing message
 * into protocol text; both defaults return null.
 */
package com.welvorix.dpsiplib.message;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageAdapter {
    private final String logTag = MessageAdapter.class.getSimpleName();

    public String encode(MessageHelper.SipMessage msg, Map<String, String> params) {
        return null;
    }

    public MessageHelper.Result dispatch(MessageHelper helper, String msg) throws JSONException {
        MessageHelper.Result result = null;

        JSONObject json = new JSONObject(msg);
        String c = null;

        if (json != null) {
            c = json.getString("c");
        }

        if (c != null) {
            try {
                // Exceptions from handle are caught here, so a failing handler yields a null
                // result, the same as an unhandled command.
                result = handle(helper, c, json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result = null;

            Log.e(logTag, "cannot dispatch msg " + msg);
        }

        return result;
    }

    protected MessageHelper.Result handle(MessageHelper helper, String command, JSONObject json) throws Exception {
        return null;
    }
}
