/*
 * Gates app start behind a consent dialog and hands off to SDLActivity, finishing itself, once
 * consent is stored as privacy_agreed = 1 in the user_settings preferences. Until then it shows a
 * localized dialog whose two clickable phrases load the terms and privacy pages into an in-app
 * WebView, which slides in from the right edge. AppConfig.isWebShown is the flag shared across the
 * parts. Page loads set it through setWebViewLayoutVisible. Both back paths read it to choose
 * between closing the page panel and going to the home screen: the callback on Android 13+ and key
 * events below that. Agree stores consent and launches; disagree only sends the app to the
 * background.
 */
package org.libsdl.app.Other;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;

import com.asklink.business.R;

import org.libsdl.app.AppConfig;
import org.libsdl.app.SDLActivity;

public class SplashActivity extends Activity {

    /**
     * Fill-parent params used when webView is added into webview_layout, so it fills that
     * container in both directions.
     */
    public RelativeLayout.LayoutParams params = null;
    /**
     * The panel that slides in and out; it is set in setWebView and cleared in launchSDL.
     */
    public RelativeLayout webViewLayout = null;
    /**
     * Created in onCreate before the content view is set and attached in the delayed block;
     * launchSDL destroys it and nulls it.
     */
    public WebView webView = null;
    /**
     * Registered only on Android 13+ and kept so launchSDL can unregister it.
     */
    private OnBackInvokedCallback backCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("user_settings", MODE_PRIVATE);
        // Any stored value other than 1, including a missing key, counts as no consent.
        boolean agree = prefs.getInt("privacy_agreed", 0) == 1;
        AppConfig.isAgreedPrivacy = agree;

        // Only consent skips the dialog: a second instance or a start from recents without it
        // still shows the dialog.
        if (agree) {
            launchSDL();
            return;
        }

        InitEventBindings();

        String cfg = prefs.getString("language_config", null);
        // Without a stored language choice, the system language selects the config.
        if (cfg == null || cfg.isEmpty()) cfg = LocalizedStrings.LANGS[LocalizedStrings.systemLangIndex()];
        LocalizedStrings.setLanguageConfig(cfg);

        // The WebView fills webview_layout in both directions.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView = new WebView(this);
        AppConfig.refreshMetrics(this);
        AppConfig.setSystemBarsLightMode(true, this);

        setContentView(R.layout.splash_layout);

        ImageView logo = findViewById(R.id.logo);
        logo.setImageResource(LocalizedStrings.LANGUAGE_CONFIG == 0 ? R.drawable.logo_cn : R.drawable.logo_en);

        AppConfig.windowInsets = AppConfig.getWindowInsets(this, findViewById(android.R.id.content));

        // The dialog appears after a one-second delay, and consent is re-read from
        // AppConfig.isAgreedPrivacy at that point, so the dialog is skipped if the flag became
        // true meanwhile.
        AppConfig.sRunOnMainDelay(() -> {
            if (AppConfig.isAgreedPrivacy) {
                launchSDL();
            } else {
                setDialog();

                // Must run before the dialog's links can be tapped, because their spans load pages
                // into webView and the panel animates webViewLayout.
                setWebView();
                RelativeLayout webview_layout = findViewById(R.id.webview_layout);
                webview_layout.addView(webView, params);

                //弹出框的两个按钮
                Button agreeButton = findViewById(R.id.btn_agree);
                Button disagreeButton = findViewById(R.id.btn_disagree);
                //加载网页界面的返回按钮
                ImageButton backButton = findViewById(R.id.btn_webview_back);
                // Hiding slides the panel off and then loads about:blank to drop the page.
                backButton.setOnClickListener(v -> setWebViewLayoutVisible(false));

                agreeButton.setOnClickListener(v -> {
                    // apply saves in the background, and launchSDL follows at once without waiting
                    // for the write.
                    prefs.edit().putInt("privacy_agreed", 1).apply();
                    launchSDL();
                });
                disagreeButton.setOnClickListener(v -> backToHome());
            }
        }, 1000);
    }

    /**
     * Slides the page panel in or out, always on the main thread. isWebShown is updated before the
     * null check, so back handling follows the request even when no panel exists yet.
     */
    public void setWebViewLayoutVisible(boolean show) {
        AppConfig.sRunOnMain(() -> {
            Log.i("J-SPL", "setWebViewLayoutVisible: webview=" + show);
            AppConfig.isWebShown = show;

            if (webViewLayout == null) return;

            // Using the longer screen side puts the panel fully off-screen in either orientation;
            // on a 1080 x 2400 display, W is 2400.
            float W = Math.max(AppConfig.realMetrics.widthPixels, AppConfig.realMetrics.heightPixels);
            // Cancelling drops a running slide together with its end action, so a hide cut short
            // by a show cannot later blank the page or make the panel invisible.
            webViewLayout.animate().cancel();

            if (show) {
                webViewLayout.setVisibility(View.VISIBLE);
                webViewLayout.setTranslationX(W);
                // The end action sets exact final values because the animation itself stops at
                // 0.99 alpha.
                webViewLayout.setAlpha(0.7f);
                webViewLayout.animate()
                        .translationX(0f)
                        .alpha(0.99f)
                        .setDuration(400)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                webViewLayout.setTranslationX(0f);
                                webViewLayout.setAlpha(1f);
                            }
                        })
                        .start();
            } else {
                // A panel already parked at W counts as hidden, so repeated hide requests do
                // nothing.
                if (webViewLayout.getTranslationX() == W) return;
                webViewLayout.animate()
                        .translationX(W)
                        .setDuration(400)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // Loading about:blank fires onPageStarted with that URL;
                                // isWebShown is already false by then, so it does not call back
                                // into a hide.
                                if (webView != null) webView.loadUrl("about:blank");
                                webViewLayout.setTranslationX(W);
                                webViewLayout.setVisibility(View.INVISIBLE);
                            }
                        })
                        .start();
            }
        });
    }

    /**
     * Sets up the WebView so that onPageStarted drives the panel. Any real URL slides the panel in
     * and about:blank slides it out, each guarded by isWebShown so a panel already in that state
     * is not animated again.
     */
    private void setWebView() {

        webViewLayout = findViewById(R.id.protocol_layout);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("J-SPL", "onPageStarted: " + url);
                if (url.equals("about:blank")) {
                    if (AppConfig.isWebShown) setWebViewLayoutVisible(false);
                } else {
                    if (!AppConfig.isWebShown) setWebViewLayoutVisible(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("J-SPL", "onPageFinished: " + url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.i("J-SPL", "onPageCommitVisible: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.i("J-SPL", "shouldOverrideUrlLoading ");
                // Every navigation, links included, is loaded again in this same WebView, and
                // returning true keeps the system from handing it to another app.
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                Log.e("J-SPL", "onReceivedError: " + webResourceError.getDescription());
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                Log.e("J-SPL", "onReceivedSslError: " + error);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                // Failures of sub-resources are ignored; only the status of the main page is
                // logged.
                if (webResourceRequest.isForMainFrame()) {
                    Log.e("J-SPL", "onReceivedHttpError: " + webResourceResponse.getStatusCode());
                }
            }
        });
    }

    /**
     * Tears down everything the dialog set up before the hand-off: all pending work on the shared
     * main handler, the Android 13+ back callback and the WebView. Each teardown step swallows its
     * own errors, so the hand-off still happens.
     */
    private void launchSDL() {
        Log.i("J-SPL", "launchSDL");
        AppConfig.sMainHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            try {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            } catch (Throwable ignored) {
            }
            backCallback = null;
        }
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.setWebViewClient(null);
                if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable ignored) {
            }
            webView = null;
        }
        webViewLayout = null;
        Intent intent = new Intent(this, SDLActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an SDLActivity already in the task instead of stacking
        // a second one, and finish removes the splash from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Only moves the task behind the home screen. The activity is not finished, so the dialog is
     * still there when the user returns.
     */
    public void backToHome() {
        Log.i("J-SPL", "backToHome");
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /**
     * Fills the dialog with localized text and turns two phrases of the message into links.
     * Precondition: splash_msg must contain splash_agreement and splash_privacy verbatim, and
     * indexOf finds only the first occurrence of each.
     */
    private void setDialog() {
        LinearLayout dialogLayout = findViewById(R.id.dialog_layout);
        dialogLayout.setVisibility(View.VISIBLE);
        TextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        tvTitle.setText(LocalizedStrings.get(LocalizedStrings.splash_title));
        Button btnDisagree = dialogLayout.findViewById(R.id.btn_disagree);
        btnDisagree.setText(LocalizedStrings.get(LocalizedStrings.btn_disagree_exit));
        Button btnAgree = dialogLayout.findViewById(R.id.btn_agree);
        btnAgree.setText(LocalizedStrings.get(LocalizedStrings.btn_agree_continue));

        // 设置内容，使协议文字可点击
        TextView tvContent = findViewById(R.id.tv_content);

        String message = LocalizedStrings.get(LocalizedStrings.splash_msg);
        String agreementText = LocalizedStrings.get(LocalizedStrings.splash_agreement);
        String privacyText = LocalizedStrings.get(LocalizedStrings.splash_privacy);
        SpannableString content = new SpannableString(message);
        int start = message.indexOf(agreementText);
        int agreementEnd = start + agreementText.length();
        // The page path uses the system language code, independent of the language config applied
        // in onCreate.
        String agreementUrl = "https://www.appvendor.example/" + LocalizedStrings.LANGS[LocalizedStrings.systemLangIndex()] + "/terms-of-use";
        NoUnderlineSpan agreementSpan = new NoUnderlineSpan(agreementUrl, ContextCompat.getColor(this, R.color.dialog_link_text), LocalizedStrings.get(LocalizedStrings.web_agreement_title));
        content.setSpan(agreementSpan, start, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = message.indexOf(privacyText);
        int privacyEnd = start + privacyText.length();
        String privacyUrl = "https://www.appvendor.example/" + LocalizedStrings.LANGS[LocalizedStrings.systemLangIndex()] + "/privacy-policy";
        NoUnderlineSpan privacySpan = new NoUnderlineSpan(privacyUrl, ContextCompat.getColor(this, R.color.dialog_link_text), LocalizedStrings.get(LocalizedStrings.web_privacy_title));
        content.setSpan(privacySpan, start, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置文本
        tvContent.setText(content);
        // LinkMovementMethod routes taps to the spans' onClick; without it the phrases would only
        // be colored.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());   //打开链接

    }


    //设置事件监听
    public void InitEventBindings() {
        if (backCallback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        backCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                Log.i("J-SDL", "onBackInvoked");
                if (AppConfig.isWebShown) {
                    ImageButton backButton = findViewById(R.id.btn_webview_back);
                    // Clicking the panel's back button reuses its listener, which slides the page
                    // out.
                    backButton.performClick();
                } else {
                    backToHome();
                }
            }
        };

        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Android 13 以下处理返回键
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return super.dispatchKeyEvent(event);
        // Only ACTION_UP of the back key is handled and consumed, so one press acts once; other
        // keys and the down event go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (AppConfig.isWebShown) {
                ImageButton backButton = findViewById(R.id.btn_webview_back);
                backButton.performClick();
            } else {
                backToHome();
            }
            return true; // true 表示消费掉事件，不让系统默认处理
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Non-static, so onClick can reach the activity's webView and views. A tap loads the page,
     * onPageStarted then slides the panel in, and the panel title is set to the page's localized
     * name.
     */
    public class NoUnderlineSpan extends ClickableSpan {
        private String url;
        private String protocolName;
        private int color;

        public NoUnderlineSpan(String url, int color, String protocol) {
            this.url = url;
            this.color = color;
            protocolName = protocol;
        }

        @Override
        public void onClick(View view) {
            webView.loadUrl(url);
            TextView titleTextView = findViewById(R.id.protocol_title);
            titleTextView.setText(protocolName);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The color is applied after the default styling so that it overrides the standard
            // link color.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setUnderlineText(false); // 设置 TextView 去掉蓝色下划线
        }
    }
}
