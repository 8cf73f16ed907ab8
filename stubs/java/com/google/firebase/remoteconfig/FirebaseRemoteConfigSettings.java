// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
// (firebase-config does not resolve): the minimum fetch interval, 12 hours by default.
package com.google.firebase.remoteconfig;

/**
 * The builder's interval is copied once into immutable settings; a negative interval throws
 * IllegalArgumentException, while zero lets every fetch reach the server.
 */
public class FirebaseRemoteConfigSettings {

    private final long mMinimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        mMinimumFetchIntervalInSeconds = builder.mMinimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return mMinimumFetchIntervalInSeconds;
    }

    public static class Builder {

        private long mMinimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException("Minimum interval between fetches has to be a "
                        + "non-negative number. " + seconds + " is an invalid argument");
            }
            mMinimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
