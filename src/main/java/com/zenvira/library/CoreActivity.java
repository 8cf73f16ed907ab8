/*
 * Bridges a Cocos2d-x game's native code to Android services through static methods that act on
 * the one live activity held in mContext. onCreate sets mContext, parses the comma-separated
 * option string from the native getDefines into mParams, applies fullscreen, and sets up logging,
 * the app data directory and, when their options are present, Google+ and Firebase. initApp later
 * merges a second option string and starts each feature whose key is present, so it depends on
 * onCreate having run first. Most static entry points return an empty string, zero or false, or do
 * nothing, while mContext or the helper they use is null. Ad calls forward to protected hooks that
 * subclasses override, while media buttons, the media session and audio focus changes reach the
 * game through the native handleRemote methods.
 */
package com.zenvira.library;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity is its own audio focus listener, so requestAudioFocus and releaseAudioFocus pass
 * mContext as the listener and onAudioFocusChange receives the results. Shared state is static and
 * outlives a single instance; onDestroy clears the sound mixer, downloader, GPS tracker and
 * mContext, while mParams, the analytics tracker and the game services keep their values.
 */
public class CoreActivity extends Cocos2dxActivity implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "CoreActivity";

    private static String mAnalyticsId;
    /**
     * The live activity that every static wrapper acts on. It is set first thing in onCreate and
     * cleared in onDestroy; while it is null the wrappers that check it return their defaults.
     */
    protected static CoreActivity mContext = null;
    /**
     * True unless the option string contains statusBar. While true, immersive flags are reapplied
     * on create, resume, focus gain, volume keys and activity results.
     */
    protected static boolean fullscreen = true;
    /**
     * Keys are only added or overwritten, never removed, so flags from getDefines in onCreate stay
     * active after initApp merges its own string. Values are never null (a bare key maps to an
     * empty string), so get(key) != null and containsKey(key) test the same thing throughout this
     * class.
     */
    protected static Map<String,String> mParams = new HashMap<String, String>();

    private static AbsoluteLayout mAccessoryViewContainer = null;
    /**
     * Created by initAnalytics; each GA send method returns early while it is null.
     */
    private static Tracker mGATracker = null;
    private static GPSTracker gpsTracker = null;
    private static SoundMixer soundMixer = null;
    protected static GameServices gameServices = null;
    private static Downloader downloader = null;
    /**
     * Cache for getDeviceID. An empty value means not yet computed, so the hash is rebuilt on each
     * call until it yields a non-empty result.
     */
    private static String myID = "";
    /**
     * Placed into each scheduled notification's extras and incremented once per addNotification
     * call; it is never reset while the process lives.
     */
    private static int notificationID = 1;

    /**
     * One fixed id is used by both notify and cancel, so each update replaces the single media
     * notification rather than adding another.
     */
    public static final int MEDIA_NOTIFICATION_ID = 100;
    /**
     * Non-null only between registerRemoteControls and unregisterRemoteControls; media info, play
     * state and notification updates are skipped while it is null.
     */
    private static MediaSessionHelper mediaSessionHelper = null;

    /**
     * Set once by initLicensing; while null, license checks are skipped and isAppDisabled reports
     * false.
     */
    private LicenseHelper _licenseHelper = null;
    /**
     * Holds the dialog while it is shown, so checkAppDisabled does not stack a second one when a
     * later check also finds the app disabled.
     */
    private Dialog _licenseDialog = null;

    /**
     * Splits on commas, then each entry on '='. A lone key maps to an empty string; with two or
     * more parts only the first two are used. Example: "log,store=x,a=b=c" stores log to "", store
     * to "x" and a to "b". An entry "k=" also gives k to "" because split drops trailing empty
     * parts, and an empty input stores the empty key. The input must be non-null, since split is
     * called on it directly.
     */
    private static void parseParams(String params) {

        String[] listOfParams = params.split(",");
        for (int i = 0; i < listOfParams.length; i ++) {
            String[] paramPair = listOfParams[i].split("=");
            if (paramPair.length == 1) {
                mParams.put(paramPair[0], "");
                Log.v(TAG, "Java::initApp param: " + paramPair[0]);
            } else if (paramPair.length >= 2) {
                mParams.put(paramPair[0], paramPair[1]);
                Log.v(TAG, "Java::initApp param: " + paramPair[0] + " = " + paramPair[1]);
            }
        }
    }

    /**
     * Runs after parseParams in onCreate so the log key is already known; Log.init receives true
     * when the option string contains log, whatever its value.
     */
    private void initLog() {

        if (mContext == null) return;
        Log.init(mContext, mParams.get("log") != null);
    }

    /**
     * Static logging entry points that forward unchanged to this package's Log class, for callers
     * outside this class.
     */
    public static void v(String tag, String message)
    {
        Log.v(tag, message);
    }
    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }
    public static void i(String tag, String message)
    {
        Log.i(tag, message);
    }
    public static void w(String tag, String message)
    {
        Log.w(tag, message);
    }
    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }

    // =================================================
    //  License Methods
    // =================================================

    protected void initLicensing(String rsaKey, byte[] salt)
    {
        // Already initialized?
        if (_licenseHelper != null) return;

        // The early return above makes the first call win: a second initLicensing keeps the key
        // and salt already given. LicenseHelper.set is called before sharedInstance is asked for
        // the helper for this activity.
        LicenseHelper.set(rsaKey, salt);

        _licenseHelper = LicenseHelper.sharedInstance(this);
        _licenseHelper.setEnabled(true);
        _licenseHelper.setDebug(true);
    }

    /**
     * Asks the helper to check access and, whatever error code comes back, re-runs
     * checkAppDisabled on the UI thread, because that method builds and shows a dialog. onStart
     * calls this, so each return to the foreground checks again.
     */
    protected void checkLicense()
    {
        if (_licenseHelper == null) return;
        _licenseHelper.checkAccess(errorCode -> {
            // Re-check the app state on the UI thread
            runOnUiThread(() -> checkAppDisabled());
        });
    }

    /**
     * Shows a dialog only while the app is disabled and no license dialog is already up. It cannot
     * be cancelled, and its only button opens the helper's licensing URL and finishes the
     * activity, so there is no way to dismiss it and keep playing.
     */
    protected void checkAppDisabled()
    {
        if (isAppDisabled() && _licenseDialog == null) {

            Log.d(TAG, "App has been disabled. Showing resolution dialog...");
            String appName = getAppName();
            // The body resource is a format string that receives the app label; getAppName yields
            // an empty string when the label cannot be read, and the text is still built.
            String body = String.format(getString(R.string.android_license_denied_body),appName);
            _licenseDialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.android_license)
                            .setMessage(body)
                            .setPositiveButton(R.string.ok,(d,e) -> {
                                // Fire to market
                                _licenseHelper.openLicensingUrl(this);
                                // Quit
                                finish();
                                _licenseDialog = null;
                            })
                            .setCancelable(false)
                            .create();
            _licenseDialog.show();
        }
    }

    protected boolean isAppDisabled()
    {
        // Licensing not initialized
        if (_licenseHelper == null) return false;
        // Disabled only when licensing is set up and the policy state equals this one fixed code;
        // every other state counts as enabled.
        return (_licenseHelper.getPolicyState() == 561);
    }

    // =================================================
    //  Facebook Methods
    // =================================================

    private void initFacebook(Bundle savedInstanceState) {
        // No-op by default
    }

    // =================================================
    //  Google Plus Methods
    // =================================================

    private void initGPlus() {

        // Needs both a live activity and the gplus option. The store URL is copied from
        // appStoreUrl before setup; when that option is absent the helper receives null.
        if (mContext == null) return;
        if (mParams.get("gplus") == null) return;

        GPlusHelper.storeUrl = mParams.get("appStoreUrl");
        GPlusHelper.sharedHelper().setup(this);
    }

    // =================================================
    //  Firebase Methods
    // =================================================

    private void initFirebase()
    {
        // Are we using firebase?
        if (mParams == null || mParams.get("firebase") == null) return;

        // Nothing here runs without the firebase option. FirebaseUtils is initialised before the
        // remote config helper, and opening the config reports back through a listener that here
        // only logs.
        FirebaseUtils.init(this, false);

        // Init our config
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(this);
        helper.init(false);

        // Open our config container
        helper.openRemoteConfig(new RemoteConfigHelper.ConfigOpenListener() {
            @Override
            public void onConfigOpened() {
                Log.d(TAG, "Firebase - Remote Config container opened.");
            }
        });
    }

    /**
     * Reads a remote config string, with the empty string as both the default and the result when
     * there is no activity or no firebase option, so callers cannot tell an unset key from an
     * empty value.
     */
    public static String containerStringForKey(String key)
    {
        // Make sure activity is valid
        if (mContext == null) return "";

        // Not using firebase
        if (mParams.containsKey("firebase") == false) return "";

        // Get remote config and ask it for value
        RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(mContext);
        return helper.stringForKey(key, "");
    }

    // =================================================
    //  GTag Methods
    // =================================================

    private void initGTagManager() {
        // No-op by default
    }

    // =================================================
    //  Core Utilities Methods
    // =================================================

    private void createAppDataDirectory(Context context)
    {
        // Try to use external path
        File path = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and an unwritable
        // directory is no better, so either case falls back to internal storage, which the rest of
        // the method prepares.
        if (path == null || path.canWrite() == false) {

            // Fall back to internal path
            path = context.getFilesDir();
        }

        try {
            // Create the directory
            if (path.exists() == false) {
                Log.d(TAG,"Creating app data directory at path: " + path.getAbsolutePath());
                // Without the directory there is nowhere for the marker file, so the method stops
                // after logging.
                if (path.mkdirs() == false) {
                    Log.e(TAG,"Failed to create app data directory at path: " + path.getAbsolutePath());
                    return;
                }
            }

            // Create a .nomedia file in the directory
            File noMedia = new File(path, ".nomedia");
            // A .nomedia file makes the media scanner skip this directory, keeping app images and
            // sounds out of gallery and music apps. It is created only when missing; a failure is
            // logged and not retried here.
            if (noMedia.exists() == false)
            {
                Log.d(TAG,"Creating .nomedia file at path: " + noMedia.getAbsolutePath());
                if (noMedia.createNewFile() == false) {
                    Log.e(TAG,"Failed to create .nomedia file at path: " + noMedia.getAbsolutePath());
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG,"Failed to register app data directory: " + e.getMessage());
        }
    }

    /**
     * Collects system UI flags by API level: hide navigation from 14, fullscreen plus the two
     * layout flags from 16, sticky immersive from 19. setImmersiveMode calls this only on 19 and
     * later, so there it always gets all five flags together.
     */
    private int getImmersiveUiFlags()
    {
        int flags = 0;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return flags;
    }

    /**
     * Acts only on API 19 and later; below that nothing changes. Passing false sets visibility to
     * 0, which shows the system bars again. Exceptions are logged rather than thrown, so lifecycle
     * callbacks calling this are not interrupted.
     */
    private void setImmersiveMode(boolean enabled)
    {
        try {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                Log.d(TAG, "Java::setImmersiveMode = " + enabled);
                View decorView = getWindow().getDecorView();
                if (enabled == true) {
                    decorView.setSystemUiVisibility(getImmersiveUiFlags());
                } else {
                    decorView.setSystemUiVisibility(0);
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG,"Failed to set immersive mode: " + e.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Focus comes back when dialogs, the notification shade or other windows close; reapplying
        // the flags here keeps fullscreen. Losing focus changes nothing.
        Log.d(TAG, "Window Changed Focus = " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // Check if we changed focus and we care about fullscreen
        if (hasFocus && fullscreen) {
            // Ensure we are in fullscreen mode
            setImmersiveMode(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys reassert immersive mode first and then fall through to the superclass, so
        // the key still changes the volume as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Ensure we are in fullscreen mode
            if (fullscreen) setImmersiveMode(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Native method returning the comma-separated option string that onCreate parses before
     * anything else reads mParams.
     */
    public static native String getDefines();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before anything else so the static helpers called below, such as getWidthInPixels,
        // initLog and initGPlus, see a live activity.
        mContext = this;

        Log.d(TAG, "Java::onCreate getDefines querying");
        String defines = getDefines();
        Log.d(TAG, "Java::onCreate getDefines = " + defines);
        // Options are parsed before super.onCreate so fullscreen is settled, and immersive flags
        // applied, before the superclass builds its view.
        parseParams(defines);

        // Fullscreen is the default; a statusBar key, even with an empty value, turns it off.
        if (mParams.containsKey("statusBar")) {
            fullscreen = false;
        } else {
            fullscreen = true;
        }
        if (fullscreen == true) {
            setImmersiveMode(true);
        }

        super.onCreate(savedInstanceState);

        // Create a view for android components
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.MATCH_PARENT,
                AbsoluteLayout.LayoutParams.MATCH_PARENT,0,0);
        // The layout fills the window from offset 0,0 and is added with addContentView, so it sits
        // alongside the existing content rather than replacing it, as a host for Android views
        // placed by absolute position.
        mAccessoryViewContainer = new AbsoluteLayout(this);
        addContentView(mAccessoryViewContainer, params);
        Log.d(TAG, "Java::onCreate "+getWidthInPixels()+" x "+getHeightInPixels());

        // Set flag to prevent screen from sleeping
        mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Init our log
        initLog();

        // Init facebook
        initFacebook(savedInstanceState);

        // Init google+
        initGPlus();

        // Init google tag manager
        initGTagManager();

        // Init firebase
        initFirebase();

        // Setup our app data directory
        createAppDataDirectory(this);
    }

    @Override
    protected void onStart() {

        // The gplus start handling runs here and again in onResume. The license check runs only
        // after initLicensing, and repeats on every start.
        Log.d(TAG, "Java::onStart");
        super.onStart();

        // Handle starting google+
        if (mParams.containsKey("gplus")) {
            GPlusHelper.sharedHelper().handleOnStart(this);
        }

        // If we have a license, check it
        if (_licenseHelper != null)
        {
            checkLicense();
        }
    }

    @Override
    protected void onStop() {

        Log.d(TAG, "Java::onStop");
        super.onStop();

        // Handle stopping google+
        if (mParams.containsKey("gplus")) {
            GPlusHelper.sharedHelper().handleOnStop();
        }
    }

    @Override
    protected void onResume() {

        Log.d(TAG, "Java::onResume");
        // Restarts the tracker that onPause stopped. Media controls are re-enabled on each resume;
        // registerRemoteControls builds the session only when none exists, so repeated resumes do
        // not create a second one. All of this runs before super.onResume.
        if (gpsTracker != null) gpsTracker.start();

        // Handle resuming google+
        if (mParams.containsKey("gplus")) {
            GPlusHelper.sharedHelper().handleOnStart(this);
        }

        if (mParams.containsKey("mediaControls")) {
            setMediaControlsEnabled(true);
        }

        // Check if we care about fullscreen
        if (fullscreen == true) {
            // Ensure we are in fullscreen mode
            setImmersiveMode(true);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        Log.d(TAG, "Java::onPause");
        // Only GPS is stopped on pause; media controls stay registered until onDestroy.
        if (gpsTracker != null) gpsTracker.stop();

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "Java::onBackPressed");
        super.onBackPressed();
    }

    /**
     * Clearing mContext turns the static wrappers into no-ops until the next onCreate. Media
     * controls are released with this activity, and the next one registers them on resume.
     */
    @Override
    protected void onDestroy() {

        Log.d(TAG, "Java::onDestroy");
        // Must run before mContext is cleared, because releasing the media controls removes the
        // media notification through mContext.
        setMediaControlsEnabled(false);
        // Dropping these references makes the sound, download and GPS wrappers return their
        // defaults; game services, the analytics tracker and mParams keep their values.
        if (soundMixer != null) {
            soundMixer = null;
        }
        if (downloader != null) {
            downloader = null;
        }
        if (gpsTracker != null) {
            gpsTracker = null;
        }

        mContext = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Google+ gets the first look at every result; whether or not it handled it, immersive
        // mode is reapplied since another activity was just in front.
        Log.d(TAG, "Java::onActivityResult - " + requestCode);

        if (mParams.containsKey("gplus")) {
            // For Google Plus handle it
            if (GPlusHelper.sharedHelper().handleOnActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by GPlusHelper.");
            }
        }

        // Check if we care about fullscreen
        if (fullscreen == true) {
            // Ensure we are in fullscreen mode
            Log.d(TAG, "onActivityResult called setImmersiveMode");
            setImmersiveMode(true);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    /**
     * Merges a second option string into mParams, then starts each feature whose key is present,
     * in the order below. Any exception stops the sequence and returns false, and features started
     * before it stay started. Called before onCreate, most initialisers do nothing because they
     * return while mContext is null.
     */
    public static boolean initApp(String params) {

        Log.d(TAG, "Java::initApp - " + params);
        parseParams(params);
        
        // Try and initialize the requested features
        try {

            // Init soundmixer
            if (mParams.get("soundmixer") != null)
                initSoundMixer();

            // Init downloader
            if (mParams.get("downloader") != null)
                initDownloader();

            // Init GPS
            if (mParams.get("gps") != null)
                initGPS();

            // Init game services
            if (mParams.get("gameservices") != null)
                initGameServices();

            // Init social stuff
            if (mParams.get("facebook") != null || mParams.get("gplus") != null)
                initSocialPhotos();

            // Init ad tracking
            if (mParams.get("tracking") != null)
                initTracking();

            // Init analytics
            if (mParams.get("analytics") != null)
                initAnalytics(mParams.get("analyticsId"));

            // Init screen lock disabler
            if (mParams.get("screenlockDisabled") != null) {
                Log.d(TAG, "Disabling screen lock");
                mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }

        } catch (Exception e) {
            Log.e(TAG, "Java::initApp failed - " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * With the interstitial option, starts loading an interstitial through the subclass hook so
     * one may be ready before it is shown.
     */
    public static void activateApp() {

        Log.d(TAG, "Java::activateApp");

        // Force interstial to cache if available
        if (mParams.containsKey("interstitial"))
            loadAdInterstitial();
    }

    /**
     * Resolves the label through its string resource id. When the label is not a resource its id
     * is 0, the lookup throws, and the catch returns an empty string, as for a missing activity.
     */
    public static String getAppName() {

        if (mContext == null) return "";
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);

            return mContext.getString(info.applicationInfo.labelRes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * versionName can itself be null when the manifest sets none, so callers may get null rather
     * than an empty string.
     */
    public static String getAppVersion() {

        if (mContext == null) return "";
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);

            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceVersion() {

        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceModel() {

        try {
            return Build.MODEL;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Display density scale, for example 2.0 on a 320 dpi screen (320 / 160); 0.0 without an
     * activity.
     */
    public static float getScale() {

        if (mContext == null) return 0.0f;
        return mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Width and height come from the current resource display metrics and are 0 without an
     * activity; onCreate logs both once after the accessory layout is added.
     */
    public static int getWidthInPixels() {

        if (mContext == null) return 0;
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightInPixels() {

        if (mContext == null) return 0;
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Internal files directory with a trailing separator, so callers can append a file name
     * directly; empty when there is no activity or no directory.
     */
    public static String getWritePath() {

        if (mContext == null) return "";
        File f = mContext.getFilesDir();
        if (f == null) return "";

        return f.getAbsolutePath() + File.separatorChar;
    }

    /**
     * Same contract as getWritePath, for the cache directory, whose contents the system may delete
     * when storage runs low.
     */
    public static String getCachePath() {

        if (mContext == null) return "";
        File f = mContext.getCacheDir();
        if (f == null) return "";

        return f.getAbsolutePath() + File.separatorChar;
    }

    /**
     * Returns the shared Pictures directory under external storage with a trailing separator,
     * creating it when needed. An unwritable root, a failed mkdirs or an unwritable result gives
     * the empty string. No activity is needed.
     */
    public static String getPublicSavePath() {

        File storageRoot = Environment.getExternalStorageDirectory();
        if (storageRoot.exists() == false || storageRoot.canWrite() == false) return "";
        File picturesDir = new File(storageRoot.getAbsolutePath() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator);
        if (picturesDir.exists() == true && picturesDir.canWrite() == true)
            return picturesDir.getAbsolutePath() + File.separator;

        if (picturesDir.mkdirs() == false || picturesDir.canWrite() == false) return "";
        return picturesDir.getAbsolutePath() + File.separator;
    }

    /**
     * Copies in 1024-byte chunks and returns the destination on success. On any failure it logs
     * and returns the source path, so the caller always gets a path to use, though a partly
     * written destination may remain. Both streams are closed by try-with-resources, even on
     * error.
     */
    public static String performCopy(String inPath, String outPath) {
        try (FileInputStream fis = new FileInputStream(inPath);
             FileOutputStream fos = new FileOutputStream(outPath)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            return outPath;
        } catch (Exception e) {

            Log.e(TAG,"Failed to copy from "+inPath+" to "+outPath+" :"+e.getMessage());
        }
        return inPath;
    }

    /**
     * Copies a file into Android/data/<package>/ under external storage and returns the new path.
     * It returns the empty string with no activity or an empty path, and the original path when
     * write permission is missing, storage is unwritable, the directory cannot be made or the copy
     * fails.
     */
    public static String copyFileToPublic(String filePath) {

        if (mContext == null) return "";
        if (filePath == null || filePath.length() == 0) return "";

        if (mContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG,"Unable to copy file to public directory: "
                    + "Need permission "+Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return filePath;
        }

        // Only the last '/'-separated segment names the copy, so /a/shot.png and /b/shot.png both
        // land at the same target and the later copy overwrites the earlier.
        String[] parts = filePath.split("/");
        String filename = parts[parts.length-1];

        File storageRoot = Environment.getExternalStorageDirectory();
        if (storageRoot.exists() == false || storageRoot.canWrite() == false) return filePath;
        File appDir = new File(storageRoot.getAbsolutePath() + File.separator
                + "Android" + File.separator
                + "data" + File.separator
                + mContext.getPackageName() + File.separator);
        if (appDir.exists() == true && appDir.canWrite() == true)
            return performCopy(filePath, appDir.getAbsolutePath() + File.separator + filename);

        if (appDir.mkdirs() == false || appDir.canWrite() == false) return filePath;
        return performCopy(filePath, appDir.getAbsolutePath() + File.separator + filename);
    }

    public static boolean fileExists(String path) {
        Log.d(TAG,"Java::fileExists for path: "+path);
        return new File(path).exists();
    }

    /**
     * Builds an ACTION_SEND email on the UI thread. An attachment is used only if the file exists:
     * it goes through this app's FileProvider, or, when the provider rejects the path, as a file
     * URI to a public copy. Any exception shows a toast instead of the chooser.
     */
    public static void sendMail(final String to, final String subject, final String message,
            final String attachments, final boolean html) {

        if (mContext == null) return;
        Log.d(TAG,"Java::sendMail to=" + to + " attachment=" + attachments +
                " html=" + html);

        mContext.runOnUiThread(new Runnable() {
            public void run() {

            try {

                Intent email = new Intent(android.content.Intent.ACTION_SEND);

                // Email to type, but should just be ran as normal
                email.setType("message/rfc822");
                if (to != null && to.length() > 0)
                    email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});

                // Add attachment if available
                if (attachments != null && attachments.length() > 0) {

                    File file = new File(attachments);
                    if (file.exists() == true) {

                        // Generate the uri from our full provider name
                        String providerName = mContext.getPackageName() + ".fileprovider";
                        Uri shareUri = null;
                        try {
                            shareUri = FileProvider.getUriForFile(mContext, providerName, file);
                        } catch (IllegalArgumentException e) {
                            // Outside the provider's paths: the public copy below is shared.
                        }

                        // Try to copy file to public directory
                        if (shareUri == null) {

                            // If not supported by provider, we need to copy to public storage
                            String newAttachment = copyFileToPublic(attachments);
                            // copyFileToPublic hands back the original path when it cannot copy,
                            // so this fallback may point at the original file. Uri.fromFile always
                            // yields a URI, so the attach step below always runs on this path.
                            File newFile = new File(newAttachment);
                            shareUri = Uri.fromFile(newFile);
                        }

                        // Attach the uri if we have one
                        if (shareUri != null) {

                            // With the amazon option, read access to the URI is granted explicitly
                            // to each package that can handle the email intent; without it, this
                            // method makes no grant.
                            if (mParams.containsKey("amazon")) {

                                // Apply workaround
                                Log.d(TAG,"Applying amazon file sharing workaround.");
                                grantReadPermissionToHandlers(mContext, email, shareUri);
                            }

                            // Add the uri
                            email.putExtra(Intent.EXTRA_STREAM, shareUri);
                        }
                    }
                }

                // Add subject
                email.putExtra(Intent.EXTRA_SUBJECT, subject);

                // Add message
                if (html == true) {
                    // Html.fromHtml turns the markup into styled text, so the mail app receives
                    // formatting rather than raw tags.
                    email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
                } else {
                    email.putExtra(Intent.EXTRA_TEXT, message);
                }

                // Show it
                mContext.startActivity(Intent.createChooser(email, "Send Email"));

            } catch (Exception e) {
                Log.e(TAG,"Java::Exception creating email "+e.getMessage());
                Toast.makeText(mContext, "Error creating email", Toast.LENGTH_LONG).show();
            }
            }
        });
    }

    // Grant read permission for the uri to the apps that can handle the intent
    private static void grantReadPermissionToHandlers(Context context, Intent intent, Uri uri) {

        // Queries activities that match the intent's action and type in the default category and
        // grants each package read access to the URI; these grants are not revoked in this class.
        if (context == null || intent == null || uri == null) return;
        PackageManager pm = context.getPackageManager();
        if (pm == null) return;

        for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo == null) continue;
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * The title argument is not used: the chooser always reads "Share to:". Returns null without
     * an activity.
     */
    public static Intent createCustomChooser(final Intent target, final String title) {

        if (mContext == null) return null;
        return Intent.createChooser(target, "Share to:");
    }

    public static void shareMessage(final String message, final String attachment, final String title) {
        if (mContext == null) return;
        Log.d(TAG,"Java::shareMessage=" + message + " photo=" + attachment + " url="+title);

        // Bounce to main to perform
        mContext.runOnUiThread(new Runnable() {
            public void run() {

                try {

                    // Create send intent
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, message);

                    // For our subject line, use app name
                    String appName = getAppName();
                    share.putExtra(Intent.EXTRA_SUBJECT, appName);

                    // If we have a file attachment, try to send it
                    if (attachment != null && attachment.length() > 0) {

                        // Generate the uri from our full provider name
                        String providerName = mContext.getPackageName() + ".fileprovider";
                        File shareFile = new File(attachment);
                        Uri shareUri = FileProvider.getUriForFile(mContext, providerName, shareFile);

                        if (shareUri != null) {
                            Log.d(TAG,"Attempting to share photo with uri: " + shareUri);

                            // Attempt to set our share file if good
                            share.setType("image/*");

                            // As in sendMail, the amazon option adds explicit grants to each
                            // matching package, here on top of the intent's own read flag.
                            if (mParams.containsKey("amazon")) {

                                // Apply workaround
                                Log.d(TAG,"Applying amazon file sharing workaround.");
                                grantReadPermissionToHandlers(mContext, share, shareUri);
                            }

                            share.putExtra(Intent.EXTRA_STREAM, shareUri);

                            // Add a temporary read permission to share file.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        } else {
                            // Failed to resolve share uri, notify user
                            Toast.makeText(mContext,
                                    "Error attaching photo to send: Permission Denied.",
                                    Toast.LENGTH_SHORT).show();

                            Log.e(TAG,"Failed to resolve share uri for file: " + attachment);
                        }
                    }

                    // Get our chooser
                    Intent chooser = createCustomChooser(share, title);

                    // Show the chooser
                    mContext.startActivity(chooser);

                } catch (Exception e) {
                    Log.e(TAG,"Java::Exception sharing message "+e.getMessage());
                    Toast.makeText(mContext, "Error sharing message", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The photo is passed as a path, not a provider URI: it is first copied to public storage, and
     * copyFileToPublic hands back the original path, or an empty string for a null or empty name,
     * when it cannot copy. The helper is pointed at the current activity before each launch, and a
     * false result shows a toast.
     */
    public static void shareMessageToFacebook(final String message, final String fileName) {

        if (mContext == null) return;
        Log.d(TAG,"Java::shareMessageToFacebook: " + message + " with photo: "+fileName);
        mContext.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // Try to copy file to public directory
                    String shareFile = copyFileToPublic(fileName);

                    // Setup our share helper and try to send it
                    ShareHelper.sharedHelper().setActivity(mContext);
                    if (ShareHelper.sharedHelper().launchFacebook(message, shareFile) == false) {
                        // Facebook app not installed
                        Toast.makeText(mContext, "Facebook app was not found.", Toast.LENGTH_LONG)
                                .show();
                    }

                } catch (Exception e) {
                    Log.e(TAG,"Java::Exception opening url "+e.getMessage());
                    Toast.makeText(mContext, "Error sharing with facebook", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Same flow as the Facebook share, with the Twitter launcher and its own messages.
     */
    public static void shareMessageToTwitter(final String message, final String fileName) {

        if (mContext == null) return;
        Log.d(TAG,"Java::shareMessageToTwitter: "+message+" with photo: "+fileName);
        mContext.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // Try to copy file to public directory
                    String shareFile = copyFileToPublic(fileName);

                    // Setup our share helper and try to send it
                    ShareHelper.sharedHelper().setActivity(mContext);
                    if (ShareHelper.sharedHelper().launchTwitter(message, shareFile) == false) {
                        // Twitter app not installed
                        Toast.makeText(mContext, "Twitter app not found.", Toast.LENGTH_LONG)
                                .show();
                    }

                } catch (Exception e) {
                    Log.e(TAG,"Java::Exception opening url "+e.getMessage());
                    Toast.makeText(mContext, "Error sharing with twitter", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Null or empty URLs are dropped before the hop to the UI thread. Uri.parse accepts any
     * string; when no app handles the resulting ACTION_VIEW intent, startActivity throws and the
     * user sees a toast instead.
     */
    public static void openURL(final String url) {

        if (mContext == null) return;
        Log.d(TAG,"Java::openURL "+url);
        if (url == null || url.length() <= 0) return;

        // Bounce to main to perform
        mContext.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(browser);
                } catch (Exception e) {
                    Log.e(TAG,"Java::Exception opening url "+e.getMessage());
                    Toast.makeText(mContext, "Error opening browser", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void hideFBLikeButton() {
        // No-op by default
    }

    public static void showFBLikeButton(String url, float x, float y) {
        // No-op by default
    }

    /**
     * Computes the physical diagonal from pixel counts and dpi and counts 6 inches or more as a
     * tablet. Example: 1080 x 1920 at 420 dpi gives about 2.57 by 4.57 inches, a 5.2 inch
     * diagonal, so false; 1600 x 2560 at 320 dpi gives 5 by 8 inches, about 9.4, so true.
     */
    public static boolean isTablet() {

        if (mContext == null) return false;
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);

        if (diagonalInches >= 6.0) {
            Log.d(TAG,"Java::isTablet - inches: "+diagonalInches+" = true");
            return true;
        } else {
            Log.d(TAG,"Java::isTablet - inches: "+diagonalInches+" = false");
            return false;
        }
    }

    /**
     * True for any radio type other than none, which devices without telephony report.
     */
    public static boolean isPhoneAvailable() {

        if (mContext == null) return false;
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // =================================================
    //  App Store Methods
    // =================================================

    public static void addAppStoreProduct(String sku) {
        // No-op by default
    }

    /**
     * This class has no app store support: availability, busy and updated queries all answer
     * false, and the store requests do nothing.
     */
    public static boolean isAppStoreAvailable() {
        return false;
    }

    public static boolean isAppStoreBusy() {
        return false;
    }

    public static boolean isAppStoreUpdated() {
        return false;
    }

    public static void requestAppStoreInfo() {
        // No-op by default
    }

    public static void initIAP() {
        // No-op by default
    }

    // =================================================
    //  Advertising Methods
    // =================================================

    protected void _initTracking() { }

    // Implemented by subclasses
    protected float _getAdHeight() { throw null; }

    /**
     * Each public ad method below forwards to a protected hook on the live activity. Hooks marked
     * as implemented by subclasses throw a NullPointerException (throw null) unless overridden,
     * and the wrappers do not catch it; the other hooks have quiet defaults such as false, an
     * empty name or no action.
     */
    public static float getAdHeight() {

        if (mContext == null) return 0.0f;
        return mContext._getAdHeight();
    }

    /**
     * initApp calls this when the tracking option is present; the base hook does nothing.
     */
    public static void initTracking() {

        if (mContext == null) return;
        mContext._initTracking();
    }

    protected boolean _isAdPaused() { return false; }

    public static boolean isAdPaused() {

        if (mContext == null) return false;
        return mContext._isAdPaused();
    }

    protected void _setAdPaused(boolean paused) { }

    public static void setAdPaused(boolean paused) {

        if (mContext == null) return;
        mContext._setAdPaused(paused);
    }

    // Implemented by subclasses
    protected void _showAdBanner(String adName) { throw null; }

    public static void showAdBanner(String adName) {

        if (mContext == null) return;
        mContext._showAdBanner(adName);
    }

    // Implemented by subclasses
    protected void _hideAdBanner() { throw null; }

    public static void hideAdBanner() {

        if (mContext == null) return;
        mContext._hideAdBanner();
    }

    protected String _getBannerName() { return ""; }

    public static String getBannerName() {

        if (mContext == null) return "";
        return mContext._getBannerName();
    }

    protected String _getInterstitialName() { return ""; }

    public static String getInterstitialName() {

        if (mContext == null) return "";
        return mContext._getInterstitialName();
    }

    // Implemented by subclasses
    protected void _initAdInterstitial(String adName) { throw null; }

    /**
     * Interstitials go through subclass hooks in steps: init with a name, load (also started by
     * activateApp with the interstitial option), then show, with haveAdInterstitial as a query in
     * between.
     */
    public static void initAdInterstitial(String adName) {

        if (mContext == null) return;
        mContext._initAdInterstitial(adName);
    }

    // Implemented by subclasses
    protected void _loadAdInterstitial() { throw null; }

    public static void loadAdInterstitial() {

        if (mContext == null) return;
        mContext._loadAdInterstitial();
    }

    // Implemented by subclasses
    protected boolean _showAdInterstitial() { throw null; }

    public static boolean showAdInterstitial() {

        if (mContext == null) return false;
        return mContext._showAdInterstitial();
    }

    // Implemented by subclasses
    protected boolean _haveAdInterstitial() { throw null; }

    public static boolean haveAdInterstitial() {

        if (mContext == null) return false;
        return mContext._haveAdInterstitial();
    }

    protected void _showConsentFormIfNeeded(boolean pauseRendering) { }

    /**
     * pauseRendering is passed through unchanged; the base hook ignores it.
     */
    public static void showConsentFormIfNeeded(boolean pauseRendering) {

        if (mContext == null) return;
        mContext._showConsentFormIfNeeded(pauseRendering);
    }

    protected void _loadRewardedAdInterstitial() { }

    /**
     * Rewarded ads have no-op defaults: without an override, have reports false and load and show
     * do nothing.
     */
    public static void loadRewardedAdInterstitial() {

        if (mContext == null) return;
        mContext._loadRewardedAdInterstitial();
    }
    
    protected boolean _haveRewardedAdInterstitial() { return false; }

    public static boolean haveRewardedAdInterstitial() {

        if (mContext == null) return false;
        return mContext._haveRewardedAdInterstitial();
    }

    protected void _showRewardedAdInterstitial() { }

    public static void showRewardedAdInterstitial() {

        if (mContext == null) return;
        mContext._showRewardedAdInterstitial();
    }

    // =================================================
    //  Analytics Methods
    // =================================================

    protected static void initAnalytics(String analyticsId) {

        // Creates a tracker for the given id and, with the ads option, turns on advertising id
        // collection. The ExceptionReporter receives the previous default handler, so uncaught
        // exceptions are reported and then still passed on to it. With analytics set but no
        // analyticsId, null goes to newTracker as is.
        if (mContext == null) return;
        Log.d(TAG,"Java::initAnalytics - id:"+analyticsId);

        mAnalyticsId = analyticsId;
        GoogleAnalytics ga = GoogleAnalytics.getInstance(mContext);
        mGATracker = ga.newTracker(mAnalyticsId);

        if (mParams.containsKey("ads")) mGATracker.enableAdvertisingIdCollection(true);

        // Report uncaught exceptions through the tracker
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(mGATracker,
                Thread.getDefaultUncaughtExceptionHandler(), mContext);
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    /**
     * The screen name is set on the tracker itself, so it also applies to hits sent after this
     * screen view.
     */
    public static void sendGAView(String viewName) {

        if (mContext == null) return;
        if (mGATracker == null) return;
        Log.d(TAG,"Java::sendGAView - "+viewName);

        mGATracker.setScreenName(viewName);
        mGATracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Events sent without a value carry 0.
     */
    public static void sendGAEvent(String category, String action, String label) {

        if (mContext == null) return;
        sendGAEvent(category, action, label, 0);
    }

    public static void sendGAEvent(String category, String action, String label, long value) {

        if (mContext == null) return;
        if (mGATracker == null) return;
        Log.d(TAG,"Java::sendGAEvent - category="+category+" action="+action+" label="+
                label+" value="+value);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category);
        builder.setAction(action);
        builder.setLabel(label);
        builder.setValue(value);
        mGATracker.send(builder.build());
    }

    public static void sendGAMetric(int index, String metric) {

        if (mContext == null) return;
        if (mGATracker == null) return;
        Log.e(TAG,"sendGAMetric - custom metric sending not yet implemented.");
    }

    /**
     * Sends a transaction hit and then an item hit linked by the same id. Affiliation is the store
     * option, or iap without it; tax and shipping are 0 and the currency code empty. Example: id
     * T1 at price 0.99 gives revenue 0.99 and one item at 0.99, quantity 1.
     */
    public static void sendGAMarketPurchase(String category, String id, String sku, String name,
            double price) {

        if (mContext == null) return;
        if (mGATracker == null) return;
        Log.d(TAG,"Java::sendGAMarketPurchase - id=" + id + " sku="+sku+" name="+name+
                " category="+category+" price="+price);

        String store = "iap";
        if (mParams.containsKey("store"))
            store = mParams.get("store");

        // Create transaction builder
        HitBuilders.TransactionBuilder trans = new HitBuilders.TransactionBuilder();
        trans.setTransactionId(id);
        trans.setAffiliation(store);
        trans.setRevenue(price);
        trans.setTax(0.0);
        trans.setShipping(0.0);
        trans.setCurrencyCode("");

        // Create item builder
        HitBuilders.ItemBuilder item = new HitBuilders.ItemBuilder();
        item.setTransactionId(id);
        item.setName(name);
        item.setSku(sku);
        item.setCategory(category);
        item.setPrice(price);
        item.setQuantity(1);
        item.setCurrencyCode("");

        mGATracker.send(trans.build());
        mGATracker.send(item.build());
    }

    public static void cacheMoreApps() {
        // No-op by default
    }

    public static void showMoreApps() {
        // No-op by default
    }

    // =================================================
    //  Game Services Methods
    // =================================================

    protected void _initGameServices() { }

    /**
     * Creates the services container for this activity, then sets the match protocol version when
     * gameMatchProtocol is given. A non-numeric value makes Integer.parseInt throw, which reaches
     * initApp's catch and returns false before the subclass hook runs.
     */
    protected static void initGameServices() {

         if (mContext == null) return;
         Log.d(TAG,"Java::initGameServices");

        gameServices = new GameServices(mContext);

        if (mParams.containsKey("gameMatchProtocol")) {
            GPlusHelper.setProtocolVersion(Integer.parseInt(mParams.get("gameMatchProtocol")));
        }

        mContext._initGameServices();
    }

    /**
     * small is checked first: small gives thumbnail 32 and photo 256, tablet or large gives 128
     * and 1024, otherwise 64 and 512. So small together with tablet still yields the small sizes.
     */
    protected static void initSocialPhotos() {
        // Setup sizes based on submitted modes
        if (mParams.containsKey("small")) {
            GPlusHelper.thumbnailSize = 32;
            GPlusHelper.photoSize = 256;
        } else if (mParams.containsKey("tablet") || mParams.containsKey("large")) {
            GPlusHelper.thumbnailSize = 128;
            GPlusHelper.photoSize = 1024;
        } else {
            GPlusHelper.thumbnailSize = 64;
            GPlusHelper.photoSize = 512;
        }
    }

    /**
     * Every game method below looks up a handler by service name and forwards to it. With no
     * activity, no services container or an unknown name, queries return false, 0 or an empty
     * string and commands do nothing.
     */
    public static boolean isGameAvailable(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        GameServices.GameService handler = gameServices.get(name);
        boolean result = (handler != null) ? handler.available() : false;
        Log.d(TAG,"Java::isGameAvailable - "+name+" = " + result);
        return result;
    }

    /**
     * The handler's login argument is the inverse of quiet, so quiet true passes false.
     */
    public static void loginGame(String name, boolean quiet) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::loginGame - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.login(!quiet);
    }

    /**
     * Unlike loginGame, quiet reaches logoff unchanged.
     */
    public static void logoffGame(String name, boolean quiet) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::logoffGame - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.logoff(quiet);
    }

    public static boolean isGameAuthenticated(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        Log.d(TAG,"Java::isGameAuthenticated - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.authenticated() : false;
    }

    public static String getGameUser(String name) {

        if (mContext == null) return "";
        if (gameServices == null) return "";
        Log.d(TAG,"Java::getGameUser - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.getUser() : "";
    }

    public static String getGameUserId(String name) {

        if (mContext == null) return "";
        if (gameServices == null) return "";
        Log.d(TAG,"Java::getGameUserId - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.getUserId() : "";
    }

    public static boolean isGameBusy(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        GameServices.GameService handler = gameServices.get(name);
        boolean result = (handler != null) ? handler.busy() : false;
        if (result) Log.d(TAG, "Java::isGameBusy - YES");
        return result;
    }

    public static boolean isGameUpdated(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        GameServices.GameService handler = gameServices.get(name);
        boolean result = (handler != null) ? handler.updated() : false;
        if (result) Log.d(TAG, "Java::isGameUpdated - YES");
        return result;
    }

    public static void reloadGameScores(String name, String gameKey) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::reloadGameScores - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.reload(gameKey);
    }

    public static String getGameScores(String name, String gameKey) {

        if (mContext == null) return "";
        if (gameServices == null) return "";
        Log.d(TAG,"Java::getGameScores - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.getScores(gameKey) : "";
    }

    public static void submitGameScore(String name, String gameKey, int score) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::submitScore - "+name + " score: " + score);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.submitScore(gameKey, score);
    }

    public static void showGameScores(String name, String gameKey) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::showGameScores - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.showScores(gameKey);
    }

    public static boolean canGameMessage(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.canMessage() : false;
    }

    /**
     * The handler gets the app name inserted as its second argument and data before message:
     * initiator, app name, data, message, extra.
     */
    public static void sendGameMessage(String name, String initiator, String message,
            String data, String extra) {

        if (mContext == null) return;
        if (gameServices == null) return;
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.sendMessage(initiator, getAppName(), data, message, extra);
    }

    public static boolean canGameAward(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.canAward() : false;
    }

    public static void submitGameAward(String name, String gameKey) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::submitGameAward - "+name+" award: "+gameKey);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.submitAward(gameKey);
    }

    public static void showGameAwards(String name) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::showGameAwards - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.showAwards();
    }

    public static boolean canGameMatch(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;

        Log.d(TAG,"Java::canGameMatch - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.canMatch() : false;
    }

    public static void newGameMatch(String name) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::newGameMatch - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.newMatch();
    }

    public static void findGameMatch(String name) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::findGameMatch - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.findMatch();
    }

    public static boolean haveGameMatch(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        Log.d(TAG,"Java::haveGameMatch - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.haveMatch() : false;
    }

    public static void setGameMatch(String name, String match) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::setGameMatch - "+name + " bytes: " + match.length());
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.setMatch(match);
    }

    public static String getGameMatch(String name) {

        if (mContext == null) return "";
        if (gameServices == null) return "";
        Log.d(TAG,"Java::getGameMatch - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) return handler.getMatch();
        return "";
    }

    public static int getGameMatchCount(String name) {

        if (mContext == null) return 0;
        if (gameServices == null) return 0;
        Log.d(TAG,"Java::getGameMatchCount - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) return handler.getMatchCount();
        return 0;
    }

    public static void setupGameNotificationMatch(String name) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::setupGameNotificationMatch - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.setupNotificationMatch();
    }

    public static boolean haveGameTurnNotification(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.haveTurnNotification() : false;
    }

    public static void deleteGameTurnNotification(String name) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::deleteGameTurnNotification - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.deleteTurnNotification();
    }

    public static String getGameTurnDescription(String name) {

        if (mContext == null) return "";
        if (gameServices == null) return "";
        Log.d(TAG,"Java::getGameTurnDescription - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.getTurnDescription() : "";
    }

    public static String getGameNotificationId(String name) {

        if (mContext == null) return "";
        if (gameServices == null) return "";
        Log.d(TAG,"Java::getNotificationId - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.getNotificationId() : "";
    }

    public static boolean canInvite(String name) {

        if (mContext == null) return false;
        if (gameServices == null) return false;
        Log.d(TAG,"Java::canInvite - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.canInvite() : false;
    }

    public static void sendInvites(String name, String userMessage) {

        if (mContext == null) return;
        if (gameServices == null) return;
        Log.d(TAG,"Java::sendInvites - "+name);
        GameServices.GameService handler = gameServices.get(name);
        if (handler != null) handler.sendInvites(userMessage);
    }

    public static int sentInvites(String name) {

        if (mContext == null) return 0;
        if (gameServices == null) return 0;
        Log.d(TAG,"Java::sentInvites - "+name);
        GameServices.GameService handler = gameServices.get(name);
        return (handler != null) ? handler.sentInvites() : 0;
    }

    // Callback from permission request (Android 6.0+)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Runs for every permission result whatever its request code, and only checks and logs
        // storage access; a location grant does not start GPS by itself, so gps("start") must be
        // called again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.d(TAG, "READ_EXTERNAL_STORAGE permission granted for SoundMixer.");
        } else {
            Log.e(TAG, "READ_EXTERNAL_STORAGE permission denied for SoundMixer.");
        }
    }

    /**
     * The mixer is created before the permission prompt, so sound calls work at once; the prompt
     * is posted to the UI thread with request code 1 and title and rationale text from string
     * resources.
     */
    protected static void initSoundMixer() {

        if (mContext == null) return;
        Log.d(TAG,"Java::initSoundMixer");
        soundMixer = new SoundMixer(mContext);

        // (Android 6.0+) Request READ_EXTERNAL_STORAGE for SoundMixer
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                if (PermissionUtils.hasPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == false) {
                    Log.d(TAG, "Requesting READ_EXTERNAL_STORAGE permission for SoundMixer...");

                    String reqTitle = mContext.getString(R.string.permission_requested);
                    String reqMsg = mContext.getString(R.string.storage_rationale);
                    PermissionUtils.requestPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE,1,
                            reqTitle, reqMsg);
                } else {
                    Log.d(TAG, "SoundMixer has permission to READ_EXTERNAL_STORAGE.");
                }
            }
        });
    }

    /**
     * The sound wrappers below check soundMixer rather than mContext and return 0, 0.0 or an empty
     * string, or do nothing, while it is null, which holds until initApp sees the soundmixer
     * option and again after onDestroy.
     */
    public static int getSoundStatus(String sound) {

        if (soundMixer == null) return 0;
        return soundMixer.getSoundStatus(sound);
    }

    public static float getSoundDuration(String sound) {

        if (soundMixer == null) return 0.0f;
        return soundMixer.getSoundDuration(sound);
    }

    public static float getSoundPos(String sound) {

        if (soundMixer == null) return 0.0f;
        return soundMixer.getSoundPos(sound);
    }

    public static void stopSound(String sound) {

        if (soundMixer == null) return;
        soundMixer.stopSound(sound);
    }

    public static void stopSounds() {

        if (soundMixer == null) return;
        soundMixer.stopSounds();
    }

    public static String getSounds() {

        if (soundMixer == null) return "";
        return soundMixer.getSounds();
    }

    public static void setupSound(String sound) {

        if (soundMixer == null) return;
        soundMixer.setupSound(sound);
    }

    public static void playSound(String sound) {

        if (soundMixer == null) return;
        soundMixer.playSound(sound);
    }

    public static void setSoundPos(String sound, float time) {

        if (soundMixer == null) return;
        soundMixer.setSoundPos(sound, time);
    }

    /**
     * User agent and referer are static calls on SoundMixer, so they need no mixer instance and
     * have no null check.
     */
    public static void setUserAgent(String userAgent) {

        SoundMixer.setUserAgent(userAgent);
    }

    public static void setReferer(String referer) {

        SoundMixer.setReferer(referer);
    }

    /**
     * The download wrappers below follow the sound pattern: defaults while no downloader exists,
     * which holds until initApp sees the downloader option and again after onDestroy.
     */
    protected static void initDownloader() {

        if (mContext == null) return;
        Log.d(TAG,"Java::initDownloader");
        downloader = new Downloader(mContext);
    }

    public static boolean isDownloading()
    {
        if (downloader == null) return false;
        return downloader.isDownloading();
    }

    public static boolean isDownloadUpdated()
    {
        if (downloader == null) return false;
        return downloader.isDownloadUpdated();
    }

    public static String getDownloads()
    {
        if (downloader == null) return "";
        return downloader.getDownloads();
    }

    public static void requestDownload(String url, String filename) {

        if (downloader == null) return;
        downloader.requestDownload(url, filename);
    }

    public static void resetDownload(String url) {

        if (downloader == null) return;
        downloader.resetDownload(url);
    }

    public static void cleanupCookies() {

        if (downloader == null) return;
        downloader.cleanupCookies();
    }

    protected static void initGPS() {

        if (mContext == null) return;
        Log.d(TAG,"Java::initGPS");
        gpsTracker = new GPSTracker(mContext);
    }

    /**
     * device, get and reset are answered on the calling thread: device gives 1.0 or 0.0 for the
     * location feature, get the tracker's distance or -1.0 with no tracker, reset 0.0. Every other
     * command is posted to the UI thread and returns 0.0 at once, so the result never shows
     * whether start or stop worked.
     */
    public static float gps(final String command) {

        if (command.equals("device") == true) {
            if (mContext != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                Log.d(TAG,"Java::gps device available");
                return 1.0f;
            } else {
                Log.d(TAG,"Java::gps device NOT available");
                return 0.0f;
            }
        } else if (command.equals("get") == true) {

            if (gpsTracker == null) return -1.0f;
            return gpsTracker.getDistance();

        } else if (command.equals("reset") == true) {

            Log.d(TAG,"Java::gps " + command);
            if (gpsTracker != null)
                gpsTracker.reset();

            return 0.0f;
        }

        // Bounce to main to perform
        if (mContext == null) return 0.0f;
        mContext.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // start creates a tracker when initApp did not, so GPS works without the gps
                    // option. On API 23 and later without fine location permission it only asks
                    // for it; tracking begins on a later start call once granted. When location
                    // cannot be obtained the tracker's settings alert is shown.
                    if (command.equals("start") == true) {
                        Log.d(TAG, "Java::gps " + command);
                        if (gpsTracker == null)
                            gpsTracker = new GPSTracker(mContext);

                        // (Android 6.0+) Check if we have ACCESS_FINE_LOCATION permission to
                        // request the GPS tracker. If we don't, instead request it first.
                        boolean needsCheck = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
                        if (needsCheck && PermissionUtils.hasPermission(mContext,
                                Manifest.permission.ACCESS_FINE_LOCATION) == false) {
                            Log.d(TAG,"Java::gps start requesting gps permissions");
                            PermissionUtils.requestPermission(mContext,
                                    Manifest.permission.ACCESS_FINE_LOCATION, 1, 0, 0);
                        } else {
                            gpsTracker.start();

                            // Check if GPS enabled
                            if (gpsTracker.canGetLocation() == false) {
                                // Can't get location
                                // GPS or Network is not enabled
                                // Ask user to enable GPS/network in settings
                                gpsTracker.showSettingsAlert();
                            }
                        }
                    } else if (command.equals("stop") == true) {
                        Log.d(TAG, "Java::gps " + command);
                        if (gpsTracker != null)
                            gpsTracker.stop();
                    }
                }catch (Exception e) {
                    Log.e(TAG,"Java::Exception gps "+e.getMessage());
                    Toast.makeText(mContext, "GPS Error: "+e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        return 0.0f;
    }

    /**
     * Hashes the string's default-charset bytes with MD5 and writes each byte as two lowercase hex
     * digits. 0xFF & turns a negative byte into 0 to 255, so -1 becomes 255 and "ff", and the loop
     * pads single digits, so 5 becomes "05"; the result is 32 characters. Without MD5 it returns
     * an empty string.
     */
    private final static String getMd5(final String s) {

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            Log.e(TAG,"MD5 is not available for hashing");
        }
        return "";
    }

    /**
     * Builds a phrase from the secure Android id, the Wi-Fi MAC address and a run of Build fields,
     * and returns its MD5 hex. Null parts are appended as the text null. The first non-empty hash
     * is cached in myID; an empty hash is not kept, so the next call tries again.
     */
    public static String getDeviceID()
    {
        if (myID.length() > 0) return myID;
        if (mContext == null) return "";

        String phrase = "";
        phrase += Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        WifiManager manager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        phrase += "" + manager.getConnectionInfo().getMacAddress();

        // Append board properties
        phrase += Build.BOARD + "-" +
                Build.BRAND + "-" +
                Build.CPU_ABI +
                Build.DEVICE + "-" +
                Build.DISPLAY + "-" +
                Build.HOST + "-" +
                Build.ID + "-" +
                Build.MANUFACTURER + "-" +
                Build.MODEL + "-" +
                Build.PRODUCT + "-" +
                Build.TAGS + "-" +
                Build.TYPE + "-" +
                Build.USER;

        // Take the entire phrase string and md5 hash it
        String hashedPhrase = getMd5(phrase);
        Log.d(TAG,"Java::getDeviceID hashed="+hashedPhrase);

        // Store it and return for future use
        myID = hashedPhrase;
        return myID;
    }

    /**
     * Opens this app's system details screen through a package: URI; the flags start it in its own
     * task and keep it out of history and the recents list.
     */
    static void openAppSettings() {

        if (mContext == null) return;
        Log.d(TAG,"Java::openAppSettings");

        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + mContext.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mContext.startActivity(i);
    }

    /**
     * Cancels the pending alarm and clears every notification this app shows, the media
     * notification included. The PendingIntent is rebuilt with the same action and request code 0
     * as in addNotification; PendingIntents match on those and ignore extras, so it identifies the
     * scheduled alarm.
     */
    static void removeNotifications() {

        if (mContext == null) return;
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(TAG,"Java::removeNotifications");
        if (manager != null) {

            Intent notifyIntent = new Intent(mContext.getPackageName() + ".NOTIFICATION");
            PendingIntent broadcast = PendingIntent.getBroadcast(mContext, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            manager.cancel(broadcast);
        }

        // Remove from notification panel
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    // Set an alarm to show a message to the user in the notification bar
    static void addNotification(String message, String sound, int seconds) {

        // Each call uses the same action and request code 0 with FLAG_UPDATE_CURRENT, so it reuses
        // one PendingIntent and replaces its extras, and AlarmManager.set with that PendingIntent
        // replaces any earlier alarm. Only the latest request stays scheduled, while
        // notificationID still rises by one per call.
        if (mContext == null) return;
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            Log.e(TAG,"Failed to find AlarmManager");
            return;
        }

        Log.d(TAG,"Java::addNotification id=" + notificationID + " seconds=" + seconds
                + " message=" + message + " sound=" + sound);
        Intent notifyIntent = new Intent(mContext.getPackageName()+".NOTIFICATION");
        notifyIntent.putExtra("notificationID", notificationID);
        notifyIntent.putExtra("message", message);
        notifyIntent.putExtra("sound", sound);
        notifyIntent.putExtra("seconds", seconds);
        notifyIntent.putExtra("appName", getAppName());
        notificationID ++;

        // Schedule the event notification using wake
        PendingIntent broadcast = PendingIntent.getBroadcast(mContext, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is computed in long, so long delays don't wrap. Example: seconds = 60 gives
        // now + 60,000 ms.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000L * seconds), broadcast);
    }

    /**
     * Returns the data string of the activity's current intent, then clears its data and action so
     * the same URL is handed out once; later calls return an empty string until the intent carries
     * data again.
     */
    public static String getCustomURLData() {

        if (mContext != null && mContext.getIntent() != null &&
                mContext.getIntent().getData() != null) {

            String urlData = mContext.getIntent().getDataString();

            // Clear intent
            mContext.getIntent().setData(null);
            mContext.getIntent().setAction("");
            return urlData;
        }
        return "";
    }

    public static native void dispatchPushNotification(String eventString);
    public static native void dispatchCustomEvent(String eventString);

    // Receiver Class to listen for MediaButton Events. Must be static to used by Android
    public static class RemoteControlReceiver extends BroadcastReceiver {

        // Events are ignored until remote controls are registered
        public static boolean IGNORE_MEDIA_EVENTS = true;

        /**
         * Acts only on ACTION_MEDIA_BUTTON with a key event, and only on key-up, so each press is
         * dispatched once rather than for both down and up. While IGNORE_MEDIA_EVENTS is set the
         * press is logged and dropped. Media keys map to the native handlers; other keys fall
         * through the switch, and handler exceptions are logged.
         */
        @Override
        public void onReceive(Context context, final Intent intent){
            // Get the action
            String intentAction = intent.getAction();
            if (intentAction == null) {
                return;
            }

            // Check Media Button Command
            if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {

                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null) {
                    return;
                }

                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return;
                }
                int keyCode = event.getKeyCode();
                String buttonName = getNameForKey(keyCode);

                if (IGNORE_MEDIA_EVENTS) {
                    Log.d("CoreActivity.RemoteControlReceiver",
                            "Ignoring remote media button event with name: " + buttonName);
                    return;
                } else {
                    Log.d("CoreActivity.RemoteControlReceiver",
                            "Received remote media button event with name: " + buttonName);
                }

                try {

                    switch (keyCode) {

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            handleRemotePauseEvent();
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            handleRemotePlayEvent();
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            handleRemoteToggleEvent();
                            break;

                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            handleRemoteNextEvent();
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            handleRemotePrevEvent();
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            handleRemoteStopEvent();
                            break;
                    }
                } catch (Exception e) {
                    Log.e("CoreActivity.RemoteControlReceiver",
                            "Error handling remote media button event: " + e.getMessage());
                }
            }
        }

        /**
         * Gives a readable name for the log lines only; unmapped codes read UNKNOWN.
         */
        private String getNameForKey(int code) {

            String name = "UNKNOWN";
            switch (code) {
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    name = "NEXT";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    name = "PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    name = "PLAY";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    name = "PLAY_PAUSE";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    name = "PREVIOUS";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    name = "STOP";
                    break;
                default:
                    break;
            }

            return name;
        }
    }

    // Handler Events
    public static native void handleRemoteToggleEvent();
    /**
     * Native handlers that carry media actions into the game; the receiver, the media session
     * listener and audio focus changes all call them.
     */
    public static native void handleRemotePlayEvent();
    public static native void handleRemotePauseEvent();
    public static native void handleRemoteNextEvent();
    public static native void handleRemotePrevEvent();
    public static native void handleRemoteStopEvent();

    /**
     * Works only with the mediaControls option and a live activity, registering the activity as
     * focus listener for the music stream with full gain. Returns whether the request was granted;
     * setMediaControlsEnabled ignores the result.
     */
    public static boolean requestAudioFocus() {

        if (mParams.containsKey("mediaControls") == false || mContext == null) return false;
        Log.d(TAG,"java::Requesting Audio focus");

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int audFocus = am.requestAudioFocus(mContext, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        boolean result = audFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Log.d(TAG, "java::Audio Focus Granted: " + result);
        return result;
    }

    /**
     * Abandons the focus held through the activity listener; true when the system reports success.
     */
    public static boolean releaseAudioFocus() {

        if (mParams.containsKey("mediaControls") == false || mContext == null) return false;
        Log.d(TAG,"java::Releasing Audio Focus");

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int audFocus = am.abandonAudioFocus(mContext);
        boolean result = audFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Log.d(TAG, "java::Audio Focus Released: " + result);
        return result;
    }

    /**
     * Set on a transient loss only when the mixer had sounds playing, and cleared once a regained
     * focus resumes playback, so a gain resumes only sounds that a loss paused.
     */
    private static boolean mMediaInterrupted = false;

    @Override
    public void onAudioFocusChange(int focusChange) {

        String name = "Unknown";
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                name = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                name = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                name = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                name = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                name = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                name = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
        }

        Log.d(TAG, "java::AudioFocus changed to "+name+"("+focusChange+")");
        // Full loss pauses and marks media not playing without touching the interruption flag. A
        // transient loss records whether sounds were playing before the first pause; a second
        // transient loss keeps that value, since by then sounds are paused and the check would
        // read false. Ducking losses and transient gains are only logged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

            // Pause
            handleRemotePauseEvent();

            // We no longer have audio focus
            setMediaStatePlaying(false);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

            // If we haven't yet flagged an interruption, check if sounds were playing
            if (mMediaInterrupted == false) {
                mMediaInterrupted = soundMixer != null && soundMixer.areSoundsPlaying();
            }

            // Pause
            Log.d(TAG, "java::Pausing audio for loss transient. Interrupted=" + mMediaInterrupted);
            handleRemotePauseEvent();

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN &&
                mMediaInterrupted == true) {

            Log.d(TAG, "java::Resuming audio from interruption.");

            // Play and reset flag
            handleRemotePlayEvent();
            mMediaInterrupted = false;
        }
    }

    /**
     * Enabling asks for focus and registers the session. Disabling clears metadata and play state
     * while the session helper still exists, so both reach it, removes the notification, drops the
     * helper and releases focus last.
     */
    public static void setMediaControlsEnabled(boolean enabled)
    {
        // Only support if the option is enabled
        if (mParams.containsKey("mediaControls") == false) return;

        Log.d(TAG,"java::setMediaControlsEnabled:" + enabled);
        if (enabled) {

            // Request audio focus so that our lock screen controls work
            requestAudioFocus();

            // Register for media buttons
            registerRemoteControls();

        } else {
            // Clear metadata
            setMediaInfo("", "", "","");

            // Pause remote controls
            setMediaStatePlaying(false);

            // Remove media notification
            removeMediaNotification();

            // Unregister button listener
            unregisterRemoteControls();

            // Release audio focus
            releaseAudioFocus();
        }
    }

    /**
     * Passes one of two playback codes to the session helper, then rebuilds the media notification
     * so it matches the new state.
     */
    public static void setMediaStatePlaying(boolean playing)
    {
        // Only support if the option is enabled
        if (mParams.containsKey("mediaControls") == false) return;
        Log.d(TAG, "java::setMediaStatePlaying: " + (playing ? "true" : "false"));

        if (mediaSessionHelper != null) {
            // Set playing or paused based on flag
            if (playing)
                mediaSessionHelper.setPlaybackState(1);
            else
                mediaSessionHelper.setPlaybackState(0);
        }
        updateMediaNotification();
    }

    /**
     * Clears the ignore flag on every call but builds the session helper only once; later calls
     * keep the existing helper and listener. The helper gets this package's RemoteControlReceiver
     * as media button target, and its callbacks forward to the same native handlers the receiver
     * uses, except seek forward and backward, which only log.
     */
    private static void registerRemoteControls() {

        // Only support if the option is enabled
        if (mParams.containsKey("mediaControls") == false || mContext == null) return;

        Log.d(TAG,"java::registerRemoteControls");
        RemoteControlReceiver.IGNORE_MEDIA_EVENTS = false;

        if (mediaSessionHelper == null) {
            // Register button listener
            ComponentName name = new ComponentName(mContext.getPackageName(), RemoteControlReceiver.class.getName());
            mediaSessionHelper = new MediaSessionHelper(mContext);
            mediaSessionHelper.registerRemoteControls(name);
            mediaSessionHelper.setMediaSessionListener(new MediaSessionHelper.MediaSessionListener() {
                @Override
                public void onSessionPlay() {
                    Log.d(TAG,"OnSessionPlay");
                    handleRemotePlayEvent();
                }

                @Override
                public void onSessionTogglePlay() {
                    Log.d(TAG,"onSessionTogglePlay");
                    handleRemoteToggleEvent();
                }

                @Override
                public void onSessionPause() {
                    Log.d(TAG,"onSessionPause");
                    handleRemotePauseEvent();
                }

                @Override
                public void onSessionStop() {
                    Log.d(TAG,"onSessionStop");
                    handleRemoteStopEvent();
                }

                @Override
                public void onSessionNext() {
                    Log.d(TAG,"onSessionNext");
                    handleRemoteNextEvent();
                }

                @Override
                public void onSessionPrevious() {
                    Log.d(TAG,"onSessionPrevious");
                    handleRemotePrevEvent();
                }

                @Override
                public void onSessionSeekForward() {
                    Log.d(TAG,"onSessionSeekForward");
                }

                @Override
                public void onSessionSeekBackward() {
                    Log.d(TAG,"onSessionSeekBackward");
                }
            });
        }
    }

    /**
     * The ignore flag is set first so the receiver drops presses at once; then the listener is
     * detached and the helper dropped, so the next register builds a fresh one. No mContext is
     * needed here.
     */
    private static void unregisterRemoteControls() {

        // Only support if the option is enabled
        if (mParams.containsKey("mediaControls") == false) return;

        Log.d(TAG, "java::unregisterRemoteControls");
        RemoteControlReceiver.IGNORE_MEDIA_EVENTS = true;

        if (mediaSessionHelper != null) {
            // Inform session helper
            mediaSessionHelper.unregisterRemoteControls();
            mediaSessionHelper.setMediaSessionListener(null);
            mediaSessionHelper = null;
        }
    }

    /**
     * Null fields become empty strings before reaching the helper. The notification is refreshed
     * even without a helper, in which case updateMediaNotification returns at once.
     */
    public static void setMediaInfo(String title, String artist, String albumArt, String largeArt)
    {
        // Only support if the option is enabled
        if (mParams.containsKey("mediaControls") == false) return;

        Log.d(TAG,"java::setMediaInfo title:" + title + " artist:" + artist + " albumArt: "
                + albumArt + " largeArt: "+largeArt);

        if (mediaSessionHelper != null) {
            if (title == null) title = "";
            if (artist == null) artist = "";
            if (albumArt == null) albumArt = "";
            if (largeArt == null) largeArt = "";

            // Inform session helper
            mediaSessionHelper.setMediaInfo(title, artist, albumArt, largeArt);
        }

        updateMediaNotification();
    }

    /**
     * The helper builds a notification for the current activity class name, or null when there is
     * no activity. A built notification is posted under MEDIA_NOTIFICATION_ID, replacing the
     * previous one; a null result cancels it.
     */
    private static void updateMediaNotification() {

        if (mediaSessionHelper == null) return;

        String activityName = null;
        CoreActivity context = CoreActivity.mContext;
        if (context != null) {
            activityName = context.getClass().getSimpleName();
        }

        Notification notif = mediaSessionHelper.buildMediaNotification(activityName);
        NotificationManager manager = (NotificationManager) CoreActivity.mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Show the notification if one was built, otherwise remove it
        if (notif != null) {
            manager.notify(MEDIA_NOTIFICATION_ID, notif);
        } else {
            manager.cancel(MEDIA_NOTIFICATION_ID);
        }
    }

    /**
     * Cancels only the media notification, leaving notifications scheduled by addNotification
     * alone.
     */
    private static void removeMediaNotification() {

        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(MEDIA_NOTIFICATION_ID);
    }
}
