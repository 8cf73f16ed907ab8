/*
 * Robolectric tests for CoreActivity's static helpers, each run against a GlowBurst activity that
 * GlowBurstRun starts and finishes. They cover how initApp parses its comma-separated flag string,
 * merges it into mParams and starts features in order until one fails. They also cover device and
 * app information, storage paths, file copying, deep-link reading and opening the app settings.
 * Several tests finish the activity and then check the fallback values the getters return when no
 * activity is present. Screen size and density come from Robolectric qualifiers set before the
 * activity starts.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.zenvira.glowburst.free.GlowBurst;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

    @Test
    public void initAppMergesParamsAndStartsTheNamedFeatures() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("store=amazon");
        // Before the gps feature is started, gps("get") returns -1.
        assertEquals(-1.0f, CoreActivity.gps("get"), 0.0f);

        // "a=b=c" stores a → "b", so text after a second '=' is dropped. The empty entry between
        // commas stores "" → "". store=iap replaces the define's store=amazon. Starting gps makes
        // gps("get") return 0, and screenlockDisabled sets the dismiss-keyguard window flag.
        assertTrue(CoreActivity.initApp("gps,a=b=c,,tablet,screenlockDisabled,store=iap"));

        assertEquals("b", CoreActivity.mParams.get("a"));
        assertEquals("", CoreActivity.mParams.get(""));
        assertEquals("iap", CoreActivity.mParams.get("store"));
        assertEquals(0.0f, CoreActivity.gps("get"), 0.0f);
        assertTrue((run.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        GlowBurstRun.finish(run);
    }

    @Test
    public void socialPhotoSizesFollowTheScreenModes() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        // Each initApp call resets the photo sizes by the named mode: 64/512 by default, 128/1024
        // for tablet and 32/256 for small.
        CoreActivity.initApp("gplus");
        assertEquals(64, GPlusHelper.thumbnailSize);
        assertEquals(512, GPlusHelper.photoSize);
        CoreActivity.initApp("tablet");
        assertEquals(128, GPlusHelper.thumbnailSize);
        assertEquals(1024, GPlusHelper.photoSize);
        CoreActivity.initApp("small");
        assertEquals(32, GPlusHelper.thumbnailSize);
        assertEquals(256, GPlusHelper.photoSize);
        GlowBurstRun.finish(run);
    }

    @Test
    public void initAppStopsAtTheFirstFailure() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        // Game services given gameMatchProtocol "three" fails, so initApp returns false and the
        // screenlockDisabled flag after it in the list is never applied.
        assertFalse(CoreActivity.initApp("gameservices,gameMatchProtocol=three,screenlockDisabled"));
        assertEquals(0, run.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        GlowBurstRun.finish(run);
    }

    @Test
    public void reportsDeviceAndAppInfo() {
        // At xhdpi the scale is 2, so 360 by 640 dp gives 720 by 1280 pixels; at 320 dpi that is
        // 2.25 by 4 inches, about 4.6 inches diagonally, so the device is not a tablet.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        assertEquals("GlowBurst", CoreActivity.getAppName());
        assertEquals("1.0", CoreActivity.getAppVersion());
        assertEquals(Build.VERSION.RELEASE, CoreActivity.getDeviceVersion());
        assertEquals(Build.MODEL, CoreActivity.getDeviceModel());
        assertEquals(2.0f, CoreActivity.getScale(), 0.0f);
        assertEquals(720, CoreActivity.getWidthInPixels());
        assertEquals(1280, CoreActivity.getHeightInPixels());
        assertFalse(CoreActivity.isTablet());

        TelephonyManager phone = (TelephonyManager) run.get().getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of none counts as no phone; GSM counts as one.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(CoreActivity.isPhoneAvailable());
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(CoreActivity.isPhoneAvailable());

        String id = CoreActivity.getDeviceID();
        // The device id is 32 lowercase hex characters and is the same on a second call.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, CoreActivity.getDeviceID());
        GlowBurstRun.finish(run);

        // With the activity finished, the getters fall back to empty strings, 0 and false.
        assertEquals("", CoreActivity.getAppName());
        assertEquals("", CoreActivity.getAppVersion());
        assertEquals(0.0f, CoreActivity.getScale(), 0.0f);
        assertEquals(0, CoreActivity.getWidthInPixels());
        assertFalse(CoreActivity.isTablet());
        assertFalse(CoreActivity.isPhoneAvailable());
        assertEquals("", CoreActivity.getWritePath());
    }

    @Test
    public void sixInchesOrMoreIsATablet() {
        // 600 by 960 dp at mdpi is 600 by 960 pixels, 3.75 by 6 inches at 160 dpi, about 7.1
        // inches diagonally.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp-mdpi");
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        assertTrue(CoreActivity.isTablet());
        GlowBurstRun.finish(run);
    }

    @Test
    public void givesPathsAndCopiesFiles() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        GlowBurst activity = run.get();
        // Both app paths end with a '/'.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", CoreActivity.getWritePath());
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/", CoreActivity.getCachePath());
        String pictures = CoreActivity.getPublicSavePath();
        assertTrue(pictures, pictures.endsWith("/" + Environment.DIRECTORY_PICTURES + "/"));
        // The public save path ends in the Pictures directory, and that directory exists by the
        // time the path is returned.
        assertTrue(new File(pictures).isDirectory());

        File shot = new File(activity.getFilesDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        assertTrue(CoreActivity.fileExists(shot.getPath()));
        // Without the external storage write permission, the copy returns the source path
        // unchanged.
        assertEquals(shot.getPath(), CoreActivity.copyFileToPublic(shot.getPath()));

        Application app = RuntimeEnvironment.getApplication();
        // Once the permission is granted, the file is copied under external storage at
        // Android/data/<package>/ with its own name, and all 3 bytes arrive.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String copy = CoreActivity.copyFileToPublic(shot.getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zenvira.glowburst.free/shot.png").getPath(), copy);
        assertEquals(3, new File(copy).length());

        String missing = new File(activity.getFilesDir(), "missing.png").getPath();
        assertFalse(CoreActivity.fileExists(missing));
        // A copy from a source that does not exist returns the source path.
        assertEquals(missing, CoreActivity.performCopy(missing, copy));
        GlowBurstRun.finish(run);
    }

    @Test
    public void aGlowburstLinkLaunchesGlowBurstWhichReadsItOnce() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // The manifest's filter sends the glowburst scheme to GlowBurst, while an https link to
        // the same path resolves to other activities only.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("glowburst://level/7?bonus=2"));
        ResolveInfo target = packages.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(GlowBurst.class.getName(), target.activityInfo.name);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/level/7"));
        for (ResolveInfo info : packages.queryIntentActivities(web, 0)) {
            assertNotEquals(GlowBurst.class.getName(), info.activityInfo.name);
        }

        // The link is made explicit so the started activity receives it as its intent.
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        ActivityController<GlowBurst> run = GlowBurstRun.start("", link);
        assertEquals("glowburst://level/7?bonus=2", CoreActivity.getCustomURLData());
        // The link data is handed out once; the second read returns "".
        assertEquals("", CoreActivity.getCustomURLData());
        GlowBurstRun.finish(run);
    }

    @Test
    public void opensTheAppSettings() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        CoreActivity.openAppSettings();
        Intent settings = shadowOf(run.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenvira.glowburst.free", settings.getDataString());
        // The settings screen for this package is started with the new-task flag set.
        assertNotEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        GlowBurstRun.finish(run);
    }
}
