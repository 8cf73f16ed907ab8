/*
 * Drives GlowBurst through Robolectric lifecycles to check the licence gate. With no initLicensing
 * call, a restart neither disables the app nor shows a dialog. After initLicensing, the check run
 * on restart ends refused, and the app must then be disabled behind one uncancelable dialog whose
 * positive button opens the package's details page and finishes the activity. Both tests use
 * restart, which idles the main looper so posted work has run before any assertion.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenvira.glowburst.free.GlowBurst;
import com.zenvira.library.billing.LicenseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    // Not a key: the stand-in licence server refuses every check whatever key is given.
    private static final String KEY = "licence-key-placeholder";
    private static final byte[] SALT = {12, -7, 33, 91, -45, 8, 0, 77, -120, 3, 19, -64, 50, 21, -9, 100};

    /**
     * Cycles the resumed activity back through pause, stop, start and resume. Idling the main
     * looper afterwards runs anything those callbacks posted, such as a check or a dialog.
     */
    private static void restart(ActivityController<GlowBurst> run) {
        run.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutInitLicensingNothingIsChecked() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        restart(run);

        assertFalse(run.get().isAppDisabled());
        assertNull(ShadowDialog.getLatestDialog());
        GlowBurstRun.finish(run);
    }

    @Test
    public void refusedLicenceDisablesAppAndOkOpensLicensingPage() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        GlowBurst activity = run.get();
        activity.initLicensing(KEY, SALT);
        restart(run);

        // sharedInstance returns the helper holding the outcome of the check that ran during
        // restart, so the policy state can be read straight after it.
        assertEquals(561, LicenseHelper.sharedInstance(activity).getPolicyState());
        assertTrue(activity.isAppDisabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.android_license), shadowOf(dialog).getTitle());
        assertEquals(String.format(activity.getString(R.string.android_license_denied_body),
                CoreActivity.getAppName()), shadowOf(dialog).getMessage());
        // Because the dialog is not cancelable and its negative and neutral buttons are hidden,
        // the positive button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        // A second start while the dialog shows stacks no second dialog.
        restart(run);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Idling after the click lets any work it posted run before the started intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The started intent views a details page for this package, and the click also leaves the
        // activity finishing.
        assertTrue(page.getDataString().endsWith("details?id=" + activity.getPackageName()));
        assertTrue(activity.isFinishing());
        GlowBurstRun.finish(run);
    }
}
