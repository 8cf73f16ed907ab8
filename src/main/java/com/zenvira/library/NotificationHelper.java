/*
 * Hides the gap between the framework Notification.Builder with MediaStyle on Lollipop and later
 * and the support NotificationCompat.Builder on older releases behind one setter interface. The
 * constructor chooses one implementation by SDK level, and getBuilder returns that same instance,
 * so callers set fields and then call build. Each setter forwards directly to the wrapped builder.
 * Compact-view indices take effect only in the media-style variant, whose style object is attached
 * at construction, so indices set on it later still reach the built notification.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper
{
    /**
     * Fixed at construction; every getBuilder call on one helper returns this same builder, so
     * settings accumulate on one notification.
     */
    private BuilderInterface mBuilder;

    /**
     * Setters return void, unlike the platform builders, so calls cannot be chained.
     */
    public interface BuilderInterface
    {
        void setContentTitle(String title);
        void setContentText(String text);
        void setContentInfo(String info);
        void setContentIntent(PendingIntent intent);
        void setWhen(long when);
        void setSmallIcon(int icon);
        void setLargeIcon(Bitmap bitmap);
        void setPriority(int priority);
        void setVisibility(int visibility);
        void setOngoing(boolean ongoing);
        void addAction(int icon, String title, PendingIntent intent);
        void setShowActionsInCompactView(int... indices);
        Notification build();
    }

    public NotificationHelper(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBuilder = new MediaStyleBuilder(context);
        }
        else
        {
            mBuilder = new CompatBuilder(context);
        }
    }

    public BuilderInterface getBuilder()
    {
        return mBuilder;
    }

    /**
     * Created only behind the Lollipop check in the constructor, which is what lets it use the
     * API-21 style and visibility calls.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class MediaStyleBuilder implements BuilderInterface
    {
        private Notification.Builder mBuilder;
        /**
         * Kept beside the builder because compact-view indices are set on the style, not the
         * builder.
         */
        private Notification.MediaStyle mMediaStyle;

        public MediaStyleBuilder(Context context)
        {
            mBuilder = new Notification.Builder(context);
            mMediaStyle = new Notification.MediaStyle();
            mBuilder.setStyle(mMediaStyle);
        }

        public void setContentTitle(String title)
        {
            mBuilder.setContentTitle(title);
        }

        public void setContentText(String text)
        {
            mBuilder.setContentText(text);
        }

        public void setContentInfo(String info)
        {
            mBuilder.setContentInfo(info);
        }

        public void setContentIntent(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
        }

        public void setWhen(long when)
        {
            mBuilder.setWhen(when);
        }

        public void setSmallIcon(int icon)
        {
            mBuilder.setSmallIcon(icon);
        }

        public void setLargeIcon(Bitmap bitmap)
        {
            mBuilder.setLargeIcon(bitmap);
        }

        public void setPriority(int priority)
        {
            mBuilder.setPriority(priority);
        }

        public void setOngoing(boolean ongoing)
        {
            mBuilder.setOngoing(ongoing);
        }

        public void addAction(int icon, String text, PendingIntent intent)
        {
            mBuilder.addAction(icon, text, intent);
        }

        public void setVisibility(int visibility)
        {
            mBuilder.setVisibility(visibility);
        }

        public void setShowActionsInCompactView(int... indices)
        {
            mMediaStyle.setShowActionsInCompactView(indices);
        }

        public Notification build()
        {
            return mBuilder.build();
        }
    }

    /**
     * Used below Lollipop, with no media style attached.
     */
    private class CompatBuilder implements BuilderInterface
    {
        private NotificationCompat.Builder mBuilder;

        public CompatBuilder(Context context)
        {
            mBuilder = new NotificationCompat.Builder(context);
        }

        public void setContentTitle(String title)
        {
            mBuilder.setContentTitle(title);
        }

        public void setContentText(String text)
        {
            mBuilder.setContentText(text);
        }

        public void setContentInfo(String info)
        {
            mBuilder.setContentInfo(info);
        }

        public void setContentIntent(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
        }

        public void setWhen(long when)
        {
            mBuilder.setWhen(when);
        }

        public void setSmallIcon(int icon)
        {
            mBuilder.setSmallIcon(icon);
        }

        public void setLargeIcon(Bitmap bitmap)
        {
            mBuilder.setLargeIcon(bitmap);
        }

        public void setPriority(int priority)
        {
            mBuilder.setPriority(priority);
        }

        public void setOngoing(boolean ongoing)
        {
            mBuilder.setOngoing(ongoing);
        }

        public void addAction(int icon, String text, PendingIntent intent)
        {
            mBuilder.addAction(icon, text, intent);
        }

        public void setVisibility(int visibility)
        {
            mBuilder.setVisibility(visibility);
        }

        /**
         * Empty: this builder has no media style, so the indices have no effect.
         */
        public void setShowActionsInCompactView(int... indices)
        {
        }

        public Notification build()
        {
            return mBuilder.build();
        }
    }
}
