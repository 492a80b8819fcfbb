/*
 * Wraps an activity to launch a system settings screen for the app's own package, passing a
 * package: URI built from the activity's package name.
 */
package org.libsdl.app.Manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the system settings screens that a denied permission can only be granted from.
 */
public class PermissionManager {

    private final Activity activity;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the settings screen named by action (e.g. Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
     * for this app's package.
     */
    public void openSettings(String action) {
        Log.i("J-PRM", "openSettings: " + action);
        Intent intent = new Intent(action, Uri.fromParts("package", activity.getPackageName(), null));
        // NEW_TASK lets the settings screen start in a task of its own instead of being pushed
        // onto this activity's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
