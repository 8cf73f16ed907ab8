/*
 * Exposes Google Play Games sign-in, leaderboards, achievements and turn-based matches to the game
 * through one shared instance that returns plain strings and booleans. setup must run first to
 * create the GoogleGameHelper2. handleOnStart and handleOnStop keep the current Activity in
 * mActivityContext, which most methods need. Asynchronous results set mUpdated, which isUpdated
 * reports once and then clears, and leaderboard text is cached per leaderboard name for getScores.
 * Match state travels as StringParams-encoded text: getMatch merges server and cached copies and
 * fills in player slots, and setMatch submits a turn or finishes the match after bumping the
 * update counter and timestamp that later merges compare.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

// Wrapper to Google+ gaming services.
public class GPlusHelper {
    /**
     * Written into new match data as the "p" key by createNewMatchData. setProtocolVersion
     * therefore affects only matches created after the call, and existing match text keeps
     * whatever "p" it already carries.
     */
    private static int PROTOCOL_VERSION = 2;

    /**
     * Lazily created by sharedHelper. Because the factory is synchronized, concurrent first calls
     * still produce a single instance.
     */
    private static GPlusHelper        mHelper           = null;
    /**
     * Passed with the thumbnail path to Downloader.requestImage. It is read each time a photo
     * request is made, so a change applies only to later fetches.
     */
    public static int                 thumbnailSize     = 64;
    /**
     * Appended as the "?sz=" value on profile picture URLs in fetchProfilePicIfNeeded, replacing
     * any size already on the URL.
     */
    public static int                 photoSize         = 512;
    public static String              storeUrl          = null;

    /**
     * Current Activity, set by setup and handleOnStart and cleared by handleOnStop. While it is
     * null, isLoggedIn reports false, so isAuthenticated and every method gated on it do nothing.
     */
    private Activity                  mActivityContext  = null;
    private GoogleGameHelper2         mGoogleHelper     = null;
    /**
     * Change flag polled through isUpdated, which returns it and resets it to false. It is set by
     * the sign-in callbacks, logout, score results and downloader updates.
     */
    private boolean                   mUpdated          = false;
    private boolean                   mRefreshScores    = false;
    /**
     * Created on the first profile picture request and reused afterwards. isUpdated also folds
     * this object's own updated flag into mUpdated.
     */
    private Downloader                downloader        = null;
    /**
     * Maps each leaderboard name to the newline-separated score rows built by refreshScores. It is
     * wrapped in a synchronized map, so puts from the success listener and reads from getScores
     * each hold the map's lock.
     */
    private Map<String, String>       mScores           = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Maps each player id to the display name chosen in refreshScores, including the "Friend N"
     * fallbacks. It is cleared on logout along with mScores.
     */
    private Map<String, String>       mUsers            = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Maps each match id to the latest encoded match text known locally. Unlike the two maps above
     * it is a plain HashMap, and every read and write of it in this class is inside synchronized
     * (mDataCache).
     */
    private Map<String, String>       mDataCache        = new HashMap<>();

    /**
     * Returns the one shared instance, creating it on the first call. setup must still be called
     * on it before the sign-in, score or match methods do anything.
     */
    public static synchronized GPlusHelper sharedHelper() {
        if(mHelper == null)
            mHelper = new GPlusHelper();
        return mHelper;
    }
    public static void setProtocolVersion(int version) {
        PROTOCOL_VERSION = version;
    }
    
    /**
     * Persists the sign-in outcome in the private "gplus" preferences, so a later silent login
     * knows whether to try. Without an Activity the call is dropped and the stored value stays as
     * it was.
     */
    private void setLoggedIn(boolean loggedIn) {
        if(mActivityContext == null)
            return;
        SharedPreferences prefs = mActivityContext.getSharedPreferences("gplus", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isLoggedIn sees the new value immediately.
        prefs.edit().putBoolean("logged_in", loggedIn).apply();
    }
    /**
     * Reads the flag stored by setLoggedIn. It defaults to false when the flag was never written
     * or when there is no Activity.
     */
    private boolean isLoggedIn() {
        if(mActivityContext == null)
            return false;
        SharedPreferences prefs = mActivityContext.getSharedPreferences("gplus", Context.MODE_PRIVATE);
        return prefs.getBoolean("logged_in", false);
    }
    
    /**
     * Stores the Activity and creates a fresh GoogleGameHelper2 whose listener records each
     * sign-in outcome. Calling setup again replaces both the helper and its listener.
     */
    public void setup(Activity activityContext) {
        mActivityContext = activityContext;

        mGoogleHelper = new GoogleGameHelper2();
        mGoogleHelper.init(mActivityContext, new GoogleGameHelper2.GameHelperListener2() {
            @Override
            public void onSignInFailed() {
                CoreActivity.sendGAEvent("social", "gplus", "login: auth failed");
                Log.d("GPlusHelper", "Sign in failed.");
                // A failed sign-in clears the stored flag. Later login(false) calls then stop
                // attempting a silent sign-in until an interactive one succeeds.
                setLoggedIn(false);
                mUpdated = true;
            }

            @Override
            public void onSignInSucceeded() {
                CoreActivity.sendGAEvent("social", "gplus", "login: auth succeeded");
                Log.d("GPlusHelper", "Sign in succeeded.");
                // Storing true lets login(false) try a silent sign-in on later starts.
                setLoggedIn(true);
                Player player = mGoogleHelper.getPlayer();
                // The signed-in player's own photo is cached too, in the same per-player files
                // used for leaderboard entries.
                if (player != null) {
                    fetchProfilePicIfNeeded(player);
                }
                mUpdated = true;

                // Let the system know logged in, so the UI can reset.
                CoreActivity.dispatchCustomEvent("GameServices::notificationLogin");
            }
        });
    }
    /**
     * Refreshes mActivityContext, because handleOnStop clears it, and then forwards the start to
     * the helper. Without setup the method logs and returns, but only after storing the Activity.
     */
    public void handleOnStart(Activity activityContext) {
        mActivityContext = activityContext;

        if(mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }

        mGoogleHelper.onActivityStart();
    }
    /**
     * Drops the Activity reference first. From here until the next handleOnStart, isLoggedIn
     * returns false and every authenticated call does nothing.
     */
    public void handleOnStop() {
        mActivityContext = null;

        if(mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }

        mGoogleHelper.onActivityStop();
    }
    /**
     * Forwards sign-in and UI results to the helper and returns its answer. A false result means
     * the request was not handled here, which includes the case where setup was never called.
     */
    public boolean handleOnActivityResult(int reqCode, int resultCode, Intent data) {
        Log.d("GPlusHelper", "handleOnActivityResult reqCode = "+reqCode+" resultCode = "+resultCode+" data = "+data);
        if(mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return false;
        }

        return mGoogleHelper.onActivityResult(reqCode, resultCode, data);
    }
    /**
     * With allowUI, the interactive sign-in starts on the UI thread, and any exception there is
     * only logged. Without allowUI, a silent sign-in is attempted only when the stored flag says
     * the last sign-in succeeded, so a player who never signed in, or who signed out, sees
     * nothing.
     */
    public void login(boolean allowUI) {
        if(mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        Log.d("GPlusHelper", "Login - allowUI = "+allowUI);

        if(allowUI) {
                CoreActivity.sendGAEvent("social", "gplus", "login: auth started");

            mActivityContext.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mGoogleHelper.signIn(false);
                    } catch (Exception e) {
                        Log.e("GPlusHelper", "Java::Exception Google Login: " + e.getMessage());
                    }
                }
            });
        } else {
            if(isLoggedIn()) {
                // The silent sign-in runs on the calling thread, unlike the interactive branch.
                mGoogleHelper.signIn(true);
            }
        }
    }
    /**
     * Signs out regardless of allowUI and drops the cached scores and names, so getScores returns
     * "" until a later refresh. mUpdated then tells the game to reread its state.
     */
    public void logout(boolean allowUI) {
        if(mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }

        CoreActivity.sendGAEvent("social", "gplus", "logout");
        mGoogleHelper.signOut();
        setLoggedIn(false);
        mScores.clear();
        mUsers.clear();
        mUpdated = true;
    }

    /**
     * Uses the leaderboard name itself as a string resource name, with no prefix, unlike
     * getAwardId. When the name has no resource, getIdentifier returns 0 and getString throws, and
     * the catch turns that into null.
     */
    private String getLeaderboardId(String leaderboardName) {
        if (mActivityContext == null) {
            Log.e("GPlusHelper", "Activity context is null, unable to fetch leaderboard id. Did you set the activity context?");
            return null;
        }
        String leaderboardId = null;
        try {
            Resources res = mActivityContext.getResources();
            leaderboardId = res.getString(res.getIdentifier(leaderboardName, "string", mActivityContext.getPackageName()));
        } catch (Exception e) {
            Log.e("GPlusHelper", "Failed to look up leaderboard id: " + e.getMessage());
            leaderboardId = null;
        }
        return leaderboardId;
    }
    /**
     * Loads scores for one leaderboard asynchronously and, on success, rebuilds that leaderboard's
     * text in mScores. Nothing happens when the player is not authenticated, when the name has no
     * id, or when the helper returns no task. No failure listener is registered, so on failure the
     * previous text stays.
     */
    public void refreshScores(final String leaderboard) {
        if(!isAuthenticated())
            return;
        String id = getLeaderboardId(leaderboard);
        if (id == null || id.length() <= 0) {
            Log.e("GPlusHelper", "Failed to retrieve leaderboard id");
            return;
        }
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        Log.d("GPlusHelper", "Refreshing scores for " + leaderboard + " id: " + id);

        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> scoresTask = mGoogleHelper.refreshLeaderboardScores(id, 2, 1, 25, true);
        if (scoresTask != null) {
            scoresTask.addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                @Override
                public void onSuccess(AnnotatedData<LeaderboardsClient.LeaderboardScores> data) {
                    LeaderboardsClient.LeaderboardScores scores = data.get();
                    Iterator<LeaderboardScore> it = scores.getScores().iterator();

                    StringBuilder sb = new StringBuilder("");
                    // Counts entries that lack a valid display name, numbering them in list order:
                    // the first becomes "Friend 1" and the next "Friend 2", so the names stay
                    // distinct within one refresh.
                    int unknownFriend = 1;
                    // Compared case-insensitively against each score holder's id to set the last
                    // column of the row.
                    String myId = mGoogleHelper.getPlayerId();

                    while (it.hasNext()) {
                        LeaderboardScore entry = it.next();
                        Player player = entry.getScoreHolder();
                        String uid = player.getPlayerId();
                        String date = "0";

                        // Calculate a unique username for the leaderboard.
                        String username = player.getDisplayName();
                        if (!StringUtils.isValid(username)) {
                            username = "Friend " + unknownFriend;
                            unknownFriend++;
                        }

                        // Flag the entry belonging to the current player.
                        int local = myId.equalsIgnoreCase(uid) ? 1 : 0;

                        // Each entry becomes one comma-separated row: raw score, name, the fixed
                        // date "0", the literal "gplus", player id, 0, and the local flag. For
                        // example, a score of 1500 by an unnamed local player with id p_7 gives
                        // "1500,Friend 1,0,gplus,p_7,0,1".
                        sb.append(entry.getRawScore()).append(",");
                        sb.append(username + ",");
                        sb.append(date).append(",");
                        sb.append("gplus,");
                        sb.append(uid + ",");
                        sb.append(0).append(",");
                        sb.append(local).append("\n");

                        // A later entry overwrites an earlier one with the same id. The map is not
                        // cleared between refreshes, only on logout.
                        mUsers.put(uid, username);
                        fetchProfilePicIfNeeded(player);
                    }
                    String scoreData = sb.toString();
                    Log.d("GPlusHelper", "Retrieved scores for " + leaderboard + ": " + scoreData);
                    // Keyed by the leaderboard name passed in, not the resolved id, which matches
                    // the key used by getScores and by the refresh after submitScore.
                    mScores.put(leaderboard, scoreData);

                    // Released only after the loop, because the entries and their players are read
                    // up to the last iteration.
                    scores.release();
                    mUpdated = true;

                    CoreActivity.dispatchCustomEvent("GameServices::notificationScores");
                }
            });
        }
    }
    /**
     * Submits the score widened to long and, once the submission succeeds, refreshes the same
     * leaderboard so that getScores reflects it. The analytics event is sent right after the
     * request is issued, whether or not the submission later succeeds.
     */
    public void submitScore(final String leaderboard, final int iscore) {

        if(!isAuthenticated())
            return;
        String id = getLeaderboardId(leaderboard);
        if (id == null || id.length() <= 0) {
            Log.e("GPlusHelper", "Failed to retrieve leaderboard id for " + leaderboard);
            return;
        }
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }

        Log.d("GPlusHelper", "Submitting score of " + iscore + " to " + leaderboard + ": " + id);
        long score = iscore;
        mGoogleHelper.submitLeaderboardScore(id, score).addOnSuccessListener(new OnSuccessListener<ScoreSubmissionData>() {
            @Override
            public void onSuccess(ScoreSubmissionData data) {
                mUpdated = true;
                refreshScores(leaderboard);
            }
        });

        CoreActivity.sendGAEvent("social", "gplus", "score", score);
    }
    /**
     * Looks up the string resource "achievement_" + award, so "first_win" resolves
     * "achievement_first_win". Returns null when there is no activity or the resource is missing.
     */
    public String getAwardId(String award) {
        if (mActivityContext == null) {
            Log.e("GPlusHelper", "Activity context is null, unable to fetch award id for " + award + ". Did you set the activity context?");
            return null;
        }
        String achievementId = null;
        try {
            Resources res = mActivityContext.getResources();
            String packageName = mActivityContext.getPackageName();
            achievementId = res.getString(res.getIdentifier("achievement_" + award, "string", packageName));
        } catch (Exception e) {
            Log.e("GPlusHelper", "Failed to look up achievement id: " + e.getMessage());
            achievementId = null;
        }
        return achievementId;
    }
    /**
     * Unlocks the achievement found through getAwardId. It does nothing unless the player is
     * authenticated and a matching resource exists.
     */
    public void submitAward(String award) {
        if(!isAuthenticated())
            return;
        String achievementId = getAwardId(award);
        if (achievementId == null || achievementId.length() <= 0) {
            Log.e("GPlusHelper", "Failed to retrieve id for award: " + achievementId);
            return;
        }
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        Log.d("GPlusHelper", "Unlocking achievement for award: " + achievementId);
        mGoogleHelper.submitAchievement(achievementId);
    }
    /**
     * Opens the achievements screen only when the player is authenticated and both an Activity and
     * a helper are present.
     */
    public void showAwards() {

        if(!isAuthenticated())
            return;

        if(mActivityContext == null) {
            Log.e("GPlusHelper", "Activity context is null, unable show awards UI. Did you set the activity context?");
            return;
        }
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        mGoogleHelper.showAchievements();
    }

    /**
     * Returns the text cached by the last successful refreshScores for that name, or "" if there
     * is none yet. Callers must therefore refresh first and wait for the scores event or for
     * isUpdated.
     */
    public String getScores(String leaderboard) {
        // Returns a line seperated list of score data to the game.
        Log.d("GPlusHelper", "Getting scores for leaderboard: " + leaderboard);
        String data = mScores.get(leaderboard);
        if (data == null) {
            Log.w("GPlusHelper", "Scores not found for leaderboard " + leaderboard);
            return "";
        }

        Log.d("GPlusHelper", "Retrieved scores for loaderboard: " + leaderboard + " data: " + data);
        return data;
    }
    /**
     * A null or empty name opens the list of every leaderboard by passing null. Otherwise the name
     * is first mapped to its resource id.
     */
    public void showScores(String leaderboard) {
        if(!isAuthenticated())
            return;

        if(mActivityContext == null) {
            Log.e("GPlusHelper", "Activity context is null, unable show awards UI. Did you set the activity context?");
            return;
        }
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        if (leaderboard == null || leaderboard.length() <= 0) {
            Log.d("GPlusHelper", "Showing all available leaderboards");
            mGoogleHelper.showLeaderboard(null);
            return;
        }
        String id = getLeaderboardId(leaderboard);
        Log.d("GPlusHelper", "Showing scores for leaderboard: " + leaderboard);
        mGoogleHelper.showLeaderboard(id);
    }
    /**
     * Returns "" rather than null when the player is not authenticated or the helper is missing,
     * so callers can compare the result without a null check.
     */
    public String getUser() {
        if(!isAuthenticated())
            return "";
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return "";
        }
        return mGoogleHelper.getPlayerDisplayName();
    }
    public String getUserId() {
        if(!isAuthenticated())
            return "";
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return "";
        }
        return mGoogleHelper.getPlayerId();
    }
    public boolean isBusy() {
        if(mGoogleHelper == null)
            return false;
        return mGoogleHelper.isBusy();
    }
    /**
     * Reports whether anything changed since the previous call and clears the flag, so each change
     * is reported once. A pending downloader update is folded into the flag and cleared on the
     * downloader first. For example, after a score refresh completes, the first call returns true
     * and the next returns false.
     */
    public boolean isUpdated() {
        if(downloader != null && downloader.isDownloadUpdated()) {
            mUpdated = true;
            downloader.clearDownloadUpdated();
        }
        boolean up = mUpdated;
        mUpdated = false;
        return up;
    }
    /**
     * Requires three things: a configured helper, the stored sign-in flag (which in turn needs an
     * Activity), and the helper's own signed-in state. Because of the stored flag, a sign-out
     * recorded by logout or a failed sign-in counts even if the helper still reports a session.
     */
    public boolean isAuthenticated() {
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return false;
        }
        if(!isLoggedIn())
            return false;
        return mGoogleHelper.isSignedIn();
    }
    /**
     * Asks Google Play services whether it is usable on this device. Any result other than
     * SUCCESS, such as an update being required, counts as unavailable.
     */
    public boolean isAvailable() {
        if(mActivityContext == null) {
            Log.e("GPlusHelper", "Activity context is null, did you call setup?");
            return false;
        }
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivityContext) == ConnectionResult.SUCCESS;
    }
    public boolean canSendMessage() {
        // GPlus doesn't support inbox.
        return false;
    }
    public void sendMessage(String uto, String notify, String title, String body, String payload) {
        // GPlus doesn't support inbox.
    }

    /**
     * Cache file for the large profile photo, keyed by player id: for pid p_7 the name is
     * gplus-p_7-large.png inside the app cache directory. Callers must ensure mActivityContext is
     * set, as fetchProfilePicIfNeeded does.
     */
    private String getScorePhotoPath(String pid) {
        String cacheDir = mActivityContext.getCacheDir().getAbsolutePath() + File.separator;
        return cacheDir + "gplus-" + pid + "-large.png";
    }
    /**
     * The small companion file to the photo path. It returns "" when there is no Activity.
     */
    private String getScoreThumbnailPath(String pid) {
        if(mActivityContext == null)
            return "";
        String cacheDir = mActivityContext.getCacheDir().getAbsolutePath() + File.separator;
        return cacheDir + "gplus-" + pid + "-small.png";
    }

    /**
     * Requests a player's photo only when either cached file is missing; if both files are
     * present, no request is made. The hi-res URL is preferred, with the icon URL as the fallback
     * when the hi-res one is null or empty.
     */
    public void fetchProfilePicIfNeeded(Player player) {
        if(mActivityContext == null) {
            Log.e("GPlusHelper", "GPlus: unable to fetch user's photo, activitycontext is null. Are you calling setup?");
            return;
        }
        if(player == null) {
            Log.e("GPlusHelper", "GPlus: unable to fetch user's photo. player is null.");
            return;
        }

        String pid = player.getPlayerId();
        if (pid == null) {
            Log.e("GPlusHelper", "GPlus: unable to fetch user's photo, user id is null.");
            return;
        }

        String photoPath     = getScorePhotoPath(pid);
        String thumbnailPath = getScoreThumbnailPath(pid);
        File   photoFile     = new File(photoPath);
        File   thumbnailFile = new File(thumbnailPath);
        if (photoFile.exists() && thumbnailFile.exists()) {
            return; // already cached no need to fetch.
        }

        String pictureUrl = player.getHiResImageUrl();
        if (pictureUrl == null || pictureUrl.length() == 0) {
            pictureUrl = player.getIconImageUrl();
        }
        if (pictureUrl != null) {

            // Tack on the size to the end of url. Check if already set, clear if so.
            int start = pictureUrl.indexOf("?sz=");
            // Any existing size query is cut off before the configured one is added. For example,
            // photo.jpg?sz=96 becomes photo.jpg?sz=512 when photoSize is 512.
            if(start >= 0) {
                pictureUrl = pictureUrl.substring(0, start);
            }

            // One Downloader is kept for the helper's lifetime, and isUpdated polls its updated
            // flag.
            if(downloader == null) {
                downloader = new Downloader(mActivityContext);
                downloader.autoCleanup = true;
            }
            pictureUrl = pictureUrl + "?sz=" + photoSize;
            Log.d("GPlusHelper", "GPlus: Fetching photo for user: " + pid + " from url: " + pictureUrl);
            downloader.requestImage(pictureUrl, photoPath, thumbnailPath, thumbnailSize, "GameServices::notificationPhoto");
        }
    }

    // Turn based multiplayer section.

    public boolean canMatch() {
        // Reports only whether Play services is usable, not whether the player is signed in.
        // newMatch and findMatch still require authentication.
        return isAvailable();
    }
    public void newMatch() {
        if(!isAuthenticated())
            return;
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        mGoogleHelper.showNewMatchSelect();
    }
    /**
     * Unlike the neighbouring methods, this count needs only a configured helper, not
     * authentication.
     */
    public int getMatchCount() {
        if (mGoogleHelper == null)
            return 0;
        return mGoogleHelper.getActiveMatchCount();
    }
    public void findMatch() {
        if(!isAuthenticated())
            return;
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        mGoogleHelper.showFindMatch();
    }
    /**
     * True when the helper holds an active match, which setupNotificationMatch can set from a
     * notification.
     */
    public boolean haveMatch() {
        if(!isAuthenticated())
            return false;
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return false;
        }
        return mGoogleHelper.getActiveMatch() != null;
    }

    /**
     * Returns "" when there is no helper. The match methods that reach this call have already
     * checked the helper.
     */
    private String getMyParticipantId(TurnBasedMatch match) {
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return "";
        }
        return mGoogleHelper.getMyMatchParticipantId(match);
    }
    /**
     * Builds the first text for a match that has no data. It sets mode 0, a random seed from 0 up
     * to Integer.MAX_VALUE minus one, the protocol version and gameState "none", and puts the
     * local participant in both "uid" and the first "turn". The fresh params carry no "update" or
     * "timestamp", so these start at 0 and the current time. The result is cached under the match
     * id before it is returned.
     */
    private String createNewMatchData(TurnBasedMatch match) {
        Random random = new Random();
        StringParams params = new StringParams();
        params.add("handle",            "gplus");
        params.add("mode",              0);
        params.add("seed",              random.nextInt(Integer.MAX_VALUE));
        params.add("matchid",           match.getMatchId());
        params.add("p",                 PROTOCOL_VERSION);
        params.add("uid",               getMyParticipantId(match));
        params.add("gameState",         "none");
        params.add("turn",              getMyParticipantId(match));
        params.setOrAdd("update",       incrementUpdateCount(params));
        params.setOrAdd("timestamp",    String.valueOf(incrementTimestamp(params)));
        params.applyChecksum();

        String data = params.encode();

        synchronized (mDataCache) {
            mDataCache.put(match.getMatchId(), data);
        }
        return data;
    }
    /**
     * Turns stored match text into what the game reads. Empty text is replaced with fresh data,
     * the identity keys are set for this device, and one player.* group is written per
     * participant. The returned text is not written back to mDataCache.
     */
    private String setupMatch(TurnBasedMatch match, String gameData) {

        if(gameData == null || gameData.length() == 0) {
            Log.d("GPlusHelper", "Creating new match data");
            gameData = createNewMatchData(match);
        }

        // handle, uid and matchid are set for this device on every read, because the stored text
        // may have been written by another participant.
        StringParams params = new StringParams(gameData);
        params.setOrAdd("handle", "gplus");
        params.setOrAdd("uid", getMyParticipantId(match));
        params.setOrAdd("matchid", match.getMatchId());

        // Fill in player data.
        ArrayList<String> participantIds = match.getParticipantIds();
        // Slots are numbered from 1 in getParticipantIds order. finishMatch uses the same order
        // for player.state.N, so the slot numbers line up between the two methods.
        for (int i = 0; i < participantIds.size(); i++) {
            String uid = participantIds.get(i);
            Participant participant = match.getParticipant(uid);
            Player player = participant.getPlayer();
            String name = participant.getDisplayName();
            String pid = "";

            // Participants without a Player object keep an empty pid and get no photo request.
            if(player != null) {
                pid = player.getPlayerId();
                fetchProfilePicIfNeeded(player);
            }

            // Always assign player names in order we find them.
            String prefixUid   = "player.uid." + (i + 1);
            String prefixPid   = "player.pid." + (i + 1);
            String prefixName  = "player.name." + (i + 1);
            String prefixState = "player.state." + (i + 1);
            params.setOrAdd(prefixUid, participant.getParticipantId());
            params.setOrAdd(prefixPid, pid);

            // When the name is not valid, the local participant is named "Me" and anyone else
            // "Friend". Names are rewritten on every call, so a real name replaces a placeholder
            // once it becomes available.
            if (!StringUtils.isValid(name)) {
                // For the local player, just name as me.
                String myUid = getMyParticipantId(match);
                name = myUid.equalsIgnoreCase(uid) ? "Me" : "Friend";
            }
            params.setOrAdd(prefixName, name);

            // Initial players to have no state (just invited).
            String checkState = params.get(prefixState);
            // An existing state, such as "win" written by finishMatch, is kept. Only a missing or
            // empty state becomes "none".
            if(checkState == null || checkState.length() <= 0) {
                checkState = "none";
            }
            params.setOrAdd(prefixState, checkState);
        }

        String turnUid = null;

        // Fill out extra data in case we are waiting on an invitation.
        if(participantIds.size() < 2) {
            params.setOrAdd("player.uid.2", "matching");
            params.setOrAdd("player.pid.2", "");
            params.setOrAdd("player.name.2", "");
            params.setOrAdd("player.state.2", "none");
        }

        // Load the turn status, check match status to see who gets this turn.
        boolean isSubmitting = mGoogleHelper.isSubmittingMatch();
        // While the helper reports a submission in progress, the stored turn is left untouched.
        // Otherwise an empty or "matching" turn is claimed for the local uid, but only when the
        // server says it is this player's turn. For example, turn "matching" with
        // MATCH_TURN_STATUS_MY_TURN becomes this player's uid, while with any other status it
        // stays "matching".
        if(!isSubmitting) {
            turnUid = params.get("turn");
            int turnStatus = match.getTurnStatus();
            if(turnUid.length() <= 0 || turnUid.equals("matching")) {
                if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
                    turnUid = params.get("uid");
                    params.setOrAdd("turn", turnUid);
                }
            }
        }

        // If we have an item added to it, reissue checksum.
        params.applyChecksum();
        return params.encode();
    }
    /**
     * Returns the active match as text for the game, or "" when the player is not authenticated or
     * no match is active.
     */
    public String getMatch() {
        if (!isAuthenticated()) {
            Log.e("GPlusHelper", "Not authenticated for getMatch");
            return "";
        }

        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return "";
        }

        TurnBasedMatch match = mGoogleHelper.getActiveMatch();
        if (match == null) {
            Log.e("GPlusHelper", "No match found for getMatch");
            return "";
        }

        String matchData = "";
        // The choice between server and cached data is made under the cache lock, so it cannot
        // interleave with finishMatch, submitTurn or createNewMatchData writing the same entry.
        synchronized (mDataCache) {
            // Get data stored currently on server.
            byte[] data = match.getData();
            if (data != null) {
                // Convert to string.
                String serverData = new String(data, Charset.forName("UTF-8"));

                if (mDataCache.containsKey(match.getMatchId())) {
                    // We have local temp data for this match.
                    String cachedData = mDataCache.get(match.getMatchId());
                    if (isServerDataNewer(serverData, cachedData)) {
                        // Update our cached version with the newer server data.
                        Log.d("GPlusHelper", "Server has newer data, updating local cache.");
                        mDataCache.put(match.getMatchId(), serverData);
                    }
                } else {
                    // No temp data, assume the server data is newest.
                    Log.d("GPlusHelper", "Added server data to local cache");
                    mDataCache.put(match.getMatchId(), serverData);
                }
            }
            // When the server has no data and nothing is cached, matchData stays "", and
            // setupMatch then creates and caches new match text.
            if (mDataCache.containsKey(match.getMatchId())) {
                matchData = mDataCache.get(match.getMatchId());
            }
        }

        // Examine turn status, setup match data and pass it up.
        String finalData = setupMatch(match, matchData);
        if (finalData == null)
            finalData = "";

        Log.d("GPlusHelper", "getMatch with game data= " + finalData);
        return finalData;
    }
    /**
     * Routes the game's text by its gameState. "win", "lose" or "lost", "tie" and "quit" finish
     * the match with the local result, with "quit" counted as a loss; any other value submits a
     * turn. For example, gameState "tie" finishes the match with MATCH_RESULT_TIE for every
     * participant.
     */
    public void setMatch(String gameData) {
        if (!isAuthenticated())
            return;
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        TurnBasedMatch match = mGoogleHelper.getActiveMatch();
        if (match == null) {
            Log.e("GPlusHelper", "No Current TurnBasedMatch found, setMatch failed.");
            return;
        }
        if (gameData == null || gameData.length() <= 0) {
            Log.e("GPlusHelper", "No data to submit, setMatch failed.");
            return;
        }

        StringParams params = new StringParams(gameData);
        String state = params.get("gameState");
        if(state.equals("win")) {
            finishMatch(match, params, ParticipantResult.MATCH_RESULT_WIN);
        } else if(state.equals("lose") || state.equals("lost")) {
            finishMatch(match, params, ParticipantResult.MATCH_RESULT_LOSS);
        } else if(state.equals("tie")) {
            finishMatch(match, params, ParticipantResult.MATCH_RESULT_TIE);
        } else if(state.equals("quit")) {
            finishMatch(match, params, ParticipantResult.MATCH_RESULT_LOSS);
        } else {
            submitTurn(match, params);
        }
    }
    /**
     * Derives every participant's result from the local result and writes the matching
     * player.state.N strings. It then bumps the update count and timestamp, caches the text, and
     * ends the match on the server.
     */
    private void finishMatch(TurnBasedMatch match, StringParams params, int myResult) {
        if(!isAuthenticated())
            return;
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        if (match == null || params == null) {
            Log.e("GPlusHelper", "Failed to finish match, no current match");
            return;
        }

        // Create participant result list and set each player state.
        String uid = params.get("uid");
        ArrayList<ParticipantResult> results = new ArrayList<ParticipantResult>();
        ArrayList<String> participantIds = match.getParticipantIds();
        for(int i = 0; i < participantIds.size(); i++) {
            String participantId = participantIds.get(i);

            // Determine each players win state and make a result so google can tabulate it.
            int winstate = ParticipantResult.MATCH_RESULT_NONE;
            if(uid.equals(participantId)) {
                winstate = myResult;
            } else {
                // Non matching players get opposite to current player state.
                if(myResult == ParticipantResult.MATCH_RESULT_WIN) {
                    winstate = ParticipantResult.MATCH_RESULT_LOSS;
                } else if(myResult == ParticipantResult.MATCH_RESULT_TIE) {
                    winstate = ParticipantResult.MATCH_RESULT_TIE;
                } else if(myResult == ParticipantResult.MATCH_RESULT_LOSS || myResult == ParticipantResult.MATCH_RESULT_DISCONNECT) {
                    winstate = ParticipantResult.MATCH_RESULT_WIN;
                }
            }

            String prefixState = "player.state." + (i + 1);
            String value = stringForState(winstate);
            params.setOrAdd(prefixState, value);
            Log.d("GPlusHelper", "Setting state " + prefixState + "to " + value);

            // Placings are left uninitialised, so only the win, loss or tie result is reported.
            results.add(new ParticipantResult(participantId, winstate, ParticipantResult.PLACING_UNINITIALIZED));
        }

        // Update match state.
        params.setOrAdd("update", incrementUpdateCount(params));
        params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));
        params.applyChecksum();

        // Encode the data and submit it.
        String data = params.encode();
        // The cache receives the final text even when the match is cancelled below. A later
        // getMatch can then still return it while the server has no data.
        synchronized (mDataCache) {
            mDataCache.put(match.getMatchId(), data);
        }
        // A match whose server data is still null is cancelled instead of finished, so in that
        // case neither the results nor the text reach the server.
        if(match.getData() == null) {
            // Finishing match with no data, just cancel it instead.
            mGoogleHelper.cancelMatch(match);
            Log.d("GPlusHelper", "Cancelling match (active matches = "+ mGoogleHelper.getActiveMatchCount()+")");

        } else {
            // Finishing has session data, not empty.
            byte[] byteData = data.getBytes(Charset.forName("UTF-8"));
            mGoogleHelper.finishMatch(match, byteData, results);
            Log.d("GPlusHelper", "Finishing game with data (active matches = "+ mGoogleHelper.getActiveMatchCount()+")=" + data);
        }
    }
    /**
     * Returns the next update count: "4" gives 5, while a missing or empty value gives 0 rather
     * than 1. A non-numeric value makes parseInt throw NumberFormatException.
     */
    private int incrementUpdateCount(StringParams params) {
        String updateString = params.get("update");
        int update = 0;
        if(updateString != null && updateString.length() > 0) {
            update = Integer.parseInt(updateString);
            update += 1;
        }
        return update;
    }
    /**
     * Returns a timestamp strictly greater than the stored one: the current time when that is
     * later, otherwise the stored value plus one. For example, with a stored 1000 and a clock
     * reading 900, it returns 1001, which keeps the ordering that isServerDataNewer relies on even
     * if device clocks differ.
     */
    private long incrementTimestamp(StringParams params) {
        long now = System.currentTimeMillis();
        String previousValue = params.get("timestamp");
        if(previousValue != null && previousValue.length() > 0) {
            long previousTime = Long.parseLong(previousValue);
            now = now > previousTime ? now : previousTime + 1;
        }
        return now;
    }
    /**
     * Decides whether the server copy of a match should replace the cached one. Update counters
     * decide when both sides carry one. Otherwise timestamps are compared,
     * and a missing timestamp counts as 0. Ties go to the server.
     */
    private boolean isServerDataNewer(String serverData, String localData) {
        StringParams serverParams = new StringParams(serverData);
        StringParams localParams = new StringParams(localData);
        String localValue = localParams.get("update");
        String serverValue = serverParams.get("update");
        // Example: a server update of 3 against a cached update of 4 returns false, so getMatch
        // keeps the cached text; 4 against 4 returns true. The timestamps below are consulted only
        // when either side lacks an update count.
        if (localValue != null && localValue.length() > 0 && serverValue != null && serverValue.length() > 0) {
            int localUpdate = Integer.parseInt(localValue);
            int remoteUpdate = Integer.parseInt(serverValue);
            Log.d("GPlusHelper", "Server update = " + remoteUpdate + " local update = " + localUpdate);
            return remoteUpdate >= localUpdate;
        }

        // Couldn't read update value, try using timestamp.
        localValue = localParams.get("timestamp");
        serverValue = serverParams.get("timestamp");
        long localTime = 0;
        long serverTime = 0;
        if (localValue != null && localValue.length() > 0) {
            localTime = Long.parseLong(localValue);
        }
        if (serverValue != null && serverValue.length() > 0) {
            serverTime = Long.parseLong(serverValue);
        }

        Log.d("GPlusHelper", "Server timestamp = " + serverTime + " local timestamp = " + localTime);
        return serverTime >= localTime;
    }
    /**
     * Hands the turn to the first participant whose id differs from the current "turn" value,
     * bumps the update count and timestamp, caches the text and submits it.
     */
    private void submitTurn(TurnBasedMatch match, StringParams params) {
        if(!isAuthenticated())
            return;
        if (mGoogleHelper == null) {
            Log.e("GPlusHelper", "Google Helper is not configured, did you call setup?");
            return;
        }
        if (match == null || params == null) {
            Log.e("GPlusHelper", "Failed to submit turn, no current match");
            return;
        }

        // Figure out who turn it is.
        String turnUid = params.get("turn");

        // Reassign to next player by geting all participant ids.
        String nextTurn = null;
        // For example, with participants [p_1, p_2] and turn p_1, the next turn is p_2. With only
        // p_1 in the match no one else qualifies, so the text records "matching" and the helper
        // receives null as the next participant.
        ArrayList<String> participantIds = match.getParticipantIds();
        for (int i = 0; i < participantIds.size(); i++) {
            String participantId = participantIds.get(i);
            if (!participantId.equals(turnUid)) {
                nextTurn = participantId;
                break;
            }
        }
        if (nextTurn == null) {
            nextTurn = "matching";
        }

        // If we have an item added to it, reissue checksum.
        params.setOrAdd("turn", nextTurn);
        params.setOrAdd("update", incrementUpdateCount(params));
        params.setOrAdd("timestamp", String.valueOf(incrementTimestamp(params)));
        params.applyChecksum();

        String data = params.encode();
        synchronized (mDataCache) {
            mDataCache.put(match.getMatchId(), data);
        }
        byte[] byteData = data.getBytes(Charset.forName("UTF-8"));
        String matchId = match.getMatchId();
        Log.d("GPlusHelper", "Submitting turn data (active matches = "+ mGoogleHelper.getActiveMatchCount()+")=" + data);
        mGoogleHelper.submitTurn(matchId, byteData, nextTurn.equals("matching") ? null : nextTurn);
    }
    /**
     * Makes a pending notification the active match. An invitation takes priority over a match
     * update, and the current match is cleared before the invitation is accepted. Both pending
     * items are cleared afterwards in every case, including when neither was present.
     */
    public void setupNotificationMatch() {
        if (mGoogleHelper == null)
            return;

        // Try to accept assign any new invites as current match.
        Invitation invite = mGoogleHelper.getNotificationInvite();
        TurnBasedMatch match = mGoogleHelper.getNotificationMatch();
        if (invite != null) {
            Log.d("GPlusHelper", "Accepting invitation with id: " + invite.getInvitationId());
            mGoogleHelper.clearActiveMatch();
            mGoogleHelper.acceptInvite(invite.getInvitationId());
        } else if (match != null) {
            mGoogleHelper.setActiveMatch(match);
        }
        mGoogleHelper.clearNotificationMatch();
        mGoogleHelper.clearInvite();
    }
    public boolean haveTurnNotification() {
        if(!isAuthenticated())
            return false;

        // Return true if we are your turn or we have a new invite.
        if(mGoogleHelper == null)
            return false;

        return mGoogleHelper.haveTurnNotification();
    }
    /**
     * Builds the prompt text for the pending notification, checking the invitation first: an
     * invitation yields the inviter's display name followed by "has invited you to a match. Play
     * now?". For a match update, the last updater names the match. Only an active match on the
     * local player's turn gives the "your turn" text, an invited turn status gives the invitation
     * text, and every other status falls back to "has been updated".
     */
    public String getTurnDescription() {
        if(!isAuthenticated())
            return "";

        // Return description associated with turn.
        if(mGoogleHelper == null)
            return "";

        TurnBasedMatch match = mGoogleHelper.getNotificationMatch();
        Invitation invite = mGoogleHelper.getNotificationInvite();
        if(invite != null) {
            Participant participant = invite.getInviter();
            if(participant == null)
                return "";

            // Return invite description.
            String matchHost = participant.getDisplayName();
            return matchHost + " has invited you to a match. Play now?";
        } else if(match != null) {
            String lastUpdaterId = match.getLastUpdaterId();
            Participant participant = match.getParticipant(lastUpdaterId);
            if(participant == null)
                return "";

            String matchHost = participant.getDisplayName();
            int status = match.getStatus();
            int turn = match.getTurnStatus();
            Log.d("GPlusHelper", "Match status = "+status+" turn status = "+turn);

            if(turn == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) {
                return matchHost + " has invited you to a match. Play now?";
            } else if(turn == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN && status == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
                return "It is your turn against " + matchHost + ". Play now?";
            } else {
                return "A match against " + matchHost + " has been updated. View now?";
            }
        }
        return "";
    }
    /**
     * Returns the id of the same item that getTurnDescription describes, preferring the invitation
     * id, so the two stay paired.
     */
    public String getNotificationId() {
        if (mGoogleHelper == null)
            return "";

        TurnBasedMatch match = mGoogleHelper.getNotificationMatch();
        Invitation invite = mGoogleHelper.getNotificationInvite();
        if (invite != null) {
            return invite.getInvitationId();
        } else if (match != null) {
            return match.getMatchId();
        }
        return "";
    }
    /**
     * Drops the pending items without accepting or activating them, unlike setupNotificationMatch.
     */
    public void deleteTurnNotification() {
        // Clear the pending turn notification and invite.
        if(mGoogleHelper == null)
            return;
        mGoogleHelper.clearNotificationMatch();
        mGoogleHelper.clearInvite();
    }
    /**
     * Maps results to the strings stored in player.state.N. A loss becomes "lost", which
     * setMatch's loss branch also accepts if the text is sent back. Anything unlisted, including
     * NONE, becomes "none".
     */
    private String stringForState(int state) {
        switch (state) {
            case ParticipantResult.MATCH_RESULT_WIN:
                return "win";
            case ParticipantResult.MATCH_RESULT_LOSS:
                return "lost";
            case ParticipantResult.MATCH_RESULT_TIE:
                return "tie";
            case ParticipantResult.MATCH_RESULT_DISCONNECT:
                return "quit";
        }
        return "none";
    }
}
