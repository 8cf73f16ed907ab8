// Stand-in for Participant of Google Play Games services: a player's seat in a match.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public interface Participant {
    String getParticipantId();
    Player getPlayer();
    String getDisplayName();
}
