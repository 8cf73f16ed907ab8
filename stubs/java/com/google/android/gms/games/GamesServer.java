// Part of the Google Play Games services stand-in (own code): the server's part, in memory for
// the process. Players (as their sign-in named them), each player's best score per leaderboard,
// unlocked achievements per player, turn-based matches with their invitations, and the
// callbacks that players registered. Updates addressed to a player wait until a callback of
// that player, registered while signed in as that player, can take them; they are delivered on
// the main thread. Callers hold the class lock (SignedInClient.call).
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreEntity;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.InvitationEntity;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantEntity;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchEntity;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchUpdateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * All state lives in static fields for the life of the process, so scores, achievements and
 * matches are lost when it ends, unlike the Play Games service, which keeps them on its servers.
 */
final class GamesServer {

    private static final class Seat {
        final String participantId;
        final String playerId;
        boolean joined;

        Seat(String participantId, String playerId, boolean joined) {
            this.participantId = participantId;
            this.playerId = playerId;
            this.joined = joined;
        }
    }

    private static final class Match {
        final String id;
        final List<Seat> seats = new ArrayList<>();
        final Map<String, Integer> results = new HashMap<>();
        byte[] data;
        String pendingId;
        String lastUpdaterId;
        int status = TurnBasedMatch.MATCH_STATUS_ACTIVE;

        Match(String id) {
            this.id = id;
        }
    }

    private static final class Invite {
        final String id;
        final Match match;
        final Seat inviter;
        final Seat invitee;

        Invite(String id, Match match, Seat inviter, Seat invitee) {
            this.id = id;
            this.match = match;
            this.inviter = inviter;
            this.invitee = invitee;
        }
    }

    /** A callback and the client that registered it. */
    private static final class Registration {
        final String playerId;
        final SignedInClient client;
        final Object callback;

        Registration(String playerId, SignedInClient client, Object callback) {
            this.playerId = playerId;
            this.client = client;
            this.callback = callback;
        }
    }

    /** An invitation taken back (its match was cancelled), as told to the invitee. */
    private static final class InvitationRemoved {
        final String invitationId;

        InvitationRemoved(String invitationId) {
            this.invitationId = invitationId;
        }
    }

    private static final Map<String, PlayerEntity> sPlayers = new HashMap<>();
    private static final Map<String, Map<String, Long>> sBestScores = new HashMap<>();
    private static final Map<String, TreeSet<String>> sUnlocked = new HashMap<>();
    private static final Map<String, Match> sMatches = new LinkedHashMap<>();
    private static final Map<String, Invite> sInvites = new LinkedHashMap<>();
    private static final List<Registration> sRegistrations = new ArrayList<>();
    private static final Map<String, List<Object>> sUndelivered = new HashMap<>();
    private static int sNextId = 1;

    private GamesServer() { }

    /** Records the player as its sign-in names it; returns its id. */
    static String register(PlayerEntity player) {
        sPlayers.put(player.getPlayerId(), player);
        return player.getPlayerId();
    }

    static Player player(String playerId) {
        return sPlayers.get(playerId);
    }

    // Leaderboards.

    static ScoreSubmissionData submitScore(String leaderboardId, String playerId, long score) {
        // Only one all-time best per player and leaderboard is kept, and any leaderboard id is
        // accepted; the service also keeps daily and weekly bests and knows only the leaderboards
        // defined for the game.
        Map<String, Long> best = sBestScores.computeIfAbsent(leaderboardId, id -> new HashMap<>());
        Long old = best.get(playerId);
        if (old == null || score > old)
            best.put(playerId, score);
        return new ScoreSubmissionData();
    }

    /**
     * Ranked best scores (higher first), at most maxResults, in a page that holds the player's
     * entry near its middle; the top page when the player has no score.
     */
    static List<LeaderboardScore> centredScores(String leaderboardId, String playerId, int maxResults) {
        List<Map.Entry<String, Long>> ranked = new ArrayList<>();
        Map<String, Long> best = sBestScores.get(leaderboardId);
        if (best != null)
            ranked.addAll(best.entrySet());
        // Scores always rank higher first here, while the service also allows leaderboards set up
        // so that lower scores rank first.
        ranked.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int start = 0;
        for (int rank = 0; rank < ranked.size(); rank++) {
            if (ranked.get(rank).getKey().equals(playerId))
                start = Math.max(0, Math.min(rank - maxResults / 2, ranked.size() - maxResults));
        }
        List<LeaderboardScore> page = new ArrayList<>();
        for (int rank = start; rank < ranked.size() && page.size() < maxResults; rank++) {
            Map.Entry<String, Long> entry = ranked.get(rank);
            page.add(new LeaderboardScoreEntity(sPlayers.get(entry.getKey()), entry.getValue()));
        }
        return page;
    }

    // Achievements.

    static Void unlock(String playerId, String achievementId) {
        // Any achievement id is accepted and only the unlocked state is kept, while the service
        // knows only the achievements defined for the game and also has incremental ones.
        sUnlocked.computeIfAbsent(playerId, id -> new TreeSet<>()).add(achievementId);
        return null;
    }

    static ArrayList<String> unlocked(String playerId) {
        TreeSet<String> ids = sUnlocked.get(playerId);
        return ids != null ? new ArrayList<>(ids) : new ArrayList<String>();
    }

    // Turn-based matches.

    /** A new match: the creator joined and on turn, an invitation to each invitee. */
    static TurnBasedMatch createMatch(String playerId, String[] invitedPlayerIds) throws ApiException {
        if (invitedPlayerIds.length == 0)
            throw SignedInClient.error(CommonStatusCodes.DEVELOPER_ERROR);
        // Any number of invitees is accepted here, while the service limits a turn-based match to
        // eight participants.
        for (String invitee : invitedPlayerIds) {
            if (!sPlayers.containsKey(invitee) || invitee.equals(playerId))
                throw SignedInClient.error(CommonStatusCodes.DEVELOPER_ERROR);
        }
        Match match = new Match("match_" + (sNextId++));
        Seat creator = new Seat("p_1", playerId, true);
        match.seats.add(creator);
        match.pendingId = creator.participantId;
        match.lastUpdaterId = creator.participantId;
        for (String invitee : invitedPlayerIds)
            match.seats.add(new Seat("p_" + (match.seats.size() + 1), invitee, false));
        sMatches.put(match.id, match);
        for (Seat seat : match.seats) {
            if (seat.joined)
                continue;
            Invite invite = new Invite("invitation_" + (sNextId++), match, creator, seat);
            sInvites.put(invite.id, invite);
            deliver(seat.playerId, view(invite));
        }
        return view(match, playerId);
    }

    static TurnBasedMatch takeTurn(String playerId, String matchId, byte[] data, String pendingId) throws ApiException {
        Match match = matchOnTurn(playerId, matchId);
        Seat next = seat(match, pendingId);
        if (next == null)
            throw SignedInClient.error(CommonStatusCodes.DEVELOPER_ERROR);
        match.data = data;
        match.pendingId = next.participantId;
        match.lastUpdaterId = seatOf(match, playerId).participantId;
        if (next.joined && !next.playerId.equals(playerId))
            deliver(next.playerId, view(match, next.playerId));
        return view(match, playerId);
    }

    static TurnBasedMatch finishMatch(String playerId, String matchId, byte[] data, List<ParticipantResult> results) throws ApiException {
        Match match = matchOnTurn(playerId, matchId);
        for (ParticipantResult result : results) {
            if (seat(match, result.getParticipantId()) == null)
                throw SignedInClient.error(CommonStatusCodes.DEVELOPER_ERROR);
            match.results.put(result.getParticipantId(), result.getResult());
        }
        match.data = data;
        match.status = TurnBasedMatch.MATCH_STATUS_COMPLETE;
        match.lastUpdaterId = seatOf(match, playerId).participantId;
        tellOthers(match, playerId);
        return view(match, playerId);
    }

    static String cancelMatch(String playerId, String matchId) throws ApiException {
        Match match = sMatches.get(matchId);
        Seat seat = match != null ? seatOf(match, playerId) : null;
        if (seat == null || !seat.joined || match.status != TurnBasedMatch.MATCH_STATUS_ACTIVE)
            throw SignedInClient.error(CommonStatusCodes.DEVELOPER_ERROR);
        match.status = TurnBasedMatch.MATCH_STATUS_CANCELED;
        match.lastUpdaterId = seat.participantId;
        for (Iterator<Invite> it = sInvites.values().iterator(); it.hasNext(); ) {
            Invite invite = it.next();
            if (invite.match != match)
                continue;
            it.remove();
            // An invitation not yet delivered is simply withdrawn; a delivered one is taken back.
            List<Object> undelivered = sUndelivered.get(invite.invitee.playerId);
            if (undelivered == null || !undelivered.removeIf(update -> update instanceof InvitationEntity
                    && ((InvitationEntity) update).getInvitationId().equals(invite.id)))
                deliver(invite.invitee.playerId, new InvitationRemoved(invite.id));
        }
        tellOthers(match, playerId);
        return matchId;
    }

    static TurnBasedMatch acceptInvitation(String playerId, String invitationId) throws ApiException {
        Invite invite = sInvites.get(invitationId);
        if (invite == null || !invite.invitee.playerId.equals(playerId))
            throw SignedInClient.error(CommonStatusCodes.DEVELOPER_ERROR);
        sInvites.remove(invitationId);
        invite.invitee.joined = true;
        return view(invite.match, playerId);
    }

    /** The player's matches with the given turn statuses (my turn and their turn are kept). */
    static LoadMatchesResponse loadMatches(String playerId, int[] turnStatuses) {
        List<TurnBasedMatch> myTurn = new ArrayList<>();
        List<TurnBasedMatch> theirTurn = new ArrayList<>();
        for (Match match : sMatches.values()) {
            if (seatOf(match, playerId) == null)
                continue;
            TurnBasedMatch view = view(match, playerId);
            for (int status : turnStatuses) {
                if (status == view.getTurnStatus() && status == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
                    myTurn.add(view);
                else if (status == view.getTurnStatus() && status == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN)
                    theirTurn.add(view);
            }
        }
        return new LoadMatchesResponse(new TurnBasedMatchBuffer(myTurn), new TurnBasedMatchBuffer(theirTurn));
    }

    /** The match, when it is active and the player's turn. */
    private static Match matchOnTurn(String playerId, String matchId) throws ApiException {
        Match match = sMatches.get(matchId);
        Seat seat = match != null ? seatOf(match, playerId) : null;
        if (seat == null || !seat.joined || match.status != TurnBasedMatch.MATCH_STATUS_ACTIVE
                || !seat.participantId.equals(match.pendingId))
            throw SignedInClient.error(CommonStatusCodes.DEVELOPER_ERROR);
        return match;
    }

    private static void tellOthers(Match match, String playerId) {
        for (Seat seat : match.seats) {
            if (seat.joined && !seat.playerId.equals(playerId))
                deliver(seat.playerId, view(match, seat.playerId));
        }
    }

    private static Seat seat(Match match, String participantId) {
        for (Seat seat : match.seats)
            if (seat.participantId.equals(participantId))
                return seat;
        return null;
    }

    private static Seat seatOf(Match match, String playerId) {
        for (Seat seat : match.seats)
            if (seat.playerId.equals(playerId))
                return seat;
        return null;
    }

    private static Participant participant(Seat seat) {
        return new ParticipantEntity(seat.participantId, sPlayers.get(seat.playerId));
    }

    private static TurnBasedMatch view(Match match, String viewerId) {
        Seat viewer = seatOf(match, viewerId);
        int turnStatus;
        if (match.status != TurnBasedMatch.MATCH_STATUS_ACTIVE)
            turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE;
        else if (!viewer.joined)
            turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_INVITED;
        else if (viewer.participantId.equals(match.pendingId))
            turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
        else
            turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
        ArrayList<Participant> participants = new ArrayList<>();
        for (Seat seat : match.seats)
            participants.add(participant(seat));
        byte[] data = match.data != null ? match.data.clone() : null;
        return new TurnBasedMatchEntity(match.id, data, participants, match.lastUpdaterId, match.status, turnStatus);
    }

    private static InvitationEntity view(Invite invite) {
        return new InvitationEntity(invite.id, participant(invite.inviter));
    }

    // Callbacks.

    static Void registerCallback(String playerId, SignedInClient client, Object callback) {
        sRegistrations.add(new Registration(playerId, client, callback));
        deliver(playerId, null);
        return null;
    }

    static synchronized boolean unregisterCallback(Object callback) {
        for (Iterator<Registration> it = sRegistrations.iterator(); it.hasNext(); ) {
            if (it.next().callback == callback) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Queues an update (null: none) for the player and hands over what a callback can take. */
    private static void deliver(String playerId, Object update) {
        List<Object> queue = sUndelivered.computeIfAbsent(playerId, id -> new ArrayList<>());
        if (update != null)
            queue.add(update);
        for (Iterator<Object> it = queue.iterator(); it.hasNext(); ) {
            final Object next = it.next();
            for (Registration registration : sRegistrations) {
                final Object callback = registration.callback;
                boolean matchUpdate = next instanceof TurnBasedMatch;
                if (!registration.playerId.equals(playerId) || !registration.client.signedIn()
                        || (callback instanceof TurnBasedMatchUpdateCallback) != matchUpdate)
                    continue;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (next instanceof TurnBasedMatch)
                        ((TurnBasedMatchUpdateCallback) callback).onTurnBasedMatchReceived((TurnBasedMatch) next);
                    else if (next instanceof InvitationEntity)
                        ((InvitationCallback) callback).onInvitationReceived((InvitationEntity) next);
                    else
                        ((InvitationCallback) callback).onInvitationRemoved(((InvitationRemoved) next).invitationId);
                });
                it.remove();
                break;
            }
        }
    }
}
