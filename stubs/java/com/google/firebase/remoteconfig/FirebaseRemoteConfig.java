// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig (firebase-config
// does not resolve). The Remote Config server can't be had: the stand-in's server holds the
// parameters read from the properties file named by the system property
// "firebase.remoteconfig.file" (no property or no file: no parameters). fetch brings them in on a
// background thread (at most once per minimum fetch interval), activate makes them the values
// getString answers ("" for a key with none).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {

    public static final String SERVER_FILE_PROPERTY = "firebase.remoteconfig.file";
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig sInstance = null;

    private final Executor mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseRemoteConfig");
        thread.setDaemon(true);
        return thread;
    });
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> mFetched = null;
    private long mLastFetchMillis = 0;
    private Map<String, String> mActive = new HashMap<String, String>();

    private FirebaseRemoteConfig() { }

    /** The Remote Config of the default Firebase app, which must be initialised. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp.getInstance();
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            mSettings = settings;
        }
        return Tasks.forResult(null);
    }

    /** Fetches (unless the last fetch is younger than the minimum interval), then activates. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.call(mExecutor, () -> {
            fetch();
            return activate();
        });
    }

    public synchronized String getString(String key) {
        String value = mActive.get(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    private void fetch() throws IOException {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (mFetched != null
                    && now - mLastFetchMillis < mSettings.getMinimumFetchIntervalInSeconds() * 1000) {
                return;
            }
        }
        Map<String, String> parameters = readServerParameters();
        synchronized (this) {
            mFetched = parameters;
            mLastFetchMillis = System.currentTimeMillis();
        }
    }

    /** Makes the fetched values active; true when they replaced different active values. */
    private synchronized boolean activate() {
        if (mFetched == null || mFetched.equals(mActive)) return false;
        mActive = new HashMap<String, String>(mFetched);
        return true;
    }

    /** The stand-in server: the parameters in the file named by SERVER_FILE_PROPERTY. */
    private static Map<String, String> readServerParameters() throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        String path = System.getProperty(SERVER_FILE_PROPERTY);
        if (path == null || path.isEmpty()) return parameters;
        File file = new File(path);
        if (!file.isFile()) return parameters;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            parameters.put(name, properties.getProperty(name));
        }
        return parameters;
    }
}
