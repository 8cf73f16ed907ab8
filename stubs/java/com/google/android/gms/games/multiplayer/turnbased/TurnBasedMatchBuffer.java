// Stand-in for TurnBasedMatchBuffer of Google Play Games services: loaded matches of one turn
// status, empty once released.
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.List;

public final class TurnBasedMatchBuffer {

    private final List<TurnBasedMatch> mMatches;

    public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
        mMatches = new ArrayList<>(matches);
    }

    public int getCount() {
        return mMatches.size();
    }

    public void release() {
        mMatches.clear();
    }
}
