// Stand-in for InvitationsClient of Google Play Games services: invitations addressed to the
// signed-in player reach the callback it registered (those sent meanwhile, on registering).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InvitationsClient extends SignedInClient {

    InvitationsClient(Activity activity, GoogleSignInAccount account) {
        super(activity, account);
    }

    public Task<Void> registerInvitationCallback(final InvitationCallback callback) {
        return call(player -> GamesServer.registerCallback(player, this, callback));
    }

    public Task<Boolean> unregisterInvitationCallback(InvitationCallback callback) {
        return Tasks.forResult(GamesServer.unregisterCallback(callback));
    }
}
