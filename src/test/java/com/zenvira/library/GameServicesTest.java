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
import com.zenvira.glowburst.free.GlowBurst;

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

    private static final String GP = "gplus";
    private ActivityController<GlowBurst> run;

    @Before
    public void setUp() {
        start();
    }

    @After
    public void tearDown() {
        CoreActivity.logoffGame(GP, false);
        idle();
        GlowBurstRun.finish(run);
    }

    private void start() {
        run = GlowBurstRun.start(GP);
        assertTrue(CoreActivity.initApp("gameservices,gameMatchProtocol=3"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen that the app opened last, as the host would; returns the screen. */
    private Intent answer(String action, int resultCode, Intent data) {
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(run.get()).getNextStartedActivityForResult();
        assertEquals(action, screen.intent.getAction());
        shadowOf(run.get()).receiveResult(screen.intent, resultCode, data);
        idle();
        return screen.intent;
    }

    private void signIn(String id, String name, String photoUrl) {
        CoreActivity.loginGame(GP, true);
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_PLAYER_ID, id)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignIn.EXTRA_PHOTO_URL, photoUrl));
    }

    @Test
    public void loginJob() {
        assertTrue(CoreActivity.isGameAvailable(GP));
        CoreActivity.loginGame(GP, false);
        idle();
        assertFalse(CoreActivity.isGameAuthenticated(GP));

        signIn("login-ann", "Ann", null);
        assertTrue(CoreActivity.isGameAuthenticated(GP));
        assertEquals("Ann", CoreActivity.getGameUser(GP));
        assertEquals("login-ann", CoreActivity.getGameUserId(GP));
        assertTrue(GlowBurstRun.events().contains("dispatchCustomEvent GameServices::notificationLogin\n"));

        // The next launch signs in silently.
        GlowBurstRun.finish(run);
        start();
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        CoreActivity.loginGame(GP, false);
        assertTrue(CoreActivity.isGameBusy(GP));
        idle();
        assertFalse(CoreActivity.isGameBusy(GP));
        assertEquals("login-ann", CoreActivity.getGameUserId(GP));

        CoreActivity.logoffGame(GP, false);
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        assertEquals("", CoreActivity.getGameUser(GP));
        CoreActivity.loginGame(GP, false);
        idle();
        assertFalse(CoreActivity.isGameAuthenticated(GP));

        // A refused sign-in.
        CoreActivity.isGameUpdated(GP);
        CoreActivity.loginGame(GP, true);
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertFalse(CoreActivity.isGameAuthenticated(GP));
        assertTrue(CoreActivity.isGameUpdated(GP));

        assertFalse(CoreActivity.isGameAvailable("nope"));
        assertEquals("", CoreActivity.getGameUser("nope"));
        assertEquals(0, CoreActivity.getGameMatchCount("nope"));
    }
}
