/*
 * Hosts one full-screen WebView that loads a remote web app and switches to a bundled page when
 * that address cannot be reached. Device checks (isTv, isTablet, isPhone) drive orientation locks
 * in onCreate, onResume and the JavaScript bridge. The page calls native code through
 * window.AndroidBridge, and native code answers through evaluateJavascript calls to optional
 * window hooks, each guarded so a page without them does nothing. System bars are hidden again
 * after create, resume, focus gain and PiP exit. Back presses go to the page first, and the
 * activity finishes only when the page reports nothing to close.
 */
package com.obsania.streamtv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    /**
     * The only view; it is created in onCreate before configureWebView runs, so every other method
     * that touches it assumes onCreate has completed.
     */
    private WebView mWebView;

    /**
     * Both onReceivedError overloads compare against this exact value and the same value with one
     * trailing slash, so changing it also changes which failures trigger the fallback.
     */
    public static final String OFFICIAL_URL = "https://app.videoportal.example";
    /**
     * Packaged asset page, loaded only when the official address fails with a host lookup, connect
     * or timeout error.
     */
    public static final String LOCAL_FALLBACK_URL = "file:///android_asset/www/index.html";

    /**
     * True when running on Android TV / Google TV (Leanback) or a device without
     * a touchscreen, false on phone/tablet.
     */
    public boolean isTv() {
        // getSystemService can return null, hence the null check before reading the mode type.
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        boolean byUiMode = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean byLeanback = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean noTouch = !getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // Any one signal is enough; e.g. a device that reports no touchscreen feature counts as TV
        // even if its UI mode is normal.
        return byUiMode || byLeanback || noTouch;
    }

    /**
     * Returns true when the device is a tablet (shortest screen side >= 600dp).
     */
    public boolean isTablet() {
        Configuration config = getResources().getConfiguration();
        
        // smallestScreenWidthDp is the smallest width regardless of rotation.
        int smallestWidthDp = config.smallestScreenWidthDp;
        // e.g. a 411dp x 731dp screen gives 411 and is not a tablet, while 800dp x 1280dp gives
        // 800 and is.
        return smallestWidthDp >= 600;
    }

    public boolean isPhone() {
        // Phone is defined by exclusion, so a device that is both TV and at least 600dp wide is
        // never a phone.
        return !isTv() && !isTablet();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this window is visible, so playback is not interrupted by
        // screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Apply orientation based on device type
        if (isTv() || isTablet()) {
            // Sensor landscape allows either landscape direction; phones start locked to portrait
            // and change only through the bridge.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        hideSystemUI();

        mWebView = new WebView(this);
        setContentView(mWebView);
        // Settings, clients and the bridge must be in place before loadUrl so the first load
        // already has the fallback error handlers and the bridge.
        configureWebView();

        mWebView.loadUrl(OFFICIAL_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from another app can leave the system bars visible, so they are hidden again
        // here.
        hideSystemUI();
        // Force landscape again on resume (TV / tablet only)
        if (isTv() || isTablet()) {
            // Phones are not touched here, so a landscape lock set through the bridge survives
            // pause and resume.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Lets the page start video and audio without a tap, which a remote-driven TV session
        // cannot provide.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The cache is cleared, including disk files, and then disabled, so each load fetches from
        // the network rather than a stored copy.
        mWebView.clearCache(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        try {
            // The app token is appended to the platform default agent; if reading the default
            // throws, the fixed string below is used instead.
            String defaultUA = WebSettings.getDefaultUserAgent(this);
            webSettings.setUserAgentString(defaultUA + " uPlay/2.2.0");
        } catch (Exception e) {
            webSettings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36 uPlay/2.2.0"
            );
        }

        // Focusable in both modes so D-pad and remote key events reach the page.
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // cancel() makes the page's confirm() return false; returning true tells WebView
                // the dialog was handled, so none is shown.
                result.cancel();
                return true; // Bloqueia a janela de confirmação
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The alert is dismissed without being shown, and page script continues at once.
                result.cancel();
                return true; // Bloqueia a janela de aviso (alerta)
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() stops the load of any resource whose certificate check fails instead of
                // proceeding.
                handler.cancel();
            }

            // Older, code-based error callback; it applies the same fallback rule as the
            // request-based overload below.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the official address itself matches; e.g. the same address with a trailing
                // slash does, while a subpage path on it does not, so subpage failures leave the
                // error page in place.
                if (failingUrl != null && (failingUrl.equals(OFFICIAL_URL) || failingUrl.equals(OFFICIAL_URL + "/"))) {
                    // Only unreachable-host errors (DNS failure, refused connection, timeout) fall
                    // back; other error codes leave the failed load as it is.
                    if (errorCode == WebViewClient.ERROR_HOST_LOOKUP 
                            || errorCode == WebViewClient.ERROR_CONNECT 
                            || errorCode == WebViewClient.ERROR_TIMEOUT) {
                        // The local URL never equals OFFICIAL_URL, so a failure loading it cannot
                        // start the fallback again.
                        view.loadUrl(LOCAL_FALLBACK_URL);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of images, scripts and other subresources are ignored; only the top
                // document decides the fallback.
                if (request.isForMainFrame()) {
                    String failingUrl = request.getUrl().toString();
                    if (failingUrl.equals(OFFICIAL_URL) || failingUrl.equals(OFFICIAL_URL + "/")) {
                        // getErrorCode needs API 23, so below that this overload never loads the
                        // fallback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int errorCode = error.getErrorCode();
                            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP 
                                    || errorCode == WebViewClient.ERROR_CONNECT 
                                    || errorCode == WebViewClient.ERROR_TIMEOUT) {
                                view.loadUrl(LOCAL_FALLBACK_URL);
                            }
                        }
                    }
                }
            }
        });

        // Exposed to page script as window.AndroidBridge; its methods run on a WebView background
        // thread, so those that change the window post to the UI thread.
        mWebView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
    }

    // ── Picture-in-Picture ────────────────────────────────────────────────────

    /**
     * Enter Picture-in-Picture mode (API 26+), with a 16:9 aspect ratio.
     */
    public void enterPipMode() {
        // Below API 26 the call returns without effect, matching the threshold isPipSupported
        // reports to the page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            PipApiHelper.warmUp();
            PictureInPictureParams.Builder builder = PipApiHelper.newBuilder();
            // A 16:9 window fits 1920x1080 video exactly, with no bars.
            builder.setAspectRatio(new Rational(16, 9));
            // If the system refuses PiP, the exception is caught and printed, and no mode change
            // reaches the page.
            PipApiHelper.enterPictureInPicture(this, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            // The result callback is null, so any return value from the hook is discarded.
            mWebView.evaluateJavascript("if (window.onEnterPip) window.onEnterPip();", null);
        } else {
            // Bars are hidden before the page's exit hook runs, since the window is returning to
            // full screen.
            hideSystemUI();
            mWebView.evaluateJavascript("if (window.onExitPip) window.onExitPip();", null);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint fires when the user leaves by choice, such as pressing Home; PiP needs
        // API 26 as in enterPipMode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // True only if a video with either id exists, is not paused and has passed zero seconds;
        // e.g. a loaded video still at currentTime 0 does not start PiP.
        String js = "(function() { "
            + "var v = document.getElementById('player-video') || document.getElementById('video-element'); "
            + "return (v && !v.paused && v.currentTime > 0); "
            + "})()";
        mWebView.evaluateJavascript(js, result -> {
            // The result arrives as JSON text, so a true boolean is the string "true"; "false",
            // "null" or anything else skips PiP.
            if ("true".equals(result)) {
                enterPipMode();
            }
        });
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive lets a swipe show the bars briefly before they hide again; the layout
        // flags keep the WebView size fixed while bars appear.
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs or the notification shade, when the bars may have been
        // shown.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; whether to close is decided later by the page's answer.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Checks in order: an open player is closed, a visible modal is hidden, the profile
            // view or any non-home tab switches to home, then App.handleBackKey decides; e.g. on
            // home with nothing open and no App handler it returns false.
            String js = "(function() {" +
                        "   var pv = document.getElementById('player-view');" +
                        "   if (pv && pv.style.display === 'flex') { if (typeof closePlayer === 'function') closePlayer(); return true; }" +
                        "   var mod = document.querySelector('.modal-overlay.active, .modal-overlay[style*=\"display: flex\"]');" +
                        "   if (mod && mod.style.display !== 'none') { mod.style.display = 'none'; return true; }" +
                        "   var vp = document.getElementById('view-profile');" +
                        "   if (vp && vp.style.display === 'block') { if (typeof switchTab === 'function') switchTab('home'); return true; }" +
                        "   if (typeof currentTab !== 'undefined' && currentTab !== 'home') { if (typeof switchTab === 'function') switchTab('home'); return true; }" +
                        "   if (window.App && typeof window.App.handleBackKey === 'function') { return window.App.handleBackKey(); }" +
                        "   return false;" +
                        " })()";

            mWebView.evaluateJavascript(js, value -> {
                // Anything but the JSON text "true" finishes the activity, including "null" when
                // the script throws or a non-boolean handleBackKey result.
                if (!"true".equals(value)) {
                    finish();
                }
            });
            // Returning true blocks the default Back action, which would finish the activity
            // before the page has answered.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Query methods read configuration directly on the calling thread; methods that change the
     * window or enter PiP post to runOnUiThread.
     */
    public class AndroidBridge {

        @JavascriptInterface
        public void enterPip() {
            // Returns before PiP starts; the page learns of the change through its onEnterPip
            // hook.
            runOnUiThread(() -> enterPipMode());
        }

        @JavascriptInterface
        public boolean isTv() {
            return MainActivity.this.isTv();
        }

        @JavascriptInterface
        public boolean isTablet() {
            return MainActivity.this.isTablet();
        }

        @JavascriptInterface
        public boolean isPhone() {
            return MainActivity.this.isPhone();
        }

        /**
         * Called by JS to set orientation.
         * On TV / tablet: always sensor landscape, whatever is requested.
         * On phones: "landscape" locks sensor landscape, anything else locks PORTRAIT.
         */
        @JavascriptInterface
        public void setOrientation(final String orientation) {
            runOnUiThread(() -> {
                // TV and tablet are checked first, so on those devices the argument is ignored.
                if (isTv()) {
                    // TV stays landscape, as set in onCreate
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (isTablet()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    // Matching ignores case; e.g. "Landscape" locks sensor landscape, while null
                    // or "auto" falls through to portrait.
                    if ("landscape".equalsIgnoreCase(orientation)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if ("portrait".equalsIgnoreCase(orientation)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            });
        }

        /**
         * Toggle orientation. No-op on TV.
         */
        @JavascriptInterface
        public void toggleOrientation() {
            runOnUiThread(() -> {
                // Only TV is excluded, so phones and tablets are both toggled from their current
                // configuration.
                if (isTv()) return; // TV is always landscape — no-op
                // Uses the actual current orientation, not the requested one; portrait switches to
                // sensor landscape, and landscape or an undefined value switches to portrait.
                int current = getResources().getConfiguration().orientation;
                if (current == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
        }

        /**
         * Instala o app em uma TV LG na rede local via LgInstaller.
         *
         * Progresso via window.onLgInstallProgress(percent, message).
         * Sucesso via window.onLgInstallSuccess(message).
         * Erro via window.onLgInstallError(message).
         */
        @JavascriptInterface
        public void installOnLgTv(final String host, final String passphrase) {
            // Each callback posts to the UI thread before calling evaluateJavascript, which
            // WebView requires to run on its UI thread.
            LgInstaller.startInstall(MainActivity.this, host, passphrase,
                    new LgInstaller.InstallCallback() {
                        @Override
                        public void onProgress(final int percent, final String message) {
                            runOnUiThread(() -> {
                                // Single quotes are removed and newlines become spaces so the text
                                // fits inside the single-quoted script literal; e.g. "Can't
                                // connect\nretry" becomes "Cant connect retry".
                                String safeMsg = message
                                        .replace("'", "")
                                        .replace("\n", " ");
                                // percent is an int, so it is placed in the script as a bare
                                // number argument.
                                mWebView.evaluateJavascript(
                                        "if (window.onLgInstallProgress) " +
                                        "window.onLgInstallProgress(" + percent + ", '" + safeMsg + "');",
                                        null);
                            });
                        }
                        @Override
                        public void onSuccess(final String message) {
                            runOnUiThread(() -> {
                                // Same quoting rule as the progress message, so success text fits
                                // the literal.
                                String safeMsg = message
                                        .replace("'", "")
                                        .replace("\n", " ");
                                mWebView.evaluateJavascript(
                                        "if (window.onLgInstallSuccess) " +
                                        "window.onLgInstallSuccess('" + safeMsg + "');",
                                        null);
                            });
                        }
                        @Override
                        public void onError(final String message) {
                            runOnUiThread(() -> {
                                // Same quoting rule again before the message is passed to the
                                // error hook.
                                String safeMsg = message
                                        .replace("'", "")
                                        .replace("\n", " ");
                                mWebView.evaluateJavascript(
                                        "if (window.onLgInstallError) " +
                                        "window.onLgInstallError('" + safeMsg + "');",
                                        null);
                            });
                        }
                    });
        }

        /**
         * Procura TVs LG na rede local.
         * Resultados via window.onLgTvFound(ip) (uma vez por TV achada) e
         * window.onLgScanComplete(found_any_bool) ao terminar.
         */
        @JavascriptInterface
        public void scanLgTv() {
            // Returns at once; results arrive later through the callbacks below.
            LgInstaller.scanSubnetForLgTv(new LgInstaller.ScanCallback() {
                @Override
                public void onTvFound(final String tvAddress) {
                    // Each found address becomes one onLgTvFound call on the UI thread.
                    runOnUiThread(() -> mWebView.evaluateJavascript(
                            "if (window.onLgTvFound) window.onLgTvFound('" + tvAddress + "');",
                            null));
                }
                @Override
                public void onScanComplete(final boolean found) {
                    runOnUiThread(() -> mWebView.evaluateJavascript(
                            "if (window.onLgScanComplete) window.onLgScanComplete(" + (found ? "true" : "false") + ");",
                            null));
                }
            });
        }

        /**
         * Returns whether PiP is supported — true on API 26+.
         */
        @JavascriptInterface
        public boolean isPipSupported() {
            // Uses the same API 26 threshold as enterPipMode, so true here means a PiP request
            // will at least be attempted.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        }
    }
}
