// Stand-in for PlayersClient of Google Play Games services: the signed-in player.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class PlayersClient extends SignedInClient {

    PlayersClient(Activity activity, GoogleSignInAccount account) {
        super(activity, account);
    }

    public Task<Player> getCurrentPlayer() {
        return call(GamesServer::player);
    }
}
