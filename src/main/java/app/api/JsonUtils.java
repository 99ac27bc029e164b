/*
 * Null-tolerant helpers for reading, writing and persisting org.json values. Readers return
 * defaults such as an empty object or array, 0, false or an empty string instead of throwing.
 * Writers print and swallow JSON errors. The file helpers store one JSON object per file in
 * app-private storage through the application context.
 */
package app.api;

import android.content.Context;

import com.dortalia.mobile.base.ApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import app.session.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {

    /**
     * Reads the object under key and picks its text in this order: the app locale, "en_EN", then
     * "en_US". E.g. {"en_US":"Bad input"} with locale "fr_FR" gives "Bad input"; with no match the
     * result is "@" plus the key.
     */
    public static String getLocalizedString(JSONObject json, String key) {
        JSONObject texts = getObject(json, key);
        String output;
        output = texts.optString(AppConfig.getLocale(), null);
        if (output != null) return output;
        output = texts.optString("en_EN", null);
        if (output != null) return output;
        output = texts.optString("en_US", null);
        if (output != null) return output;
        return "@" + key;
    }

    /**
     * Never returns null. Null arguments, a missing key or a non-array value give a new empty
     * array detached from json.
     */
    public static JSONArray optArray(JSONObject json, String key) {
        if (json != null && key != null) {
            JSONArray array = json.optJSONArray(key);
            return array == null ? new JSONArray() : array;
        }
        else
            return new JSONArray();
    }

    /**
     * Null arguments or a missing key give false; optBoolean also accepts the strings "true" and
     * "false".
     */
    public static boolean optBoolean(JSONObject json, String key) {
        if (json != null && key != null) {
            return json.optBoolean(key);
        }
        else
            return false;
    }

    /**
     * Never returns null: a null array, a negative or out-of-range index, or a non-object element
     * gives a new empty object.
     */
    public static JSONObject getObjectAt(JSONArray array, int index) {
        if (array!= null && index >= 0) {
            JSONObject object = array.optJSONObject(index);
            return object == null ? new JSONObject() : object;
        }
        else
            return new JSONObject();
    }

    /**
     * A null array counts as length 0.
     */
    public static int lengthOf(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    /**
     * Never returns null. On a miss the fresh empty object is detached, so writes to it never
     * reach json.
     */
    public static JSONObject getObject(JSONObject json, String key) {
        if (json != null && key != null) {
            JSONObject object = json.optJSONObject(key);
            return object == null ? new JSONObject() : object;
        }
        else
            return new JSONObject();
    }

    /**
     * Returns "" for null arguments, a missing key or a Boolean value; other values, such as
     * numbers, come back in their string form.
     */
    public static String getStringSafe(JSONObject json, String key) {
        if (json == null || key == null)
            return "";
        try {
            Object value = json.get(key);
            if (value instanceof Boolean)
                return "";
        }
        catch (JSONException e) {
            // missing key: fall back to optString
        }

        return json.optString(key, "");
    }

    public static float getFloat(JSONObject json, String key) {
        // Parses the string form, and anything unparseable, including the "" from a missing key,
        // yields 0. E.g. "2.5" gives 2.5f and "abc" gives 0.
        String str = getStringSafe(json, key);

        float result = 0;
        try
        {
            result = Float.parseFloat(str);
        }
        catch( Throwable t )
        { }
        return result;
    }

    /**
     * A null object or a missing or non-numeric value gives 0; numeric strings such as "42" are
     * coerced.
     */
    public static int getInt(JSONObject json, String key) {
        if (json == null)
            return 0;
        else
            return json.optInt(key);
    }

    /**
     * Same defaults as getInt, with a long result; ApiClient relies on a missing error_code
     * reading as 0.
     */
    public static long getLong(JSONObject json, String key) {
        if (json == null)
            return 0;
        else
            return json.optLong(key);
    }

    /**
     * Elements that are not objects are skipped after the exception is printed, so the list can be
     * shorter than the array.
     */
    public static ArrayList toObjectList(JSONArray array ) {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        if (array != null) {
            for (int i =0; i < array.length(); i++)
                try {
                    result.add(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return result;
    }

    /**
     * Same as toObjectList on json's array under key; a missing array gives an empty list.
     */
    public static ArrayList getObjectList(JSONObject json, String key ) {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        // A null json gives an empty list.
        if (json != null) {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                for (int i =0; i < array.length(); i++)
                    try {
                        result.add(array.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
        return result;
    }

    /**
     * Returns null on any failure, including a missing or empty file. Only the first line is
     * parsed, which fits files written by writeJsonFile because JSONObject.toString emits no raw
     * line breaks.
     */
    public static JSONObject readJsonFile(String filename) {
        FileInputStream is = null;
        try {
            is = ApplicationContext.getContext().openFileInput(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
            String json = reader.readLine();
            // The stream is closed here and again in finally; closing an already closed
            // FileInputStream has no effect.
            is.close();
            return new JSONObject(json);
        } catch (Throwable e) {
            // cannot read
            return null;
        }
        finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Parse errors are swallowed, so invalid text gives the same result as parsing "{}".
     */
    public static JSONObject parseJson(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return new JSONObject(); // Always return something
        }
    }

    /**
     * A null json is ignored; a JSONException from put is printed and swallowed.
     */
    public static void putLong(JSONObject json, String key, long value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same contract as putLong for any value; org.json rejects non-finite numbers with a
     * JSONException, which is swallowed here.
     */
    public static void putObject(JSONObject json, String key, Object value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same contract as putLong for string values.
     */
    public static void putString(JSONObject json, String key, String value) {
        if (json != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result of delete is ignored, so a missing file is not an error.
     */
    public static void deleteFile(String filename) {
        File file = ApplicationContext.getContext().getFileStreamPath(filename);
        file.delete();
    }

    /**
     * Creates or overwrites the private file, and returns true only when the open, the write and
     * the close all succeed.
     */
    public static boolean writeJsonFile(String filename, JSONObject payload) {
        FileOutputStream output = null;

        try {
            output = ApplicationContext.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            output.write(payload.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            try {
                output.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }
        try {
            output.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the file or truncates it to a single space; failures are printed, not thrown.
     */
    public static void touchFile(File file) {
        OutputStreamWriter out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            out.write(' ');
        } catch (IOException e) {
            e.printStackTrace();
            try {
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }
        try {
            out.close();
        } catch (IOException e1) {
        }
    }
}
