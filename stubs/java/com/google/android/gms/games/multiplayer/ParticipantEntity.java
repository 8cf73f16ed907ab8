// Stand-in for ParticipantEntity of Google Play Games services: a participant id and its player,
// written to and read from a Parcel with the match or invitation that holds it.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerEntity;

public final class ParticipantEntity implements Participant {

    private final String mParticipantId;
    private final Player mPlayer;

    public ParticipantEntity(String participantId, Player player) {
        mParticipantId = participantId;
        mPlayer = player;
    }

    public String getParticipantId() { return mParticipantId; }
    public Player getPlayer() { return mPlayer; }
    public String getDisplayName() { return mPlayer.getDisplayName(); }

    public static void write(Participant participant, Parcel out) {
        Player player = participant.getPlayer();
        out.writeString(participant.getParticipantId());
        out.writeString(player.getPlayerId());
        out.writeString(player.getDisplayName());
        out.writeString(player.getHiResImageUrl());
    }

    public static ParticipantEntity read(Parcel in) {
        String participantId = in.readString();
        return new ParticipantEntity(participantId, new PlayerEntity(in.readString(), in.readString(), in.readString()));
    }
}
