// Stand-in for LeaderboardScore of Google Play Games services: one ranked entry.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
    Player getScoreHolder();
    long getRawScore();
}
