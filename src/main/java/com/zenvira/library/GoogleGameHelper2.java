/*
 * Drives Play Games for one activity through sign-in, games and turn-based matches. init builds
 * the sign-in client. signIn either runs silently or opens the sign-in screen, whose answer
 * returns through onActivityResult; both paths end in onSignInComplete, which loads the player
 * before the account counts as signed in. The public calls that reach Play Games check isSignedIn
 * first, and requests go through track, whose counters drive isBusy and isSubmittingMatch. Match
 * changes from server answers, push callbacks and the inbox all update mActiveMatch and the cached
 * active-match count. The activity must call init first and then forward onStart, onStop and
 * onActivityResult.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Games client for one activity: Google sign-in, the current player,
 * leaderboards, achievements and turn-based matches with their turn and invitation callbacks.
 * Every outcome arrives on the main thread.
 */
public class GoogleGameHelper2 {

    public interface GameHelperListener2 {
        void onSignInFailed();
        void onSignInSucceeded();
    }

    private static final String TAG = "GoogleGameHelper2";
    /**
     * These request codes are what onActivityResult tells apart. RC_UI marks the achievement and
     * leaderboard screens, whose answers are claimed but not used.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_SELECT_PLAYERS = 9002;
    private static final int RC_INBOX = 9003;
    private static final int RC_UI = 9004;
    /**
     * Upper bound for the opponent picker; the lower bound passed with it is one opponent.
     */
    private static final int MAX_OPPONENTS = 7;

    private Activity mActivity = null;
    private GameHelperListener2 mListener = null;
    private GoogleSignInClient mSignInClient = null;
    private GoogleSignInAccount mAccount = null;
    private Player mPlayer = null;
    /**
     * True from signIn until onSignInComplete or signInFailed settles the outcome; it is one of
     * the inputs to isBusy.
     */
    private boolean mSigningIn = false;
    /**
     * Number of tracked loads still in flight; track raises it and its completion listener lowers
     * it.
     */
    private int mLoading = 0;
    /**
     * Number of tracked match changes still in flight, kept apart from loads so isSubmittingMatch
     * can report them alone.
     */
    private int mSubmitting = 0;
    /**
     * Stops a second registration of the same callbacks, for example from onActivityStart after
     * sign-in has already registered them.
     */
    private boolean mCallbacksRegistered = false;
    private int mActiveMatchCount = 0;
    private TurnBasedMatch mActiveMatch = null;
    /**
     * Latest match pushed by the server. It is kept until the game clears it, the match is
     * removed, or the user signs out.
     */
    private TurnBasedMatch mNotificationMatch = null;
    private Invitation mNotificationInvite = null;

    /**
     * Runs only while registered. A pushed match replaces the active one only when the ids are
     * equal, so the game keeps its current match but with fresh data.
     */
    private final TurnBasedMatchUpdateCallback mMatchCallback = new TurnBasedMatchUpdateCallback() {
        @Override
        public void onTurnBasedMatchReceived(TurnBasedMatch match) {
            Log.d(TAG, "Match update received: " + match.getMatchId());
            mNotificationMatch = match;
            if (mActiveMatch != null && mActiveMatch.getMatchId().equals(match.getMatchId()))
                mActiveMatch = match;
            // Every push reloads the count, because any update can move a match between the
            // my-turn and their-turn lists.
            refreshActiveMatchCount();
        }

        @Override
        public void onTurnBasedMatchRemoved(String matchId) {
            if (mNotificationMatch != null && mNotificationMatch.getMatchId().equals(matchId))
                mNotificationMatch = null;
            if (mActiveMatch != null && mActiveMatch.getMatchId().equals(matchId))
                mActiveMatch = null;
            refreshActiveMatchCount();
        }
    };

    private final InvitationCallback mInvitationCallback = new InvitationCallback() {
        @Override
        public void onInvitationReceived(Invitation invitation) {
            Log.d(TAG, "Invitation received: " + invitation.getInvitationId());
            // Only the newest invitation is kept, so an earlier one that has not been cleared is
            // replaced.
            mNotificationInvite = invitation;
        }

        @Override
        public void onInvitationRemoved(String invitationId) {
            if (mNotificationInvite != null && mNotificationInvite.getInvitationId().equals(invitationId))
                mNotificationInvite = null;
        }
    };

    /**
     * signIn returns at once until this has set the activity.
     */
    public void init(Activity activity, GameHelperListener2 listener) {
        mActivity = activity;
        mListener = listener;
        mSignInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
    }

    /**
     * Restores the callbacks that onActivityStop removed, but only for a player already signed in;
     * a first sign-in registers them in onSignInComplete.
     */
    public void onActivityStart() {
        if (isSignedIn())
            registerCallbacks();
    }

    /**
     * Callbacks are dropped while the activity is stopped, so pushes that arrive meanwhile do not
     * reach the notification fields.
     */
    public void onActivityStop() {
        unregisterCallbacks();
    }

    /**
     * Handles the answers of the sign-in screen, the opponent picker and the match inbox; returns
     * false for any other request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The result code is not checked here; the task from the intent carries success or
            // failure into the same path that silent sign-in uses.
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    onSignInComplete(task);
                }
            });
            return true;
        }
        if (requestCode == RC_SELECT_PLAYERS) {
            // A cancelled picker or missing data still returns true, but no match is created.
            if (resultCode == Activity.RESULT_OK && data != null)
                createMatch(data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS));
            return true;
        }
        if (requestCode == RC_INBOX) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                TurnBasedMatch match = data.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);
                Invitation invitation = data.getParcelableExtra(Multiplayer.EXTRA_INVITATION);
                // A match picked in the inbox wins over an invitation. An accepted invitation
                // becomes active later, through mMatchChanged.
                if (match != null)
                    setActiveMatch(match);
                else if (invitation != null)
                    acceptInvite(invitation.getInvitationId());
            }
            return true;
        }
        // RC_UI is claimed so the caller does not handle those results, but nothing is done with
        // them.
        return requestCode == RC_UI;
    }

    /** Silent: without UI, for an account signed in before; else the sign-in screen. */
    public void signIn(boolean silent) {
        if (mActivity == null)
            return;
        // Set before either path, so isBusy reports true until the outcome is known.
        mSigningIn = true;
        if (silent) {
            mSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    onSignInComplete(task);
                }
            });
        } else {
            mActivity.startActivityForResult(mSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    /** A signed-in account is followed by loading its player; only then is the listener told. */
    private void onSignInComplete(Task<GoogleSignInAccount> task) {
        if (!task.isSuccessful()) {
            Log.d(TAG, "Sign-in failed: " + task.getException());
            signInFailed();
            return;
        }
        final GoogleSignInAccount account = task.getResult();
        // mAccount is set only once the player loads, so isSignedIn stays false while this load is
        // pending and also if it fails.
        Games.getPlayersClient(mActivity, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> playerTask) {
                if (!playerTask.isSuccessful() || playerTask.getResult() == null) {
                    signInFailed();
                    return;
                }
                // Callbacks of an earlier player go before this player's are registered.
                unregisterCallbacks();
                mAccount = account;
                mPlayer = playerTask.getResult();
                mSigningIn = false;
                registerCallbacks();
                // The count is reloaded for the new player.
                refreshActiveMatchCount();
                if (mListener != null)
                    mListener.onSignInSucceeded();
            }
        });
    }

    private void signInFailed() {
        mSigningIn = false;
        mAccount = null;
        mPlayer = null;
        if (mListener != null)
            mListener.onSignInFailed();
    }

    public void signOut() {
        // Runs before mAccount is cleared, because unregistering builds its clients from mActivity
        // and mAccount.
        unregisterCallbacks();
        if (mSignInClient != null)
            mSignInClient.signOut();
        mAccount = null;
        mPlayer = null;
        mActiveMatch = null;
        mNotificationMatch = null;
        mNotificationInvite = null;
        mActiveMatchCount = 0;
    }

    public boolean isSignedIn() {
        // Both must be set; signInFailed and signOut clear both.
        return mAccount != null && mPlayer != null;
    }

    public boolean isBusy() {
        return mSigningIn || mLoading > 0 || mSubmitting > 0;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public String getPlayerId() {
        return mPlayer != null ? mPlayer.getPlayerId() : "";
    }

    public String getPlayerDisplayName() {
        return mPlayer != null ? mPlayer.getDisplayName() : "";
    }

    /** Counts the task as a load (or a match submission) in flight until it completes. */
    private <T> Task<T> track(Task<T> task, final boolean submission) {
        // Counts go up here and down in the completion listener, so isBusy stays true from the
        // call until the result. Example: two loads and one turn in flight give mLoading 2 and
        // mSubmitting 1.
        if (submission)
            mSubmitting++;
        else
            mLoading++;
        task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> done) {
                if (submission)
                    mSubmitting--;
                else
                    mLoading--;
                // Failures are only logged; the caller's success listeners simply do not run.
                if (!done.isSuccessful())
                    Log.e(TAG, "Play Games request failed: " + done.getException());
            }
        });
        // The same task is returned, so callers can attach their own listeners.
        return task;
    }

    private static <T> Task<T> notSignedIn() {
        // Gives submitLeaderboardScore a failed task with SIGN_IN_REQUIRED, which its caller
        // handles like any other failure.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    /** The page of scores around the player (the top page when the player has none). */
    public Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> refreshLeaderboardScores(String leaderboardId, int span, int collection, int maxResults, boolean forceReload) {
        if (!isSignedIn())
            return null;
        return track(Games.getLeaderboardsClient(mActivity, mAccount)
                .loadPlayerCenteredScores(leaderboardId, span, collection, maxResults, forceReload), false);
    }

    public Task<ScoreSubmissionData> submitLeaderboardScore(String leaderboardId, long score) {
        if (!isSignedIn())
            return notSignedIn();
        // Tracked as a load, so it affects isBusy but not isSubmittingMatch.
        return track(Games.getLeaderboardsClient(mActivity, mAccount).submitScoreImmediate(leaderboardId, score), false);
    }

    public void submitAchievement(String achievementId) {
        if (!isSignedIn())
            return;
        // The unlock is neither tracked nor reported back.
        Games.getAchievementsClient(mActivity, mAccount).unlock(achievementId);
    }

    public void showAchievements() {
        if (!isSignedIn())
            return;
        showScreen(Games.getAchievementsClient(mActivity, mAccount).getAchievementsIntent(), RC_UI);
    }

    /** One leaderboard, or the list of all of them for a null id. */
    public void showLeaderboard(String leaderboardId) {
        if (!isSignedIn())
            return;
        LeaderboardsClient client = Games.getLeaderboardsClient(mActivity, mAccount);
        showScreen(leaderboardId == null ? client.getAllLeaderboardsIntent() : client.getLeaderboardIntent(leaderboardId), RC_UI);
    }

    private void showScreen(Task<Intent> intent, final int requestCode) {
        // The screen's intent is fetched asynchronously; the screen opens only if the fetch
        // succeeds and an activity is set.
        track(intent, false).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent screen) {
                if (mActivity != null)
                    mActivity.startActivityForResult(screen, requestCode);
            }
        });
    }

    // Turn-based matches.

    private TurnBasedMultiplayerClient matches() {
        // Builds a client from the current activity and account on every call; its callers check
        // isSignedIn or the registration flag first.
        return Games.getTurnBasedMultiplayerClient(mActivity, mAccount);
    }

    /** The opponent picker; its answer creates the match (onActivityResult). */
    public void showNewMatchSelect() {
        if (!isSignedIn())
            return;
        // Allows 1 to MAX_OPPONENTS opponents; the final false turns off automatch slots in the
        // picker.
        showScreen(matches().getSelectOpponentsIntent(1, MAX_OPPONENTS, false), RC_SELECT_PLAYERS);
    }

    /** The match inbox; its answer sets the active match or accepts the invitation. */
    public void showFindMatch() {
        if (!isSignedIn())
            return;
        showScreen(matches().getInboxIntent(), RC_INBOX);
    }

    private void createMatch(List<String> invitees) {
        if (!isSignedIn() || invitees == null)
            return;
        TurnBasedMatchConfig config = TurnBasedMatchConfig.builder().addInvitedPlayers(invitees).build();
        // Counted as a submission; on success the new match becomes active through mMatchChanged.
        track(matches().createMatch(config), true).addOnSuccessListener(mMatchChanged);
    }

    /** The server's answer to a match change becomes the active match. */
    private final OnSuccessListener<TurnBasedMatch> mMatchChanged = new OnSuccessListener<TurnBasedMatch>() {
        @Override
        public void onSuccess(TurnBasedMatch match) {
            setActiveMatch(match);
            // The count is reloaded because creating, taking a turn or finishing can move a match
            // between lists or out of both.
            refreshActiveMatchCount();
        }
    };

    public TurnBasedMatch getActiveMatch() {
        return mActiveMatch;
    }

    public void setActiveMatch(TurnBasedMatch match) {
        mActiveMatch = match;
    }

    public void clearActiveMatch() {
        mActiveMatch = null;
    }

    /** The player's matches on either side's turn, as last loaded from the server. */
    public int getActiveMatchCount() {
        return mActiveMatchCount;
    }

    private void refreshActiveMatchCount() {
        // With no player the old count is kept; signOut is what sets it to zero.
        if (!isSignedIn())
            return;
        // Only matches waiting on someone's turn are counted; completed matches and invitations
        // are left out.
        int[] statuses = { TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN };
        track(matches().loadMatchesByStatus(statuses), false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<LoadMatchesResponse>>() {
            @Override
            public void onSuccess(AnnotatedData<LoadMatchesResponse> data) {
                LoadMatchesResponse response = data.get();
                // Example: 2 matches on my turn and 3 on their turn give 5.
                mActiveMatchCount = response.getMyTurnMatches().getCount() + response.getTheirTurnMatches().getCount();
                // Frees the response's match buffers once they have been counted.
                response.release();
            }
        });
    }

    public String getMyMatchParticipantId(TurnBasedMatch match) {
        // With no player, getPlayerId gives an empty string, which is passed on as the player id.
        return match.getParticipantId(getPlayerId());
    }

    public boolean isSubmittingMatch() {
        // Only creating, taking a turn, finishing and cancelling count here; accepting an
        // invitation is tracked as a load.
        return mSubmitting > 0;
    }

    /** Passes the turn to nextParticipantId (null: to no one in particular). */
    public void submitTurn(String matchId, byte[] data, String nextParticipantId) {
        if (!isSignedIn())
            return;
        // A null next participant is passed straight to takeTurn.
        track(matches().takeTurn(matchId, data, nextParticipantId), true).addOnSuccessListener(mMatchChanged);
    }

    public void finishMatch(TurnBasedMatch match, byte[] data, ArrayList<ParticipantResult> results) {
        if (!isSignedIn())
            return;
        track(matches().finishMatch(match.getMatchId(), data, results), true).addOnSuccessListener(mMatchChanged);
    }

    public void cancelMatch(TurnBasedMatch match) {
        if (!isSignedIn())
            return;
        // The cancel answer is only the match id, so the active match is cleared by id rather than
        // replaced.
        track(matches().cancelMatch(match.getMatchId()), true).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String matchId) {
                if (mActiveMatch != null && mActiveMatch.getMatchId().equals(matchId))
                    mActiveMatch = null;
                refreshActiveMatchCount();
            }
        });
    }

    public void acceptInvite(String invitationId) {
        if (!isSignedIn())
            return;
        // The accepted match comes back through mMatchChanged and becomes active.
        track(matches().acceptInvitation(invitationId), false).addOnSuccessListener(mMatchChanged);
    }

    // Notifications from the turn and invitation callbacks.

    private void registerCallbacks() {
        // Needs a signed-in player because the clients are built from mAccount.
        if (mCallbacksRegistered || !isSignedIn())
            return;
        mCallbacksRegistered = true;
        // The flag is set before the two calls.
        matches().registerTurnBasedMatchUpdateCallback(mMatchCallback);
        Games.getInvitationsClient(mActivity, mAccount).registerInvitationCallback(mInvitationCallback);
    }

    private void unregisterCallbacks() {
        if (!mCallbacksRegistered)
            return;
        mCallbacksRegistered = false;
        // The same final callback objects that were registered are passed here, so the client can
        // match and remove them.
        matches().unregisterTurnBasedMatchUpdateCallback(mMatchCallback);
        Games.getInvitationsClient(mActivity, mAccount).unregisterInvitationCallback(mInvitationCallback);
    }

    public TurnBasedMatch getNotificationMatch() {
        return mNotificationMatch;
    }

    public Invitation getNotificationInvite() {
        return mNotificationInvite;
    }

    public boolean haveTurnNotification() {
        // True while either a pushed match or an invitation is waiting to be cleared.
        return mNotificationMatch != null || mNotificationInvite != null;
    }

    public void clearNotificationMatch() {
        mNotificationMatch = null;
    }

    public void clearInvite() {
        mNotificationInvite = null;
    }
}
