package com.zenvira.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests. The result of a request arrives in the activity's
 * onRequestPermissionsResult with the given request code.
 */
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    public static boolean hasPermission(Context context, String permission) {

        if (context == null) return false;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same as the string form; a resource id of 0 means no title or no message.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode,
                                         int titleRes, int messageRes) {

        if (activity == null) return;
        String title = (titleRes != 0) ? activity.getString(titleRes) : null;
        String message = (messageRes != 0) ? activity.getString(messageRes) : null;
        requestPermission(activity, permission, requestCode, title, message);
    }

    /**
     * Where Android says a rationale is due and there is a title or message, they are shown in a
     * dialog first and the request follows when it is dismissed.
     */
    public static void requestPermission(final Activity activity, final String permission,
                                         final int requestCode, String title, String message) {

        if (activity == null) return;
        boolean hasText = (title != null && title.length() > 0) || (message != null && message.length() > 0);
        if (hasText && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Log.d(TAG, "Showing rationale for " + permission);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (title != null && title.length() > 0) builder.setTitle(title);
            if (message != null && message.length() > 0) builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
                }
            });
            builder.show();
            return;
        }
        Log.d(TAG, "Requesting " + permission + " with code " + requestCode);
        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    }
}
