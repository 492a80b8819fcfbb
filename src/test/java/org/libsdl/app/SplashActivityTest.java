/*
 * Checks the consent splash screen. The logo follows the system language. The consent dialog is
 * hidden at launch and visible after a delay. Agreeing stores privacy_agreed = 1 in the
 * "user_settings" preferences, starts SDLActivity and finishes, and later launches go straight on.
 * Disagree and Back bring the home screen forward without finishing, and the link phrases open
 * their pages in an in-app WebView panel.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.asklink.business.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.Other.SplashActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    private static int logo(SplashActivity splash) {
        // The drawable resource the logo ImageView was created from.
        return shadowOf(((ImageView) splash.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void agreeStoresConsentAndOpensMainScreen_laterLaunchGoesStraightOn() {
        SplashActivity splash = TestApp.launch();
        assertEquals(R.drawable.logo_en, logo(splash));
        // The dialog stays hidden at launch and appears only once the clock has moved on.
        assertEquals(View.GONE, splash.findViewById(R.id.dialog_layout).getVisibility());

        TestApp.idle(1000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.dialog_layout).getVisibility());
        assertEquals("User Agreement & Privacy Policy", text(splash, R.id.tv_title));
        assertEquals("Disagree and exit", text(splash, R.id.btn_disagree));
        assertEquals("Agree and continue", text(splash, R.id.btn_agree));

        splash.findViewById(R.id.btn_agree).performClick();
        // Mode 0 is private app preferences; the stored 1 is what later launches check.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("user_settings", 0)
                .getInt("privacy_agreed", 0));
        assertEquals(SDLActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With consent stored, a new launch starts the main screen and finishes without a dialog.
        SplashActivity again = TestApp.launch();
        assertEquals(SDLActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void reopenedFromRecentsWithoutConsentStillShowsDialog() {
        // A launch from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, yet without consent
        // it still starts nothing and shows the dialog.
        Intent recents = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, recents).setup().get();
        TestApp.idle(1000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.dialog_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseSystemShowsChineseLogoAndDialog() {
        SplashActivity splash = TestApp.launch();
        assertEquals(R.drawable.logo_cn, logo(splash));
        TestApp.idle(1000);
        assertEquals("用户协议与隐私政策", text(splash, R.id.tv_title));
    }

    private static void assertHomeBroughtForward(SplashActivity splash) {
        // The home intent is ACTION_MAIN with CATEGORY_HOME, and the splash stays alive behind it.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void disagreeAndBackBringHomeForward_backClosesAnOpenPageFirst() {
        SplashActivity splash = TestApp.launch();
        TestApp.idle(1000);
        splash.findViewById(R.id.btn_disagree).performClick();
        assertHomeBroughtForward(splash);

        TestApp.pressBack(splash);
        assertHomeBroughtForward(splash);

        // With the page panel open, Back only hides the panel and starts nothing.
        clickLink(splash, 0);
        TestApp.idle(500);
        TestApp.pressBack(splash);
        TestApp.idle(500);
        assertFalse(AppConfig.isWebShown);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /** Taps the index-th link phrase of the consent text, as LinkMovementMethod does. */
    private static void clickLink(SplashActivity splash, int index) {
        TextView content = splash.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // Index 0 opens the user agreement and index 1 the privacy policy, as the assertions below
        // expect.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        spans[index].onClick(content);
        // A real WebView reports the page start to its client.
        WebView web = splash.webView;
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
    }

    @Test
    public void linkPhrasesOpenTheirPagesInThePanel_backButtonHidesAndBlanksIt() {
        SplashActivity splash = TestApp.launch();
        TestApp.idle(1000);
        View panel = splash.findViewById(R.id.protocol_layout);

        clickLink(splash, 0);
        // The link loads the English terms page and titles the panel.
        assertEquals("https://www.appvendor.example/en/terms-of-use", shadowOf(splash.webView).getLastLoadedUrl());
        assertEquals("User Agreement", text(splash, R.id.protocol_title));
        TestApp.idle(500);
        // After the slide the page flag is set, and translationX 0 shows the panel fully in place.
        assertTrue(AppConfig.isWebShown);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(0f, panel.getTranslationX(), 0f);

        splash.findViewById(R.id.btn_webview_back).performClick();
        TestApp.idle(500);
        assertFalse(AppConfig.isWebShown);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Hiding also loads about:blank so the old page is not kept.
        assertEquals("about:blank", shadowOf(splash.webView).getLastLoadedUrl());

        clickLink(splash, 1);
        assertEquals("https://www.appvendor.example/en/privacy-policy", shadowOf(splash.webView).getLastLoadedUrl());
        assertEquals("Privacy Policy", text(splash, R.id.protocol_title));
    }
}
