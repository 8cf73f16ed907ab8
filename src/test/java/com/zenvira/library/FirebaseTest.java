/*
 * Checks that GlowBurst opens a Remote Config container only when launched with the "firebase"
 * define, and that it answers keys from it. setUp writes a temporary properties file with two keys
 * and publishes its path in the system property FirebaseRemoteConfig.SERVER_FILE_PROPERTY. The
 * tests then read the values back through CoreActivity.containerStringForKey. The process-wide
 * Firebase, Remote Config and helper instances are nulled before and after each test, so no test
 * sees another's container.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenvira.glowburst.free.GlowBurst;
import com.zenvira.library.firebase.RemoteConfigHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {

    private File parameters;

    @Before
    public void setUp() throws Exception {
        // Runs before the file is written, so a container left over from an earlier test cannot
        // answer with its old values.
        resetSingletons();
        parameters = File.createTempFile("remote-config", ".properties");
        // The file has two entries, welcome_text and levels. The test expects "12" back as text,
        // so values are answered as strings.
        Files.write(parameters.toPath(), "welcome_text=Hello there\nlevels=12\n".getBytes("UTF-8"));
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, parameters.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // The property is cleared before the file is deleted, and the singletons are reset last,
        // so the next setUp starts with no path and no instance.
        System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
        parameters.delete();
        resetSingletons();
    }

    /** Firebase and the helper are one per process: each test starts without them. */
    private static void resetSingletons() throws Exception {
        clearStatic(FirebaseApp.class, "sDefaultApp");
        clearStatic(FirebaseRemoteConfig.class, "sInstance");
        clearStatic(RemoteConfigHelper.class, "sharedInstance");
    }

    /**
     * Sets a static field to null through reflection, whatever its access. If the field has been
     * renamed, getDeclaredField throws NoSuchFieldException and setUp or tearDown fails.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Opening is detected only by this exact log line under the "CoreActivity" tag.
     */
    private static boolean configOpened() {
        return ShadowLog.getLogsForTag("CoreActivity").stream()
                .anyMatch(item -> item.msg.equals("Firebase - Remote Config container opened."));
    }

    @Test
    public void opensRemoteConfigAndAnswersItsKeys() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("firebase");
        // Polls for up to 5000 ms, sleeping 10 ms and running queued main-looper work each round,
        // because the container may open only after posted work has run.
        long deadline = System.currentTimeMillis() + 5000;
        while (!configOpened() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(configOpened());
        assertEquals("Hello there", CoreActivity.containerStringForKey("welcome_text"));
        assertEquals("12", CoreActivity.containerStringForKey("levels"));
        // A key absent from the file answers the empty string, not null.
        assertEquals("", CoreActivity.containerStringForKey("unknown"));

        GlowBurstRun.finish(run);
        // Once the activity is destroyed the container no longer answers, so even a known key
        // gives the empty string.
        assertEquals("", CoreActivity.containerStringForKey("levels"));
    }

    @Test
    public void withoutFirebaseDefineNothingIsInitialised() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        // Waits and idles as the firebase test does, so any deferred start would have had its
        // chance to run.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", CoreActivity.containerStringForKey("levels"));
        // Without the define, no FirebaseApp exists for the application.
        assertTrue(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
        GlowBurstRun.finish(run);
    }
}
