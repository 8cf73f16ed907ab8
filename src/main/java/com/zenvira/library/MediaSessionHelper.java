/*
 * Connects an app's playback to system media controls and to a media-style notification, using
 * either a MediaSessionCompat (Lollipop or later with the static flag set) or the older
 * AudioManager remote control client. Callers register with registerRemoteControls, push state
 * through setPlaybackState and setMediaInfo, and tear down with unregisterRemoteControls. The same
 * useMediaSession test picks the branch on every call, so updates reach whichever object
 * registration created. Button presses from the session callback and from the notification's
 * broadcast actions are all relayed to one MediaSessionListener. buildMediaNotification reads the
 * title, text, artwork path and playback state cached by the setters.
 */
package com.zenvira.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.content.ContextCompat;

import java.io.InputStream;

public class MediaSessionHelper
{
	/**
	 * Application context taken in the constructor, used for the receiver registration, asset
	 * access, system services and every pending intent built here.
	 */
	private Context mContext;
    private MediaSessionListener mListener;
    private MediaSessionCompat mMediaSession;

    /**
     * Non-null exactly while the broadcast receiver is registered; registerRemoteControls and
     * unregisterRemoteControls test it so the receiver is registered once and unregistered once.
     */
    private MediaNotificationReceiver mNotificationReceiver;
    /**
     * Legacy-path state set by registerRemoteControlsCompat and cleared by
     * unregisterRemoteControlsCompat; while the client is null, the legacy setters do nothing.
     */
    private ComponentName mRemoteReceiver;
    private RemoteControlClientCompat mRemoteControlClient;

    /**
     * Built from the session token; it stays null if creation throws, and setSessionMediaInfo then
     * skips publishing metadata.
     */
    private MediaControllerCompat mMediaController;

    private String mSessionTag = "";
    /**
     * 0 means paused and 1 playing as read by the setters and buildMediaNotification; any other
     * value gives STATE_NONE on the session path but PLAYSTATE_PLAYING on the legacy path.
     */
    private int mPlaybackState = 0;

    /**
     * Cached by setMediaInfo for buildMediaNotification: mAlbumArt is decoded for the session or
     * client artwork, mLargeArt for the notification's large icon.
     */
    private String mContentTitle = "";
    private String mContentText = "";
    private String mAlbumArt = "";
    private String mLargeArt = "";

    /**
     * Static default is false; while it is false, useMediaSession returns false on every SDK level
     * and the legacy remote control client is used.
     */
    private static boolean MEDIA_SESSION_ENABLED;

    public MediaSessionHelper(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public void setMediaSessionListener(MediaSessionListener listener)
    {
        mListener = listener;
    }

    /**
     * True only when both hold: the SDK is at least Lollipop and the static flag is set.
     */
    private boolean useMediaSession()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return MEDIA_SESSION_ENABLED;
        }

        return false;
    }

    /**
     * The state is cached before dispatch, so a notification built later reflects it even if no
     * session or client exists yet and the branch method ignores the call.
     */
    public void setPlaybackState(int state)
    {
        mPlaybackState = state;
        if (useMediaSession())
        {
            setSessionPlaybackState(state);
        }
        else
        {
            setPlaybackStateCompat(state);
        }
    }

    /**
     * The component is the media-button receiver handed to the session or to AudioManager. The
     * in-process receiver is not exported and listens for the package-prefixed actions that the
     * notification's pending intents broadcast, plus dock and becoming-noisy events.
     */
    public void registerRemoteControls(ComponentName component)
    {
        if (useMediaSession())
        {
            registerMediaSession(component);
        }
        else
        {
            registerRemoteControlsCompat(component);
        }

        if (mNotificationReceiver == null)
        {
            mNotificationReceiver = new MediaNotificationReceiver();
            String packageName = mContext.getPackageName();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(packageName + ".ACTION_PLAYPAUSE");
            intentFilter.addAction(packageName + ".ACTION_NEXT");
            intentFilter.addAction(packageName + ".ACTION_PREV");
            intentFilter.addAction(Intent.ACTION_DOCK_EVENT);
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            ContextCompat.registerReceiver(mContext, mNotificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * The receiver field is nulled after unregistering so a later registerRemoteControls registers
     * a fresh receiver.
     */
    public void unregisterRemoteControls()
    {
        if (useMediaSession())
        {
            unregisterMediaSession();
        }
        else
        {
            unregisterRemoteControlsCompat();
        }

        if (mNotificationReceiver != null)
        {
            mContext.unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    /**
     * Opens an APK asset and decodes it, returning null on any failure, which is logged. Every
     * "assets/" prefix is stripped, so "assets/art/cover.png" is opened as "art/cover.png"; a null
     * path is treated as empty.
     */
    private Bitmap decodeMediaAsset(String asset)
    {
        Bitmap result = null;
        if (asset == null)
        {
            asset = "";
        }

        asset = asset.replace("assets/", "");
        try
        {
            InputStream stream = mContext.getAssets().open(asset);
            result = BitmapFactory.decodeStream(stream);
            stream.close();
        }
        catch (Exception ex)
        {
            Log.e("MediaSessionHelper", "Failed to load bitmap: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Only the album path is decoded here; the artwork path is stored and decoded later by
     * buildMediaNotification for the large icon.
     */
    public void setMediaInfo(String title, String artist, String album, String artwork)
    {
        mContentTitle = title;
        mContentText = artist;
        mAlbumArt = album;
        mLargeArt = artwork;

        Bitmap bitmap = decodeMediaAsset(mAlbumArt);
        if (useMediaSession())
        {
            setSessionMediaInfo(title, artist, bitmap);
        }
        else
        {
            setMediaInfoCompat(title, artist, bitmap);
        }
    }

    /**
     * Returns null until setMediaInfo has supplied a non-empty title and artist. A non-empty name
     * replaces the app_name string as the suffix of the activity that a tap opens.
     */
    public Notification buildMediaNotification(String name)
    {
        if (mContentTitle == null || mContentText == null || mContentTitle.length() == 0 || mContentText.length() == 0)
        {
            return null;
        }

        // NotificationHelper picks the media-style or compat builder by SDK level.
        NotificationHelper.BuilderInterface builderInterface = new NotificationHelper(mContext).getBuilder();
        int toggleIcon;
        int prevIcon;
        int nextIcon;

        builderInterface.setWhen(0);
        builderInterface.setContentInfo("");
        builderInterface.setContentTitle(mContentTitle);
        builderInterface.setContentText(mContentText);
        builderInterface.setVisibility(Notification.VISIBILITY_PUBLIC);
        builderInterface.setPriority(Notification.PRIORITY_HIGH);

        String packageName = mContext.getPackageName();
        // getIdentifier returns 0 when no such drawable exists, and then no small icon is set.
        int resourceId = mContext.getResources().getIdentifier("ic_notification", "drawable", packageName);
        if (resourceId != 0)
        {
            builderInterface.setSmallIcon(resourceId);
        }

        // A missing or undecodable artwork asset leaves the notification without a large icon.
        Bitmap bitmap = decodeMediaAsset(mLargeArt);
        if (bitmap != null)
        {
            builderInterface.setLargeIcon(bitmap);
        }

        resourceId = mContext.getResources().getIdentifier("app_name", "string", packageName);
        String appName = "";
        if (resourceId != 0)
        {
            appName = mContext.getResources().getString(resourceId);
        }

        if (name != null && name.length() > 0)
        {
            Log.d("MediaSessionHelper", "Overriding App Name with " + name);
            appName = name;
        }

        Intent intent = new Intent();
        // The tap target is the activity named package + "." + appName, e.g. package
        // com.example.player with appName Main gives com.example.player.Main.
        intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + "." + appName);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builderInterface.setContentIntent(pendingIntent);

        // Ongoing only while the cached state is 1 (playing), so a paused notification can be
        // swiped away.
        builderInterface.setOngoing(mPlaybackState == 1);

        Intent prevIntent = new Intent(mContext.getPackageName() + ".ACTION_PREV");
        Intent nextIntent = new Intent(mContext.getPackageName() + ".ACTION_NEXT");
        Intent toggleIntent = new Intent(mContext.getPackageName() + ".ACTION_PLAYPAUSE");

        // All three use request code 0 but differ in action, so they are separate pending intents;
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(mContext, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(mContext, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(mContext, 0, toggleIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        String toggleLabel;

        // The middle action shows pause while playing and play otherwise
        if (mPlaybackState == 1)
        {
            toggleIcon = mContext.getResources().getIdentifier("ic_action_pause", "drawable", packageName);
            toggleLabel = "Pause";
        }
        else
        {
            toggleIcon = mContext.getResources().getIdentifier("ic_action_play", "drawable", packageName);
            toggleLabel = "Play";
        }

        // Missing drawables resolve to 0, and the actions are still added with that icon id.
        prevIcon = mContext.getResources().getIdentifier("ic_action_rewind", "drawable", packageName);
        nextIcon = mContext.getResources().getIdentifier("ic_action_ff", "drawable", packageName);

        builderInterface.addAction(prevIcon, "Prev", prevPendingIntent);
        builderInterface.addAction(toggleIcon, toggleLabel, togglePendingIntent);
        builderInterface.addAction(nextIcon, "Next", nextPendingIntent);

        // Indices follow the order the actions were added: 0 Prev, 1 the play/pause toggle, 2
        // Next.
        builderInterface.setShowActionsInCompactView(0, 1, 2);
        return builderInterface.build();
    }

    /**
     * Routes media buttons to the component through AudioManager, then wraps a MEDIA_BUTTON
     * broadcast aimed at the same component in a client with previous, play/pause and next
     * enabled. Both objects are kept so unregisterRemoteControlsCompat can undo each.
     */
    private void registerRemoteControlsCompat(ComponentName receiver)
    {
        Log.d("MediaSessionHelper", "Registering remote control client and receiver with component: " + receiver);
        mRemoteReceiver = receiver;
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(mRemoteReceiver);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mRemoteReceiver);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0);

        mRemoteControlClient = new RemoteControlClientCompat(mediaPendingIntent);
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClient);
    }

    /**
     * Creates an active session that handles media buttons and transport controls on the music
     * stream, keeping the component as its media-button receiver. Callbacks map to the listener:
     * play to onSessionPlay, pause and stop to onSessionStop, skips to next and previous, fast
     * forward and rewind to seek forward and backward.
     */
    private void registerMediaSession(ComponentName receiver)
    {
        Log.d("MediaSessionHelper", "Registering Media Session");
        mMediaSession = new MediaSessionCompat(mContext, "MediaSessionHelper", receiver, null);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mMediaSession.setActive(true);
        // Every override calls super first; command, media-button, seek and rating callbacks add
        // nothing beyond logging or the default handling.
        mMediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb)
            {
                super.onCommand(command, extras, cb);
                Log.d("MediaSessionHelper", "Received command: " + command);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent)
            {
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPlay()
            {
                super.onPlay();
                Log.d("MediaSessionHelper", "Session Play");
                if (mListener != null)
                {
                    mListener.onSessionPlay();
                }
            }

            @Override
            public void onPause()
            {
                super.onPause();
                Log.d("MediaSessionHelper", "Session Pause");
                if (mListener != null)
                {
                    mListener.onSessionStop();
                }
            }

            @Override
            public void onSkipToNext()
            {
                super.onSkipToNext();
                Log.d("MediaSessionHelper", "Session Skip to Next");
                if (mListener != null)
                {
                    mListener.onSessionNext();
                }
            }

            @Override
            public void onSkipToPrevious()
            {
                super.onSkipToPrevious();
                Log.d("MediaSessionHelper", "Session Skip to Previous");
                if (mListener != null)
                {
                    mListener.onSessionPrevious();
                }
            }

            @Override
            public void onFastForward()
            {
                super.onFastForward();
                Log.d("MediaSessionHelper", "Session Fast Forward");
                if (mListener != null)
                {
                    mListener.onSessionSeekForward();
                }
            }

            @Override
            public void onRewind()
            {
                super.onRewind();
                Log.d("MediaSessionHelper", "Session Rewind");
                if (mListener != null)
                {
                    mListener.onSessionSeekBackward();
                }
            }

            @Override
            public void onStop()
            {
                super.onStop();
                Log.d("MediaSessionHelper", "Session Stop");
                if (mListener != null)
                {
                    mListener.onSessionStop();
                }
            }

            @Override
            public void onSeekTo(long pos)
            {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(RatingCompat rating)
            {
                super.onSetRating(rating);
            }
        });

        // If the controller cannot be built it stays null, and setSessionMediaInfo then publishes
        // no metadata.
        try
        {
            mMediaController = new MediaControllerCompat(mContext, mMediaSession.getSessionToken());
        }
        catch (Exception e)
        {
            Log.e("MediaSessionHelper", "Failed to create media controller: " + e.getMessage());
            mMediaController = null;
        }
    }

    /**
     * Notification actions call togglePlay, next and previous; dock and becoming-noisy broadcasts
     * call pause; session callbacks call the other methods.
     */
    public interface MediaSessionListener
    {
        void onSessionTogglePlay();

        void onSessionSeekForward();

        void onSessionSeekBackward();

        void onSessionNext();

        void onSessionPrevious();

        void onSessionPause();

        void onSessionPlay();

        void onSessionStop();
    }

    /**
     * The legacy client gets two states only: 0 maps to paused and every other value to playing.
     * Does nothing before registration.
     */
    private void setPlaybackStateCompat(int playbackState)
    {
        if (mRemoteControlClient != null)
        {
            int state = RemoteControlClient.PLAYSTATE_PLAYING;
            if (playbackState == 0)
            {
                state = RemoteControlClient.PLAYSTATE_PAUSED;
            }

            mRemoteControlClient.setPlaybackState(state);
        }
    }

    /**
     * Maps 0 to paused and 1 to playing, anything else to STATE_NONE; e.g. state 2 publishes
     * STATE_NONE at speed 0. Position is always reported as unknown.
     */
    private void setSessionPlaybackState(int playbackState)
    {
        if (mMediaSession != null)
        {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            int sessionState = PlaybackStateCompat.STATE_NONE;
            float playbackSpeed = 0.0f;
            if (playbackState == 0)
            {
                sessionState = PlaybackStateCompat.STATE_PAUSED;
            }
            else if (playbackState == 1)
            {
                sessionState = PlaybackStateCompat.STATE_PLAYING;
                playbackSpeed = 1.0f;
            }

            // Speed is 1 only while playing and 0 otherwise.
            stateBuilder.setState(sessionState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, playbackSpeed);
            mMediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Writes artist, title and artwork through the compat editor; a null bitmap from a failed
     * decode is passed on as is. Does nothing before registration.
     */
    private void setMediaInfoCompat(String title, String artist, Bitmap bitmap)
    {
        if (mRemoteControlClient != null)
        {
            RemoteControlClientCompat.MetadataEditorCompat editor = mRemoteControlClient.editMetadata(false);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
            editor.apply();
        }
    }

    /**
     * Needs both the session and its controller; the bitmap may be null when the album asset
     * failed to decode.
     */
    private void setSessionMediaInfo(String title, String artist, Bitmap bitmap)
    {
        if (mMediaController != null && mMediaSession != null)
        {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);

            MediaMetadataCompat metadata = builder.build();
            mMediaSession.setMetadata(metadata);
        }
    }

    /**
     * Each half is undone only if set and its field is then nulled, so a second call does nothing.
     */
    private void unregisterRemoteControlsCompat()
    {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mRemoteControlClient != null)
        {
            Log.d("MediaSessionHelper", "Unregistering remote control client");
            RemoteControlHelper.unregisterRemoteControlClient(audioManager, mRemoteControlClient);
            mRemoteControlClient = null;
        }

        if (mRemoteReceiver != null)
        {
            Log.d("MediaSessionHelper", "Unregistering remote control receiver");
            audioManager.unregisterMediaButtonEventReceiver(mRemoteReceiver);
            mRemoteReceiver = null;
        }
    }

    /**
     * Deactivates before releasing, and clears the field so later updates skip the session.
     */
    private void unregisterMediaSession()
    {
        if (mMediaSession != null)
        {
            Log.d("MediaSessionHelper", "Unregistering Media Session");
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * An inner class, so each broadcast reads the current mListener, including one set after
     * registration.
     */
    public class MediaNotificationReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A dock state replayed at registration is not a new dock event.
            if (action == null || isInitialStickyBroadcast())
            {
                return;
            }

            Log.d("MediaSessionHelper", "Received media notification action: " + action);
            // Action names are rebuilt from the receiving context's package, matching the names
            // registered in registerRemoteControls and used by buildMediaNotification.
            String packageName = context.getPackageName();
            if (action.equals(packageName + ".ACTION_PLAYPAUSE"))
            {
                if (mListener != null)
                {
                    mListener.onSessionTogglePlay();
                }
            }
            else if (action.equals(packageName + ".ACTION_NEXT"))
            {
                if (mListener != null)
                {
                    mListener.onSessionNext();
                }
            }
            else if (action.equals(packageName + ".ACTION_PREV"))
            {
                if (mListener != null)
                {
                    mListener.onSessionPrevious();
                }
            }
            else if (action.equals(Intent.ACTION_DOCK_EVENT) || action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                if (mListener != null)
                {
                    mListener.onSessionPause();
                }
            }
        }
    }
}
