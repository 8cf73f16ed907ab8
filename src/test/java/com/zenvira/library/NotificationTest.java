/*
 * Tests local notifications scheduled through CoreActivity.addNotification. The call sets an
 * RTC_WAKEUP alarm whose PendingIntent carries the message and the app name. Firing it makes
 * NotificationReceiver post the notification and play the given sound, and removeNotifications
 * cancels both the alarm and the posted notification. The second test calls the receiver directly
 * to show that the message and the app name are both required.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.zenvira.glowburst.free.GlowBurst;
import com.zenvira.glowburst.free.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        GlowBurst activity = run.get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every MediaPlayer created is recorded, so the test can check that the sound plays once;
        // the 500 ms length keeps it playing when checked.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // The delay is given in seconds: 30 * 24 * 3600 = 2,592,000 s, which the alarm must carry
        // as 2,592,000,000 ms past the current time.
        long thirtyDays = 30L * 24 * 3600 * 1000;
        // The trigger time depends on the clock at the moment addNotification runs, so it is
        // bounded by readings taken just before and just after the call.
        long before = System.currentTimeMillis();
        CoreActivity.addNotification("Your lives are full", "sounds/blip.wav", 30 * 24 * 3600);
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + thirtyDays);
        assertTrue(alarm.getTriggerAtMs() <= after + thirtyDays);
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Your lives are full", scheduled.getStringExtra("message"));
        assertEquals("GlowBurst", scheduled.getStringExtra("appName"));

        // Sending the alarm's PendingIntent does what the alarm firing would, and idling delivers
        // it to the receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("GlowBurst", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, posted.getSmallIcon().getResId());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GlowBurst.class.getName(), open.getComponent().getClassName());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        // removeNotifications must clear both the pending alarm and the notification already
        // posted.
        CoreActivity.removeNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
        GlowBurstRun.finish(run);
    }

    @Test
    public void aNotificationWithoutMessageOrAppNameIsNotPosted() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        NotificationManager notifications =
                (NotificationManager) run.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent("com.zenvira.glowburst.free.NOTIFICATION");
        intent.putExtra("appName", "GlowBurst");
        // Each of these two calls lacks one of the extras, so neither posts anything.
        new NotificationReceiver().onReceive(run.get(), intent);
        intent.removeExtra("appName");
        intent.putExtra("message", "hello");
        new NotificationReceiver().onReceive(run.get(), intent);
        assertEquals(0, shadowOf(notifications).size());

        intent.putExtra("appName", "GlowBurst");
        new NotificationReceiver().onReceive(run.get(), intent);
        // With both extras present, the notification is posted under id 1.
        assertNotNull(shadowOf(notifications).getNotification(1));
        GlowBurstRun.finish(run);
    }
}
