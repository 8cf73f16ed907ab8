// Stand-in for LeaderboardScoreBuffer of Google Play Games services: the ranked entries of a
// loaded page, empty once released.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {

    private final List<LeaderboardScore> mScores;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        mScores = new ArrayList<>(scores);
    }

    public Iterator<LeaderboardScore> iterator() {
        return mScores.iterator();
    }

    public void release() {
        mScores.clear();
    }
}
