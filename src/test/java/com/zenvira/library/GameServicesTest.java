/*
 * Drives the Play Games features of GlowBurst through CoreActivity's static calls, with "gplus"
 * serving both as the define and as the handle each call names. Screens the app starts for a
 * result (sign-in, opponent picker, inbox, leaderboards, achievements) are answered by answer.
 * answer idles the main looper, checks the action, delivers the result and idles again. signIn
 * uses it to log a player in with a given id, name and photo. Turn-based tests switch players by
 * signing in again on the same activity, and read and write match data as StringParams strings;
 * tearDown logs off before finishing the activity.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.InvitationEntity;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.glowburst.free.GlowBurst;
import com.zenvira.glowburst.free.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The Play Games jobs, run as the native game runs them: GlowBurst with "gplus" defined. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    /**
     * The handle passed to every game call, and the define that enables them.
     */
    private static final String GP = "gplus";
    private ActivityController<GlowBurst> run;

    @Before
    public void setUp() {
        start();
    }

    @After
    public void tearDown() {
        // Logs off and drains the queue while the activity still exists, since loginJob shows that
        // a sign-in is remembered across launches.
        CoreActivity.logoffGame(GP, false);
        idle();
        GlowBurstRun.finish(run);
    }

    private void start() {
        run = GlowBurstRun.start(GP);
        // gameMatchProtocol=3 is the value that new matches report in their "p" field.
        assertTrue(CoreActivity.initApp("gameservices,gameMatchProtocol=3"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen that the app opened last, as the host would; returns the screen. */
    private Intent answer(String action, int resultCode, Intent data) {
        // Idles first, so a screen whose start was posted has actually been started.
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(run.get()).getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        // Delivers the result to the activity as the host would. The second idle lets the app
        // finish handling it before the caller asserts.
        shadowOf(run.get()).receiveResult(screen.intent, resultCode, data);
        idle();
        return screen.intent;
    }

    private void signIn(String id, String name, String photoUrl) {
        // loginGame with false may show the sign-in screen; loginJob shows that with true no
        // screen is started.
        CoreActivity.loginGame(GP, false);
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_PLAYER_ID, id)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, photoUrl));
    }

    @Test
    public void loginJob() {
        assertTrue(CoreActivity.isGameAvailable(GP));
        // A silent attempt with no remembered player starts no screen and stays signed out.
        CoreActivity.loginGame(GP, true);
        idle();
        assertNull(shadowOf(run.get()).getNextStartedActivityForResult());
        assertFalse(CoreActivity.isGameAuthenticated(GP));

        signIn("login-ann", "Ann", null);
        assertTrue(CoreActivity.isGameAuthenticated(GP));
        assertEquals("Ann", CoreActivity.getGameUser(GP));
        assertEquals("login-ann", CoreActivity.getGameUserId(GP));
        // Each event line ends in a newline, so the whole line is matched.
        assertTrue(GlowBurstRun.events().contains("dispatchCustomEvent GameServices::notificationLogin\n"));

        // The next launch signs in silently.
        GlowBurstRun.finish(run);
        start();
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        CoreActivity.loginGame(GP, true);
        // The silent sign-in stays busy until the main looper runs, then signs in the remembered
        // player without a screen.
        assertTrue(CoreActivity.isGameBusy(GP));
        idle();
        assertNull(shadowOf(run.get()).getNextStartedActivityForResult());
        assertFalse(CoreActivity.isGameBusy(GP));
        assertEquals("login-ann", CoreActivity.getGameUserId(GP));

        CoreActivity.logoffGame(GP, false);
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        assertEquals("", CoreActivity.getGameUser(GP));
        // After logoff the silent attempt fails, so the remembered player has been dropped.
        CoreActivity.loginGame(GP, true);
        idle();
        assertFalse(CoreActivity.isGameAuthenticated(GP));

        // A refused sign-in.
        CoreActivity.isGameUpdated(GP);
        // isGameUpdated was read just before, which clears it, so the true afterwards comes from
        // the cancelled sign-in alone.
        CoreActivity.loginGame(GP, false);
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        assertTrue(CoreActivity.isGameUpdated(GP));

        // An unknown handle answers false, the empty string and zero rather than failing.
        assertFalse(CoreActivity.isGameAvailable("nope"));
        assertEquals("", CoreActivity.getGameUser("nope"));
        assertEquals(0, CoreActivity.getGameMatchCount("nope"));
    }

    @Test
    public void leaderboardJob() {
        signIn("lb-bo", "", null);
        // Three players submit in turn. Ann's later 500 does not replace her 800, so only each
        // player's best is listed.
        CoreActivity.submitGameScore(GP, "leaderboard_best", 700);
        idle();
        signIn("lb-cy", "Cy", null);
        CoreActivity.submitGameScore(GP, "leaderboard_best", 900);
        idle();
        signIn("lb-ann", "Ann", null);
        CoreActivity.submitGameScore(GP, "leaderboard_best", 800);
        CoreActivity.submitGameScore(GP, "leaderboard_best", 500);
        idle();
        // The updated flag is cleared by reading it: true once, then false.
        assertTrue(CoreActivity.isGameUpdated(GP));
        assertFalse(CoreActivity.isGameUpdated(GP));
        CoreActivity.reloadGameScores(GP, "leaderboard_best");
        idle();
        // Rows are sorted by score, highest first, one line each with seven comma-separated
        // fields. Bo, signed in with an empty name, is listed as "Friend 1", and only Ann's row,
        // the signed-in player's, ends in 1.
        assertEquals("900,Cy,0,gplus,lb-cy,0,0\n800,Ann,0,gplus,lb-ann,0,1\n700,Friend 1,0,gplus,lb-bo,0,0\n",
                CoreActivity.getGameScores(GP, "leaderboard_best"));
        assertTrue(CoreActivity.isGameUpdated(GP));

        CoreActivity.showGameScores(GP, "leaderboard_best");
        Intent screen = answer(LeaderboardsClient.ACTION_VIEW_LEADERBOARD_SCORES, Activity.RESULT_OK, null);
        // A named board opens the single-board screen, with the id taken from the string resource
        // of the same name. An empty name opens the list of all boards.
        assertEquals(run.get().getString(R.string.leaderboard_best), screen.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        CoreActivity.showGameScores(GP, "");
        answer(LeaderboardsClient.ACTION_VIEW_LEADERBOARDS, Activity.RESULT_OK, null);
    }

    @Test
    public void achievementJob() {
        signIn("aw-ann", "Ann", null);
        CoreActivity.submitGameAward(GP, "first_win");
        // An award with no matching resource is left out, so only first_win's id is unlocked.
        CoreActivity.submitGameAward(GP, "no_such_award");
        CoreActivity.showGameAwards(GP);
        Intent screen = answer(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(run.get().getString(R.string.achievement_first_win)),
                screen.getStringArrayListExtra(AchievementsClient.EXTRA_UNLOCKED_IDS));
    }

    @Test
    public void profilePhotoJob() throws Exception {
        // The handler runs on the server's thread, so the list is a concurrent one.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the photo
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ann.png", ex -> {
            asked.add(ex.getRequestURI().getQuery());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Serves a 300×200 PNG on every request and records the query string it was asked
            // with.
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            assertTrue(CoreActivity.initApp("small"));
            signIn("ph-ann", "Ann", "http://127.0.0.1:" + server.getAddress().getPort() + "/ann.png?sz=96");
            // Polls up to 1000 rounds of 10 ms, idling the main looper each time, until the photo
            // event arrives while the download runs.
            for (int i = 0; i < 1000 && !GlowBurstRun.events().contains("GameServices::notificationPhoto"); i++) {
                Thread.sleep(10);
                idle();
            }
            assertTrue(GlowBurstRun.events().contains("dispatchCustomEvent GameServices::notificationPhoto\n"));
        } finally {
            server.stop(0);
        }
        // Exactly one request was made, and the sz=96 from the URL was replaced by sz=256.
        assertEquals(Arrays.asList("sz=256"), asked);
        File cache = run.get().getCacheDir();
        // Two files are cached per player, named handle-id-size. The large one keeps the served
        // width of 300; the small one is 32 wide.
        assertEquals(300, ImageIO.read(new File(cache, "gplus-ph-ann-large.png")).getWidth());
        assertEquals(32, ImageIO.read(new File(cache, "gplus-ph-ann-small.png")).getWidth());
    }

    /** As the player signed in, reads the match that the notification names. */
    private StringParams takeNotifiedMatch(String description) {
        // Fails unless a notification with exactly this text is waiting. Opening it loads the
        // match and clears the notification.
        assertTrue(CoreActivity.haveGameTurnNotification(GP));
        assertEquals(description, CoreActivity.getGameTurnDescription(GP));
        CoreActivity.setupGameNotificationMatch(GP);
        idle();
        assertFalse(CoreActivity.haveGameTurnNotification(GP));
        return new StringParams(CoreActivity.getGameMatch(GP));
    }

    private String newMatch(String invitee) {
        CoreActivity.newGameMatch(GP);
        // Answers the opponent picker with the single invitee id; the match id read back is the
        // new match's.
        answer(TurnBasedMultiplayerClient.ACTION_SELECT_OPPONENTS, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Arrays.asList(invitee))));
        return new StringParams(CoreActivity.getGameMatch(GP)).get("matchid");
    }

    @Test
    public void aNullValueIsKeptAsEmptyLikeANewPair() {
        StringParams params = new StringParams("turn:p_1");
        // setOrAdd with null keeps an existing key with an empty value and appends a missing key
        // the same way. Both encode as bare keys.
        params.setOrAdd("turn", (String) null);
        params.setOrAdd("uid", (String) null);
        assertEquals("turn;uid", params.encode());
    }

    @Test
    public void turnBasedMatchJob() {
        // Bo signs in first so that his name is known when Ann picks him.
        signIn("tb-bo", "Bo", null);
        signIn("tb-ann", "Ann", null);
        assertFalse(CoreActivity.haveGameMatch(GP));
        String matchId = newMatch("tb-bo");
        assertTrue(CoreActivity.haveGameMatch(GP));
        StringParams ann = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals("gplus", ann.get("handle"));
        assertEquals("3", ann.get("p"));
        // The creator is participant p_1 and takes the first turn. update starts at 0, and the
        // stored checksum matches one recomputed over the match data.
        assertEquals("p_1", ann.get("uid"));
        assertEquals("p_1", ann.get("turn"));
        assertEquals("tb-bo", ann.get("player.pid.2"));
        assertEquals("Bo", ann.get("player.name.2"));
        assertEquals("0", ann.get("update"));
        assertEquals(String.valueOf(ann.getChecksum()), ann.get("checksum"));
        assertEquals(1, CoreActivity.getGameMatchCount(GP));
        ann.setOrAdd("move", "e4");
        // Sending the match passes the turn; the server's copy is written once the looper idles.
        CoreActivity.setGameMatch(GP, ann.encode());
        idle();

        // Bo is invited; accepting makes the match his, on his turn.
        signIn("tb-bo", "Bo", null);
        // The invitation is described with the inviter's name, and its notification id starts with
        // "invitation_".
        assertEquals("Ann has invited you to a match. Play now?", CoreActivity.getGameTurnDescription(GP));
        assertTrue(CoreActivity.getGameNotificationId(GP).startsWith("invitation_"));
        StringParams bo = takeNotifiedMatch("Ann has invited you to a match. Play now?");
        assertEquals(matchId, bo.get("matchid"));
        // Accepting makes Bo participant p_2, with the turn and with Ann's move e4.
        assertEquals("p_2", bo.get("uid"));
        assertEquals("p_2", bo.get("turn"));
        assertEquals("e4", bo.get("move"));
        bo.setOrAdd("move", "e5");
        CoreActivity.setGameMatch(GP, bo.encode());
        idle();

        // Ann's turn again: the server's copy is newer than the one she cached.
        signIn("tb-ann", "Ann", null);
        // For a turn, the notification id is the match id itself.
        assertEquals(matchId, CoreActivity.getGameNotificationId(GP));
        ann = takeNotifiedMatch("It is your turn against Bo. Play now?");
        assertEquals("e5", ann.get("move"));
        assertEquals("p_1", ann.get("turn"));
        // Each send raised update by one, Ann's and then Bo's, so 0 became 2.
        assertEquals("2", ann.get("update"));
        ann.setOrAdd("gameState", "win");
        // A gameState of win ends the match, so Ann has no open matches left.
        CoreActivity.setGameMatch(GP, ann.encode());
        idle();
        assertEquals(0, CoreActivity.getGameMatchCount(GP));

        signIn("tb-bo", "Bo", null);
        bo = takeNotifiedMatch("A match against Ann has been updated. View now?");
        // The result is written per participant: Ann, player 1, won and Bo lost.
        assertEquals("win", bo.get("player.state.1"));
        assertEquals("lost", bo.get("player.state.2"));
    }

    @Test
    public void stringParamsAndHashRules() {
        StringParams params = new StringParams();
        params.add("name", "a;b:c\\d");
        params.add("empty", "");
        params.add("name", "second");
        // Separators and the backslash are escaped with a backslash, duplicate keys stay in order,
        // and an empty value is written as the bare key.
        assertEquals("name:a\\;b\\:c\\\\d;empty;name:second", params.encode());
        StringParams back = new StringParams(params.encode());
        assertEquals("a;b:c\\d", back.get("name"));
        // A missing key reads as the empty string.
        assertEquals("", back.get("missing"));
        // Only the first colon splits the key from the value.
        assertEquals("x:y", new StringParams("k:x:y").get("k"));
        // Empty entries, an entry with an empty key and a trailing lone backslash are all dropped.
        assertEquals("k:v", new StringParams(";:w;k:v\\").encode());

        // Hash: 0xbeef plus each character code, plus one per added string; the checksum skips itself.
        StringParams sum = new StringParams("a:b;checksum:1;c:");
        assertEquals(0xbeef + 98 + 99 + 100 + 1, sum.getChecksum());
        sum.applyChecksum();
        // applyChecksum writes the sum that getChecksum gave: 0xbeef + 98 + 99 + 100 + 1, which is
        // 0xbeef + 298. The empty value of c encodes as the bare key.
        assertEquals("a:b;checksum:" + (0xbeef + 298) + ";c", sum.encode());
    }

    @Test
    public void matchDataRules() throws Exception {
        // Builds a match that has gone round once: Ann sends, Bo accepts and sends, and Ann opens
        // it again with update 2.
        signIn("md-bo", "Bo", null);
        signIn("md-ann", "Ann", null);
        newMatch("md-bo");
        CoreActivity.setGameMatch(GP, CoreActivity.getGameMatch(GP));
        idle();
        signIn("md-bo", "Bo", null);
        CoreActivity.setupGameNotificationMatch(GP);
        idle();
        CoreActivity.setGameMatch(GP, CoreActivity.getGameMatch(GP));
        idle();
        signIn("md-ann", "Ann", null);
        CoreActivity.setupGameNotificationMatch(GP);
        idle();

        // A clock behind the last timestamp; until the server answers, the cached copy is newer.
        StringParams ann = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals("2", ann.get("update"));
        // A timestamp one hour ahead stands for a device clock that is behind the match's last
        // time.
        long later = System.currentTimeMillis() + 3600000;
        ann.setOrAdd("timestamp", String.valueOf(later));
        ann.setOrAdd("move", "d4");
        CoreActivity.setGameMatch(GP, ann.encode());
        StringParams sent = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals("d4", sent.get("move"));
        assertEquals("3", sent.get("update"));
        // The cached copy is sent at once with update 3, a timestamp one past the given one, and
        // the turn moved to p_2.
        assertEquals(String.valueOf(later + 1), sent.get("timestamp"));
        assertEquals("p_2", sent.get("turn"));
        idle();
        // After the server answers, the cached copy is unchanged.
        assertEquals(sent.encode(), CoreActivity.getGameMatch(GP));

        // isServerDataNewer is private, so it is called by reflection on the shared helper.
        Method newer = GPlusHelper.class.getDeclaredMethod("isServerDataNewer", String.class, String.class);
        newer.setAccessible(true);
        GPlusHelper helper = GPlusHelper.sharedHelper();
        // With equal update values, or none on either side, differing timestamps yield true.
        // Differing update values yield false in both directions shown.
        assertEquals(true, newer.invoke(helper, "update:5;timestamp:1", "update:5;timestamp:9"));
        assertEquals(false, newer.invoke(helper, "update:4;timestamp:9", "update:5;timestamp:1"));
        assertEquals(false, newer.invoke(helper, "update:6;timestamp:1", "timestamp:9"));
        assertEquals(true, newer.invoke(helper, "timestamp:9", ""));
    }

    @Test
    public void finishMatchResults() {
        // Each row is the gameState Bo sends, then the state expected for Bo (player 2), then for
        // Ann (player 1). quit counts as a loss.
        String[][] cases = { { "win", "win", "lost" }, { "lose", "lost", "win" }, { "tie", "tie", "tie" }, { "quit", "lost", "win" } };
        for (String[] outcome : cases) {
            signIn("fm-bo", "Bo", null);
            signIn("fm-ann", "Ann", null);
            newMatch("fm-bo");
            // Each round builds a new match and lets Bo accept it before he ends it.
            CoreActivity.setGameMatch(GP, CoreActivity.getGameMatch(GP));
            idle();
            signIn("fm-bo", "Bo", null);
            CoreActivity.setupGameNotificationMatch(GP);
            idle();
            StringParams bo = new StringParams(CoreActivity.getGameMatch(GP));
            bo.setOrAdd("gameState", outcome[0]);
            CoreActivity.setGameMatch(GP, bo.encode());
            idle();
            bo = new StringParams(CoreActivity.getGameMatch(GP));
            assertEquals(outcome[1], bo.get("player.state.2"));
            assertEquals(outcome[2], bo.get("player.state.1"));
            // Every outcome ends the match, leaving no open match for Bo.
            assertEquals(0, CoreActivity.getGameMatchCount(GP));
        }
    }

    @Test
    public void notificationRules() {
        signIn("nt-bo", "Bo", null);
        signIn("nt-ann", "Ann", null);
        String first = newMatch("nt-bo");
        CoreActivity.setGameMatch(GP, CoreActivity.getGameMatch(GP));
        idle();
        // A match that never had data is cancelled, and its invitation taken back.
        newMatch("nt-bo");
        StringParams quit = new StringParams(CoreActivity.getGameMatch(GP));
        quit.setOrAdd("gameState", "quit");
        CoreActivity.setGameMatch(GP, quit.encode());
        idle();
        assertFalse(CoreActivity.haveGameMatch(GP));
        // The cancelled match no longer counts, leaving only the first.
        assertEquals(1, CoreActivity.getGameMatchCount(GP));

        signIn("nt-bo", "Bo", null);
        String invitation = CoreActivity.getGameNotificationId(GP);
        // Deleting the notification leaves the invitation itself in place, and the inbox below
        // still accepts it.
        CoreActivity.deleteGameTurnNotification(GP);
        assertFalse(CoreActivity.haveGameTurnNotification(GP));
        CoreActivity.findGameMatch(GP);
        answer(TurnBasedMultiplayerClient.ACTION_SHOW_INBOX, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new InvitationEntity(invitation, null)));
        StringParams bo = new StringParams(CoreActivity.getGameMatch(GP));
        assertEquals(first, bo.get("matchid"));
        assertEquals("p_2", bo.get("turn"));
        CoreActivity.setGameMatch(GP, bo.encode());
        idle();

        // Bo's turn and a new invitation at once: the invitation comes first; delete clears both.
        signIn("nt-ann", "Ann", null);
        // Ann opens Bo's reply and sends it back, giving Bo a turn, then invites him to another
        // match.
        CoreActivity.setupGameNotificationMatch(GP);
        idle();
        CoreActivity.setGameMatch(GP, CoreActivity.getGameMatch(GP));
        idle();
        newMatch("nt-bo");
        signIn("nt-bo", "Bo", null);
        // With a turn and an invitation both waiting, the invitation is the one described.
        assertEquals("Ann has invited you to a match. Play now?", CoreActivity.getGameTurnDescription(GP));
        CoreActivity.deleteGameTurnNotification(GP);
        assertEquals("", CoreActivity.getGameTurnDescription(GP));
        assertEquals("", CoreActivity.getGameNotificationId(GP));
    }
}
