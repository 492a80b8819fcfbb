/*
 * Coordinates a single scanner screen between a caller and ScannerActivity through static state
 * guarded by one lock. open hands out a fresh session id and launches the activity on the UI
 * thread with that id as an intent extra. bind, recordText, unbind and markClosed take that id and
 * ignore any stale one, so a leftover activity from an earlier session cannot change the current
 * state. Callers poll getText and wantClose, and close ends the session from the owner's side.
 */
package org.libsdl.app.Scanner;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

public final class AndroidQRCodeScannerBridge {
    static final String EXTRA_SESSION_ID = "com.asklink.qrscanner.SESSION_ID";

    private static final Object lock = new Object();

    private static String latestText = "";
    private static boolean wantClose;
    private static boolean closeRequested;
    /**
     * Zero means no live session; ids start at 1 so a real session never looks cleared.
     */
    private static int activeSessionId;
    private static int nextSessionId = 1;
    /**
     * Held weakly so the bridge does not keep a finished activity reachable.
     */
    private static WeakReference<ScannerActivity> currentActivity = new WeakReference<>(null);

    private AndroidQRCodeScannerBridge() {
        // Prevent instantiation
    }

    public static void open(Activity activity) {
        // A null activity is treated like close: the session is ended and nothing is launched.
        if (activity == null) {
            synchronized (lock) {
                wantClose = true;
                closeRequested = true;
                activeSessionId = 0;
                currentActivity = new WeakReference<>(null);
            }
            return;
        }

        final int sessionId;
        synchronized (lock) {
            sessionId = nextSessionId++;
            activeSessionId = sessionId;
            latestText = "";
            wantClose = false;
            closeRequested = false;
            currentActivity = new WeakReference<>(null);
        }

        activity.runOnUiThread(() -> {
            synchronized (lock) {
                // A close or newer open between scheduling and running cancels this launch, e.g.
                // open takes id 3, close sets the active id to 0, and the check 0 != 3 returns
                // early.
                if (closeRequested || activeSessionId != sessionId) {
                    return;
                }
            }

            final Intent intent = new Intent(activity, ScannerActivity.class);
            intent.putExtra(EXTRA_SESSION_ID, sessionId);
            activity.startActivity(intent);
            // Remove transition animation
            activity.overridePendingTransition(0, 0);
        });
    }

    public static void close() {
        ScannerActivity activityToClose;

        synchronized (lock) {
            wantClose = true;
            closeRequested = true;
            activeSessionId = 0;
            activityToClose = currentActivity.get();
            currentActivity = new WeakReference<>(null);
        }

        // Finishing runs outside the lock, on the activity's own UI thread.
        if (activityToClose != null) {
            activityToClose.runOnUiThread(activityToClose::finishFromOwner);
        }
    }

    public static String getText() {
        synchronized (lock) {
            return latestText;
        }
    }

    public static boolean wantClose() {
        synchronized (lock) {
            return wantClose;
        }
    }

    public static void clearText() {
        synchronized (lock) {
            latestText = "";
        }
    }

    static boolean bind(int sessionId, ScannerActivity activity) {
        synchronized (lock) {
            // Zero is rejected because it is the value left after close or markClosed.
            if (sessionId == 0 || sessionId != activeSessionId || closeRequested) {
                return false;
            }

            currentActivity = new WeakReference<>(activity);
            return true;
        }
    }

    static void unbind(int sessionId, ScannerActivity activity) {
        synchronized (lock) {
            final ScannerActivity boundActivity = currentActivity.get();
            // Only the currently bound activity can clear the binding, so a late unbind from an
            // old activity leaves a newer one attached.
            if (sessionId == activeSessionId && boundActivity == activity) {
                currentActivity = new WeakReference<>(null);
            }
        }
    }

    static boolean recordText(int sessionId, String text) {
        // Null or empty results are dropped, so an empty latestText always means nothing has been
        // recorded.
        if (text == null || text.isEmpty()) {
            return false;
        }

        synchronized (lock) {
            if (sessionId != activeSessionId || closeRequested) {
                return false;
            }

            latestText = text;
            return true;
        }
    }

    static void markClosed(int sessionId) {
        synchronized (lock) {
            // A stale session's close must not set wantClose for the live one.
            if (sessionId != activeSessionId) {
                return;
            }

            wantClose = true;
            closeRequested = true;
            activeSessionId = 0;
            currentActivity = new WeakReference<>(null);
        }
    }
}
