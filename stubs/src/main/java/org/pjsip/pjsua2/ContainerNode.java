// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2, SWIG shape): only the members the app calls.
package org.pjsip.pjsua2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of a JSON document: an object whose members are read and written by name, or an array
 * whose elements are read in order and appended when written.
 */
public class ContainerNode {
    private final JSONObject object;
    private final JSONArray array;
    private int readIndex = 0;

    ContainerNode(JSONObject object) {
        this.object = object;
        this.array = null;
    }

    ContainerNode(JSONArray array) {
        this.object = null;
        this.array = array;
    }

    public ContainerNode readContainer(String name) throws Exception {
        return new ContainerNode(object != null ? object.getJSONObject(name) : array.getJSONObject(readIndex++));
    }

    public ContainerNode readArray(String name) throws Exception {
        return new ContainerNode(object != null ? object.getJSONArray(name) : array.getJSONArray(readIndex++));
    }

    public boolean hasUnread() {
        return array != null && readIndex < array.length();
    }

    public ContainerNode writeNewContainer(String name) throws Exception {
        JSONObject child = new JSONObject();
        if (object != null) {
            object.put(name, child);
        } else {
            array.put(child);
        }
        return new ContainerNode(child);
    }

    public ContainerNode writeNewArray(String name) throws Exception {
        JSONArray child = new JSONArray();
        if (object != null) {
            object.put(name, child);
        } else {
            array.put(child);
        }
        return new ContainerNode(child);
    }

    String readString(String name) throws Exception {
        return object.has(name) ? object.getString(name) : "";
    }

    void writeString(String name, String value) throws Exception {
        object.put(name, value == null ? "" : value);
    }
}
