// Stand-in for Multiplayer of Google Play Games services: the inbox screen's answer extras.
package com.google.android.gms.games.multiplayer;

public interface Multiplayer {
    String EXTRA_INVITATION = "invitation";
    String EXTRA_TURN_BASED_MATCH = "turn_based_match";
}
