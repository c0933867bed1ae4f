/*
 * Stand-in for Firebase Remote Config (not served here): nothing is fetched, so every value is
 * the in-app default set with setDefaultsAsync from an XML resource in Firebase's defaults format
 * (<defaultsMap><entry><key/><value/></entry></defaultsMap>).
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The settings are ignored and the Task is already complete, unlike Firebase, which applies
     * them to later fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Parsing runs on the calling thread before the Task is returned, unlike Firebase, which
     * applies defaults in the background.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = "", key = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) tag = parser.getName();
                else if (event == XmlResourceParser.END_TAG) tag = "";
                else if (event == XmlResourceParser.TEXT && tag.equals("key")) key = parser.getText().trim();
                else if (event == XmlResourceParser.TEXT && tag.equals("value") && key != null) defaults.put(key, parser.getText().trim());
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** Completes at once: there is no server, so the defaults stay active. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
