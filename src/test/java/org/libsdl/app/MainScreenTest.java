/*
 * Drives the main screen under Robolectric. Each test starts SDLActivity through
 * TestApp.startMain, then plays the page's side by calling the WebView's client, its chrome client
 * and its javascript interface named android directly. Effects are read back from shadows: started
 * intents, requested permissions, dialogs, loaded or evaluated URLs, and log lines under the
 * ENGINE tag that record what was handed to the engine. Because the bridge's views and AppConfig
 * are static, start() fetches them again from each new activity, and a test that restarts the
 * activity must fetch web again.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.Manager.WebViewBridge;
import org.libsdl.app.Other.LocalizedStrings;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen as the app starts it, with the page side played through its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SDLActivity main;
    private WebView web;
    private View panel;

    @Before
    public void start() {
        main = TestApp.startMain();
        // Read from the static field after startMain, since each new activity places the shared
        // webView in its own panel.
        web = WebViewBridge.webView;
        panel = main.webViewBridge.webViewLayout;
    }

    /** A call of the page's script on the `android` object. */
    private Object page(String method, String... args) throws Exception {
        // This is the object the page sees as window.android. Its methods are found by reflection
        // with one String parameter per argument, so page("getUserInfo") looks up a no-argument
        // method and page("backToApp", "") a one-String method.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Needed because a public method of a class that is not public still fails with
        // IllegalAccessException when invoked reflectively.
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    private void pageStarts(String url) {
        // Only the client callback is fired; no real load happens. idle(500) then lets the 400 ms
        // slide finish, so the panel's visibility is final.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        TestApp.idle(500);
    }

    private static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        // Each ENGINE log line stands for one call into the engine, in call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENGINE")) calls.add(item.msg);
        return calls;
    }

    private void assertPanelShown(boolean shown) {
        assertEquals(shown, AppConfig.isWebShown);
        // Checks the flag and the view together: the flag changes at once, but the view is hidden
        // only when the slide ends.
        assertEquals(shown ? View.VISIBLE : View.INVISIBLE, panel.getVisibility());
    }

    private void assertSettingsOpened() {
        // Takes the next unread intent from the queue, so any intent started earlier and not yet
        // read would be returned first.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.asklink.business"), settings.getData());
    }

    @Test
    public void startFillsAppConfigAndHoldsVideoSurfaceUnderHiddenWebPanel() {
        assertSame(main, AppConfig.sdlActivity);
        assertTrue(AppConfig.realMetrics.widthPixels > 0);
        ViewGroup root = (ViewGroup) panel.getParent();
        assertSame(root, main.videoSurfaceView.getParent());
        // A higher child index is drawn later, so the panel lies above the video.
        assertTrue(root.indexOfChild(panel) > root.indexOfChild(main.videoSurfaceView));
        assertSame(panel, web.getParent());
        assertSame(panel, WebViewBridge.bgView.getParent());
        assertPanelShown(false);
    }

    @Test
    public void loadingPageShowsPanel_blankBackToAppAndMyDeviceHideIt() throws Exception {
        // Starting a market page slides the panel in to translation 0; starting about:blank hides
        // it again.
        pageStarts("https://www.appvendor.example/market/home");
        assertPanelShown(true);
        assertEquals(0f, panel.getTranslationX(), 0f);
        pageStarts("about:blank");
        assertPanelShown(false);

        pageStarts("https://www.appvendor.example/market/home");
        page("backToApp", "");
        TestApp.idle(500);
        assertPanelShown(false);
        // Hiding blanks the page at the end of the slide, which is why the last loaded URL is
        // about:blank.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        pageStarts("https://www.appvendor.example/market/home");
        page("handleMyDevice", "{}");
        TestApp.idle(500);
        assertPanelShown(false);
    }

    /** The user follows a link on the loaded page. */
    private boolean follow(String url) {
        // A minimal request for a main-frame GET with a user gesture. A return of true means the
        // client handled the URL itself.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void linksStayInThePanel_otherOriginsGoToBrowser_promptsAnswered_sslErrorsCancel() {
        web.loadUrl("https://www.appvendor.example/market/home");
        // A link on the same host is loaded by the client in the panel and reported as handled.
        assertTrue(follow("https://www.appvendor.example/next"));
        assertEquals("https://www.appvendor.example/next", shadowOf(web).getLastLoadedUrl());
        // A link to another host leaves the panel's URL unchanged and goes out as an ACTION_VIEW
        // intent.
        assertTrue(follow("https://other.example/page"));
        assertEquals("https://www.appvendor.example/next", shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/page"), browser.getData());

        android.webkit.JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        // The prompt is answered by cancelling it, and onJsPrompt returns true to show it handled
        // the prompt.
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, "https://www.appvendor.example/next", "name?", "", prompt));
        assertTrue(shadowOf(prompt).wasCancelled());

        boolean[] cancelled = {false};
        // Overrides cancel to record the call; an untrusted certificate has to end in cancel.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://www.appvendor.example/"));
        assertTrue(cancelled[0]);
    }

    @Test
    public void pageQueriesAnswerUserInfoDarkModeAndCameraPermission() throws Exception {
        // userInfo is a static string that the page reads back unchanged.
        WebViewBridge.userInfo = "{\"uid\":7}";
        assertEquals("{\"uid\":7}", page("getUserInfo"));
        // The default test configuration is not night mode, so the page is told dark mode is off.
        assertEquals(false, page("getDarkModel"));
        assertEquals(false, page("checkAppCameraPermission"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, page("checkAppCameraPermission"));

        // The night qualifier applies only to activities started after it, hence the restart and
        // the fresh web reference.
        RuntimeEnvironment.setQualifiers("+night");
        main = TestApp.startMain();
        web = WebViewBridge.webView;
        assertEquals(true, page("getDarkModel"));
    }

    @Test
    public void rechargeTellsEngineAndSendsPageToPaymentResult() throws Exception {
        // Traced by the asserts below: payType 2 reaches the engine as payType=1 and payType 3 as
        // 0, while payType 5 and text that is not JSON make no engine call, so the count stays at
        // 2.
        page("handleRecharge", "{\"transactionId\":\"T1\",\"gamePrice\":\"6\",\"payType\":2}");
        assertEquals(Arrays.asList("handleRecharge payType=1: T1"), engineCalls());
        // The engine stand-in answers every recharge as not paid (status 0).
        assertEquals("window.location.href = '" + AppConfig.ASKLINK_MARKET + "purchaseBeans?gamePrice=6&payStatus=0';",
                shadowOf(web).getLastEvaluatedJavascript());
        // After the redirect, the bridge's static gamePrice holds "-1".
        assertEquals("-1", WebViewBridge.gamePrice);

        page("handleRecharge", "{\"transactionId\":\"T2\",\"gamePrice\":\"30\",\"payType\":3}");
        assertEquals("handleRecharge payType=0: T2", engineCalls().get(1));

        page("handleRecharge", "{\"transactionId\":\"T3\",\"gamePrice\":\"6\",\"payType\":5}");
        page("handleRecharge", "not json");
        assertEquals(2, engineCalls().size());
    }

    /** A page's request for the camera, as the WebView hands it to the chrome client. */
    private static final class CameraRequest extends PermissionRequest {
        /**
         * Records what the chrome client did with the request, for the asserts.
         */
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://www.appvendor.example/");
        }

        @Override
        public String[] getResources() {
            return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    private CameraRequest pageAsksForCamera() {
        CameraRequest request = new CameraRequest();
        // idle(10) runs anything the chrome client posted before the request is inspected.
        shadowOf(web).getWebChromeClient().onPermissionRequest(request);
        TestApp.idle(10);
        return request;
    }

    @Test
    public void pageCameraRequestIsGrantedWhenHeld_elseAskedAndAnswered() {
        CameraRequest asked = pageAsksForCamera();
        // Without the camera permission, the client asks the system with code 1001, the code
        // onRequestPermissionsResult handles.
        ShadowActivity.PermissionsRequest system = shadowOf(main).getLastRequestedPermission();
        assertEquals(1001, system.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, system.requestedPermissions);
        main.onRequestPermissionsResult(1001, system.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(asked.getResources(), asked.granted);
        // The pending request is cleared once it has been answered.
        assertNull(WebViewBridge.pendingFaceAuthPerReq);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission held, the request is granted straight away, with no system prompt.
        CameraRequest held = pageAsksForCamera();
        assertArrayEquals(held.getResources(), held.granted);
    }

    @Test
    public void whenSystemWillNotAsk_dialogCancelDeniesAndGoesBack_settingsOpensAppSettings() {
        // The engine chooses the text language of the main screen.
        LocalizedStrings.setLanguageConfig("en");
        // A denied system answer denies the page's camera request.
        CameraRequest first = pageAsksForCamera();
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(first.denied);

        // The identity check page was opened from another page of the panel.
        shadowOf(web).pushEntryToHistory("https://www.appvendor.example/market/home");
        shadowOf(web).pushEntryToHistory("https://www.appvendor.example/market/verify");
        // This time no system prompt is made, and the test expects the permission dialog instead.
        CameraRequest second = pageAsksForCamera();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Permission required", shadowOf(dialog).getTitle().toString());
        // Cancel denies the page's request and moves the WebView back one history entry, off the
        // verify page.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle(300);
        assertTrue(second.denied);
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        pageAsksForCamera();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Cleared first, so the settings intent is the next one read.
        shadowOf(main).clearNextStartedActivities();
        // Confirm, labelled Settings, opens the app's details screen in system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(10);
        assertSettingsOpened();
    }

    @Test
    public void fileChooserOpensImagePickerAndHandsPickedImageToPage() {
        List<Object> received = new ArrayList<>();
        // received::add plays the page's ValueCallback, and the chooser params are passed as null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, received::add, null);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1102, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        // receiveResult routes the result to onActivityResult with code 1102, the code the picker
        // was started with.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, (Uri[]) received.get(0));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, received::add, null);
        picker = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled pick still calls the callback, with null.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void browserReLoginAndSettingsRequestsFromPage() throws Exception {
        page("openBrowserUrl", "{\"url\":\"https://www.appvendor.example/help\"}");
        page("appReLogin", "{\"url\":\"https://www.appvendor.example/login\"}");
        // Neither an empty URL nor about:blank is handed to the engine, so only two calls are
        // logged.
        page("appReLogin", "{\"url\":\"\"}");
        page("appReLogin", "{\"url\":\"about:blank\"}");
        assertEquals(Arrays.asList("openBrowserUrl: {\"url\":\"https://www.appvendor.example/help\"}",
                "appReLogin: https://www.appvendor.example/login"), engineCalls());

        pageStarts("https://www.appvendor.example/market/home");
        // Opening app settings from the page also slides the panel out.
        page("openAppSettings");
        TestApp.idle(500);
        assertPanelShown(false);
        assertSettingsOpened();
    }
}
