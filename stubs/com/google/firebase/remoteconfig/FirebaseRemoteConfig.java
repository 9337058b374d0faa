/*
 * Stand-in for Firebase Remote Config, which no registry serves. It stands in for the config
 * server too: fetchAndActivate reads key=value pairs from the properties file that the system
 * property firebase.remoteconfig.file names and activates them; within the minimum fetch interval
 * it serves what it holds; with no such file the task fails. getString gives "" for a key that it
 * lacks.
 */
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Properties active = new Properties();
    private long minimumFetchIntervalMillis;
    /** elapsedRealtime of the last successful fetch, or -1 before it. */
    private long fetchedAt = -1;

    /**
     * Needs no FirebaseApp here, unlike the real getInstance, which throws IllegalStateException
     * when the default app is not initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Returns void and applies the interval at once, where the real method returns a Task<Void>.
     */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMillis = settings.getMinimumFetchIntervalInSeconds() * 1000;
    }

    public Task<Boolean> fetchAndActivate() {
        long now = SystemClock.elapsedRealtime();
        if (fetchedAt >= 0 && now - fetchedAt < minimumFetchIntervalMillis) {
            return Tasks.forResult(true);
        }
        String file = System.getProperty("firebase.remoteconfig.file");
        if (file == null) {
            return Tasks.forException(new IOException("no config file"));
        }
        Properties fetched = new Properties();
        try (Reader reader = new FileReader(file)) {
            fetched.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        active = fetched;
        fetchedAt = now;
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
