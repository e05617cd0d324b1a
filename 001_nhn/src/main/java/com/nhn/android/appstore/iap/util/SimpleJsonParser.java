/*
 * Wraps org.json reads and writes so that JSON errors are logged under the NIAP tag instead of
 * being thrown. Each public method forwards to a private "Silently" variant that catches the
 * exception and falls back. Unparsable text becomes an empty JSONObject, a missing or unreadable
 * key gives "", and a failed put stores "" under the key.
 */
package com.nhn.android.appstore.iap.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json값의 편리한 사용을 위해 그냥 만든 Util Class
 */
public class SimpleJsonParser {

    public static JSONObject readFromText(String jsonText) {
        return readFromTextSilently(jsonText);
    }

    public static String getStringValueFromJsonText(String jsonText, String key) {
        JSONObject jsonObject = readFromTextSilently(jsonText);
        return getStringValueSilently(jsonObject, key);
    }

    /**
     * On a parse failure this returns a new empty object, so a later read of any key gives ""
     * rather than an exception.
     */
    private static JSONObject readFromTextSilently(String jsonText) {
        try {
            return new JSONObject(jsonText);
        }
        catch (JSONException e) {
            Log.e("NIAP", "[SimpleJsonParser] json parsing error has occured!", e);
            return new JSONObject();
        }
    }

    public static String getStringValue(JSONObject sourceJsonObject, String key) {
        return getStringValueSilently(sourceJsonObject, key);
    }

    /**
     * Catches any Exception, so a missing key and a null source object both give "" after the key
     * is logged.
     */
    private static String getStringValueSilently(JSONObject sourceJsonObject, String key) {
        try {
            return sourceJsonObject.getString(key);
        }
        catch (Exception e) {
            Log.e("NIAP",
                    new StringBuilder("[SimpleJsonParser] retrieving string value from json object error has occured! key : ").append(key)
                            .toString(), e);
            return "";
        }
    }

    public static void putStringValue(JSONObject targetJsonObject, String key, String value) {
        putStringValueSilently(targetJsonObject, key, value);
    }

    /**
     * When the first put fails, the key is written again with "" so it is still present. If that
     * second put also fails, the step is skipped and only logged.
     */
    private static void putStringValueSilently(JSONObject targetJsonObject, String key, String value) {
        try {
            targetJsonObject.put(key, value);
        }
        catch (Exception e) {
            Log.e("NIAP",
                    new StringBuilder("[SimpleJsonParser] put string value from json object error has occured! key : ").append(key)
                            .append(", value : ").append(value).toString(), e);
            try {
                targetJsonObject.put(key, "");
            }
            catch (Exception inEx) {
                Log.e("NIAP",
                        new StringBuilder("[SimpleJsonParser] put string value got critical error! skip this processing.. key : ").append(key)
                                .append(", value : ").append(value).toString(), e);
            }
        }
    }

}
