// Stand-in for LoadMatchesResponse of Google Play Games services: the player's matches by turn
// status (only the statuses asked for are filled).
package com.google.android.gms.games.multiplayer.turnbased;

public final class LoadMatchesResponse {

    private final TurnBasedMatchBuffer mMyTurn;
    private final TurnBasedMatchBuffer mTheirTurn;

    public LoadMatchesResponse(TurnBasedMatchBuffer myTurn, TurnBasedMatchBuffer theirTurn) {
        mMyTurn = myTurn;
        mTheirTurn = theirTurn;
    }

    public TurnBasedMatchBuffer getMyTurnMatches() { return mMyTurn; }
    public TurnBasedMatchBuffer getTheirTurnMatches() { return mTheirTurn; }

    public void release() {
        mMyTurn.release();
        mTheirTurn.release();
    }
}
