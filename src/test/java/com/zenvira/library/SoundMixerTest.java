/*
 * Exercises the sound mixer that initApp("soundmixer") turns on, through CoreActivity's static
 * sound calls keyed by path. It covers assets under sounds/, files in the SoundEffects folder on
 * external storage, and a url that prepares asynchronously. ShadowMediaPlayer gives every source a
 * 500 ms length and the url a 100 ms prepare delay, and each created player is recorded in order,
 * so tests refer to players by index. The mixer times play by the wall clock, hence the real
 * sleeps, while the prepare delay runs on the main looper, hence idle.
 */
package com.zenvira.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zenvira.glowburst.free.GlowBurst;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundMixerTest {

    private static final String WAV = "blip.wav"; // test assets: 4000 samples at 8 kHz, 0.5 s
    private static final String STREAM = "http://127.0.0.1:9/stream.mp3";
    private ActivityController<GlowBurst> run;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The length of blip.wav, as the device reads it; the stream takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500,
                source.equals(DataSource.toDataSource(STREAM)) ? 100 : 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        run = GlowBurstRun.start("");
    }

    @After
    public void tearDown() {
        // Sounds, user agent and referer are static, so each is reset before the next test.
        CoreActivity.stopSounds();
        CoreActivity.setUserAgent("");
        CoreActivity.setReferer("");
        GlowBurstRun.finish(run);
    }

    /**
     * Advances the main looper's clock, running tasks due within that time, such as the url's
     * prepare completion.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void soundMixerJob() throws Exception {
        GlowBurst activity = run.get();
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Because a rationale is due, initApp shows a rationale dialog first; the permission
        // request follows only once that dialog is dismissed and the looper idled.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        assertTrue(CoreActivity.initApp("soundmixer"));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_requested), shadowOf(rationale).getTitle());
        assertEquals(activity.getString(R.string.storage_rationale), shadowOf(rationale).getMessage());
        rationale.dismiss();
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { storage }, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(storage);
        // With the permission granted, initApp succeeds without asking again, so the last request
        // is still the same object.
        assertTrue(CoreActivity.initApp("soundmixer"));
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // An asset under sounds/: play, pause, seek, stop.
        CoreActivity.setupSound(WAV);
        assertEquals(0.5f, CoreActivity.getSoundDuration(WAV), 0.0001f);
        CoreActivity.playSound(WAV);
        assertEquals(1, CoreActivity.getSoundStatus(WAV));
        Thread.sleep(200); // the mixer times play by the wall clock
        float pos = CoreActivity.getSoundPos(WAV);
        // The position lies between the 200 ms slept and the clip's 0.5 s length, and the lower
        // bound allows a little clock slack.
        assertTrue(pos >= 0.19f && pos <= 0.5f);
        // A second playSound on a playing sound gives status 2, and the position then stays put.
        CoreActivity.playSound(WAV);
        assertEquals(2, CoreActivity.getSoundStatus(WAV));
        pos = CoreActivity.getSoundPos(WAV);
        Thread.sleep(50);
        assertEquals(pos, CoreActivity.getSoundPos(WAV), 0.0f);
        CoreActivity.setSoundPos(WAV, 0.1f);
        assertEquals(0.1f, CoreActivity.getSoundPos(WAV), 0.0001f);
        CoreActivity.stopSound(WAV);
        assertEquals(0, CoreActivity.getSoundStatus(WAV));
        // Stopping also drops the duration to 0.
        assertEquals(0.0f, CoreActivity.getSoundDuration(WAV), 0.0f);

        // A local file from the SoundEffects folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "SoundEffects");
        dir.mkdirs();
        File local = new File(dir, "b.wav");
        try (InputStream in = activity.getAssets().open("sounds/" + WAV)) {
            Files.copy(in, local.toPath());
        }
        // A non-sound file in the folder, which getSounds must leave out of its result.
        new File(dir, "notes.txt").createNewFile();
        assertEquals(local.getPath(), CoreActivity.getSounds());
        CoreActivity.playSound(local.getPath());
        assertEquals(1, CoreActivity.getSoundStatus(local.getPath()));
        // Player 0 belongs to the asset above, so the local file plays on player 1.
        assertTrue(players.get(1).isPlaying());
        CoreActivity.stopSounds();
        assertEquals(0, CoreActivity.getSoundStatus(local.getPath()));
    }

    @Test
    public void streamPreparesAsyncAndMissingAssetIsAnError() {
        assertTrue(CoreActivity.initApp("soundmixer"));
        CoreActivity.setupSound(STREAM);
        // Status 4 holds while the 100 ms prepare is pending, and playSound does not change it
        // before then.
        assertEquals(4, CoreActivity.getSoundStatus(STREAM));
        assertNull(shadowOf(players.get(0)).getSourceUri()); // no agent: the plain form, no headers
        CoreActivity.playSound(STREAM);
        assertEquals(4, CoreActivity.getSoundStatus(STREAM));
        // Once the delay has run, the stream is ready with status 0 and the provider's 0.5 s
        // length.
        idle(100);
        assertEquals(0, CoreActivity.getSoundStatus(STREAM));
        assertEquals(0.5f, CoreActivity.getSoundDuration(STREAM), 0.0001f);
        CoreActivity.playSound(STREAM);
        assertTrue(players.get(0).isPlaying());
        CoreActivity.stopSound(STREAM);

        CoreActivity.setUserAgent("GlowBurst/1");
        CoreActivity.setupSound(STREAM);
        assertEquals(Uri.parse(STREAM), shadowOf(players.get(1)).getSourceUri()); // the form with headers

        CoreActivity.setupSound("missing.wav");
        // A name with no asset behind it ends in status 3 rather than throwing.
        assertEquals(3, CoreActivity.getSoundStatus("missing.wav"));
    }

    @Test
    public void finishedSoundIsReleasedOnlyOnceItsTimeHasRun() throws InterruptedException {
        assertTrue(CoreActivity.initApp("soundmixer"));
        CoreActivity.playSound(WAV);
        shadowOf(players.get(0)).invokeCompletionListener(); // reported before its 0.5 s have run
        // The early report is not taken at its word: status stays 1 until the mixer's own clock
        // reaches the length.
        assertEquals(1, CoreActivity.getSoundStatus(WAV));
        assertTrue(CoreActivity.getSoundPos(WAV) < 0.5f);
        Thread.sleep(550);
        // After 550 ms, past the 0.5 s length with some margin, the sound is stopped with position
        // 0.
        assertEquals(0, CoreActivity.getSoundStatus(WAV));
        assertEquals(0.0f, CoreActivity.getSoundPos(WAV), 0.0f);
        CoreActivity.playSound(WAV);
        assertEquals(1, CoreActivity.getSoundStatus(WAV));
        // Playing again creates a second player, so the finished one was not reused.
        assertEquals(2, players.size());
    }
}
