// Stand-in for GoogleSignIn of Google sign-in (play-services-auth), which cannot complete a
// sign-in without Google Play services on the device. The sign-in screen is an Intent that the
// host answers: an answer naming the player (extras EXTRA_PLAYER_ID, EXTRA_DISPLAY_NAME,
// EXTRA_PHOTO_URL) signs that player in; an answer without a player id is a refusal. The signed-in
// account lives in memory for the process, so a silent sign-in succeeds only for a player signed
// in before and not signed out since. GoogleSignInAccount and GoogleSignInOptions are the real ones.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public final class GoogleSignIn {

    public static final String EXTRA_PLAYER_ID = "com.google.android.gms.auth.PLAYER_ID";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.DISPLAY_NAME";
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.PHOTO_URL";

    private static GoogleSignInAccount sSignedIn = null;

    private GoogleSignIn() { }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sSignedIn;
    }

    /** Reads the host's answer to the sign-in screen; a named player becomes the signed-in one. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_PLAYER_ID) : null;
        if (id == null || id.length() == 0)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(3, id, null, null,
                data.getStringExtra(EXTRA_DISPLAY_NAME), photo != null ? Uri.parse(photo) : null,
                null, Long.MAX_VALUE / 1000, id, new ArrayList<Scope>(), null, null);
        synchronized (GoogleSignIn.class) {
            sSignedIn = account;
        }
        return Tasks.forResult(account);
    }

    static synchronized void signOut() {
        sSignedIn = null;
    }
}
