package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.Other.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start under Robolectric, as README gives it (not part of the normal test run):
 * mvn -q test -Dtest=AppStart#freshInstall     the launcher on a fresh install
 * mvn -q test -Dtest=AppStart#consentGiven     a later launch, consent already given
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void freshInstall() {
        Activity splash = launch();
        show("at start", splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        show("after 1 s", splash);
    }

    @Test
    public void consentGiven() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0)
                .edit().putInt("privacy_agreed", 1).commit();
        Intent next = shadowOf(launch()).getNextStartedActivity();
        System.out.println("launcher started: " + next.getComponent().getClassName());
        show("main screen", Robolectric.buildActivity(SDLActivity.class, next).setup().get());
    }

    private static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static void show(String when, Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ", " + when + " ==");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /** Each shown view, with its id and text; hidden views only by name. */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String state = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + state + (state.isEmpty() ? text : ""));
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
