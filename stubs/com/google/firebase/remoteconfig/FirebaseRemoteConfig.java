/*
 * Stand-in for Firebase Remote Config, which no registry serves. It stands in for the config
 * server too: fetchAndActivate reads key=value pairs from the properties file that the system
 * property firebase.remoteconfig.file names and activates them; within the minimum fetch interval
 * it serves what it holds; with no such file the task fails. getString gives "" for a key that it
 * lacks.
 */
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import remoteconfig.FirebaseRemoteConfigSettings;
import tasks.Task;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Properties active = new Properties();
    private long minimumFetchIntervalMillis;
    /** elapsedRealtime of the last successful fetch, or -1 before it. */
    private long fetchedAt = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMillis = settings.getMinimumFetchIntervalInSeconds() * 1000;
    }

    public Task fetchAndActivate() {
        long now = SystemClock.elapsedRealtime();
        if (fetchedAt >= 0 && now - fetchedAt < minimumFetchIntervalMillis) {
            return new Task(true);
        }
        String file = System.getProperty("firebase.remoteconfig.file");
        if (file == null) {
            return new Task(false);
        }
        Properties fetched = new Properties();
        try (Reader reader = new FileReader(file)) {
            fetched.load(reader);
        } catch (IOException e) {
            return new Task(false);
        }
        active = fetched;
        fetchedAt = now;
        return new Task(true);
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
