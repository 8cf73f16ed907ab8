// Stand-in for the Google Play License Verification Library's
// com.google.android.vending.licensing.LicenseChecker (the LVL is not served). Google Play's
// licensing service can't be had, so the stand-in licence server ALWAYS refuses: every check it
// answers is NOT_LICENSED (561). There is no way to make it answer licensed. Its answer arrives
// later on the main looper, as a service reply would, and goes through the policy to the callback.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Policy mPolicy;
    private final Handler mHandler;

    /**
     * encodedPublicKey is the app's licensing key; the real checker verifies the server's signed
     * answers with it. The stand-in server's refusal is never trusted as a licence, so there is
     * nothing to verify.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // Every check asks the server; no stored answer is trusted in its place.
        mHandler.post(() -> {
            mPolicy.processServerResponse(serverResponse());
            if (mPolicy.allowAccess()) {
                callback.allow(Policy.LICENSED);
            } else {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** The stand-in licence server: it always refuses. */
    private static int serverResponse() {
        return Policy.NOT_LICENSED;
    }
}
