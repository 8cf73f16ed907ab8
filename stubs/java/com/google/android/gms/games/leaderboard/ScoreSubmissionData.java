// Stand-in for ScoreSubmissionData of Google Play Games services: the outcome of a score
// submission, which its callers take only as the sign of success.
package com.google.android.gms.games.leaderboard;

public final class ScoreSubmissionData {

    public ScoreSubmissionData() { }
}
