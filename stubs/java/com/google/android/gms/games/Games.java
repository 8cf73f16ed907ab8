// Stand-in for Games of Google Play Games services (play-services-games, not served here): the
// clients for one activity and signed-in account, acting on the stand-in's in-memory server
// (GamesServer) as long as that account is the signed-in one.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    /** Result extra of the opponent picker: the ids of the chosen players. */
    public static final String EXTRA_PLAYER_IDS = "players";

    private Games() { }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(activity, account);
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity, account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account);
    }

    public static TurnBasedMultiplayerClient getTurnBasedMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        return new TurnBasedMultiplayerClient(activity, account);
    }

    public static InvitationsClient getInvitationsClient(Activity activity, GoogleSignInAccount account) {
        return new InvitationsClient(activity, account);
    }
}
