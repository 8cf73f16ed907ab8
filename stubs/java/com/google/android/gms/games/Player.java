// Stand-in for Player of Google Play Games services (play-services-games, not served here).
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
    String getDisplayName();
    String getHiResImageUrl();
    String getIconImageUrl();
}
