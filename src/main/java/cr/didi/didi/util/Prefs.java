/*
 * Wraps the app's default SharedPreferences in static getters and setters. It adds codecs for two
 * values that are not primitives: a location stored as one "lat,lng" string and a string list
 * stored as a JSON array. Each writer and reader pair must use the same key. The list codecs are
 * plain string functions whose result the caller stores with setString.
 */
package cr.didi.didi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the app's default SharedPreferences, plus small helpers used across the app.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void setString(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The location is kept as "lat,lng" under the key; def comes back when nothing is stored.
     */
    public static Location getLocation(Context context, String key, Location def) {
        String value = prefs(context).getString(key, null);
        if (value == null) {
            return def;
        }
        // Expects exactly the form setLocation writes: the first part is the latitude and the
        // second the longitude.
        String[] latLng = value.split(",");
        Location location = new Location("");
        location.setLatitude(Double.parseDouble(latLng[0]));
        location.setLongitude(Double.parseDouble(latLng[1]));
        return location;
    }

    public static void setLocation(Context context, String key, Location location) {
        // Java's double-to-string gives the shortest text that parses back to the same double, so
        // a small value such as 1.0E-4 comes back exactly through getLocation.
        setString(context, key, location.getLatitude() + "," + location.getLongitude());
    }

    /**
     * Reads a list written by stringFromList. The result is a mutable ArrayList; a null, blank or
     * unreadable string gives an empty list.
     */
    public static List<String> listFromString(String value) {
        List<String> list = new ArrayList<String>();
        if (value == null || value.trim().isEmpty()) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // On a parse error the failure is only logged, and any entries read before it stay in
            // the returned list.
            log("Prefs", e.toString());
        }
        return list;
    }

    /**
     * Writes the list as a JSON array, so entries with commas or quotes survive the round trip.
     */
    public static String stringFromList(List<String> list) {
        return new JSONArray(list).toString();
    }

    /**
     * The device language, e.g. "en".
     */
    public static String getLocale(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
