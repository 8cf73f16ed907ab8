/*
 * Builds a send intent aimed at the first installed app whose package name starts with one of a
 * priority-ordered list of prefixes, and starts that app. `sharedHelper` lazily creates and
 * returns one shared instance. `setActivity` must be called before either launch method, because
 * `createIntent` and `startActivity` both use the stored context. `createIntent` returns null when
 * no installed handler matches any prefix, and the launch methods log this and report it as false.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class ShareHelper {

    private static ShareHelper mSharedHelper;
    private Context mContext;

    protected ShareHelper() {
    }

    /**
     * Retrieves the singleton instance of Share helper
     */
    public static synchronized ShareHelper sharedHelper() {
        if (mSharedHelper == null) {
            mSharedHelper = new ShareHelper();
        }
        return mSharedHelper;
    }

    private Intent createIntent(String[] packagePrefixes, String caption, String filePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        if(filePath!=null && filePath.length()>0) {
            Uri uri = Uri.fromFile(new File(filePath));
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else {
            share.setType("text/plain");
        }
        if(caption!=null && caption.length()>0) share.putExtra(Intent.EXTRA_TEXT, caption);

        List<ResolveInfo> resolves = mContext.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

        // Pick the first installed package, in the order of the given prefixes
        for(int b=0;b<packagePrefixes.length;b++) {
            for (ResolveInfo info : resolves) {
                String pkg = info.activityInfo.packageName;
                if (pkg != null && pkg.startsWith(packagePrefixes[b])) {
                    share.setPackage(pkg);
                    return share;
                }
            }
        }
        return null;
    }

    public boolean launchTwitter(String caption, String filePath) {
        String[] packagePrefixes = new String[] { "com.twitter.android", "com.handmark.tweetcaster",
                "com.twidroid", "com.seesmic", "com.levelup.touiteur", "com.hootsuite.droid",
        };
        Intent intent = createIntent(packagePrefixes, caption, filePath);
        if(intent!=null) {
            mContext.startActivity(intent);
            return true;
        }
        Log.d("ShareHelper", "Twitter App not found.");
        return false;
    }

    public boolean launchFacebook(String caption, String filePath) {
        String[] packagePrefixes = new String[] { "com.facebook.katana"
        };
        Intent intent = createIntent(packagePrefixes, filePath!=null && filePath.length()>0 ? null : caption, filePath);
        if(intent!=null) {
            if(filePath!=null && filePath.length()>0) {
                // try exporting an image
                intent.setType("image/png"); // fix the mime type
            }
            mContext.startActivity(intent);
            return true;
        }
        Log.d("ShareHelper", "Facebook App not found.");
        return false;
    }

    /**
     * Must run before `launchTwitter` or `launchFacebook`; until then `mContext` is null.
     */
    public void setActivity(Activity activity) {
        mContext = activity;
    }
}
