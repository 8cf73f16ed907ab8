/*
 * Starts GlowBurst through GlowBurstRun and checks what the defines change: which params are set,
 * whether the window is fullscreen, and whether a file log is written. It also checks that the
 * content view ends with an AbsoluteLayout and that the screen is kept on. One test runs with the
 * defines passed to the whole run, so the same start can be checked against any configuration.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.zenvira.glowburst.free.GlowBurst;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GlowBurstStartTest {

    @Test
    public void startsWithTheGivenDefines() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("log,statusBar");
        GlowBurst activity = run.get();

        assertTrue(CoreActivity.mParams.containsKey("log"));
        assertTrue(CoreActivity.mParams.containsKey("statusBar"));
        // statusBar turns off fullscreen, leaving no system UI flags set.
        assertFalse(CoreActivity.fullscreen);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The game's layout is the last view added to the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AbsoluteLayout);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // With the log define, log.txt is written in the files directory, and it must hold the
        // start and resume entries.
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "log.txt").toPath()));
        assertTrue(log.contains("Java::onStart"));
        assertTrue(log.contains("Java::onResume"));
        File dataDir = activity.getExternalFilesDir(null);
        // The .nomedia marker goes in the external files directory, or in the internal one when
        // the external one is missing or read-only.
        if (dataDir == null || !dataDir.canWrite()) dataDir = activity.getFilesDir();
        assertTrue(new File(dataDir, ".nomedia").exists());
        GlowBurstRun.finish(run);
    }

    /** The start command: GlowBurst launched with the defines given to the run. */
    @Test
    public void startsWithTheDefinesGivenToTheRun() {
        ActivityController<GlowBurst> run = GlowBurstRun.start(GlowBurstRun.GIVEN_DEFINES);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("CoreActivity").stream()
                .anyMatch(item -> item.msg.equals("Java::onResume")));
        for (String define : GlowBurstRun.GIVEN_DEFINES.split(",")) {
            // Only the key before '=' is stored, as with gameMatchProtocol=3.
            assertTrue(define, CoreActivity.mParams.containsKey(define.split("=")[0]));
        }
        GlowBurstRun.finish(run);
    }

    @Test
    public void startsFullscreenAndWithoutFileLogByDefault() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        GlowBurst activity = run.get();

        assertTrue(CoreActivity.fullscreen);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // By default all five immersive flags are set, hiding the status and navigation bars until
        // the user swipes them back.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags);
        // Without the log define, no log file is created.
        assertFalse(new File(activity.getFilesDir(), "log.txt").exists());
        GlowBurstRun.finish(run);
    }
}
