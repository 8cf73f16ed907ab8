// Stand-in for Invitation of Google Play Games services: an invitation to a turn-based match.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
    String getInvitationId();
    Participant getInviter();
}
