/*
 * Holds process-wide static state: the main activity, display metrics and insets, the system bar
 * flags, the web panel, theme and consent flags, and a debug text buffer, plus helpers for running
 * work on the main thread. SDLActivity sets sdlActivity, realMetrics and isLight in onCreate, and
 * it flips isWebShown as the panel slides. Only isWebShown is volatile, so the other fields have
 * no cross-thread visibility guarantee.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

/**
 * Static app state shared by the activities, the web panel, the video view and the logger, and
 * the few helpers they all use.
 */
public class AppConfig {

    /**
     * Base address of the market pages; page names are appended to it, so it ends in '/'.
     */
    public static final String ASKLINK_MARKET = "https://www.appvendor.example/market/";

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, whichever
     * thread posted it.
     */
    public static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * SDLActivity.onCreate sets this to the newest instance, and onDestroy does not clear it, so
     * it keeps pointing at an activity after that activity is destroyed.
     */
    public static SDLActivity sdlActivity;

    /**
     * Whole-display size in pixels, system bars included, so a panel parked at the longer side is
     * fully off-screen.
     */
    public static DisplayMetrics realMetrics = new DisplayMetrics();
    public static Insets windowInsets = Insets.NONE;
    public static int systemUiFlags = 0;

    /**
     * Written inside a main-thread runnable by setWebViewLayoutVisible; volatile, so a read from
     * another thread sees the latest value.
     */
    public static volatile boolean isWebShown = false;
    /**
     * Set in onCreate to true unless the configuration's night-mode bits equal UI_MODE_NIGHT_YES.
     */
    public static boolean isLight = true;
    public static boolean isAgreedPrivacy = false;

    public static final StringBuilder g_dbg_text = new StringBuilder();
    public static TextView g_dbg_overlay;

    /**
     * Runs at once when already on the main thread, so callers there see the effect before they
     * return; otherwise posts.
     */
    public static void sRunOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sMainHandler.post(r);
        }
    }

    /**
     * Unlike sRunOnMain, this always posts, even on the main thread; r runs after at least ms
     * milliseconds.
     */
    public static void sRunOnMainDelay(Runnable r, long ms) {
        sMainHandler.postDelayed(r, ms);
    }

    /**
     * Swaps in a new object instead of filling the old one, so a reader holding the earlier
     * reference keeps seeing a consistent set of old values.
     */
    public static void refreshMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        realMetrics = metrics;
    }

    /**
     * The system bars' insets of the window holding view; none while it is not attached.
     */
    public static Insets getWindowInsets(Activity activity, View view) {
        WindowInsets insets = view == null ? null : view.getRootWindowInsets();
        return insets == null ? Insets.NONE : insets.getSystemWindowInsets();
    }

    /**
     * Light bars get dark icons. The flags are kept so views that set their own system UI
     * visibility (the web panel) keep the same look.
     */
    public static void setSystemBarsLightMode(boolean light, Activity activity) {
        // The whole visibility value is replaced, not or-ed in. For example, light=false gives 0,
        // which clears both light-bar flags and any other flags the decor view had, so the bars
        // get light icons.
        systemUiFlags = light ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : 0;
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }
}
