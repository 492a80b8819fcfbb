/*
 * Hosts one shared WebView inside an SDLActivity and connects its pages to the app. The
 * constructor creates the WebView and a white background view only once, then applies settings and
 * clients on every call. The page reaches JSBridge through the names "android" and "Android";
 * JSBridge calls back into the activity and native code. Static fields pass state between page
 * scripts and native calls: handleRecharge stores gamePrice, and sendPaymentResult sends it back
 * to the page and then resets it. A camera request from the page is held in pendingFaceAuthPerReq
 * while the system permission is asked, and the dialog's cancel action denies it.
 */
package org.libsdl.app.Manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.AppConfig;
import org.libsdl.app.Other.LocalizedStrings;
import org.libsdl.app.SDLActivity;

public class WebViewBridge {

    /**
     * Overwritten by every constructor call, so JSBridge and the static methods always act on the
     * most recently passed activity.
     */
    public static SDLActivity activity;

    /**
     * Static and created only when null, so a later construction reuses the same WebView but sets
     * its settings, clients and script interfaces again.
     */
    public static WebView webView;
    public RelativeLayout webViewLayout;
    /**
     * Created once, white, and shared like webView.
     */
    public static View bgView; // 白色背景视图

    public static String activeUrl = "";
    /**
     * Returned as-is to pages by getUserInfo; empty until assigned.
     */
    public static String userInfo = "";
    /**
     * "-1" means no recharge is pending; handleRecharge replaces it and sendPaymentResult resets
     * it after building its URL.
     */
    public static String gamePrice = "-1";

    /**
     * Held only while the system camera permission is being asked, so the page's request can still
     * be answered later.
     */
    public static PermissionRequest pendingFaceAuthPerReq; // 待回调的权限请求对象

    /**
     * At most one chooser is pending: onShowFileChooser answers any older callback with null
     * before storing the new one.
     */
    public ValueCallback<Uri[]> mFilePathCallback; // 文件选择回调句柄

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewBridge(SDLActivity activity) {

        WebViewBridge.activity = activity;

        if (webView == null) {
            webView = new WebView(activity);
            webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // The combined flags replace the value set on the line before, letting the content lay
            // out behind the system bars.
            webView.setSystemUiVisibility(AppConfig.systemUiFlags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (bgView == null) {
            bgView = new View(activity);
            bgView.setBackgroundColor(Color.WHITE);
        }

        // Applied on every construction, including when webView was reused.
        WebSettings settings = webView.getSettings();

        /******************************** JS 执行 ********************************/

        // 启用 JavaScript
        settings.setJavaScriptEnabled(true);

        // 启用 DOM 存储（localStorage/sessionStorage）
        settings.setDomStorageEnabled(true);

        // 设置混合内容模式
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 启用文件访问
        settings.setAllowFileAccess(true);

        // 允许媒体播放自动开始
        settings.setMediaPlaybackRequiresUserGesture(false);

        // 允许脚本打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        /******************************** 缩放控制 ********************************/
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        /******************************** 加载设置 ********************************/
        // 启用 Viewport
        // 支持 meta viewport (HTML5 网页)
        settings.setLoadWithOverviewMode(true);

        // 允许网页缩放视口
        settings.setUseWideViewPort(true); 

        // 开启离屏渲染
        settings.setOffscreenPreRaster(true);

        /******************************** JS 通信 ********************************/
        // 绑定 JS 通信接口
        webView.addJavascriptInterface(new JSBridge(), "android");
        // Two names point to the same methods, so pages can call either window.android or
        // window.Android; JSBridge keeps no fields of its own, so the two instances behave alike.
        webView.addJavascriptInterface(new JSBridge(), "Android");

        /******************************** WebChromeClient ********************************/
        // 自定义 WebChromeClient 支持文件上传
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.i("J-WEB", "onPermissionRequest: " + request);
                // Only video capture is looked at; any other resource alone leads to deny at the
                // end of the loop.
                String[] resources = request.getResources();
                // 检查是否包含视频捕获权限（摄像头）
                for (String resource : resources) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        // 检查真实的摄像头权限
                        if (!activity.checkSinglePermission(Manifest.permission.CAMERA)) {
                            // Must be stored before the system request so a later answer can find
                            // it.
                            pendingFaceAuthPerReq = request;

                            // Request code 1001; a result of -1 shows the dialog that points the
                            // user to the app settings.
                            int result = activity.RequestSystemPermissions(Arrays.asList(Manifest.permission.CAMERA), 1001);
                            if (result == -1) {
                                showCameraPermissionDialog();
                            }
                        } else {
                            // 已有权限 → 直接 grant
                            AppConfig.sRunOnMain(() -> request.grant(request.getResources()));
                        }
                        // Returns after the first camera entry so the request is never both
                        // granted and denied.
                        return;
                    }
                }
                // 非摄像头权限 → 默认拒绝
                request.deny();
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.i("J-WEB", "onJsConfirm: " + message);
                // Only logs, then keeps the default confirm behaviour.
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.i("J-WEB", "onJsPrompt拦截: " + message);
                // The dialog is not shown, so the prompt is answered as cancelled; an unanswered
                // result would block the page's script.
                result.cancel();
                return true; // 拦截 prompt 弹窗
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                Log.i("J-WEB", "onShowFileChooser: 需要打开文件选择器");
                // 清理上一次的回调句柄
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                mFilePathCallback = filePathCallback;

                try {
                    // Always asks for one image from the media store, whatever accept types the
                    // page gave; 1102 is the request code the picked result comes back with.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    activity.startActivityForResult(intent, 1102);
                    // Returning true means this client now owns the callback and must answer it
                    // exactly once.
                    return true;
                } catch (Throwable e) {
                    // 打开失败 → 传递空值取消回调
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    }
                    // The callback was already answered with null, so false is returned without
                    // leaving it pending.
                    return false;
                }
            }

            /*
             * 屏蔽 WebView 控制台日志
             */
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true consumes every console message, so none reach the log.
                return true;
            }
        });


        /******************************** WebViewClient ********************************/
        // 加载监听器
        webView.setWebViewClient(new WebViewClient() {

            /**
             * 开始加载页面时回调
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("J-WEB", "onPageStarted: " + url);

                // Loading about:blank works as a close signal: it hides the web layout if shown
                // and never shows it.
                if (url.equals("about:blank")) {
                    if (AppConfig.isWebShown) {
                        activity.hideWebView();
                    }
                    return;
                }
                
                // Any other page start brings the layout up if it is hidden.
                if (!AppConfig.isWebShown) {
                    activity.setWebViewLayoutVisible(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("J-WEB", "onPageFinished: " + url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                Log.i("J-WEB", "onPageCommitVisible: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.i("J-WEB", "shouldOverrideUrlLoading ");

                // Links within the current page's origin open in this WebView; other origins
                // must not get the script bridge, so they go to the system browser.
                Uri target = request.getUrl();
                // String.valueOf turns a missing current URL into "null", which parses with no
                // scheme or authority.
                Uri current = Uri.parse(String.valueOf(view.getUrl()));
                if ((target.getScheme() + "://" + target.getAuthority()).equalsIgnoreCase(current.getScheme() + "://" + current.getAuthority())) {
                    view.loadUrl(target.toString());
                } else {
                    try {
                        // An unhandled link with no app to open it is only logged.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (Throwable e) {
                        Log.e("J-WEB", "shouldOverrideUrlLoading: no app opens " + target, e);
                    }
                }
                // Always true, so the WebView never navigates by itself; same-origin links were
                // loaded explicitly above.
                return true; // 拦截跳转
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // 网络错误处理
                Log.e("J-WEB", "onReceivedError: " + error.getDescription());
            }


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e("J-WEB", "onReceivedSslError: " + error);
                // Any certificate error cancels the load; the page is never shown over it.
                handler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Sub-resource HTTP errors are ignored; only the main document's status is logged.
                if (request.isForMainFrame()) {
                    Log.e("J-WEB", "onReceivedHttpError: " + errorResponse.getStatusCode());
                }
            }

        });


    }

    /**
     * Navigates the page to the market purchase page with the stored price and status; code is
     * only logged. Example: gamePrice "6" and status 1 give
     * "<ASKLINK_MARKET>purchaseBeans?gamePrice=6&payStatus=1". With no WebView it returns early
     * and leaves gamePrice as it was.
     */
    public static void sendPaymentResult(int status, int code) {

        if (webView == null) return;

        Log.i("J-PAY", "WebViewBridge status = " + status + ", code = " + code);

        // 构造JavaScript跳转指令
        String jsCommand;

        try {

            // URL编码参数（避免特殊字符问题）
            String encodedPrice = URLEncoder.encode(gamePrice, "UTF-8");
            String encodedStatus = URLEncoder.encode(String.valueOf(status), "UTF-8");

            String targetUrl = String.format("%spurchaseBeans?gamePrice=%s&payStatus=%s",
                    AppConfig.ASKLINK_MARKET, encodedPrice, encodedStatus);

            Log.i("J-WEB", targetUrl);

            // 构造JavaScript跳转指令
            jsCommand = "window.location.href = '" + targetUrl + "';";


        } catch (UnsupportedEncodingException e) {
            Log.e("J-PAY", "sendPaymentResult — URL 编码失败", e);
            return;
        }


        // 重置传入gamePrice
        gamePrice = "-1";


        // evaluateJavascript must run on the main thread, so it is posted there instead of being
        // run on the caller's thread.
        AppConfig.sRunOnMain(() -> {
            webView.evaluateJavascript(jsCommand, null);
        });
    }

    private static class JSBridge {

        @JavascriptInterface
        public void goToChat(String param) {
            Log.i("J-WEB", "JSBridge goToChat: " + param);
        }

        @JavascriptInterface
        public void handlePayment(String param) {
            Log.i("J-WEB", "JSBridge handlePayment: " + param);
        }

        // 返回
        @JavascriptInterface
        public void backToApp(String param) {
            Log.i("J-WEB", "JSBridge backToApp: " + param);
            // The parameter is ignored; any call simply hides the web layout.
            activity.hideWebView();
        }

        @JavascriptInterface
        public void handleRecharge(String param) {
            Log.i("J-WEB", "JSBridge handleRecharge: " + param);
            try {
                // Example: {"transactionId":"T1","gamePrice":"6","payType":2} calls
                // nativeHandleRecharge("T1", 1). A missing key gives an empty string or type 0.
                JSONObject info = new JSONObject(param);
                String transactionId = info.optString("transactionId");
                // Stored before payType is checked, so a payType other than 2 or 3 still replaces
                // the pending price without starting a recharge; a JSON error leaves it unchanged.
                gamePrice = info.optString("gamePrice");
                int payType = info.optInt("payType", 0);
                // payType 2 → 1, payType 3 → 0
                if (payType == 2) {
                    SDLActivity.nativeHandleRecharge(transactionId, 1);
                } else if (payType == 3) {
                    SDLActivity.nativeHandleRecharge(transactionId, 0);
                }


            } catch (JSONException e) {
                Log.e("J-WEB", "handleRecharge JSON 解析失败", e);
            }
        }


        // 返回用户信息
        @JavascriptInterface
        public String getUserInfo() {
            Log.i("J-WEB", "JSBridge getUserInfo: " + WebViewBridge.userInfo);
            return WebViewBridge.userInfo;
        }

        // 返回是否为深色模式
        @JavascriptInterface
        public boolean getDarkModel() {
            Log.i("J-WEB", "JSBridge getDarkModel: " + (AppConfig.isLight ? "Light" : "Dark"));
            // True means dark mode, the inverse of AppConfig.isLight.
            return !AppConfig.isLight;
        }


        @JavascriptInterface
        public void handleMyDevice(String param) {
            Log.i("J-WEB", "JSBridge handleMyDevice: " + param);
            // Only hides the web layout; the parameter is only logged.
            activity.hideWebView();
        }

        @JavascriptInterface
        public boolean checkAppCameraPermission() {
            boolean ret = activity.checkSinglePermission(Manifest.permission.CAMERA);

            Log.i("J-WEB", "JSBridge checkAppCameraPermission" + (ret ? " 有" : " 无") + "摄像头权限");

            return ret;
        }


        @JavascriptInterface
        public void openAppSettings() {
            Log.i("J-WEB", "JSBridge openAppSettings");
            // The web layout is hidden before the settings screen opens.
            activity.hideWebView();
            activity.permManager.openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }

        @JavascriptInterface
        public void openBrowserUrl(String param) {
            Log.i("J-WEB", "JSBridge openBrowserUrl");
            // The string is passed to native code unchanged.
            SDLActivity.nativeOpenBrowserUrl(param);
        }

        @JavascriptInterface
        public void appReLogin(String param) {
            Log.i("J-WEB", "JSBridge appReLogin: " + param);

            // Stays null if parsing fails; optString gives an empty string when the key is
            // missing; both cases, and about:blank, skip the native call.
            String url = null;

            try {
                JSONObject info = new JSONObject(param);
                url = info.optString("url");
            } catch (Exception e) {
            }

            if (url != null && !url.isEmpty() && !url.equals("about:blank")) {
                SDLActivity.nativeAppReLogin(url);
            }

        }
    }

    /**
     * 展示权限申请弹窗
     */
    public static void showCameraPermissionDialog() {

        // Denies the held camera request if there is one, goes back a page after 300 ms, and
        // clears the field so a later answer finds nothing.
        Runnable cancel = () -> {
            if (pendingFaceAuthPerReq != null) {
                pendingFaceAuthPerReq.deny(); // 取消授权
            }
            webView.postDelayed(() -> {
                webView.goBack(); // 返回上一页
            }, 300);
            pendingFaceAuthPerReq = null;
        };

        // Only opens the app details screen; the held request stays pending.
        Runnable settings = () -> activity.permManager.openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        activity.showPermissionDialog(false,
                false,
                false,
                LocalizedStrings.get(LocalizedStrings.dia_perm_title),
                LocalizedStrings.get(LocalizedStrings.dia_perm_camera_msg),
                LocalizedStrings.get(LocalizedStrings.splash_checkbox),
                LocalizedStrings.get(LocalizedStrings.btn_cancel),
                LocalizedStrings.get(LocalizedStrings.btn_settings),
                cancel, settings);
    }
}
