/*
 * Runs Robolectric tests on MainActivity covering window flags, WebView setup, the fallback page
 * on load failures, dialog and SSL handling, device classification with orientation rules,
 * picture-in-picture and the back key. The static helpers launch, view, webView, bridge and device
 * are also imported by LgTvTest. Each test starts from the phone profile that phone sets before
 * it. Tests that change features or qualifiers launch a new activity afterwards, because the
 * activity reads them at startup. The bridge is taken from the JavaScript interface registered as
 * AndroidBridge, the same object the page calls.
 */
package com.obsania.streamtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three flags of sticky immersive mode; the tests mask with them so that other visibility
     * bits don't matter.
     */
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /** Starts the activity as Android does: the one that the manifest's launcher entry names. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the activity through the launcher intent makes the tests follow whatever class
        // the manifest names, not a hard-coded one.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast is unchecked because the class is only known at runtime; setup drives the
        // activity through create, start and resume, so it is fully running on return.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent).setup();
    }

    static WebView view(Activity activity) {
        // The cast holds only while the activity's content view is the WebView itself.
        return (WebView) shadowOf(activity).getContentView();
    }

    static ShadowWebView webView(Activity activity) {
        return shadowOf(view(activity));
    }

    static MainActivity.AndroidBridge bridge(Activity activity) {
        // Looks the bridge up by the name the page uses; if no interface was added under that
        // name, this gives null.
        return (MainActivity.AndroidBridge) webView(activity).getJavascriptInterface("AndroidBridge");
    }

    /**
     * Feature flags and UI mode live on the shared application services and persist between
     * launches, so each test's profile stays until it is reset.
     */
    static void device(boolean touchscreen, boolean leanback, int uiModeType) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touchscreen);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, leanback);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(uiModeType);
    }

    @Before
    public void phone() {
        // Touchscreen, no leanback and normal UI mode make the default phone that most tests
        // expect.
        device(true, false, Configuration.UI_MODE_TYPE_NORMAL);
    }

    @Test
    public void startKeepsScreenOnHidesBarsAndLoadsThePortalWithTheBridge() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        WebSettings settings = view(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // The app appends its own token to the default user agent, with a leading space.
        assertTrue(settings.getUserAgentString().endsWith(" uPlay/2.2.0"));
        assertNotNull(bridge(activity));
        assertEquals(MainActivity.OFFICIAL_URL, webView(activity).getLastLoadedUrl());

        // Clearing the flags by hand and then pausing and resuming, or regaining focus, checks
        // that both paths hide the bars again.
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
    }

    @Test
    public void portalUnreachableLoadsTheShippedFallbackPage() throws Exception {
        MainActivity activity = launch().get();
        WebView view = view(activity);

        // Uses the older four-argument error overload, which carries no main-frame flag.
        webView(activity).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline",
                MainActivity.OFFICIAL_URL);

        assertEquals(MainActivity.LOCAL_FALLBACK_URL, webView(activity).getLastLoadedUrl());
        // Strips the asset URL prefix so the same file opens through AssetManager; a first read of
        // at least 0 proves it exists and is not empty.
        String asset = MainActivity.LOCAL_FALLBACK_URL.replace("file:///android_asset/", "");
        assertTrue(activity.getAssets().open(asset).read() >= 0);
    }

    @Test
    public void fallbackOnlyForHostLookupConnectOrTimeoutOfThePortalsMainFrame() throws Exception {
        // the first three errors and the first two URLs fall back
        int[] errors = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_FILE_NOT_FOUND};
        // The third URL is on another host, so it never triggers the fallback.
        String[] urls = {MainActivity.OFFICIAL_URL, MainActivity.OFFICIAL_URL + "/", "https://cdn.example/x.js"};
        for (int e = 0; e < errors.length; e++) {
            for (int u = 0; u < urls.length; u++) {
                for (boolean mainFrame : new boolean[] {true, false}) {
                    for (boolean requestForm : new boolean[] {true, false}) {
                        if (!requestForm && !mainFrame) continue; // the old form reports main frames only
                        // Each combination gets a fresh activity, so an earlier fallback can't
                        // leave its URL as the last loaded one.
                        MainActivity activity = launch().get();
                        WebView view = view(activity);
                        WebViewClient client = webView(activity).getWebViewClient();
                        if (requestForm) {
                            client.onReceivedError(view, request(urls[u], mainFrame), error(errors[e]));
                        } else {
                            client.onReceivedError(view, errors[e], "error", urls[u]);
                        }
                        // Example: ERROR_FILE_NOT_FOUND (e = 3) on OFFICIAL_URL in the main frame
                        // keeps OFFICIAL_URL, while ERROR_TIMEOUT on OFFICIAL_URL + "/" in the
                        // main frame loads LOCAL_FALLBACK_URL.
                        assertEquals(errors[e] + " " + urls[u] + " " + mainFrame + " " + requestForm,
                                mainFrame && e < 3 && u < 2 ? MainActivity.LOCAL_FALLBACK_URL : MainActivity.OFFICIAL_URL,
                                webView(activity).getLastLoadedUrl());
                    }
                }
            }
        }
    }

    @Test
    public void alertsAndConfirmsAreCancelledAndSslErrorsCancelTheLoad() throws Exception {
        MainActivity activity = launch().get();
        WebView view = view(activity);
        // JsResult is built with no receiver; the Robolectric shadow records the cancel, which
        // wasCancelled then reads.
        JsResult alert = new JsResult(null);
        JsResult confirm = new JsResult(null);

        // Returning true tells WebView the client has dealt with the dialog, so WebView shows none
        // of its own.
        assertTrue(webView(activity).getWebChromeClient().onJsAlert(view, "u", "hi", alert));
        assertTrue(webView(activity).getWebChromeClient().onJsConfirm(view, "u", "ok?", confirm));
        assertTrue(shadowOf(alert).wasCancelled());
        assertTrue(shadowOf(confirm).wasCancelled());

        // Slot 0 marks cancel and slot 1 marks proceed; an array is used because the anonymous
        // handler can only write through an effectively final reference.
        boolean[] cancelled = new boolean[2];
        webView(activity).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void proceed() { cancelled[1] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, MainActivity.OFFICIAL_URL));
        assertTrue(cancelled[0]);
        assertFalse(cancelled[1]);
    }

    @Test
    public void deviceTypeFollowsUiModeLeanbackTouchscreenAndSmallestWidth() throws Exception {
        // touchscreen, leanback, UI mode, smallest width -> isTv, isTablet, start orientation
        Object[][] devices = {
            {true, false, Configuration.UI_MODE_TYPE_NORMAL, 320, false, false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
            {true, false, Configuration.UI_MODE_TYPE_NORMAL, 600, false, true, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
            {true, false, Configuration.UI_MODE_TYPE_TELEVISION, 320, true, false, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
            {true, true, Configuration.UI_MODE_TYPE_NORMAL, 320, true, false, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
            {false, false, Configuration.UI_MODE_TYPE_NORMAL, 320, true, false, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
        };
        for (Object[] d : devices) {
            device((boolean) d[0], (boolean) d[1], (int) d[2]);
            // Qualifiers apply to later launches, so they are set before launch; rows after the
            // first keep no sw value from earlier rows because each one sets its own.
            RuntimeEnvironment.setQualifiers("sw" + d[3] + "dp");
            MainActivity activity = launch().get();
            MainActivity.AndroidBridge bridge = bridge(activity);
            String which = Arrays.toString(d);
            assertEquals(which, d[4], bridge.isTv());
            assertEquals(which, d[5], bridge.isTablet());
            // isPhone must be true exactly when the device is neither a TV nor a tablet.
            assertEquals(which, !(boolean) d[4] && !(boolean) d[5], bridge.isPhone());
            assertEquals(which, d[6], activity.getRequestedOrientation());
        }
    }

    @Test
    public void phoneTakesTheAskedOrientationAndToggles() throws Exception {
        MainActivity activity = launch().get();
        MainActivity.AndroidBridge bridge = bridge(activity);

        bridge.setOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // An unrecognized value must leave the requested orientation at portrait.
        bridge.setOrientation("sideways");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The activity is still in portrait configuration, so the toggle goes to sensor landscape.
        bridge.toggleOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Puts the configuration into landscape before the second toggle, which must then request
        // portrait.
        RuntimeEnvironment.setQualifiers("+land");
        bridge.toggleOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void tvAndTabletStayLandscape() throws Exception {
        // Leanback alone makes this device a TV, whose orientation requests and toggles never
        // leave sensor landscape.
        device(true, true, Configuration.UI_MODE_TYPE_NORMAL);
        MainActivity tv = launch().get();
        bridge(tv).setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tv.getRequestedOrientation());
        bridge(tv).toggleOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tv.getRequestedOrientation());

        // Resets to the phone profile first, so the sw600dp qualifier alone makes the next device
        // a tablet.
        phone();
        RuntimeEnvironment.setQualifiers("sw600dp");
        MainActivity tablet = launch().get();
        bridge(tablet).setOrientation("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tablet.getRequestedOrientation());
    }

    @Test
    public void pictureInPictureFromTheBridgeAndWhenLeavingDuringPlayback() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity must declare picture-in-picture support in the manifest, otherwise
        // entering it would not work.
        assertTrue(app.getPackageManager().getActivityInfo(launcher.getComponent(), 0).supportsPictureInPicture());

        MainActivity activity = launch().get();
        assertTrue(bridge(activity).isPipSupported());
        bridge(activity).enterPip();
        assertTrue(activity.isInPictureInPictureMode());

        // The activity tells the page about mode changes by calling its onEnterPip and onExitPip
        // hooks.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(webView(activity).getLastEvaluatedJavascript().contains("window.onEnterPip()"));
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(webView(activity).getLastEvaluatedJavascript().contains("window.onExitPip()"));

        for (String playing : new String[] {"false", "true"}) {
            ActivityController<MainActivity> controller = launch();
            // Pausing and then userLeaving stands for the user leaving the app; the activity asks
            // the page whether it is playing, and only the answer "true" enters
            // picture-in-picture.
            controller.pause().userLeaving();
            // Answers the page query through the callback the activity passed to
            // evaluateJavascript, as the page would.
            webView(controller.get()).getLastEvaluatedJavascriptCallback().onReceiveValue(playing);
            assertEquals(playing.equals("true"), controller.get().isInPictureInPictureMode());
        }
    }

    @Test
    public void backKeyFinishesUnlessThePageHandledIt() throws Exception {
        for (String answer : new String[] {"false", "true", "null"}) {
            MainActivity activity = launch().get();
            // The activity consumes the back key itself and asks the page to run closePlayer
            // before it decides anything.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(webView(activity).getLastEvaluatedJavascript().contains("closePlayer()"));
            webView(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            // Only "true" means the page handled it; "false" and "null" both finish the activity.
            assertEquals(answer, !answer.equals("true"), activity.isFinishing());
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag matter to the error handler under test; the other
        // members return fixed harmless values.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        // Only the code decides fallback; the description is fixed.
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error"; }
        };
    }
}
