/*
 * Test helpers that start the app as the launcher would. launch builds SplashActivity from a MAIN
 * and LAUNCHER intent. startMain stores consent first so the splash goes straight on to
 * SDLActivity. pressBack delivers a Back key through the window's view root. idle advances the
 * main looper's clock, running tasks that fall due.
 */
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewRootImpl;

import org.libsdl.app.Other.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.time.Duration;

/** Starts the app as the launcher does, for the tests. */
public final class TestApp {
    private TestApp() {
    }

    public static SplashActivity launch() {
        // App statics outlive a test in Robolectric; a new process starts with the panel hidden.
        AppConfig.isWebShown = false;
        // Robolectric takes the manifest from aapt v1, which drops this API 33 attribute; the
        // system would apply it.
        try {
            // Reads the manifest by a path relative to the working directory, so the tests must
            // run from the module root; a read failure is rethrown unchecked.
            ShadowApplication.setEnableOnBackInvokedCallback(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")))
                    .contains("android:enableOnBackInvokedCallback=\"true\""));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** A launch with consent already given, through to the main screen it starts. */
    public static SDLActivity startMain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0)
                .edit().putInt("privacy_agreed", 1).commit();
        // The splash only records the main-screen intent, so the main screen is built from that
        // intent.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        return Robolectric.buildActivity(SDLActivity.class, next).setup().get();
    }

    /** A Back key press as the system delivers it to the focused window. */
    public static void pressBack(Activity activity) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // Gives the window focus, as the system does before sending keys to it.
        root.windowFocusChanged(true);
        long now = SystemClock.uptimeMillis();
        // A down and up pair with the same timestamps makes one Back press.
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        idle(10);
    }

    public static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms, running every task due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
