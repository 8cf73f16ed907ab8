// Stand-in for InvitationEntity of Google Play Games services: an invitation as its invitee sees
// it (id and inviter), parcelable so that the inbox screen can answer with it.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public final class InvitationEntity implements Invitation {

    private final String mInvitationId;
    private final Participant mInviter;

    public InvitationEntity(String invitationId, Participant inviter) {
        mInvitationId = invitationId;
        mInviter = inviter;
    }

    public String getInvitationId() { return mInvitationId; }
    public Participant getInviter() { return mInviter; }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mInvitationId);
        ParticipantEntity.write(mInviter, out);
    }

    public static final Parcelable.Creator<InvitationEntity> CREATOR = new Parcelable.Creator<InvitationEntity>() {
        public InvitationEntity createFromParcel(Parcel in) {
            return new InvitationEntity(in.readString(), ParticipantEntity.read(in));
        }

        public InvitationEntity[] newArray(int size) {
            return new InvitationEntity[size];
        }
    };
}
