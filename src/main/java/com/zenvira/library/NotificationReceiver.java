/*
 * Turns a package-scoped NOTIFICATION broadcast into a posted notification and optionally plays a
 * sound from the app's assets. The intent supplies the id, message, app name and sound path as
 * extras; a missing message or app name stops before anything is posted. The app name is both the
 * title and the suffix of the activity launched on tap. The sound plays after posting, and the
 * MediaPlayer is released when playback completes or when setup throws.
 */
package com.zenvira.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        // Case-insensitive match against package + ".NOTIFICATION"; other actions are ignored.
        if (action.equalsIgnoreCase(context.getPackageName() + ".NOTIFICATION"))
        {
        	Log.d("NotificationReceiver", "Received intent for NOTIFICATION");
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null)
            {
            	Log.e("NotificationReceiver", "Failed to find notification manager");
                return;
            }

            // Defaults to 1 when the extra is absent, and 0 is mapped to 1 as well: absent gives
            // 1, 0 gives 1, 7 gives 7. Posting with an id already shown replaces that
            // notification.
            int notifID = intent.getIntExtra("notificationID", 1);
            if (notifID == 0)
            {
            	notifID = 1;
            }

            String message = intent.getStringExtra("message");
            String sound = intent.getStringExtra("sound");
            String appName = intent.getStringExtra("appName");

            if (message == null)
            {
            	Log.e("NotificationReceiver", "Failed to find message for notification");
                return;
            }

            if (appName == null)
            {
                Log.e("NotificationReceiver", "Failed to find app name for notification");
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(appName);
            builder.setContentText(message);
            // Auto-cancel removes the notification once it is tapped.
            builder.setAutoCancel(true);

            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            // Falls back from ic_notification to icon; if both resolve to 0, no small icon is set.
            int icon = resources.getIdentifier("ic_notification", "drawable", packageName);
            if (icon == 0)
            {
            	icon = resources.getIdentifier("icon", "drawable", packageName);
            }

            if (icon != 0)
            {
            	builder.setSmallIcon(icon);
            }
            
            Intent launch = new Intent();
            // Same naming as the media notification: package + "." + appName, e.g.
            // com.example.player.Main for appName Main.
            launch.setClassName(context.getPackageName(), context.getPackageName() + "." + appName);
            launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Request code 0 with FLAG_UPDATE_CURRENT, so notifications posted here share one
            // pending intent per target activity.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            manager.notify(notifID, builder.build());

            // The sound extra is an asset path opened with openFd, which works only for assets
            // stored uncompressed in the APK.
            if (sound != null && sound.length() > 0)
            {
                MediaPlayer player = null;
                // The caller owns the descriptor. The player no longer needs it once
                // setDataSource has returned, and it is closed when this block ends.
                try (AssetFileDescriptor afd = context.getAssets().openFd(sound))
                {
                    player = new MediaPlayer();
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    player.setLooping(false);
                    // prepare is synchronous, so start runs on a ready player; with looping off,
                    // the completion listener releases it after one play.
                    player.prepare();

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                    {
                        public void onCompletion(MediaPlayer mp)
                        {
                            mp.release();
                        }
                    });

                    player.start();
                }
                catch (Exception ex)
                {
                    // player is still null if openFd threw, so only a player that was created is
                    // released here.
                    if (player != null) player.release();
                    Log.e("NotificationReceiver", "Failed to play notification sound: " + ex.getMessage());
                }
            }
        }
	}
}
