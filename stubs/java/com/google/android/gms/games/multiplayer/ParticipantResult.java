// Stand-in for ParticipantResult of Google Play Games services: a participant's result in a
// finished match.
package com.google.android.gms.games.multiplayer;

public final class ParticipantResult {

    public static final int MATCH_RESULT_WIN = 0;
    public static final int MATCH_RESULT_LOSS = 1;
    public static final int MATCH_RESULT_TIE = 2;
    public static final int MATCH_RESULT_NONE = 3;
    public static final int MATCH_RESULT_DISCONNECT = 4;
    public static final int PLACING_UNINITIALIZED = -1;

    private final String mParticipantId;
    private final int mResult;

    /**
     * The placing argument is dropped and there is no getPlacing, unlike the library class, which
     * keeps and returns it.
     */
    public ParticipantResult(String participantId, int result, int placing) {
        mParticipantId = participantId;
        mResult = result;
    }

    public String getParticipantId() { return mParticipantId; }
    public int getResult() { return mResult; }
}
