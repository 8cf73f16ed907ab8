// Stand-in for TurnBasedMatchEntity of Google Play Games services: a frozen copy of a match as
// its viewer saw it (turn status from the viewer's side), parcelable so that the inbox screen
// can answer with it.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantEntity;

import java.util.ArrayList;

/**
 * Holds only the id, data, participants, last updater and the two statuses; the library's match
 * also has the version, variant, creation time and rematch id, which this stub lacks.
 */
public final class TurnBasedMatchEntity implements TurnBasedMatch {

    private final String mMatchId;
    private final byte[] mData;
    private final ArrayList<Participant> mParticipants;
    private final String mLastUpdaterId;
    private final int mStatus;
    private final int mTurnStatus;

    public TurnBasedMatchEntity(String matchId, byte[] data, ArrayList<Participant> participants,
                                String lastUpdaterId, int status, int turnStatus) {
        mMatchId = matchId;
        mData = data;
        mParticipants = participants;
        mLastUpdaterId = lastUpdaterId;
        mStatus = status;
        mTurnStatus = turnStatus;
    }

    public String getMatchId() { return mMatchId; }
    public byte[] getData() { return mData; }
    public String getLastUpdaterId() { return mLastUpdaterId; }
    public int getStatus() { return mStatus; }
    public int getTurnStatus() { return mTurnStatus; }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : mParticipants)
            ids.add(participant.getParticipantId());
        return ids;
    }

    public Participant getParticipant(String participantId) {
        for (Participant participant : mParticipants)
            if (participant.getParticipantId().equals(participantId))
                return participant;
        return null;
    }

    public String getParticipantId(String playerId) {
        for (Participant participant : mParticipants)
            if (participant.getPlayer().getPlayerId().equals(playerId))
                return participant.getParticipantId();
        return null;
    }

    public int describeContents() { return 0; }

    /**
     * The fields are written in an order of this stub's own, which only the CREATOR below reads
     * back; the library's entity uses a different parcel layout.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mMatchId);
        out.writeByteArray(mData);
        out.writeString(mLastUpdaterId);
        out.writeInt(mStatus);
        out.writeInt(mTurnStatus);
        out.writeInt(mParticipants.size());
        for (Participant participant : mParticipants)
            ParticipantEntity.write(participant, out);
    }

    public static final Parcelable.Creator<TurnBasedMatchEntity> CREATOR = new Parcelable.Creator<TurnBasedMatchEntity>() {
        public TurnBasedMatchEntity createFromParcel(Parcel in) {
            String matchId = in.readString();
            byte[] data = in.createByteArray();
            String lastUpdaterId = in.readString();
            int status = in.readInt();
            int turnStatus = in.readInt();
            ArrayList<Participant> participants = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--)
                participants.add(ParticipantEntity.read(in));
            return new TurnBasedMatchEntity(matchId, data, participants, lastUpdaterId, status, turnStatus);
        }

        public TurnBasedMatchEntity[] newArray(int size) {
            return new TurnBasedMatchEntity[size];
        }
    };
}
