package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for Firebase Remote Config (firebase-config is not served). Holds the in-app defaults
 * read from an XML resource (defaultsMap of entry key/value) and answers from them. With no Firebase
 * project, a fetch reads the properties file (key=value) that the system property
 * remote.config.file names, and fails when none is named; activate makes the fetched values the
 * ones answered, over the defaults.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private Properties fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            defaults.putAll(readDefaults(resourceId));
            return Tasks.forResult(null);
        } catch (XmlPullParserException | IOException | ReflectiveOperationException e) {
            return Tasks.forException(new IllegalStateException("Could not read the defaults", e));
        }
    }

    public Task<Void> fetch() {
        String file = System.getProperty("remote.config.file");
        if (file == null) {
            return Tasks.forException(new IOException("No Firebase project to fetch from."));
        }
        try (Reader reader = new FileReader(file)) {
            Properties values = new Properties();
            values.load(reader);
            fetched = values;
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        for (String key : fetched.stringPropertyNames()) {
            activated.put(key, fetched.getProperty(key));
        }
        fetched = null;
        return Tasks.forResult(true);
    }

    /** The value of key as a long; 0 when there is none or it is not a number. */
    public long getLong(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The real library reads the resource through the app's FirebaseApp, which its content provider
     * starts; library providers are not registered here, so the running application is used.
     */
    private static Map<String, String> readDefaults(int resourceId)
            throws XmlPullParserException, IOException, ReflectiveOperationException {
        Application app = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = app.getResources().getXml(resourceId);
        String tag = null;
        String key = null;
        String value = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                key = parser.getText();
            } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                value = parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null) {
                    values.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
                tag = null;
            }
        }
        parser.close();
        return values;
    }
}
