/*
 * Prints the view tree of the starting screens, so a run shows what a user would see without
 * asserting anything. freshInstall launches through TestApp.launch, prints the first screen, calls
 * TestApp.idle(1000) and prints the same activity again. consentGiven prints the main screen as
 * TestApp.startMain opens it. Both walk the content view depth first through print.
 */
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, as README gives it (the normal test run skips this class):
 * mvn -q test -Dtest=AppStart#freshInstall   the launcher on a fresh install, before and after the splash
 * mvn -q test -Dtest=AppStart#consentGiven   a later launch, through to the main screen
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void freshInstall() {
        Activity splash = TestApp.launch();
        show("at start", splash);
        TestApp.idle(1000);
        show("after 1 s", splash);
    }

    @Test
    public void consentGiven() {
        show("started by the launcher", TestApp.startMain());
    }

    private static void show(String when, Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ", " + when + " ==");
        print(activity.findViewById(android.R.id.content), "");
    }

    /** Each view with its id, text or image; a hidden view's children are left out. */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Views without an id report NO_ID (-1); only positive ids are looked up as resource entry
        // names.
        if (view.getId() > 0) line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        // Hidden covers both INVISIBLE and GONE.
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        } else if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Robolectric's drawable shadow records the resource id the drawable was created from,
            // and that id is turned back into its entry name.
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            line.append(" image ").append(view.getResources().getResourceEntryName(image));
        }
        System.out.println(line);
        // Each level down adds two spaces of indent to the child's line.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
