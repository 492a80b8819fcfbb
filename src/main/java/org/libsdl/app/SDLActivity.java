/*
 * Sets up the main screen. It loads the native library, publishes itself and the display metrics
 * to AppConfig, and stacks a full-screen video surface under a hidden web panel built from the
 * bridge's static background and web views. The native methods declared here hand page requests
 * (recharge, browser links, re-login) to the engine. Panel visibility always changes on the main
 * thread through setWebViewLayoutVisible, which keeps AppConfig.isWebShown in step. Results come
 * back by request code: 1001 answers a page's pending camera request, and 1102 delivers a picked
 * image to the page's file chooser callback.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.Manager.PermissionManager;
import org.libsdl.app.Manager.WebViewBridge;
import org.libsdl.app.Media.VideoSurfaceView;
import org.libsdl.app.Other.DebugLogger;

/**
 * The main screen. It loads the native engine, which draws the remote screen through the video
 * surface and opens pages in the web panel above it.
 */
public class SDLActivity extends Activity {

    static {
        // Runs when the class is first loaded, before any native method here can be called; if the
        // library is missing, the class fails to load with an UnsatisfiedLinkError.
        System.loadLibrary("main");
    }

    /**
     * Bound by name to a function in the loaded native library, as are the two declarations below.
     */
    public static native void nativeHandleRecharge(String transactionId, int payType);

    public static native void nativeOpenBrowserUrl(String param);

    public static native void nativeAppReLogin(String url);

    public PermissionManager permManager;
    public WebViewBridge webViewBridge;
    public VideoSurfaceView videoSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so AppConfig.sdlActivity already points here for every later step and for the
        // views built below.
        AppConfig.sdlActivity = this;
        // Read before the panel can be shown, because setWebViewLayoutVisible takes its off-screen
        // offset from these metrics.
        AppConfig.refreshMetrics(this);
        // For example, a uiMode whose night bits are UI_MODE_NIGHT_YES gives isLight false, while
        // NIGHT_NO or undefined gives true.
        AppConfig.isLight = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
        DebugLogger.Init();
        permManager = new PermissionManager(this);

        // The video surface is added first, so the web panel lies above it.
        RelativeLayout root = new RelativeLayout(this);
        videoSurfaceView = new VideoSurfaceView(this);
        root.addView(videoSurfaceView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        webViewBridge = new WebViewBridge(this);
        // A new layout is made for each activity, but bgView and webView are static, which is why
        // they go through addDetached.
        webViewBridge.webViewLayout = new RelativeLayout(this);
        addDetached(webViewBridge.webViewLayout, WebViewBridge.bgView);
        addDetached(webViewBridge.webViewLayout, WebViewBridge.webView);
        // The panel starts invisible at translation 0. Showing it first moves it off-screen to the
        // right and then animates it in.
        webViewBridge.webViewLayout.setVisibility(View.INVISIBLE);
        // Reset because the field is static and can still hold true from an earlier activity.
        AppConfig.isWebShown = false;
        root.addView(webViewBridge.webViewLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * The bridge's views are static and outlive an activity, so they may still sit in the layout
     * of an earlier one.
     */
    private static void addDetached(ViewGroup parent, View child) {
        // A view can have only one parent, and adding one that is still attached elsewhere throws
        // IllegalStateException, so it is removed from its old parent first.
        if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
        parent.addView(child, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        // Only the logger is closed; the static bridge views and AppConfig.sdlActivity are left as
        // they are.
        DebugLogger.Close();
        super.onDestroy();
    }

    public void hideWebView() {
        setWebViewLayoutVisible(false);
    }

    /**
     * Slides the web panel in from the right, or out again, as SplashActivity does with its page
     * panel; a hidden panel's page is blanked.
     */
    public void setWebViewLayoutVisible(boolean show) {
        AppConfig.sRunOnMain(() -> {
            Log.i("J-SDL", "setWebViewLayoutVisible: webview=" + show);
            AppConfig.isWebShown = show;
            View layout = webViewBridge.webViewLayout;
            // The longer display side is used so the panel sits off-screen in either orientation.
            // For example, a 1080x2400 display gives W=2400 even in portrait.
            float W = Math.max(AppConfig.realMetrics.widthPixels, AppConfig.realMetrics.heightPixels);
            // Cancelling drops a running slide without running its end action, so a hide started
            // just before a show cannot blank the page or hide the panel after it reappears.
            layout.animate().cancel();
            if (show) {
                // Made visible at once so the slide can be seen; isWebShown is already true before
                // the animation ends.
                layout.setVisibility(View.VISIBLE);
                layout.setTranslationX(W);
                layout.animate().translationX(0f).setDuration(400).start();
            } else {
                // The page is blanked and the panel hidden only once the slide has finished, so
                // the page stays on screen while it moves out.
                layout.animate().translationX(W).setDuration(400).withEndAction(() -> {
                    WebViewBridge.webView.loadUrl("about:blank");
                    layout.setVisibility(View.INVISIBLE);
                }).start();
            }
        });
    }

    public boolean checkSinglePermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the system for the permissions not held yet. Returns 1 when all are held, 0 when the
     * system prompt was asked for, and -1 when a permission that was asked for before is still
     * denied and the system offers no prompt for it any more.
     */
    public int RequestSystemPermissions(List<String> permissions, int requestCode) {
        // The perm_asked_ flags live in this preferences file and are never cleared here, so once
        // set they stay set.
        SharedPreferences prefs = getSharedPreferences("user_settings", MODE_PRIVATE);
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSinglePermission(permission)) continue;
            // The system answers "no rationale" both before the first request and after "don't
            // ask again", so only the second case is told apart by the stored flag.
            if (prefs.getBoolean("perm_asked_" + permission, false)
                    && !shouldShowRequestPermissionRationale(permission)) return -1;
            missing.add(permission);
        }
        // Also reached with an empty list, which returns 1 without any prompt.
        if (missing.isEmpty()) return 1;
        SharedPreferences.Editor editor = prefs.edit();
        // Marked as asked before the prompt is shown; apply() writes to disk in the background,
        // but these preferences see the flag at once.
        for (String permission : missing) editor.putBoolean("perm_asked_" + permission, true);
        editor.apply();
        // The system's answer arrives in onRequestPermissionsResult with the same requestCode.
        requestPermissions(missing.toArray(new String[0]), requestCode);
        return 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a page's pending camera request is handled here; any other result stops after
        // super.
        PermissionRequest request = WebViewBridge.pendingFaceAuthPerReq;
        // For any other code, the pending request is left in place.
        if (requestCode != 1001 || request == null) return;
        // Cleared before answering, so the same request cannot be granted or denied twice.
        WebViewBridge.pendingFaceAuthPerReq = null;
        // The page's camera request gets the system's answer.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Grants every resource the page asked for. Only grantResults[0] is checked, so when
            // several permissions were requested, the first one decides.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page's file chooser gets the picked image, or null when the pick was cancelled.
        if (requestCode == 1102 && webViewBridge.mFilePathCallback != null) {
            // A cancelled pick, and an OK result with no data, both give null.
            Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
            webViewBridge.mFilePathCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
            // Cleared after one answer, since a WebView file chooser callback takes exactly one
            // value.
            webViewBridge.mFilePathCallback = null;
        }
    }

    /**
     * A dialog whose Cancel and Confirm buttons run onCancel and onConfirm.
     *
     * @param showCheckbox shows checkboxText as a checkbox; while it is unticked Confirm is disabled
     * @param checked      the checkbox starts ticked
     * @param cancelable   Back or a touch outside closes the dialog, which counts as Cancel
     */
    public void showPermissionDialog(boolean showCheckbox, boolean checked, boolean cancelable,
                                     String title, String message, String checkboxText,
                                     String cancelText, String confirmText,
                                     Runnable onCancel, Runnable onConfirm) {
        // Runs at once on the main thread and is posted otherwise, so the dialog can appear after
        // this method has returned.
        AppConfig.sRunOnMain(() -> {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(checkboxText);
            checkBox.setChecked(checked);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setOnCancelListener(dialog -> onCancel.run())
                    .setNegativeButton(cancelText, (dialog, which) -> onCancel.run())
                    .setPositiveButton(confirmText, (dialog, which) -> onConfirm.run());
            if (showCheckbox) builder.setView(checkBox);
            // The dialog's buttons exist only after show(), so Confirm is looked up afterwards;
            // checked=false leaves it disabled until the box is ticked.
            AlertDialog dialog = builder.show();
            if (showCheckbox) {
                Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                confirm.setEnabled(checked);
                checkBox.setOnCheckedChangeListener((box, on) -> confirm.setEnabled(on));
            }
        });
    }
}
