// Stand-in for TurnBasedMatch of Google Play Games services: a turn-based match as one player
// (the viewer) sees it at one moment.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface TurnBasedMatch extends Parcelable {
    int MATCH_STATUS_ACTIVE = 1;
    int MATCH_STATUS_COMPLETE = 2;
    int MATCH_STATUS_CANCELED = 4;

    int MATCH_TURN_STATUS_INVITED = 0;
    int MATCH_TURN_STATUS_MY_TURN = 1;
    int MATCH_TURN_STATUS_THEIR_TURN = 2;
    int MATCH_TURN_STATUS_COMPLETE = 3;

    String getMatchId();
    byte[] getData();
    ArrayList<String> getParticipantIds();
    Participant getParticipant(String participantId);
    String getParticipantId(String playerId);
    String getLastUpdaterId();
    int getStatus();
    int getTurnStatus();
}
