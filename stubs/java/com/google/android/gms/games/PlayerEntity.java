// Stand-in for PlayerEntity of Google Play Games services: a player as its sign-in named it
// (id, display name, photo URL; the one photo serves as icon and hi-res image).
package com.google.android.gms.games;

public final class PlayerEntity implements Player {

    private final String mPlayerId;
    private final String mDisplayName;
    private final String mImageUrl;

    public PlayerEntity(String playerId, String displayName, String imageUrl) {
        mPlayerId = playerId;
        mDisplayName = displayName;
        mImageUrl = imageUrl;
    }

    public String getPlayerId() { return mPlayerId; }
    public String getDisplayName() { return mDisplayName; }
    public String getHiResImageUrl() { return mImageUrl; }
    public String getIconImageUrl() { return mImageUrl; }
}
