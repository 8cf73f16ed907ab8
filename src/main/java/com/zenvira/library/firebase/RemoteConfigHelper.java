package com.zenvira.library.firebase;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenvira.library.Log;

/**
 * Firebase Remote Config for the process: init sets it up, openRemoteConfig fetches and activates
 * the config, and stringForKey reads the active values.
 */
public class RemoteConfigHelper {

    private static final String TAG = "RemoteConfigHelper";

    public interface ConfigOpenListener {
        void onConfigOpened();
    }

    private static RemoteConfigHelper sharedInstance = null;

    private FirebaseRemoteConfig mRemoteConfig = null;

    public static synchronized RemoteConfigHelper sharedInstance(Context context) {
        if (sharedInstance == null && context != null) {
            sharedInstance = new RemoteConfigHelper();
        }
        return sharedInstance;
    }

    /** developerMode fetches on every open (interval 0); otherwise the default interval holds. */
    public void init(boolean developerMode) {
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settings = new FirebaseRemoteConfigSettings.Builder();
        if (developerMode) settings.setMinimumFetchIntervalInSeconds(0);
        mRemoteConfig.setConfigSettingsAsync(settings.build());
    }

    /** Fetches and activates the config, then calls listener on the main thread. */
    public void openRemoteConfig(final ConfigOpenListener listener) {
        if (mRemoteConfig == null) return;
        mRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e(TAG, "Remote Config fetch failed - " + task.getException());
            }
            if (listener != null) listener.onConfigOpened();
        });
    }

    public String stringForKey(String key, String defaultValue) {
        if (mRemoteConfig == null) return defaultValue;
        String value = mRemoteConfig.getString(key);
        return value.isEmpty() ? defaultValue : value;
    }
}
