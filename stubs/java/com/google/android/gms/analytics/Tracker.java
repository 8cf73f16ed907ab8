// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker
// (play-services-analytics-impl is not served). The analytics server can't be had, so the
// collection is the log: each hit is written as one line, in the Measurement Protocol's
// "key=value&key=value" form, through android.util.Log with the tag "GAv4".
package com.google.android.gms.analytics;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    public static final String TAG = "GAv4";

    private final String mTrackingId;
    private String mScreenName = null;
    private boolean mAdvertisingIdCollection = false;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /** Sends a hit: the tracking id, the current screen name and the built fields. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) hit.put("&cd", mScreenName);
        if (mAdvertisingIdCollection) hit.put("&ate", "1");
        if (params != null) hit.putAll(params);

        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> field : hit.entrySet()) {
            if (field.getValue() == null) continue;
            if (line.length() > 0) line.append('&');
            line.append(field.getKey().substring(1)).append('=').append(encode(field.getValue()));
        }
        Log.i(TAG, line.toString());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
