// Stand-in for InvitationCallback of Google Play Games services.
package com.google.android.gms.games.multiplayer;

public abstract class InvitationCallback {
    public abstract void onInvitationReceived(Invitation invitation);
    public abstract void onInvitationRemoved(String invitationId);
}
