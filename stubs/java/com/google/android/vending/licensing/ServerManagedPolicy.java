// Stand-in for the Google Play License Verification Library's
// com.google.android.vending.licensing.ServerManagedPolicy (the LVL is not served): keeps the last
// server answer, obfuscated, in the app's preferences and allows access only on a licensed answer.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

public class ServerManagedPolicy implements Policy {

    private static final String PREFS_FILE = "com.google.android.vending.licensing.ServerManagedPolicy";
    private static final String PREF_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    private int mLastResponse;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        mPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mObfuscator = obfuscator;
        mLastResponse = RETRY;
        String stored = mPreferences.getString(PREF_LAST_RESPONSE, null);
        if (stored != null) {
            try {
                mLastResponse = Integer.parseInt(mObfuscator.unobfuscate(stored, PREF_LAST_RESPONSE));
            } catch (ValidationException | NumberFormatException e) {
                mLastResponse = RETRY;
            }
        }
    }

    @Override
    public void processServerResponse(int response) {
        mLastResponse = response;
        mPreferences.edit()
                .putString(PREF_LAST_RESPONSE,
                        mObfuscator.obfuscate(Integer.toString(response), PREF_LAST_RESPONSE))
                .apply();
    }

    @Override
    public boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}
