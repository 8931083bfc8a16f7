/*
 * Wraps a remote music-player web page in a full-screen WebView and connects it to native Android
 * features. onCreate detects TV mode, configures the WebView, registers a receiver for widget
 * button broadcasts and then loads the primary server. The WebViewClient retries the primary
 * server twice, switches once to the fallback server and after that shows an inline recovery page.
 * The page reports track and playback changes through the AndroidBridge object, which writes the
 * shared static fields and then refreshes the widgets, the floating player and the notification.
 * Widget buttons travel the other way as broadcasts that become JavaScript calls. APK downloads go
 * through DownloadManager, a completion receiver, a signature check and then the system installer.
 */
package com.mileza.musicvault;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity {
    private WebView mWebView;
    /**
     * Set only in onCreate, before setupWebViewSettings and loadTargetUrl read it for the user
     * agent, D-pad focus and the is_tv query parameter.
     */
    private boolean mIsTvMode = false;
    /**
     * Set once by the error handler and never reset in this class, so after the fallback server
     * has been tried, each later main-frame failure goes straight to the recovery page.
     */
    private boolean mHasSwitchedToFallback = false;

    // 타겟 서버 URL (native=1 파라미터로 네이티브 모드 알림)
    private static final String PRIMARY_URL = "https://primary-server.example/music-vault?native=1";
    private static final String FALLBACK_URL = "https://backup-server.example/music-vault?native=1";

    // 웹사이트에서 전달받는 현재 재생 정보 정적 변수 캐싱
    public static String sCurrentTitle = "Music Vault";
    public static String sCurrentArtist = "재생 중인 곡 없음";
    public static String sCurrentAlbum = "Music Vault";
    public static String sCurrentCover = "";
    public static boolean sIsPlaying = false;
    /**
     * Points to the live activity from onCreate until onDestroy clears it; it is null at all other
     * times.
     */
    public static MainActivity sInstance = null;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        // 1. 풀스크린 레이아웃 설정
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 창 배경색을 어두운 테마 색상으로 설정
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#0B1120"));

        // 2. 안드로이드 TV 실행 여부 판별
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // getSystemService can return null, and in that case the app stays in mobile mode.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            mIsTvMode = true;
        }

        // 3. WebView 엔진 생성 및 배경색 설정
        mWebView = new WebView(this);
        mWebView.setBackgroundColor(Color.parseColor("#0B1120"));
        setContentView(mWebView);

        // 4. WebView 웹 앱 설정 적용
        setupWebViewSettings();

        // 5. 홈 화면 위젯 버튼 클릭을 웹뷰(Player)로 전송하는 브로드캐스트 리스너 등록 (최신 안드로이드 SDK 대응)
        IntentFilter filter = new IntentFilter();
        // These action strings must match the ones compared in mWidgetActionReceiver exactly, or
        // button presses are dropped.
        filter.addAction("com.mileza.musicvault.ACTION_TOGGLE_PLAY");
        filter.addAction("com.mileza.musicvault.ACTION_NEXT_TRACK");
        filter.addAction("com.mileza.musicvault.ACTION_PREV_TRACK");
        // On API 33+ the receiver is registered as not exported, so only broadcasts from this app
        // reach it. It stays registered until onDestroy, so widget buttons reach the page only
        // while this activity exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mWidgetActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mWidgetActionReceiver, filter);
        }
        
        // 안드로이드 13(API 33) 이상 알림 권한 동적 요청
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is asynchronous, and the page load below goes ahead
                // whether or not the user grants it.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        // 6. 메인 서버 로드
        loadTargetUrl(PRIMARY_URL);
    }

    /**
     * Appends with '&' because both base URLs already carry a query. On TV, for example,
     * PRIMARY_URL becomes "...?native=1&is_tv=1".
     */
    private void loadTargetUrl(String baseUrl) {
        String finalUrl = baseUrl;
        if (mIsTvMode) {
            finalUrl += "&is_tv=1";
        }
        // The retry and fallback lambdas in the error handler call this too, so TV mode is kept on
        // every reload.
        mWebView.loadUrl(finalUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebViewSettings() {
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on for the AndroidBridge calls and for the evaluateJavascript calls
        // made by the widget receiver.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // 자동 재생 허용
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        // 화면 전체 지원
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Android API 21 이상부터 혼합 컨텐츠(HTTP 이미지 등) 허용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        // User-Agent 커스텀 (네이티브 앱 식별)
        String customUa = settings.getUserAgentString() + " MusicVaultNativeApp/" + (mIsTvMode ? "ShieldTV" : "Mobile");
        settings.setUserAgentString(customUa);

        // JS 브릿지 추가
        mWebView.addJavascriptInterface(new WebAppInterface(), "AndroidBridge");

        // 클라이언트 및 크롬 클라이언트 설정
        mWebView.setWebViewClient(new WebViewClient() {
            // Counts main-frame failures since the last clean load. mIsErrorShowing stops more
            // errors from being handled while the recovery page is up.
            private int mRetryCount = 0;
            private boolean mIsErrorShowing = false;
            // 실패한 로드도 onPageFinished가 호출되므로, 이번 로드의 실패 여부를 기억한다
            private boolean mCurrentLoadFailed = false;

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Loads whose URL starts with "data:" leave both flags alone, so they cannot reset
                // the error state.
                if (url != null && !url.startsWith("data:")) {
                    mIsErrorShowing = false;
                    mCurrentLoadFailed = false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only a load that finished without an error resets the counter. For example, if
                // load 1 fails and retry 1 succeeds, mRetryCount goes back to 0 and later failures
                // get two primary retries again.
                if (url != null && !url.startsWith("data:") && !mCurrentLoadFailed) {
                    mRetryCount = 0;
                    mIsErrorShowing = false;
                }
            }

            // 다른 사이트로 가는 링크는 브릿지가 붙은 이 웹뷰 대신 외부 앱으로 연다 (하위 프레임은 그대로)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations go through the host check; sub-frame requests return
                // false and keep loading inside the WebView.
                return request.isForMainFrame() && shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // A URL with no host gives getHost() null, which equals neither server host, so it
                // is sent to ACTION_VIEW. Returning false keeps same-server pages in the WebView.
                if (Uri.parse(PRIMARY_URL).getHost().equals(host) || Uri.parse(FALLBACK_URL).getHost().equals(host)) {
                    return false;
                }
                try {
                    // If no app can open the URI, the exception is swallowed, but the method still
                    // returns true, so the WebView never loads the link.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {}
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed sub-resources such as images or scripts are ignored; only a failed main
                // frame counts toward retries.
                if (request != null && request.isForMainFrame()) {
                    String failedUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                    handleMainFrameError(view, failedUrl);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame()) {
                    // A missing response is treated as status 500, so it still counts as a
                    // failure.
                    int statusCode = errorResponse != null ? errorResponse.getStatusCode() : 500;
                    if (statusCode >= 400) {
                        String failedUrl = request.getUrl() != null ? request.getUrl().toString() : "";
                        handleMainFrameError(view, failedUrl);
                    }
                }
            }

            // Walks through the escalation using the shared counters. Failures 1 and 2 reload the
            // primary after 2500 ms. Failure 3 sets mHasSwitchedToFallback and loads the fallback
            // after 1500 ms. Any later failure shows the recovery page.
            private void handleMainFrameError(WebView view, String url) {
                // Set before the early return so that the onPageFinished call that follows a
                // failed load does not reset the retry counter.
                mCurrentLoadFailed = true;
                // While the recovery page is up, its own navigation to the primary starts a
                // non-data page, which clears this flag. If that load fails too, the recovery page
                // is shown again, so the cycle repeats about every three seconds.
                if (mIsErrorShowing) return;
                mRetryCount++;
                android.util.Log.w("MusicVault", "MainFrame load error (retry=" + mRetryCount + "): " + url);

                if (mRetryCount <= 2 && !mHasSwitchedToFallback) {
                    // 1차, 2차: 2.5초 후 메인 주소 재시도
                    view.postDelayed(() -> loadTargetUrl(PRIMARY_URL), 2500);
                } else if (!mHasSwitchedToFallback) {
                    // 3차: 예비 서버로 자동 전환 시도
                    mHasSwitchedToFallback = true;
                    view.postDelayed(() -> loadTargetUrl(FALLBACK_URL), 1500);
                } else {
                    // 복구 안내 화면 노출
                    mIsErrorShowing = true;
                    // The primary server's origin is used as the base URL, so the inline page
                    // behaves as if it came from that host.
                    view.loadDataWithBaseURL("https://primary-server.example", getRecoveryHtml(), "text/html", "UTF-8", null);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());

        // 7. 다운로드 리스너 (APK는 앱 내부 다운로드, 그 외는 외부 앱으로 열기)
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Matches ".apk" anywhere in the URL, including the query string, so such links take
            // the in-app update path.
            if (url != null && url.contains(".apk")) {
                startNativeApkDownloadAndInstall(url);
            } else {
                try {
                    // Any other download is handed to an external app, and a missing handler is
                    // silently ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception ignored) {}
            }
        });

        // 8. TV 전용 D-Pad 초점 세팅
        if (mIsTvMode) {
            // A WebView cannot be reached with D-pad keys unless it is focusable and holds focus,
            // so it takes focus at startup on TV.
            mWebView.setFocusable(true);
            mWebView.setFocusableInTouchMode(true);
            mWebView.requestFocus();
        }
    }

    // 두 서버 모두 장애 시 자체 복구 페이지 생성
    private String getRecoveryHtml() {
        // The two buttons navigate to PRIMARY_URL and FALLBACK_URL. The script counts down three
        // 1000 ms ticks and then navigates to PRIMARY_URL. These navigations pass the host check,
        // so they stay in the WebView. The URLs are placed inside single-quoted JavaScript, so
        // they must not contain a single quote.
        return "<!DOCTYPE html><html><head>" +
               "<meta charset='utf-8'>" +
               "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>" +
               "<title>Music Vault 연결 복구</title>" +
               "<style>" +
               "body { margin:0; padding:24px; background:#0B1120; color:#f8fafc; font-family:-apple-system,sans-serif; display:flex; flex-direction:column; align-items:center; justify-content:center; min-height:100vh; text-align:center; box-sizing:border-box; }" +
               ".icon { width:80px; height:80px; border-radius:24px; background:linear-gradient(135deg,#38bdf8,#6366f1); display:flex; align-items:center; justify-content:center; font-size:40px; margin-bottom:20px; box-shadow:0 10px 30px rgba(56,189,248,0.35); }" +
               "h2 { font-size:1.35rem; font-weight:800; margin:0 0 10px 0; }" +
               "p { font-size:0.9rem; color:#94a3b8; margin:0 0 24px 0; line-height:1.5; }" +
               ".btn-retry { background:linear-gradient(135deg,#0ea5e9,#3b82f6); color:#fff; border:none; padding:13px 28px; border-radius:12px; font-size:0.95rem; font-weight:800; cursor:pointer; box-shadow:0 6px 20px rgba(14,165,233,0.4); }" +
               ".btn-fallback { background:rgba(255,255,255,0.08); border:1px solid rgba(255,255,255,0.15); color:#cbd5e1; padding:11px 22px; border-radius:12px; font-size:0.85rem; font-weight:700; cursor:pointer; margin-top:10px; }" +
               ".countdown { font-size:0.8rem; color:#64748b; margin-top:20px; }" +
               "</style></head><body>" +
               "<div class='icon'>🎵</div>" +
               "<h2>서버와 연결을 복구하고 있습니다</h2>" +
               "<p>일시적인 네트워크 지연이 발생했습니다.<br>잠시 후 자동으로 음악 보관함에 연결됩니다.</p>" +
               "<button class='btn-retry' onclick=\"location.href='" + PRIMARY_URL + "'\">지금 다시 연결</button>" +
               "<button class='btn-fallback' onclick=\"location.href='" + FALLBACK_URL + "'\">보조 서버로 연결</button>" +
               "<div class='countdown' id='cd'>3초 후 자동 재시도 중...</div>" +
               "<script>let s=3; setInterval(function(){ s--; if(s>0){ document.getElementById('cd').textContent=s+'초 후 자동 재시도 중...'; } else { document.getElementById('cd').textContent='연결 시도 중...'; location.href='" + PRIMARY_URL + "'; } }, 1000);</script>" +
               "</body></html>";
    }

    // 홈 화면 위젯 업데이트 스태틱 유틸
    public static void updateAllWidgets(Context context) {
        // A null context makes this a no-op.
        if (context == null) return;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        // 1. 컴팩트 위젯 갱신
        ComponentName compactComponent = new ComponentName(context, CompactWidgetProvider.class);
        // getAppWidgetIds returns an empty array when no widget of this type is placed, so the
        // loop then does nothing.
        int[] compactIds = widgetManager.getAppWidgetIds(compactComponent);
        for (int id : compactIds) {
            // A fresh RemoteViews replaces the whole widget on update, so text, icon and click
            // intents all have to be set again each time.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_compact_bar);
            views.setTextViewText(R.id.widget_track_title, sCurrentTitle);
            views.setTextViewText(R.id.widget_track_artist, sCurrentArtist);
            
            // 재생 상태에 따른 아이콘 변경
            views.setImageViewResource(R.id.widget_btn_play_pause, 
                    sIsPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            
            // Click intents 재연결
            CompactWidgetProvider.setupIntents(context, views);
            widgetManager.updateAppWidget(id, views);
        }

        // 2. 대형 위젯 갱신
        ComponentName largeComponent = new ComponentName(context, LargeWidgetProvider.class);
        // The large widget also shows the album. sCurrentCover is not used by either widget here.
        int[] largeIds = widgetManager.getAppWidgetIds(largeComponent);
        for (int id : largeIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_large_player);
            views.setTextViewText(R.id.widget_large_title, sCurrentTitle);
            views.setTextViewText(R.id.widget_large_artist, sCurrentArtist);
            views.setTextViewText(R.id.widget_large_album, sCurrentAlbum);
            
            views.setImageViewResource(R.id.widget_large_btn_play_pause, 
                    sIsPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            
            // Click intents 재연결
            LargeWidgetProvider.setupIntents(context, views);
            widgetManager.updateAppWidget(id, views);
        }
    }

    // 외부 웹 JavaScript에서 호출받는 브릿지 클래스
    public class WebAppInterface {
        @JavascriptInterface
        public void onTrackChanged(String title, String artist, String album, String cover, boolean isPlaying) {
            // A null or empty title or album becomes "Music Vault". An empty artist becomes "재생
            // 중", which differs from the initial value of sCurrentArtist.
            sCurrentTitle = (title == null || title.isEmpty()) ? "Music Vault" : title;
            sCurrentArtist = (artist == null || artist.isEmpty()) ? "재생 중" : artist;
            sCurrentAlbum = (album == null || album.isEmpty()) ? "Music Vault" : album;
            // Only null is replaced here; an empty cover string is kept as it is.
            sCurrentCover = (cover == null) ? "" : cover;
            sIsPlaying = isPlaying;
            // All static fields are written before the widget, floating-player and notification
            // updates run, so those updates see the new track.
            updateAllWidgets(MainActivity.this);
            // 떠다니는 플로팅 플레이어도 실시간 동기화
            if (FloatingWidgetService.sInstance != null) {
                FloatingWidgetService.sInstance.updateUI();
            }
            // 상단 고정 배너 갱신
            MusicNotificationService.updateService(MainActivity.this);
        }

        @JavascriptInterface
        public void onPlaybackStateChanged(boolean isPlaying) {
            // Changes only the playing flag; the title, artist, album and cover from the last
            // onTrackChanged stay as they were.
            sIsPlaying = isPlaying;
            updateAllWidgets(MainActivity.this);
            // 떠다니는 플로팅 플레이어도 실시간 동기화
            if (FloatingWidgetService.sInstance != null) {
                FloatingWidgetService.sInstance.updateUI();
            }
            // 상단 고정 배너 갱신
            MusicNotificationService.updateService(MainActivity.this);
        }

        // APK 파일 자동 OTA 설치 브릿지
        @JavascriptInterface
        public void downloadAndInstallUpdate(String apkUrl) {
            // Posted to the UI thread because the download method shows Toasts and starts
            // activities, and bridge calls arrive on a background thread.
            runOnUiThread(() -> startNativeApkDownloadAndInstall(apkUrl));
        }

        // 화면 위 떠다니는 플로팅 플레이어 토글 브릿지
        @JavascriptInterface
        public void toggleFloatingPlayer() {
            runOnUiThread(() -> {
                // Whether FloatingWidgetService.sInstance is null decides the toggle: non-null
                // stops the service, null tries to start it.
                if (FloatingWidgetService.sInstance != null) {
                    // 이미 켜져 있다면 종료
                    Intent serviceIntent = new Intent(MainActivity.this, FloatingWidgetService.class);
                    stopService(serviceIntent);
                    Toast.makeText(MainActivity.this, "플로팅 미니 플레이어를 종료했습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    // 안드로이드 마시멜로(6.0) 이상 앱 위 레이어 표시 권한 확인
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Without the overlay permission, the method opens the settings screen and
                        // returns without starting the service, so the page has to call
                        // toggleFloatingPlayer again after the user grants it.
                        if (!Settings.canDrawOverlays(MainActivity.this)) {
                            Toast.makeText(MainActivity.this, "내비게이션용 플로팅 플레이어를 위해 '다른 앱 위에 표시' 권한을 허용해주세요.", Toast.LENGTH_LONG).show();
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(permissionIntent);
                            return;
                        }
                    }
                    // 플로팅 서비스 시작
                    Intent serviceIntent = new Intent(MainActivity.this, FloatingWidgetService.class);
                    // From API 26, a service started from the app must be started with
                    // startForegroundService, and it must then call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    Toast.makeText(MainActivity.this, "플로팅 미니 플레이어가 켜졌습니다!", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public boolean isFloatingPlayerActive() {
            // Runs directly on the bridge thread and only reads the static reference.
            return FloatingWidgetService.sInstance != null;
        }

        @JavascriptInterface
        public int getAppVersionCode() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The long version code is cast to int, which keeps only its low 32 bits.
                    return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
                } else {
                    return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                }
            } catch (Exception e) {
                // Any failure to read package info returns this fixed number instead.
                return 15;
            }
        }

        @JavascriptInterface
        public String getAppVersionName() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "1.1.4";
            }
        }
    }

    // 앱 내부 자동 APK 다운로드 및 시스템 설치 인텐트 함수
    private void startNativeApkDownloadAndInstall(String downloadUrl) {
        // Any exception anywhere in this method ends in the catch below, which opens the URL in an
        // external app.
        try {
            // 1. 안드로이드 O(API 26) 이상 알 수 없는 앱 설치 권한 검사 및 설정창 유도
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only prompts the user; the download goes ahead even when install permission has
                // not been granted yet.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(this, "Music Vault 업데이트 설치를 위해 '출처를 알 수 없는 앱 설치' 권한을 허용해주세요.", Toast.LENGTH_LONG).show();
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, 
                            Uri.parse("package:" + getPackageName()));
                    startActivity(permissionIntent);
                }
            }

            Toast.makeText(this, "🚀 최신 업데이트 다운로드를 시작합니다...", Toast.LENGTH_SHORT).show();

            // 2. 안드로이드 다운로드 서비스(DownloadManager) 호출
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Without a DownloadManager, the URL is opened externally and no receiver is
            // registered.
            if (downloadManager == null) {
                // 다운로드 매니저 사용 불가 시 브라우저 폴백
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallbackIntent);
                return;
            }

            // 앱 전용 외부 다운로드 폴더, 없으면 내부 파일 폴더 사용
            File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                downloadDir = getFilesDir();
            }
            // The fixed file name means each update download replaces the previous one.
            File destApk = new File(downloadDir, "MusicVault_update.apk");

            // 이전 다운로드 파일 삭제
            if (destApk.exists()) {
                // The result of delete is ignored; a file that cannot be deleted stays in place.
                destApk.delete();
            }

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
            req.setTitle("Music Vault 업데이트");
            req.setDescription("최신 APK를 다운로드하고 있습니다...");
            // The notification stays visible while the download runs and after it completes.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationUri(Uri.fromFile(destApk));
            req.setMimeType("application/vnd.android.package-archive");

            // The returned id is the only thing the completion receiver uses to recognize this
            // download.
            final long downloadId = downloadManager.enqueue(req);

            // 3. 다운로드 완료 브로드캐스트 콜백 수신기 등록
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    long completedId = intent != null ? intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) : -1L;
                    if (completedId == downloadId) {
                        try {
                            unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        
                        // 4. 파일 크기가 200KB를 넘고 이 앱과 같은 서명일 때만 인스톨러 실행
                        if (destApk.exists() && destApk.length() > 200 * 1024) {
                            // The installer is launched only when the package name and signatures
                            // match; a mismatched file is deleted.
                            if (hasSameSignatureAsApp(destApk)) {
                                launchApkInstaller(downloadId, destApk);
                            } else {
                                destApk.delete();
                                Toast.makeText(MainActivity.this, "업데이트 파일의 서명이 앱과 일치하지 않아 설치할 수 없습니다.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "다운로드 실패: 브라우저로 재시도합니다.", Toast.LENGTH_LONG).show();
                            try {
                                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(fallbackIntent);
                            } catch (Exception ignored) {}
                        }
                    }
                }
            };

            // 시스템 수신기 등록 (최신 SDK 규격 대응)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The completion broadcast comes from the system download service, so on API 33+
                // this receiver is registered as exported.
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }

        } catch (Exception e) {
            // Logs the message and then falls back to opening the URL externally.
            android.util.Log.e("MusicVault", "OTA download error: " + e.getMessage());
            // 오류 발생 시 기본 브라우저 폴백
            try {
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallbackIntent);
            } catch (Exception ignored) {}
        }
    }

    @SuppressWarnings("deprecation")
    private boolean hasSameSignatureAsApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            android.content.pm.PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || own == null || archive.signatures == null || own.signatures == null
                    || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Arrays.equals compares the signature arrays element by element and in order. Two
            // single-signer packages with the same certificate return true, while a different
            // count or a different order returns false.
            return java.util.Arrays.equals(archive.signatures, own.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prefers the content URI from DownloadManager and falls back to a file URI for destApk, then
     * sends the install intent, aiming it at the system installer when one is found.
     */
    private void launchApkInstaller(long downloadId, File destApk) {
        try {
            Toast.makeText(MainActivity.this, "✅ 다운로드 완료! 설치 창을 엽니다...", Toast.LENGTH_SHORT).show();
            
            // file:// URI 노출 검사 해제
            try {
                android.os.StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception ignored) {
                android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().build());
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            // DownloadManager가 제공하는 콘텐츠 URI 확보
            Uri uri = null;
            // The id check skips the lookup for ids that are not positive, and any lookup
            // exception leaves uri null.
            if (dm != null && downloadId > 0) {
                try {
                    uri = dm.getUriForDownloadedFile(downloadId);
                } catch (Exception ignored) {}
            }
            
            // DownloadManager가 URI를 반환하지 못할 경우 파일 URI로 대체
            if (uri == null && destApk != null && destApk.exists()) {
                uri = Uri.fromFile(destApk);
            }

            // With neither URI available, the user is told the file is missing and no intent is
            // sent.
            if (uri == null) {
                Toast.makeText(this, "설치 파일을 찾을 수 없습니다.", Toast.LENGTH_LONG).show();
                return;
            }

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the installer read the content URI that DownloadManager handed out.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // APK 설치 핸들러 중 시스템 설치 관리자 검색
            java.util.List<android.content.pm.ResolveInfo> resolveList = getPackageManager().queryIntentActivities(installIntent, 0);
            String packageInstallerPkg = null;
            if (resolveList != null) {
                for (android.content.pm.ResolveInfo ri : resolveList) {
                    if (ri.activityInfo != null && ri.activityInfo.packageName != null) {
                        String pkg = ri.activityInfo.packageName.toLowerCase();
                        if (pkg.contains("packageinstaller") || pkg.contains("android.installer") || pkg.contains("google.android.packageinstaller")) {
                            packageInstallerPkg = ri.activityInfo.packageName;
                            break;
                        }
                    }
                }
            }

            // 찾은 설치 관리자로 인텐트 대상 지정
            if (packageInstallerPkg != null) {
                // With no match, the intent stays implicit and the system chooses the handler.
                installIntent.setPackage(packageInstallerPkg);
            }

            startActivity(installIntent);
        } catch (Exception e) {
            // A failure to start the installer is logged and shown in a Toast with the exception
            // message.
            android.util.Log.e("MusicVault", "APK installer launch error: " + e.getMessage());
            Toast.makeText(MainActivity.this, "설치 관리자 실행 오류: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // 위젯 컨트롤 버튼 액션 리시버
    private BroadcastReceiver mWidgetActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mWebView is null until onCreate assigns it, so a broadcast that arrives earlier is
            // ignored.
            if (intent == null || intent.getAction() == null || mWebView == null) return;
            
            String action = intent.getAction();
            // 웹 페이지의 재생 컨트롤 함수들을 직접 실행
            if ("com.mileza.musicvault.ACTION_TOGGLE_PLAY".equals(action)) {
                // Posted to the WebView's thread. The typeof guard makes the call a no-op on pages
                // that do not define the function, such as the recovery page.
                mWebView.post(() -> mWebView.evaluateJavascript("if(typeof togglePlayPause==='function')togglePlayPause();", null));
            } else if ("com.mileza.musicvault.ACTION_NEXT_TRACK".equals(action)) {
                mWebView.post(() -> mWebView.evaluateJavascript("if(typeof playNextTrack==='function')playNextTrack();", null));
            } else if ("com.mileza.musicvault.ACTION_PREV_TRACK".equals(action)) {
                mWebView.post(() -> mWebView.evaluateJavascript("if(typeof playPrevTrack==='function')playPrevTrack();", null));
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back 버튼으로 웹뷰 뒤로 가기
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mWidgetActionReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // swallowed.
            try {
                unregisterReceiver(mWidgetActionReceiver);
            } catch (Exception ignored) {}
        }
        if (mWebView != null) {
            // The WebView is destroyed before sInstance is cleared and the superclass teardown
            // runs.
            mWebView.destroy();
        }
        sInstance = null;
        super.onDestroy();
    }
}
