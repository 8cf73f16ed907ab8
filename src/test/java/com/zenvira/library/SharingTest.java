/*
 * Checks CoreActivity's sharing calls through the intents they start. sendMail and shareMessage go
 * through a chooser and expose files as content uris from the app's FileProvider, while the two
 * direct shares pick one installed package and attach a file uri. Robolectric resolves activities
 * only from what a test registers, so install adds fake share targets. leaveProcess repeats the
 * uri check that a device's startActivity makes and Robolectric's skips, under the VM policy the
 * third test applies. openURL views any non-empty url.
 */
package com.zenvira.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.text.Spanned;

import com.zenvira.glowburst.free.GlowBurst;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Test
    public void sendMailAttachesThroughTheFileProvider() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        File save = new File(run.get().getFilesDir(), "save.dat");
        // A one-byte file in the files directory gives the provider a real file to map.
        Files.write(save.toPath(), new byte[] {7});

        // The last argument true sends the body as HTML, so EXTRA_TEXT arrives as a Spanned with
        // the tags gone.
        CoreActivity.sendMail("me@example.com", "Saved game", "<b>Level 3</b>", save.getPath(), true);

        Intent email = chosen(run);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] {"me@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Saved game", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);
        assertEquals("Level 3", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The files directory maps to the provider's files root, so the uri path is files/save.dat
        // under the provider authority.
        assertEquals("content://com.zenvira.glowburst.free.fileprovider/files/save.dat", attachment.toString());

        // An empty address and an empty attachment leave those extras out instead of setting them
        // empty, and false keeps the body a plain string.
        CoreActivity.sendMail("", "Plain", "text", "", false);
        email = chosen(run);
        assertNull(email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("text", email.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
        GlowBurstRun.finish(run);
    }

    @Test
    public void shareMessageSendsTextOrAnImage() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        CoreActivity.shareMessage("I scored 100", "", "Share");
        Intent share = chosen(run);
        assertEquals("text/plain", share.getType());
        assertEquals("I scored 100", share.getStringExtra(Intent.EXTRA_TEXT));
        // With no image, the subject is the app name.
        assertEquals("GlowBurst", share.getStringExtra(Intent.EXTRA_SUBJECT));

        File shot = new File(run.get().getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] {1});
        CoreActivity.shareMessage("Look", shot.getPath(), "Share");
        share = chosen(run);
        assertEquals("image/*", share.getType());
        assertEquals("content://com.zenvira.glowburst.free.fileprovider/cache/shot.png",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertNotEquals(0, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        GlowBurstRun.finish(run);
    }

    @Test
    public void sharesToTheInstalledAppInPrefixOrder() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        // A device applies the VM policy for the app's target at start; Robolectric does not.
        StrictMode.VmPolicy before = StrictMode.getVmPolicy();
        // initVmDefaults is hidden, so it is called by reflection with the app's ApplicationInfo.
        // The old policy is restored in finally because StrictMode's VM policy is process-wide and
        // would otherwise leak into later tests.
        Method initVmDefaults = StrictMode.class.getDeclaredMethod("initVmDefaults", ApplicationInfo.class);
        initVmDefaults.setAccessible(true);
        initVmDefaults.invoke(null, run.get().getApplicationInfo());
        try {
            // With no matching app installed, the call only shows a toast and starts nothing.
            CoreActivity.shareMessageToTwitter("Tweet", "");
            assertEquals("Twitter app not found.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(run.get()).getNextStartedActivity());

            File shot = new File(run.get().getFilesDir(), "level4.png");
            Files.write(shot.toPath(), new byte[] {1});
            // The package installed first also handles ACTION_SEND, yet it is not the one expected
            // below, so install order does not decide the pick.
            install(run, "com.handmark.tweetcaster");
            install(run, "com.twitter.android");
            install(run, "com.facebook.katana");
            CoreActivity.shareMessageToTwitter("Tweet", shot.getPath());
            Intent tweet = shadowOf(run.get()).getNextStartedActivity();
            assertEquals("com.twitter.android", tweet.getPackage());
            assertEquals("Tweet", tweet.getStringExtra(Intent.EXTRA_TEXT));
            // The direct share attaches the image as a file uri rather than a content uri;
            // leaveProcess checks that uri under the applied policy and fails the test if the
            // check throws.
            assertEquals(Uri.fromFile(shot), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
            leaveProcess(run, tweet);

            CoreActivity.shareMessageToFacebook("Beat level 4", shot.getPath());
            Intent post = shadowOf(run.get()).getNextStartedActivity();
            assertEquals("com.facebook.katana", post.getPackage());
            // This share sends the image alone, typed image/png, and leaves out the message.
            assertEquals("image/png", post.getType());
            assertNull(post.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(Uri.fromFile(shot), post.getParcelableExtra(Intent.EXTRA_STREAM));
            leaveProcess(run, post);
        } finally {
            StrictMode.setVmPolicy(before);
        }
        GlowBurstRun.finish(run);
    }

    @Test
    public void openUrlViewsTheUrlAndIgnoresAnEmptyOne() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        // An empty url starts nothing.
        CoreActivity.openURL("");
        assertNull(shadowOf(run.get()).getNextStartedActivity());
        CoreActivity.openURL("https://example.com/glowburst");
        Intent view = shadowOf(run.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/glowburst", view.getDataString());
        GlowBurstRun.finish(run);
    }

    /**
     * The chooser-based shares wrap their intent in ACTION_CHOOSER; this checks the wrapper and
     * returns the wrapped intent from EXTRA_INTENT.
     */
    private static Intent chosen(ActivityController<GlowBurst> run) {
        Intent chooser = shadowOf(run.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * What a device's startActivity does to an intent for another app, which Robolectric's skips:
     * it checks the intent's uris against the VM policy.
     */
    private static void leaveProcess(ActivityController<GlowBurst> run, Intent started) throws Exception {
        // Works on a copy so the recorded intent is left as it was. The two hidden Intent methods
        // are reached by reflection and run in the order startActivity uses, moving EXTRA_STREAM
        // into clip data before the uris are checked.
        Intent intent = new Intent(started);
        Intent.class.getMethod("migrateExtraStreamToClipData", Context.class).invoke(intent, run.get());
        Intent.class.getMethod("prepareToLeaveProcess", Context.class).invoke(intent, run.get());
    }

    private static void install(ActivityController<GlowBurst> run, String packageName) {
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The type is a valid literal; the checked exception is only rethrown to satisfy the
            // signature.
            throw new AssertionError(e);
        }
        shadowOf(run.get().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(run.get().getPackageManager()).addIntentFilterForActivity(share, filter);
    }
}
