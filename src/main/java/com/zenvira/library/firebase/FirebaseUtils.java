package com.zenvira.library.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.zenvira.library.Log;

/**
 * Sets up the process's Firebase app once.
 */
public class FirebaseUtils {

    private static final String TAG = "FirebaseUtils";

    /** Initialises the Firebase app unless it exists already; debug logs the outcome. */
    public static void init(Context context, boolean debug) {
        if (context == null) return;
        if (!FirebaseApp.getApps(context).isEmpty()) return;

        FirebaseApp.initializeApp(context);
        if (debug) Log.d(TAG, "Firebase app initialised");
    }
}
