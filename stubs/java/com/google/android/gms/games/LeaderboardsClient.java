// Stand-in for LeaderboardsClient of Google Play Games services: each player's best score per
// leaderboard id, ranked, loaded centred on the player (the top page when the player has no
// score), and the leaderboard screens. The stand-in keeps all-time bests of every player: time
// span and collection are not told apart.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient extends SignedInClient {

    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    /** A loaded page of scores; release() frees its buffer. */
    public static class LeaderboardScores implements Releasable {
        private final LeaderboardScoreBuffer mScores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            mScores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return mScores;
        }

        public void release() {
            mScores.release();
        }
    }

    LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        super(activity, account);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(final String leaderboardId,
            int span, int leaderboardCollection, final int maxResults, boolean forceReload) {
        return call(player -> new AnnotatedData<>(new LeaderboardScores(
                new LeaderboardScoreBuffer(GamesServer.centredScores(leaderboardId, player, maxResults)))));
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(final String leaderboardId, final long score) {
        return call(player -> GamesServer.submitScore(leaderboardId, player, score));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return call(player -> new Intent(ACTION_VIEW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(final String leaderboardId) {
        return call(player -> new Intent(ACTION_VIEW_LEADERBOARD_SCORES).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }
}
