/*
 * Checks MainActivity end to end under Robolectric. Each test first arranges system state such as
 * UI mode, granted permissions, overlay or install permission, or the installed signature, then
 * calls launch, because the activity reads that state when it starts. Tests then act the way the
 * page, the WebView or the system would: calling the AndroidBridge object, invoking the WebView
 * client and download listener by hand, or sending broadcasts. Results are read back from
 * Robolectric's shadows: loaded addresses, evaluated script, started activities and services,
 * widget views and posted notifications. Delayed work such as load retries is reached by advancing
 * the main looper clock.
 */
package com.mileza.musicvault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact addresses the activity is expected to load. The TV test appends its flag with '&',
     * which relies on these addresses already carrying a query.
     */
    private static final String PRIMARY = "https://primary-server.example/music-vault?native=1";
    private static final String FALLBACK = "https://backup-server.example/music-vault?native=1";
    /**
     * The update package address the bridge is asked to download. It is also the address handed to
     * the browser when a download is rejected as too small.
     */
    private static final String APK_URL = "https://primary-server.example/MusicVault.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;
    /**
     * The object the activity registered under the script name AndroidBridge. Tests call its
     * methods directly in place of page script.
     */
    private MainActivity.WebAppInterface bridge;

    /**
     * setup() takes the activity through create, start and resume, so anything a test arranges
     * must happen before this call.
     */
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void launchShowsTheDarkFullScreenPlayerWithItsBridge() {
        launch();
        assertEquals(PRIMARY, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" MusicVaultNativeApp/Mobile"));
        assertNotNull(bridge);
        assertEquals(Color.parseColor("#0B1120"), shadowOf(webView).getBackgroundColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // No notification permission was granted in this test, so launch asks for
        // POST_NOTIFICATIONS. The TV test grants it and sees no request.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tvModeMarksTheAddressAndTheAgent() {
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        // TV mode adds the flag to the address and switches the user-agent suffix from Mobile to
        // its TV form.
        assertEquals(PRIMARY + "&is_tv=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" MusicVaultNativeApp/ShieldTV"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Builds a GET request with no headers, in which only the address and the main-frame flag vary
     * between tests.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Fails the page's main frame as the WebView reports it (started, error, finished with the
     * failed address), then tells what the WebView loads within the wait.
     */
    private String failThenWait(long millis) {
        // Loading about:blank first resets the last loaded address. The result therefore stays
        // about:blank unless the activity itself loads an address during the wait.
        webView.loadUrl("about:blank");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PRIMARY, null);
        client.onReceivedError(webView, request(PRIMARY, true), null);
        client.onPageFinished(webView, PRIMARY);
        return waitForLoad(millis);
    }

    /**
     * Advances the paused main looper's clock by millis, running every delayed task due by then,
     * and reports the last address given to loadUrl. Content set with loadDataWithBaseURL does not
     * show up here.
     */
    private String waitForLoad(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void failOverRetriesThePrimaryTwiceThenTheFallbackThenShowsTheRecoveryPage() {
        launch();
        // First failure: a retry of PRIMARY is due after 2500 ms, so nothing has loaded at 2499 ms
        // and one more millisecond brings the retry. The finish that failThenWait sends after its
        // error does not reset the count.
        assertEquals("about:blank", failThenWait(2499));
        assertEquals(PRIMARY, waitForLoad(1));
        // The second failure retries PRIMARY again within the same 2500 ms.
        assertEquals(PRIMARY, failThenWait(2500));
        // The third failure switches to FALLBACK after 1500 ms: still blank at 1499 ms, loaded at
        // 1500 ms.
        assertEquals("about:blank", failThenWait(1499));
        assertEquals(FALLBACK, waitForLoad(1));
        // The fourth failure loads no address even after 10 s. Instead the recovery page is
        // written with loadDataWithBaseURL, which the next line reads.
        assertEquals("about:blank", failThenWait(10_000));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("서버와 연결을 복구하고 있습니다"));
    }

    @Test
    public void failOverCountsMainFrameErrorsAndHttp400UpAndAFinishedPageResetsIt() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        webView.loadUrl("about:blank");
        // A sub-frame error and a main-frame HTTP 200 are not failures, so nothing loads even
        // within 10 s.
        client.onReceivedError(webView, request(PRIMARY, false), null);
        client.onReceivedHttpError(webView, request(PRIMARY, true),
                new WebResourceResponse("text/html", "UTF-8", 200, "OK", null, null));
        assertEquals("about:blank", waitForLoad(10_000));

        client.onReceivedHttpError(webView, request(PRIMARY, true),
                new WebResourceResponse("text/html", "UTF-8", 400, "Bad Request", null, null));
        // A main-frame status of 400 counts as the first failure, so PRIMARY is retried at 2500
        // ms.
        assertEquals(PRIMARY, waitForLoad(2500));
        // This is the second failure, so PRIMARY is tried again.
        assertEquals(PRIMARY, failThenWait(2500));
        // A start and finish with no error in between resets the count. Without the reset, the
        // next failure would be the third, and FALLBACK would load after 1500 ms instead of
        // PRIMARY.
        client.onPageStarted(webView, PRIMARY, null);
        client.onPageFinished(webView, PRIMARY);
        assertEquals(PRIMARY, failThenWait(2500));
    }

    @Test
    public void linksToOtherSitesOpenOutsideTheWebViewAndTheBridge() {
        // Granted so that launch makes no permission request, as in the TV test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false keeps the load inside the WebView. This holds for FALLBACK, and also for
        // a sub-frame load from another site.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(FALLBACK, true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://video.example/embed", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only a main-frame load of some other site is taken over: the method returns true, and
        // the address goes out in an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elsewhere.example/page", opened.getDataString());
    }

    @Test
    public void trackChangeRefreshesBothWidgetsAndStartsTheNotification() {
        launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget binds a widget of each provider with its layout. getViewFor then shows what
        // that provider last pushed to it.
        int compact = widgets.createWidget(CompactWidgetProvider.class, R.layout.widget_compact_bar);
        int large = widgets.createWidget(LargeWidgetProvider.class, R.layout.widget_large_player);

        // The arguments are title, artist, album, an empty cover and playing. This one call both
        // updates the widgets and starts the notification service with the update action.
        bridge.onTrackChanged("Song", "Singer", "Album", "", true);
        assertEquals("Song", Views.text(widgets.getViewFor(compact), R.id.widget_track_title));
        assertEquals("Singer", Views.text(widgets.getViewFor(compact), R.id.widget_track_artist));
        assertEquals("Song", Views.text(widgets.getViewFor(large), R.id.widget_large_title));
        assertEquals("Singer", Views.text(widgets.getViewFor(large), R.id.widget_large_artist));
        assertEquals("Album", Views.text(widgets.getViewFor(large), R.id.widget_large_album));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicNotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals(MusicNotificationService.ACTION_START_OR_UPDATE, started.getAction());
    }

    @Test
    public void trackChangeWithEmptyFieldsShowsDefaultsOnTheRunningPlayerAndNotification() {
        launch();
        // Both services are created and kept running, so the track change has to update them in
        // place. The final check shows that this call, made with playing false while both services
        // run, requests no service start.
        ServiceController<FloatingWidgetService> floating = Robolectric.buildService(FloatingWidgetService.class).create();
        ServiceController<MusicNotificationService> playback = Robolectric.buildService(MusicNotificationService.class).create();
        try {
            // A null title and an empty artist fall back to defaults on both the overlay and the
            // notification. The album is kept, and the notification text joins artist and album
            // with " - ".
            bridge.onTrackChanged(null, "", "Album", null, false);
            // Drained so that work posted to the main thread by the update has run before the
            // views are read.
            ShadowLooper.idleMainLooper();
            View overlay = Views.overlay(floating.get());
            assertEquals("Music Vault", Views.text(overlay, R.id.floating_txt_title));
            assertEquals("재생 중", Views.text(overlay, R.id.floating_txt_artist));
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(MusicNotificationService.NOTIFICATION_ID);
            assertEquals("Music Vault", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("재생 중 - Album", notification.extras.getString(Notification.EXTRA_TEXT));
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            // Destroyed in finally so that a failed assertion still leaves no running service
            // behind for later tests.
            floating.destroy();
            playback.destroy();
        }
    }

    @Test
    public void playbackStateChangeSwapsThePlayPauseIcon() {
        launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int compact = widgets.createWidget(CompactWidgetProvider.class, R.layout.widget_compact_bar);
        // true means playing, so the button shows pause, the action a press would take. false
        // swaps the icon back to play.
        bridge.onPlaybackStateChanged(true);
        assertEquals(android.R.drawable.ic_media_pause, Views.icon(widgets.getViewFor(compact), R.id.widget_btn_play_pause));
        assertEquals(MusicNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        bridge.onPlaybackStateChanged(false);
        assertEquals(android.R.drawable.ic_media_play, Views.icon(widgets.getViewFor(compact), R.id.widget_btn_play_pause));
    }

    @Test
    public void controlBroadcastsRunThePagesPlayerFunctions() {
        launch();
        // Each row pairs a broadcast action with the page function that the activity must evaluate
        // in the WebView when that broadcast arrives.
        String[][] controls = {
                {CompactWidgetProvider.ACTION_TOGGLE_PLAY, "togglePlayPause()"},
                {CompactWidgetProvider.ACTION_NEXT_TRACK, "playNextTrack()"},
                {CompactWidgetProvider.ACTION_PREV_TRACK, "playPrevTrack()"},
        };
        for (String[] control : controls) {
            // setPackage limits the broadcast to this app. Draining the looper lets the activity's
            // receiver run before the check.
            app.sendBroadcast(new Intent(control[0]).setPackage(app.getPackageName()));
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(control[1]));
        }
    }

    @Test
    public void floatingPlayerWithoutOverlayPermissionOpensThatSetting() {
        // Robolectric reports no overlay permission by default. The toggle therefore sends the
        // user to this package's overlay setting and starts nothing.
        launch();
        bridge.toggleFloatingPlayer();
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
        assertEquals("package:com.mileza.musicvault", setting.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(bridge.isFloatingPlayerActive());
    }

    @Test
    public void floatingPlayerToggleStartsThenStopsTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        bridge.toggleFloatingPlayer();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records startService, so the test creates the service from the recorded
        // intent. isFloatingPlayerActive turns true only once that service exists.
        ServiceController<FloatingWidgetService> floating = Robolectric.buildService(FloatingWidgetService.class, start).create();
        assertTrue(bridge.isFloatingPlayerActive());
        // The second toggle asks for the service to stop, but the flag stays set until the service
        // is actually destroyed, as the last check shows.
        bridge.toggleFloatingPlayer();
        assertEquals(FloatingWidgetService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        floating.destroy();
        assertFalse(bridge.isFloatingPlayerActive());
    }

    @Test
    public void pageReadsTheInstalledVersion() {
        launch();
        assertEquals(15, bridge.getAppVersionCode());
        assertEquals("1.1.4", bridge.getAppVersionName());
    }

    /** Plays DownloadManager and the package parser: the file lands where asked, with a signature. */
    private File completeDownload(int size, String signature) throws IOException {
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // Request ids count from 0, so the newest request's id is the count minus one. That id
        // locates the destination and is also sent back in the completion broadcast.
        long id = downloads.getRequestCount() - 1;
        File apk = new File(shadowOf(downloads.getRequest(id)).getDestination().getPath());
        // The activity must download to MusicVault_update.apk in the app's external Downloads
        // folder.
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MusicVault_update.apk"), apk);
        // Fills the file with zero bytes, since only the size and the registered signature vary
        // between tests. The archive's package info is then registered under the file's path.
        Files.write(apk.toPath(), new byte[size]);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The completion broadcast carries the request id. Draining the looper lets the activity's
        // receiver check the file and act on it before this helper returns.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        return apk;
    }

    /**
     * Sets the installed app's own signature, which the downloaded archive is compared against.
     */
    private void signApp(String signature) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(signature)};
    }

    @Test
    public void updateAsksForUnknownSourcesThenInstallsAFileSignedLikeTheApp() throws IOException {
        signApp("a1b2c3");
        launch();
        bridge.downloadAndInstallUpdate(APK_URL);
        // Installs from unknown sources are not allowed by default here, so the activity opens
        // that setting first. The download still goes ahead, as completeDownload finds the
        // request.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // 200 × 1024 + 1 is 204,801 bytes, one byte over the size the next test hits exactly. With
        // matching signatures, the file is opened for install through its file Uri.
        File apk = completeDownload(200 * 1024 + 1, "a1b2c3");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
    }

    @Test
    public void updateFallsBackToTheBrowserForASmallFileAndDeletesOneSignedOtherwise() throws IOException {
        signApp("a1b2c3");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        bridge.downloadAndInstallUpdate(APK_URL);
        // Exactly 200 × 1024 = 204,800 bytes counts as too small, so the browser gets the original
        // address instead of an install.
        completeDownload(200 * 1024, "a1b2c3");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(APK_URL, browser.getDataString());

        bridge.downloadAndInstallUpdate(APK_URL);
        // At 307,200 bytes the file is large enough, but it is signed differently from the app. It
        // is therefore deleted, nothing is opened, and a toast reports the mismatch.
        File apk = completeDownload(300 * 1024, "0d0e0f");
        assertFalse(apk.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("서명이 앱과 일치하지 않아"));
    }

    @Test
    public void webViewDownloadsAnApkInTheAppAndOpensOthersElsewhere() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // A non-APK download is handed to another app through ACTION_VIEW instead of being
        // downloaded.
        listener.onDownloadStart("https://primary-server.example/song.mp3", "agent", "", "audio/mpeg", 100);
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://primary-server.example/song.mp3", other.getDataString());

        // An APK, identified by its mime type, is queued in DownloadManager as the only request.
        // Install permission was granted up front, so no settings screen opens first.
        listener.onDownloadStart(APK_URL, "agent", "", "application/vnd.android.package-archive", 300_000);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(APK_URL), shadowOf(downloads.getRequest(0)).getUri());
    }

    @Test
    public void backGoesBackInTheWebViewWhenItCanElseLeaves() {
        launch();
        shadowOf(webView).setCanGoBack(true);
        // With history available, the key calls goBack and the activity stays open.
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // Without history, goBack is not called again, and the activity finishes.
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends a key down followed by a key up, as a real press would.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
