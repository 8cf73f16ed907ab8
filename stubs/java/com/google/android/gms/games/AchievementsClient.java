// Stand-in for AchievementsClient of Google Play Games services: achievements unlocked per
// player, and the achievements screen, which lists the player's unlocked ones.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient extends SignedInClient {

    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED_IDS = "com.google.android.gms.games.UNLOCKED_IDS";

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        super(activity, account);
    }

    public void unlock(final String id) {
        call(player -> GamesServer.unlock(player, id));
    }

    public Task<Intent> getAchievementsIntent() {
        return call(player -> new Intent(ACTION_VIEW_ACHIEVEMENTS)
                .putStringArrayListExtra(EXTRA_UNLOCKED_IDS, GamesServer.unlocked(player)));
    }
}
