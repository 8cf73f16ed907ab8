/*
 * Tests the media controls that the "mediaControls" define turns on. On start the activity
 * requests music audio focus and sets up one MediaSessionHelper with its remote control client, a
 * notification receiver and a media button registration; setMediaControlsEnabled(false) takes all
 * of these down. Several helpers read private framework and library fields by reflection to see
 * what the client and the AudioManager hold. Focus changes, media buttons, notification actions
 * and the becoming-noisy broadcast are judged by the event lines GlowBurstRun records. Each test
 * ends in tearDown, which disables the controls so their static state does not carry into the next
 * test.
 */
package com.zenvira.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.media.session.MediaSessionLegacyHelper;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import com.zenvira.glowburst.free.GlowBurst;
import com.zenvira.glowburst.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaControlsTest {

    private ActivityController<GlowBurst> run;
    private GlowBurst activity;

    /**
     * Each test calls this first, since every helper below reads the activity it stores.
     */
    private void start(String defines) {
        run = GlowBurstRun.start(defines);
        activity = run.get();
    }

    @After
    public void tearDown() {
        // The helper, the ignore flag and the interruption flag are statics: leave them unset.
        CoreActivity.setMediaControlsEnabled(false);
        GlowBurstRun.finish(run);
    }

    /**
     * This is the explicit component of the receiver that media buttons target. mediaButton sends
     * to it, and mediaButtonReceivers matches registrations against it.
     */
    private final ComponentName button = new ComponentName("com.zenvira.glowburst.free",
            CoreActivity.RemoteControlReceiver.class.getName());

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    private Notification mediaNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under MEDIA_NOTIFICATION_ID, which is how the tests
        // check removal.
        return shadowOf(manager).getNotification(CoreActivity.MEDIA_NOTIFICATION_ID);
    }

    /**
     * Counts MediaNotificationReceiver registrations on the application, so a second resume can be
     * shown to add none and disabling to remove the one there.
     */
    private int notificationReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof MediaSessionHelper.MediaNotificationReceiver) count++;
        }
        return count;
    }

    /**
     * Reads a declared field, private or not, by reflection; pass null as the owner for a static
     * field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The framework client wrapped by the helper's RemoteControlClientCompat, null without one. */
    private static RemoteControlClient remoteClient() throws Exception {
        // Walks from CoreActivity's static helper to the compat wrapper it holds, returning null
        // at whichever link is absent.
        Object helper = field(CoreActivity.class, null, "mediaSessionHelper");
        Object compat = helper == null ? null : field(MediaSessionHelper.class, helper, "mRemoteControlClient");
        return compat == null ? null : ((RemoteControlClientCompat) compat).getActualRemoteControlClient();
    }

    /** What the client last handed its media session (metadata, state): set only while registered. */
    private static <T> T remote(RemoteControlClient client, String name) throws Exception {
        // Unchecked cast: the caller names the expected type, as in
        // this.<PlaybackState>remote(...).
        return (T) field(RemoteControlClient.class, client, name);
    }

    /** The media button registrations that the AudioManager holds for RemoteControlReceiver. */
    private int mediaButtonReceivers() throws Exception {
        // The platform's legacy helper keeps its sessions in a map keyed by PendingIntent. An
        // entry counts only while its holder still has a media button listener and the saved
        // intent of its PendingIntent names this app's RemoteControlReceiver.
        Object legacy = MediaSessionLegacyHelper.getHelper(activity);
        int count = 0;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) field(MediaSessionLegacyHelper.class, legacy, "mSessions")).entrySet()) {
            Object holder = entry.getValue();
            if (field(holder.getClass(), holder, "mMediaButtonListener") != null
                    && button.equals(shadowOf((PendingIntent) entry.getKey()).getSavedIntent().getComponent())) count++;
        }
        return count;
    }

    /**
     * Robolectric delivers broadcasts through the main looper, so idling runs the receiver before
     * the caller asserts.
     */
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void mediaButton(int action, int keyCode) {
        broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(button)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
    }

    private void focus(int change) {
        // Calls the listener of the last focus request directly, as the system would, so a request
        // must already have been made.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(change);
    }

    @Test
    public void resumeEnablesMediaControlsOnceAndDisablingUndoesThem() throws Exception {
        start("mediaControls");
        ShadowAudioManager.AudioFocusRequest focus = audio().getLastAudioFocusRequest();
        assertEquals(activity, focus.listener);
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        RemoteControlClient client = remoteClient();
        assertFalse(CoreActivity.RemoteControlReceiver.IGNORE_MEDIA_EVENTS);

        // A second resume must reuse the same client and leave one registration of each kind.
        run.pause().resume();
        assertEquals(client, remoteClient());
        assertEquals(1, notificationReceivers());
        assertEquals(1, mediaButtonReceivers());

        CoreActivity.setMediaInfo("Song", "Band", "", "");
        CoreActivity.setMediaStatePlaying(true);
        // Info and a playing state are set first so that disabling has something to clear.
        CoreActivity.setMediaControlsEnabled(false);
        // Metadata and state were cleared while the client was still registered.
        assertEquals("", this.<MediaMetadata>remote(client, "mMediaMetadata").getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PAUSED, this.<PlaybackState>remote(client, "mSessionPlaybackState").getState());
        assertNull(mediaNotification());
        assertNull(client.getMediaSession());
        assertNull(remoteClient());
        assertEquals(0, notificationReceivers());
        assertEquals(0, mediaButtonReceivers());
        // Disabling also sets the ignore flag and abandons focus for the activity's listener.
        assertTrue(CoreActivity.RemoteControlReceiver.IGNORE_MEDIA_EVENTS);
        assertEquals(activity, audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void withoutTheDefineMediaCallsDoNothing() throws Exception {
        start("");
        // Without the define no focus is requested, both focus calls return false, and enabling
        // the controls or setting info creates neither a client nor a notification.
        assertNull(audio().getLastAudioFocusRequest());
        assertFalse(CoreActivity.requestAudioFocus());
        assertFalse(CoreActivity.releaseAudioFocus());
        CoreActivity.setMediaControlsEnabled(true);
        CoreActivity.setMediaInfo("Song", "Band", "", "");
        assertNull(remoteClient());
        assertNull(mediaNotification());
        assertTrue(CoreActivity.RemoteControlReceiver.IGNORE_MEDIA_EVENTS);
    }

    @Test
    public void audioFocusChangesPauseAndResumeTheGame() throws Exception {
        start("mediaControls");
        // Info and a playing state give the client something to drop when focus is lost.
        CoreActivity.setMediaInfo("Song", "Band", "", "");
        CoreActivity.setMediaStatePlaying(true);
        RemoteControlClient client = remoteClient();
        assertEquals(PlaybackState.STATE_PLAYING, this.<PlaybackState>remote(client, "mSessionPlaybackState").getState());

        // A permanent loss sends one pause event and moves the client's state to paused.
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("handleRemotePauseEvent \n", GlowBurstRun.events());
        assertEquals(PlaybackState.STATE_PAUSED, this.<PlaybackState>remote(client, "mSessionPlaybackState").getState());

        // A gain after a permanent loss or a transient loss with nothing playing does not resume.
        GlowBurstRun.clearEvents();
        focus(AudioManager.AUDIOFOCUS_GAIN);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("handleRemotePauseEvent \n", GlowBurstRun.events());

        // A transient loss while the sound mixer plays resumes on the next full gain, once.
        File sound = new File(activity.getFilesDir(), "loop.mp3");
        // An empty file is enough, because ShadowMediaPlayer takes the 60 s length from the
        // provider below. That length keeps the sound playing through the focus changes.
        new FileOutputStream(sound).close();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        CoreActivity.initApp("soundmixer");
        CoreActivity.playSound(sound.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
        // Events are cleared after the sound starts, so only the focus reactions are compared. The
        // transient loss pauses, the transient gain does nothing, the first full gain resumes, and
        // the second full gain has nothing left to resume.
        GlowBurstRun.clearEvents();
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("handleRemotePauseEvent \nhandleRemotePlayEvent \n", GlowBurstRun.events());
        // Stops the mixer's player so it does not outlive the test.
        CoreActivity.stopSounds();
    }

    @Test
    public void remoteMediaButtonsReachTheGameOnlyOnReleaseWhileRegistered() {
        start("mediaControls");
        // KEYCODE_MEDIA_ PLAY, PAUSE, PLAY_PAUSE, NEXT, PREVIOUS, STOP, then REWIND (unhandled).
        for (int key : new int[] {126, 127, 85, 87, 88, 86, 89}) mediaButton(KeyEvent.ACTION_UP, key);
        // A press without a release must reach nothing, so the six expected events come only from
        // the ACTION_UP sends, with REWIND dropped.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("handleRemotePlayEvent \nhandleRemotePauseEvent \nhandleRemoteToggleEvent \n"
                + "handleRemoteNextEvent \nhandleRemotePrevEvent \nhandleRemoteStopEvent \n", GlowBurstRun.events());

        // Once the controls are disabled, the same release produces no event.
        CoreActivity.setMediaControlsEnabled(false);
        GlowBurstRun.clearEvents();
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("", GlowBurstRun.events());
    }

    @Test
    public void mediaInfoPostsTheNotificationWhoseButtonsReachTheGame() throws Exception {
        start("mediaControls");
        // With the two cover paths given, the notification gets a large icon and the metadata an
        // art bitmap.
        CoreActivity.setMediaInfo("Song", "Band", "assets/media/cover.png", "media/cover.png");
        Notification paused = mediaNotification();
        assertEquals("Song", paused.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", paused.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, paused.getSmallIcon().getResId());
        assertNotNull(paused.getLargeIcon());
        assertEquals(GlowBurst.class.getName(),
                shadowOf(paused.contentIntent).getSavedIntent().getComponent().getClassName());
        // The three actions come in the order Prev, Play, Next, and the middle one reads Play
        // while paused.
        String[] titles = {"Prev", "Play", "Next"};
        int[] icons = {R.drawable.ic_action_rewind, R.drawable.ic_action_play, R.drawable.ic_action_ff};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], paused.actions[i].title.toString());
            assertEquals(icons[i], paused.actions[i].getIcon().getResId());
        }
        // While paused the notification lacks FLAG_ONGOING_EVENT, so it can be swiped away; the
        // playing state below sets the flag.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        MediaMetadata metadata = remote(remoteClient(), "mMediaMetadata");
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));

        CoreActivity.setMediaStatePlaying(true);
        Notification playing = mediaNotification();
        assertEquals("Pause", playing.actions[1].title.toString());
        assertEquals(R.drawable.ic_action_pause, playing.actions[1].getIcon().getResId());
        assertEquals(Notification.FLAG_ONGOING_EVENT, playing.flags & Notification.FLAG_ONGOING_EVENT);

        // Firing the actions in order gives prev, toggle and next, so the middle action toggles
        // whatever its title says; the noisy broadcast then adds a pause.
        for (Notification.Action action : playing.actions) action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("handleRemotePrevEvent \nhandleRemoteToggleEvent \nhandleRemoteNextEvent \n"
                + "handleRemotePauseEvent \n", GlowBurstRun.events());

        // A null artist removes the notification rather than posting one with empty text.
        CoreActivity.setMediaInfo("Song", null, "", "");
        assertNull(mediaNotification());
    }
}
