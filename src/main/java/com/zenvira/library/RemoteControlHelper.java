/*
 * Passes the platform client wrapped in a RemoteControlClientCompat to the AudioManager's register
 * and unregister calls, and does nothing when either argument is null.
 */
package com.zenvira.library;

import android.media.AudioManager;

/**
 * Registers and unregisters a RemoteControlClientCompat's wrapped client with the AudioManager.
 */
public class RemoteControlHelper
{
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient)
    {
        if (audioManager == null || remoteControlClient == null)
        {
            return;
        }

        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient)
    {
        if (audioManager == null || remoteControlClient == null)
        {
            return;
        }

        // Unregistering needs the same platform object that was registered, so callers must pass
        // the same compat instance they registered.
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
