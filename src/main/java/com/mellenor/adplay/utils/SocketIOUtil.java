/*
 * Reads the "type" or "param" string field from a Socket.IO payload parsed as JSON. Returns ""
 * when the field is missing or the text is not a JSON object.
 */
package com.mellenor.adplay.utils;

import android.util.Log;

import org.json.JSONObject;

public class SocketIOUtil {

    /**
     * Uses toString, so a null obj throws NullPointerException here instead of returning "".
     */
    public static String getType(Object obj) {
        return getType(obj.toString());
    }

    public static String getParam(Object obj) {
        return getParam(obj.toString());
    }

    public static String getType(String obj) {
        try {
            JSONObject jsonObject = new JSONObject(obj);
            // optString turns non-string values into text; for example, a number 5 gives "5".
            return jsonObject.optString("type", "");
        } catch (Exception e) {
            Log.e("SocketIO", "json type format error");
        }
        return "";
    }

    public static String getParam(String obj) {
        try {
            JSONObject jsonObject = new JSONObject(obj);
            return jsonObject.optString("param", "");
        } catch (Exception e) {
            Log.e("SocketIO", "json param format error");
        }
        return "";
    }
}
