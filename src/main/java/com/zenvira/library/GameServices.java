/*
 * Keeps a registry of game service back ends, each under its handle. The constructor registers one
 * Google Play back end. The nested GameService base class returns empty strings, false or 0 and
 * does nothing for every call. The Google Play subclass overrides most of these to forward to the
 * GPlusHelper.sharedHelper() singleton. Most forwarded calls are guarded so they fall back to the
 * same defaults when the user is not authenticated or the feature is not offered. Invites are not
 * overridden, so they keep the base defaults.
 */
package com.zenvira.library;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServices {

    /**
     * Defaults for every operation. A back end overrides only what it supports, and anything left
     * alone quietly does nothing.
     */
    public static class GameService {
        public String getHandle() { return ""; }
        public String getName() { return ""; }
        public void login(boolean manual) { }
        public void logoff(boolean manual) { }
        public boolean available() { return false; }
        public boolean authenticated() { return false; }
        public String getUser() { return ""; }
        public String getUserId() { return ""; }
        public boolean busy() { return false; }
        public boolean updated() { return false; }
        public void reload(String id) {}
        public String getScores(String id) { return ""; }
        public void submitScore(String id, int score) { }
        public void showScores(String id) { }
        public boolean canMessage() { return false; }
        public void sendMessage(String id, String message, String from, String title, String message_id) { }
        public boolean canAward() { return false; }
        public void submitAward(String id) { }
        public void showAwards() { }
        public boolean canMatch() { return false; }
        public void newMatch() { }
        public void findMatch() { }
        public boolean haveMatch() { return false; }
        public String getMatch() { return ""; }
        public void setMatch(String id) { }
        public int getMatchCount() { return 0; }
        public void setupNotificationMatch() {}
        public boolean haveTurnNotification() { return false; }
        public String getTurnDescription() { return ""; }
        public String getNotificationId() { return ""; }
        public void deleteTurnNotification() {}
        public boolean canInvite() { return false; }
        public int sentInvites() { return 0; }
        public void sendInvites(String message) {}
    }

    private static String TAG = "GameServices";
    private Activity mContext;
    /**
     * Keyed by getHandle(). Adding a second service with the same handle replaces the map entry,
     * but both stay in services.
     */
    private Map<String, GameService> map = new HashMap<String, GameService>();
    /**
     * Keeps every added service in the order it was added, duplicates included.
     */
    private List<GameService> services = new ArrayList<GameService>();
    public GameServices(Activity activity) {
        mContext = activity;
        add(new GameServiceGPlus());
    }

    public void add(GameService service) {
        // A null service is ignored without logging.
        if (service == null)
            return;
        services.add(service);
        map.put(service.getHandle(), service);
        Log.d(TAG, "Added Game Service " + service.getName() + " (" + service.getHandle() + ")");
    }

    GameService get(String name) {
        // Returns null for a handle that was never added. Callers must check before use.
        return map.get(name);
    }

    /**
     * Each method asks GPlusHelper.sharedHelper() afresh on every call, so all state lives in that
     * helper. Being an inner class, it also holds a reference to the enclosing GameServices.
     */
    private class GameServiceGPlus extends GameService {
        private String user = "";
        boolean updated = false;

        public String getName() { return "Google Play"; }
        public String getHandle() { return "gplus"; }

        public boolean available() {
            return GPlusHelper.sharedHelper().isAvailable();
        }

        public void login(boolean manual) {
            GPlusHelper.sharedHelper().login(manual);
        }

        public void logoff(boolean manual) {
            GPlusHelper.sharedHelper().logout(manual);
        }

        public boolean authenticated() {
            return GPlusHelper.sharedHelper().isAuthenticated();
        }

        public String getUser() {
            // Both checks must pass; otherwise the result is "" rather than the helper's value.
            return (available() && authenticated()) ? GPlusHelper.sharedHelper().getUser() : "";
        }

        public String getUserId() {
            return (available() && authenticated()) ? GPlusHelper.sharedHelper().getUserId() : "";
        }

        public boolean busy() {
            return GPlusHelper.sharedHelper().isBusy();
        }

        public boolean updated() {
            return GPlusHelper.sharedHelper().isUpdated();
        }

        public void reload(String id) {
            // The score methods below only go through when authenticated. Otherwise they do
            // nothing or return "".
            if (!authenticated())
                return;
            GPlusHelper.sharedHelper().refreshScores(id);
        }

        public String getScores(String id) {
            if (!authenticated())
                return "";
            return GPlusHelper.sharedHelper().getScores(id);
        }

        public void submitScore(String id, int score) {
            if (!authenticated())
                return;
            GPlusHelper.sharedHelper().submitScore(id, score);
        }

        public void showScores(String id) {
            if (!authenticated())
                return;
            GPlusHelper.sharedHelper().showScores(id);
        }

        public boolean canAward() {
            // Always true, so award calls below are in effect guarded only by authenticated().
            return true;
        }

        public boolean canMessage() {
            return GPlusHelper.sharedHelper().canSendMessage();
        }

        public void sendMessage(String id, String message, String from, String title, String message_id) {
            // Both the helper's messaging capability and authentication are needed. If either
            // fails, the message is dropped without any signal.
            if (!canMessage() || !authenticated())
                return;
            GPlusHelper.sharedHelper().sendMessage(id, message, from, title, message_id);
        }

        public void submitAward(String id) {
            if (!canAward() || !authenticated())
                return;
            GPlusHelper.sharedHelper().submitAward(id);
        }

        public void showAwards() {
            if (!canAward() || !authenticated())
                return;
            GPlusHelper.sharedHelper().showAwards();
        }

        public boolean canMatch() {
            // All match and turn methods below first need canMatch() and authenticated(). If
            // either fails they return false, "" or 0 without calling the helper.
            return GPlusHelper.sharedHelper().canMatch();
        }

        public void newMatch() {
            if (!canMatch() || !authenticated())
                return;
            GPlusHelper.sharedHelper().newMatch();
        }

        public void findMatch() {
            if (!canMatch() || !authenticated())
                return;
            GPlusHelper.sharedHelper().findMatch();
        }

        public boolean haveMatch() {
            if (!canMatch() || !authenticated())
                return false;
            return GPlusHelper.sharedHelper().haveMatch();
        }
        
        public String getMatch() {
            if (!canMatch() || !authenticated())
                return "";
            return GPlusHelper.sharedHelper().getMatch();
        }
        
        public void setMatch(String state) {
            if (!canMatch() || !authenticated())
                return;
            GPlusHelper.sharedHelper().setMatch(state);
        }

        public int getMatchCount() {
            if (!canMatch() || !authenticated())
                return 0;
            return GPlusHelper.sharedHelper().getMatchCount();
        }

        public void setupNotificationMatch() {
            if (!canMatch() || !authenticated())
                return;
            GPlusHelper.sharedHelper().setupNotificationMatch();
        }

        public boolean haveTurnNotification() {
            if (!canMatch() || !authenticated())
                return false;
            return GPlusHelper.sharedHelper().haveTurnNotification();
        }

        public String getTurnDescription() {
            if (!canMatch() || !authenticated())
                return "";
            return GPlusHelper.sharedHelper().getTurnDescription();
        }

        public String getNotificationId() {
            if (!canMatch() || !authenticated())
                return "";
            return GPlusHelper.sharedHelper().getNotificationId();
        }

        public void deleteTurnNotification() {
            // Unlike the other match and turn methods, this one has no guard and always forwards
            // to the helper.
            GPlusHelper.sharedHelper().deleteTurnNotification();
        }
    }

}
