/*
 * Robolectric tests drive MainActivity through its launch intents, its five WebViews and its
 * JavaScript bridge, with the test standing in for both the WebView engine and the user. Each test
 * calls launch first, which builds a fresh activity and stores it in the shared controller and
 * activity fields that every helper reads, so a second launch inside one test points all later
 * helpers at the new activity. Page events are simulated by calling the installed WebViewClient
 * directly, time passes by idling the main looper, and page scripts are played by calling the
 * object registered under mbSSS. Assertions read the last URL each WebView was asked to load and
 * the visibility of the splash and loading views.
 */
package com.quadaren.shopfeeback_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The app at work, one test per task; the test plays the WebView engine and the user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The main page; a plain launch loads it into view 2 with a query of digits appended, matching
     * START followed by ? and one or more digits.
     */
    static final String START = "http://webapp.example/main/wb/app.php";
    /**
     * Index n of this array is the page number that the helpers and the bridge's target argument
     * use; index 2 holds the main page.
     */
    static final int[] IDS = {R.id.webView0, R.id.webView1, R.id.webView2, R.id.webView3, R.id.webView4};

    ActivityController<MainActivity> controller;
    MainActivity activity;

    void launch(String data) {
        Intent intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    WebView view(int n) { return activity.findViewById(IDS[n]); }
    ShadowWebView web(int n) { return shadowOf(view(n)); }
    String url(int n) { return web(n).getLastLoadedUrl(); }
    int shown(int id) { return activity.findViewById(id).getVisibility(); }
    /**
     * Both helpers feed the view the callbacks the engine would send; finished reports the URL
     * last loaded into that view as the finished page.
     */
    void started(int n, String url) { web(n).getWebViewClient().onPageStarted(view(n), url, null); }
    void finished(int n) { web(n).getWebViewClient().onPageFinished(view(n), url(n)); }
    MainActivity.JavaScriptInterface bridge(int n) { return (MainActivity.JavaScriptInterface) web(n).getJavascriptInterface("mbSSS"); }
    /**
     * Runs main-looper tasks that fall due within ms milliseconds, so posted delays such as the
     * 1500 ms splash timer fire.
     */
    void elapse(int ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }
    void onBridgeThread(Runnable call) throws InterruptedException { // pages call the bridge off the UI thread
        // join waits only for the call itself; whatever the call posts to the UI thread still
        // waits until the main looper is idled.
        Thread thread = new Thread(call, "JavaBridge");
        thread.start();
        thread.join();
    }

    /**
     * Meets both conditions the splash waits for: the main page's load has finished and 1500 ms
     * have passed.
     */
    void splashAfterFinish() {
        finished(2);
        elapse(1500);
    }

    /**
     * The splash hides only once the main load has finished and 1500 ms have passed, whichever
     * happens last; both orders are checked.
     */
    @Test
    public void launchShowsSplashUntilMainPageLoadedAndDelayPassed() {
        launch(null);
        assertEquals(View.VISIBLE, view(2).getVisibility());
        assertTrue(url(2).matches(java.util.regex.Pattern.quote(START) + "\\?\\d+"));
        assertTrue(view(2).getSettings().getJavaScriptEnabled());
        assertNotNull(web(2).getWebChromeClient());
        assertNotNull(bridge(2));
        finished(2);
        assertEquals(View.VISIBLE, shown(R.id.splash_bg));
        elapse(1500);
        assertEquals(View.INVISIBLE, shown(R.id.splash_bg));
        assertEquals(View.INVISIBLE, shown(R.id.splash_text));

        launch(null); // the other order: the delay first, then the load
        elapse(1500);
        assertEquals(View.VISIBLE, shown(R.id.splash_text));
        finished(2);
        assertEquals(View.INVISIBLE, shown(R.id.splash_text));
    }

    /**
     * In the link, u is the page, t the target view index, s eight pipe-separated settings flags
     * and sl a script; the script loads into the target as a javascript: URL once that page
     * finishes. The last assertion checks that the manifest routes the shopfeeback scheme to
     * MainActivity.
     */
    @Test
    public void customUrlAtLaunchOpensTargetAndRunsScriptOnLoad() {
        launch("shopfeeback://open?u=http://a.example/x&t=3&s=f|t|f|t|t|t|t|f&sl=go()");
        assertEquals("http://a.example/x", url(3));
        assertTrue(url(2).startsWith(START + "?"));
        finished(3);
        assertEquals("javascript:go()", url(3));
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("shopfeeback://open?sl=x()")), 0).activityInfo.name);
    }

    /**
     * Target 9 lies outside 0 to 4, so u replaces the main page in view 2 and view 3 is never
     * loaded; with no u the main page loads and sl runs in it after it finishes.
     */
    @Test
    public void customUrlAtLaunchFallsBackToMainPage() {
        launch("shopfeeback://open?u=http://a.example/x&t=9");
        assertTrue(url(2).startsWith("http://a.example/x?"));
        assertEquals(null, url(3));

        launch("shopfeeback://open?sl=go()");
        assertTrue(url(2).startsWith(START + "?"));
        finished(2);
        assertEquals("javascript:go()", url(2));
    }

    /**
     * On a running app, u opens in view t; an sl with an out-of-range t such as 7 runs in the
     * current page, here 3; a link with neither u nor sl loads nothing anywhere.
     */
    @Test
    public void customUrlToRunningAppOpensPageOrRunsScript() {
        launch(null);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shopfeeback://open?u=http://b.example/&t=3")));
        assertEquals("http://b.example/", url(3));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shopfeeback://open?sl=hi()&t=7")));
        assertEquals("javascript:hi()", url(3));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shopfeeback://open?t=1")));
        assertEquals(null, url(1));
        assertEquals("javascript:hi()", url(3));
    }

    /**
     * These flags turn off JavaScript and keep the splash up after both the load and the delay.
     * History is cleared after the first finished load only. A page opened with the second set of
     * flags stays hidden and does not become current, so a later script link still goes to page 2.
     */
    @Test
    public void pageSettingsTakeEffect() {
        launch("shopfeeback://open?u=http://a.example/&s=f|t|f|f|f|t|t|f");
        assertEquals("http://a.example/", url(2));
        assertFalse(view(2).getSettings().getJavaScriptEnabled());
        splashAfterFinish();
        assertEquals(View.VISIBLE, shown(R.id.splash_bg)); // not primary: the splash waits on
        assertTrue(web(2).wasClearHistoryCalled());

        web(2).pushEntryToHistory("http://a.example/1");
        web(2).pushEntryToHistory("http://a.example/2");
        finished(2);
        assertTrue(view(2).canGoBack()); // history cleared after the first load only

        bridge(2).openPageToTarget("http://c.example/", 3, "f|f|f|t|t|t|f|f");
        assertEquals(View.INVISIBLE, view(3).getVisibility());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shopfeeback://open?sl=x()&t=8")));
        assertEquals("javascript:x()", url(2)); // page 2 is still current
    }

    /**
     * Back first walks the current page's history, then blanks and hides that page to return to
     * the main page, which needs two more presses to finish.
     */
    @Test
    public void backKeyGoesBackClosesPagesThenLeaves() {
        launch(null);
        bridge(2).openPageToTarget("http://d.example/", 4, "f"); // page 3 was never opened
        web(4).pushEntryToHistory("http://d.example/1");
        web(4).pushEntryToHistory("http://d.example/2");
        activity.onBackPressed();
        assertEquals(1, web(4).getGoBackInvocations());
        // After one step back the pushed history is spent, so this press closes page 4.
        activity.onBackPressed();
        assertEquals("about:blank", url(4));
        assertEquals(View.INVISIBLE, view(4).getVisibility());
        activity.onBackPressed(); // the main page is current again: no history, so a first back stays
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * openPageSimple called from page 2 loads into view 3, and called from page 4 loads into view
     * 4 itself. openPageWithScript loads its URL into the target, then on finish runs the first
     * script there and the second, a callback, in the calling page 2.
     */
    @Test
    public void bridgeOpensPages() throws InterruptedException {
        launch(null);
        bridge(2).openPageSimple("http://d.example/");
        assertEquals("http://d.example/", url(3));
        bridge(2).openPageToTarget("http://e.example/", 4, "f");
        bridge(4).openPageSimple("http://f.example/");
        assertEquals("http://f.example/", url(4));

        bridge(2).openPageWithScript("http://g.example/", 1, "f", "load()", "cb()");
        assertEquals("http://g.example/", url(1));
        finished(1);
        assertEquals("javascript:load()", url(1));
        assertEquals("javascript:cb()", url(2));

        MainActivity.JavaScriptInterface js = bridge(2);
        onBridgeThread(() -> js.openPageToTarget("http://j.example/", 0, "f"));
        assertEquals(null, url(0)); // the page is opened on the UI thread
        // Idling the looper runs the open that the bridge thread posted.
        elapse(0);
        assertEquals("http://j.example/", url(0));
    }

    /**
     * The fr-rFR qualifier sets the locale behind the language, country, locale and
     * display-country getters. The Build fields are set before launch, and getHW joins them as
     * MODEL, DEVICE and PRODUCT pairs separated by bars.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void bridgeGivesDeviceFacts() {
        ShadowBuild.setModel("M1");
        ShadowBuild.setDevice("D1");
        ShadowBuild.setProduct("P1");
        launch(null);
        MainActivity.JavaScriptInterface js = bridge(2);
        assertEquals("1.1", js.getVersion());
        assertEquals("fr", js.getLanguage());
        assertEquals("FR", js.getCountry());
        assertEquals("fr_FR", js.getLocale());
        assertEquals(Locale.FRANCE.getDisplayCountry(), js.getDisplayCountry());
        assertEquals(android.os.Build.VERSION.RELEASE, js.getBuildVersion());
        assertEquals("MODEL:M1|DEVICE:D1|PRODUCT:P1", js.getHW());

        // getNetwork gives mobile then wifi for each connected type, so both connected gives
        // mobilewifi and neither gives an empty string.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, true);
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
        assertEquals("mobilewifi", js.getNetwork());
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
        assertEquals("", js.getNetwork());
    }

    /**
     * Replaces the shadow's info for this network type with one that is always available but
     * connected only when on is true; the subtype is 0.
     */
    void setNetwork(ConnectivityManager cm, int type, boolean on) {
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on));
    }

    /**
     * openUrlWithDefault answers y and hands the URL to another app through a VIEW intent.
     */
    @Test
    public void bridgeOpensUrlInDefaultApp() {
        launch(null);
        assertEquals("y", bridge(2).openUrlWithDefault("http://h.example/"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://h.example/", started.getDataString());
    }

    /**
     * Location events reach the page that asked, as javascript:cb(...) URLs: a fix sends latitude
     * and longitude joined by a bar, here 1.5|2.5, and a disabled provider sends
     * onProviderDisabled.
     */
    @Test
    public void bridgeReportsLocationToCallingPage() throws InterruptedException {
        launch(null);
        MainActivity.JavaScriptInterface js = bridge(2);
        onBridgeThread(() -> js.getLocation("cb"));
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("javascript:cb('onLocationChanged','1.5|2.5')", url(2));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("javascript:cb('onProviderDisabled')", url(2));

        controller.pause().stop().destroy(); // the updates end with the activity
        fix.setLatitude(3.5);
        // Moves the fix's timestamp two seconds later so it is a newer fix than the one already
        // delivered; the page must still show the last event from before the teardown.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("javascript:cb('onProviderDisabled')", url(2));
    }

    /**
     * The loading view shows only after the splash is gone and only for pages other than
     * about:blank; the bridge's stopLoading and startLoading switch it directly.
     */
    @Test
    public void loadingIndicatorFollowsPageLoadsAfterSplash() {
        launch(null);
        started(2, "http://i.example/");
        assertEquals(View.INVISIBLE, shown(R.id.loading)); // the splash is still up
        splashAfterFinish();
        started(2, "about:blank");
        assertEquals(View.INVISIBLE, shown(R.id.loading));
        started(2, "http://i.example/");
        assertEquals(View.VISIBLE, shown(R.id.loading));
        bridge(2).stopLoading();
        assertEquals(View.INVISIBLE, shown(R.id.loading));
        bridge(2).startLoading();
        assertEquals(View.VISIBLE, shown(R.id.loading));
    }

    /**
     * Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the app answers it with a toast and
     * finishes.
     */
    @Test
    public void loadErrorToastsAndCloses() {
        launch(null);
        web(2).getWebViewClient().onReceivedError(view(2), -2, "offline", url(2));
        assertEquals("Not connected to a Network.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
