/*
 * Runs a Google Play licence check and keeps its answer. The static key and salt must be set
 * before the first sharedInstance call, because the constructor reads them once to build the
 * checker, and later set calls do not change an existing helper. checkAccess does nothing until
 * setEnabled(true). After that, both allow and dontAllow answers go to answer, which stores the
 * reason in mPolicyState and passes it to the listener. openLicensingUrl does not depend on the
 * check.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenvira.library.Log;

/**
 * Checks the app's licence with Google Play licensing. set gives the key and salt for the helper
 * made next; sharedInstance makes the one helper of the process. The last answer is kept as the
 * policy state (Policy.LICENSED 256, Policy.NOT_LICENSED 561, Policy.RETRY 291 until answered).
 */
public class LicenseHelper {

    private static final String TAG = "LicenseHelper";

    public interface LicenseCheckListener {
        void onLicenseChecked(int errorCode);
    }

    private static String sRsaKey = null;
    private static byte[] sSalt = null;
    private static LicenseHelper sharedInstance = null;

    private final LicenseChecker mChecker;
    private boolean mEnabled = false;
    private boolean mDebug = false;
    /**
     * Volatile, so a getPolicyState call on another thread sees the latest answer.
     */
    private volatile int mPolicyState = Policy.RETRY;

    public static void set(String rsaKey, byte[] salt) {
        sRsaKey = rsaKey;
        sSalt = salt;
    }

    public static synchronized LicenseHelper sharedInstance(Activity activity) {
        // With a null activity, whatever helper already exists is returned, which can be null.
        // Only the application context is kept, so the helper does not hold on to the activity.
        if (sharedInstance == null && activity != null) {
            sharedInstance = new LicenseHelper(activity.getApplicationContext());
        }
        return sharedInstance;
    }

    private LicenseHelper(Context context) {
        // ANDROID_ID, the salt and the package name together key the AES helper, tying the stored
        // policy data to this device and app.
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(sSalt, context.getPackageName(), deviceId);
        // ServerManagedPolicy keeps the server's answer through the AES helper above.
        mChecker = new LicenseChecker(context, new ServerManagedPolicy(context, obfuscator), sRsaKey);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public int getPolicyState() {
        return mPolicyState;
    }

    /** Asks Google Play licensing, keeps the answer as the policy state, then calls listener. */
    public void checkAccess(final LicenseCheckListener listener) {
        // When licensing is disabled the listener is never called and the policy state keeps its
        // last value, which is RETRY if no answer has arrived yet.
        if (!mEnabled) {
            if (mDebug) Log.v(TAG, "checkAccess - licensing disabled, not checking");
            return;
        }
        if (mDebug) Log.v(TAG, "checkAccess - asking Google Play licensing");
        // Allow and dontAllow feed the same path, so the listener tells them apart only by the
        // reason, for example Policy.NOT_LICENSED from dontAllow.
        mChecker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                answer(reason, listener);
            }

            @Override
            public void dontAllow(int reason) {
                answer(reason, listener);
            }
        });
    }

    private void answer(int reason, LicenseCheckListener listener) {
        mPolicyState = reason;
        if (mDebug) Log.v(TAG, "checkAccess - policy state " + reason);
        if (listener != null) listener.onLicenseChecked(reason);
    }

    /** Opens the app's licensing page (its store page) in the store, or else in the browser. */
    public void openLicensingUrl(Activity activity) {
        if (activity == null) return;
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        // The market: scheme needs an app that handles it; when none resolves, the https store
        // page is used instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mDebug) Log.v(TAG, "openLicensingUrl - " + intent.getData());
        activity.startActivity(intent);
    }
}
