// Part of the Google Play Games services stand-in (own code): the base of its clients. A call
// acts as the client's account, only while that account is the signed-in one, and its outcome
// is a Task of the real play-services-tasks.
package com.google.android.gms.games;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

abstract class SignedInClient {

    interface Call<T> {
        T run(String playerId) throws ApiException;
    }

    final Activity mActivity;
    private final GoogleSignInAccount mAccount;

    SignedInClient(Activity activity, GoogleSignInAccount account) {
        mActivity = activity;
        mAccount = account;
    }

    boolean signedIn() {
        GoogleSignInAccount current = GoogleSignIn.getLastSignedInAccount(mActivity);
        return current != null && mAccount != null && current.getId().equals(mAccount.getId());
    }

    <T> Task<T> call(Call<T> call) {
        if (!signedIn())
            return Tasks.forException(error(CommonStatusCodes.SIGN_IN_REQUIRED));
        synchronized (GamesServer.class) {
            Uri photo = mAccount.getPhotoUrl();
            String playerId = GamesServer.register(new PlayerEntity(mAccount.getId(),
                    mAccount.getDisplayName(), photo != null ? photo.toString() : null));
            try {
                return Tasks.forResult(call.run(playerId));
            } catch (ApiException e) {
                return Tasks.forException(e);
            }
        }
    }

    static ApiException error(int code) {
        return new ApiException(new Status(code));
    }
}
