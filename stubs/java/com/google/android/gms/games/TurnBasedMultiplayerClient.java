// Stand-in for TurnBasedMultiplayerClient of Google Play Games services: turn-based matches on
// the stand-in's in-memory server (create with invitees, take turn, finish with results, cancel,
// accept an invitation, load by turn status), the opponent picker and inbox screens, and the
// callback that receives the matches updated for the signed-in player.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class TurnBasedMultiplayerClient extends SignedInClient {

    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS_TURN_BASED";
    public static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX";
    public static final String EXTRA_MIN_OPPONENTS = "com.google.android.gms.games.MIN_SELECTIONS";
    public static final String EXTRA_MAX_OPPONENTS = "com.google.android.gms.games.MAX_SELECTIONS";

    TurnBasedMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        super(activity, account);
    }

    /** The opponent picker; its answer lists the chosen player ids in Games.EXTRA_PLAYER_IDS. */
    public Task<Intent> getSelectOpponentsIntent(final int minPlayers, final int maxPlayers, boolean allowAutomatch) {
        return call(player -> new Intent(ACTION_SELECT_OPPONENTS)
                .putExtra(EXTRA_MIN_OPPONENTS, minPlayers).putExtra(EXTRA_MAX_OPPONENTS, maxPlayers));
    }

    /** The match inbox; its answer holds the chosen match or invitation (Multiplayer extras). */
    public Task<Intent> getInboxIntent() {
        return call(player -> new Intent(ACTION_SHOW_INBOX));
    }

    public Task<TurnBasedMatch> createMatch(final TurnBasedMatchConfig config) {
        return call(player -> GamesServer.createMatch(player, config.getInvitedPlayerIds()));
    }

    public Task<TurnBasedMatch> takeTurn(final String matchId, final byte[] matchData, final String pendingParticipantId) {
        return call(player -> GamesServer.takeTurn(player, matchId, matchData, pendingParticipantId));
    }

    public Task<TurnBasedMatch> finishMatch(final String matchId, final byte[] matchData, final List<ParticipantResult> results) {
        return call(player -> GamesServer.finishMatch(player, matchId, matchData, results));
    }

    public Task<String> cancelMatch(final String matchId) {
        return call(player -> GamesServer.cancelMatch(player, matchId));
    }

    public Task<TurnBasedMatch> acceptInvitation(final String invitationId) {
        return call(player -> GamesServer.acceptInvitation(player, invitationId));
    }

    public Task<AnnotatedData<LoadMatchesResponse>> loadMatchesByStatus(final int[] matchTurnStatuses) {
        return call(player -> new AnnotatedData<>(GamesServer.loadMatches(player, matchTurnStatuses)));
    }

    public Task<Void> registerTurnBasedMatchUpdateCallback(final TurnBasedMatchUpdateCallback callback) {
        return call(player -> GamesServer.registerCallback(player, this, callback));
    }

    public Task<Boolean> unregisterTurnBasedMatchUpdateCallback(TurnBasedMatchUpdateCallback callback) {
        return Tasks.forResult(GamesServer.unregisterCallback(callback));
    }
}
