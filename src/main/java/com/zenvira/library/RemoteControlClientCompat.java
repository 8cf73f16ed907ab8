/*
 * Passes calls straight through to a RemoteControlClient built from a media-button PendingIntent.
 * The setters forward to the wrapped client. editMetadata wraps the platform editor in
 * MetadataEditorCompat, whose put calls chain and take effect only on apply.
 * getActualRemoteControlClient hands out the wrapped object so it can be registered with the
 * AudioManager.
 */
package com.zenvira.library;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Wraps the legacy android.media.RemoteControlClient that MediaSessionHelper registers with the
 * AudioManager when it does not use a media session.
 */
public class RemoteControlClientCompat
{
    private RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent)
    {
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    public void setTransportControlFlags(int transportControlFlags)
    {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public void setPlaybackState(int state)
    {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty)
    {
        // With startEmpty true the editor drops the metadata already set; with false it starts
        // from that metadata, so only changed keys need putting.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public final RemoteControlClient getActualRemoteControlClient()
    {
        return mActualRemoteControlClient;
    }

    public class MetadataEditorCompat
    {
        private RemoteControlClient.MetadataEditor mActualMetadataEditor;

        /**
         * Private, so editors come only from editMetadata.
         */
        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor)
        {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value)
        {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap)
        {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply()
        {
            // Nothing put on the editor reaches the client until this call.
            mActualMetadataEditor.apply();
        }
    }
}
