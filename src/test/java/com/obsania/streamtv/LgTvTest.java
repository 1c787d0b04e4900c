package com.obsania.streamtv;

import static com.obsania.streamtv.MainActivityTest.bridge;
import static com.obsania.streamtv.MainActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lgtv.LgTvStandIn;

/**
 * Installing on the LG TV stand-in and finding it on the LAN, in the network namespace that the test JVM runs in.
 * With -Dlgtv.passphrase (and -Dlgtv.ip, 127.0.0.1 when none) the install runs against a stand-in started apart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LgTvTest.RecordingWebView.class)
public class LgTvTest {
    /**
     * Null when lgtv.passphrase names a TV started outside the JVM, so the install test checks it
     * before using the TV's files.
     */
    private static LgTvStandIn tv;

    @BeforeClass
    public static void startTv() throws Exception {
        if (System.getProperty("lgtv.passphrase") == null) {
            tv = LgTvStandIn.start("127.0.0.1");
        }
    }

    @AfterClass
    public static void stopTv() throws Exception {
        if (tv != null) tv.close();
    }

    /** The WebView's shadow, keeping every script that the app hands the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so every WebView in every test writes here; a copy-on-write list lets
         * pageCallsUntil iterate over a snapshot while scripts are still being added.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
            // Calling super keeps ShadowWebView's own bookkeeping, such as the last evaluated
            // script and its callback.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Runs the main looper until the page gets one of the given calls; returns each call it got. */
    private static List<String> pageCallsUntil(String... ends) throws InterruptedException {
        // The wait is capped at 60 seconds with 20 ms pauses, so there are roughly 3000 rounds
        // before the AssertionError.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper, so work posted to the main thread,
            // including script evaluation, happens before the check.
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : RecordingWebView.calls) {
                for (String end : ends) {
                    // Matching is by substring, and the first hit ends the wait; the copy that is
                    // returned also holds every call recorded before it.
                    if (call.contains(end)) return List.copyOf(RecordingWebView.calls);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the page got none of " + List.of(ends) + ": " + RecordingWebView.calls);
    }

    private static List<String> install(String ip, String passphrase) throws Exception {
        // Cleared before launching, so scripts from earlier tests or activities can't satisfy the
        // wait.
        RecordingWebView.calls.clear();
        bridge(launch().get()).installOnLgTv(ip, passphrase);
        return pageCallsUntil("onLgInstallSuccess(", "onLgInstallError(");
    }

    @Test
    public void installUploadsInstallsAndLaunchesTheTvApp() throws Exception {
        List<String> calls = tv != null ? install(tv.address, tv.passphrase)
                : install(System.getProperty("lgtv.ip", "127.0.0.1"), System.getProperty("lgtv.passphrase"));

        // The first recorded call after launch must be the progress report at 15; each message
        // carries the whole call list to help diagnosis.
        assertTrue(calls.toString(), calls.get(0).contains("window.onLgInstallProgress(15, "));
        assertTrue(calls.toString(), calls.get(calls.size() - 1).contains("window.onLgInstallSuccess("));
        // File and state checks only work against the in-JVM TV, whose folder and sets are
        // readable here.
        if (tv != null) {
            byte[] shipped = launch().get().getAssets().open("com.obsania.stream.ipk").readAllBytes();
            // The upload must equal the app's bundled ipk byte for byte, at the path under root
            // that stands for /media/developer/temp.
            assertArrayEquals(shipped, Files.readAllBytes(tv.root.resolve("media/developer/temp/com.obsania.stream.ipk")));
            assertEquals(Collections.singleton("com.obsania.stream"), tv.installed);
            assertTrue(tv.launched.contains("com.obsania.stream"));
        }
    }

    @Test
    public void installErrorsReachThePage() throws Exception {
        String[][] cases = {
            {" ", tv.passphrase},          // no IP
            {tv.address, "ABC"},           // passphrase too short
            {tv.address, "000000"},        // wrong passphrase: the key can't be opened
            {"127.0.0.2", tv.passphrase},  // no key server there
        };
        for (String[] c : cases) {
            List<String> calls = install(c[0], c[1]);
            // Only the last call is checked: it must be an error callback whose argument starts as
            // a quoted string.
            assertTrue(List.of(c) + " " + calls, calls.get(calls.size() - 1).contains("window.onLgInstallError('"));
        }
    }

    @Test
    public void scanFindsTheTvOnTheLanOrReportsNone() throws Exception {
        String lan = null;
        // If lan0 has several IPv4 addresses, the last one listed wins.
        for (InetAddress address : Collections.list(NetworkInterface.getByName("lan0").getInetAddresses())) {
            if (address instanceof Inet4Address) lan = address.getHostAddress();
        }
        // try-with-resources shuts this TV down before the second scan, which must then find
        // nothing.
        try (LgTvStandIn lanTv = LgTvStandIn.start(lan)) {
            RecordingWebView.calls.clear();
            bridge(launch().get()).scanLgTv();
            assertEquals(List.of("if (window.onLgTvFound) window.onLgTvFound('" + lanTv.address + "');",
                            "if (window.onLgScanComplete) window.onLgScanComplete(true);"),
                    pageCallsUntil("onLgScanComplete("));
        }

        RecordingWebView.calls.clear();
        bridge(launch().get()).scanLgTv();
        // With no TV listening, the scan reports only completion, with false.
        assertEquals(List.of("if (window.onLgScanComplete) window.onLgScanComplete(false);"),
                pageCallsUntil("onLgScanComplete("));
    }
}
