// Stand-in for LeaderboardScoreEntity of Google Play Games services: a player's best score.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScoreEntity implements LeaderboardScore {

    private final Player mHolder;
    private final long mRawScore;

    public LeaderboardScoreEntity(Player holder, long rawScore) {
        mHolder = holder;
        mRawScore = rawScore;
    }

    public Player getScoreHolder() { return mHolder; }
    public long getRawScore() { return mRawScore; }
}
