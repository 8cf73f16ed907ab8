// Stand-in for TurnBasedMatchConfig of Google Play Games services: the players invited to a new
// match (the stand-in has no auto-matching).
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.List;

public final class TurnBasedMatchConfig {

    public static final class Builder {
        private final ArrayList<String> mInvitedPlayerIds = new ArrayList<>();

        private Builder() { }

        public Builder addInvitedPlayers(List<String> playerIds) {
            mInvitedPlayerIds.addAll(playerIds);
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(mInvitedPlayerIds.toArray(new String[0]));
        }
    }

    private final String[] mInvitedPlayerIds;

    private TurnBasedMatchConfig(String[] invitedPlayerIds) {
        mInvitedPlayerIds = invitedPlayerIds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String[] getInvitedPlayerIds() {
        return mInvitedPlayerIds;
    }
}
