/*
 * Keeps a foreground playback notification, a media session and power locks in step with the
 * static playback fields in MainActivity. Callers use updateService, which either refreshes the
 * running instance or starts the service; onCreate builds the channel, locks and session before
 * entering the foreground, and onStartCommand refreshes. updateNotification pushes state to the
 * session, fetches new cover art on a background thread and reposts the notification from
 * buildNotification. Media buttons and notification actions become the shared action broadcasts,
 * and applyLocks holds wake and Wi-Fi locks while playing and frees them once a pause lasts 25
 * seconds.
 */
package com.mileza.musicvault;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MusicNotificationService extends Service {
    public static final String CHANNEL_ID = "music_vault_playback_channel";
    public static final int NOTIFICATION_ID = 2002;
    public static final String ACTION_START_OR_UPDATE = "com.mileza.musicvault.ACTION_START_OR_UPDATE";
    public static final String ACTION_STOP = "com.mileza.musicvault.ACTION_STOP";
    /**
     * Non-null only between onCreate and onDestroy; updateService and the cover thread compare
     * against it to tell whether this instance is live.
     */
    public static MusicNotificationService sInstance = null;
    private static final String TAG = "MusicNotiService";

    private NotificationManager mNotificationManager;
    private MediaSession mMediaSession;
    /**
     * mLastCoverUrl is set before a download starts, so the same URL is not fetched twice in a row
     * and a finished download for an older URL can be recognised and dropped.
     */
    private Bitmap mCachedCoverBitmap = null;
    private String mLastCoverUrl = "";

    // 재생 중 절전 진입 및 Wi-Fi 연결 끊김 방지용 락
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    // 일시정지 후 유예 기간이 지나면 락을 해제하기 위한 핸들러
    private Handler mLockHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted by applyLocks when paused and removed whenever a new state arrives or the service is
     * destroyed, so at most one release is pending.
     */
    private Runnable mReleaseLocksRunnable = new Runnable() {
        @Override
        public void run() {
            // 유예 기간(약 25초)이 지난 뒤에도 여전히 일시정지 상태라면 자원 완전 반환
            if (!MainActivity.sIsPlaying) {
                try {
                    if (mWakeLock != null && mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    if (mWifiLock != null && mWifiLock.isHeld()) {
                        mWifiLock.release();
                    }
                    Log.d(TAG, "WakeLock & WifiLock released after grace period");
                } catch (Exception e) {
                    Log.e(TAG, "mReleaseLocksRunnable error: " + e.getMessage());
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 알림 채널 생성
        createNotificationChannel();

        // WakeLock & WifiLock 초기화
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MusicVault:PlaybackWakeLock");
                // Without reference counting one release frees the lock however many acquire calls
                // came before, so repeated applyLocks calls do not stack.
                mWakeLock.setReferenceCounted(false);
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // This mode keeps Wi-Fi active at full performance while the lock is held.
                mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MusicVault:PlaybackWifiLock");
                mWifiLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            // Either lock may stay null after a failure here; each later use checks for null.
            Log.e(TAG, "Error initializing locks: " + e.getMessage());
        }

        // 미디어 세션 구동
        initMediaSession();

        // The system expects startForeground shortly after startForegroundService, so it is called
        // here with whatever MainActivity state exists now.
        startForeground(NOTIFICATION_ID, buildNotification());
        applyLocks(MainActivity.sIsPlaying);
    }

    /**
     * On API below 26 nothing is created, and buildNotification uses the channel-less builder
     * instead.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Music Vault 재생 컨트롤러",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("재생 중인 곡 정보 및 미디어 컨트롤을 알림창에 표시합니다.");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void initMediaSession() {
        try {
            mMediaSession = new MediaSession(this, "MusicVaultMediaSession");
            // Play and pause both send the same toggle broadcast, so the receiver decides the new
            // state; skip maps to next and previous.
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    sendMusicAction(CompactWidgetProvider.ACTION_TOGGLE_PLAY);
                }

                @Override
                public void onPause() {
                    sendMusicAction(CompactWidgetProvider.ACTION_TOGGLE_PLAY);
                }

                @Override
                public void onSkipToNext() {
                    sendMusicAction(CompactWidgetProvider.ACTION_NEXT_TRACK);
                }

                @Override
                public void onSkipToPrevious() {
                    sendMusicAction(CompactWidgetProvider.ACTION_PREV_TRACK);
                }

                @Override
                public void onStop() {
                    // Pauses playback if it is playing, then stops this service.
                    if (MainActivity.sIsPlaying) {
                        sendMusicAction(CompactWidgetProvider.ACTION_TOGGLE_PLAY);
                    }
                    stopSelf();
                }
            });
            // Activating lets system media controls route to these callbacks; if construction
            // fails mMediaSession stays null and the notification is built without MediaStyle.
            mMediaSession.setActive(true);
        } catch (Exception e) {
            Log.e(TAG, "MediaSession init error: " + e.getMessage());
        }
    }

    private void sendMusicAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_STOP ends the service and START_NOT_STICKY keeps the system from recreating it;
        // any other intent, or null, takes the refresh path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        updateNotification();
        // Repeat calls are harmless: locks are taken only when not held, and the release timer is
        // replaced rather than added.
        applyLocks(MainActivity.sIsPlaying);
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent that refreshes the notification.
        return START_STICKY;
    }

    // 재생 상태에 따라 WakeLock 및 WifiLock 획득/해제 관리
    private void applyLocks(boolean isPlaying) {
        try {
            if (isPlaying) {
                // 해제 타이머 취소 및 즉시 락 획득
                mLockHandler.removeCallbacks(mReleaseLocksRunnable);
                
                if (mWakeLock != null && !mWakeLock.isHeld()) {
                    // The timeout is 45 * 60 * 1000 = 2,700,000 ms; once it lapses the lock is
                    // retaken only when a later call finds it no longer held.
                    mWakeLock.acquire(45 * 60 * 1000L);
                }
                if (mWifiLock != null && !mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            } else {
                // 일시정지 시 즉시 해제하지 않고 25초 유예 후에도 정지 상태면 해제
                mLockHandler.removeCallbacks(mReleaseLocksRunnable);
                // The 25 s count restarts from the latest paused report: a pause at 0 s and
                // another update at 10 s release at 35 s if still paused.
                mLockHandler.postDelayed(mReleaseLocksRunnable, 25000L);
            }
        } catch (Exception e) {
            Log.e(TAG, "applyLocks error: " + e.getMessage());
        }
    }

    public void updateNotification() {
        try {
            applyLocks(MainActivity.sIsPlaying);

            // 미디어 세션 메타데이터 동기화
            if (mMediaSession != null) {
                // Position is reported as unknown with speed 1.0; the actions bitmask advertises
                // play, pause, skip and stop to system controllers.
                int state = MainActivity.sIsPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                        .setActions(
                                PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                        PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY_PAUSE)
                        .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
                mMediaSession.setPlaybackState(stateBuilder.build());

                MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, MainActivity.sCurrentTitle)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, MainActivity.sCurrentArtist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, MainActivity.sCurrentAlbum);
                // Art comes only from the cache, so the first update after a cover change still
                // carries the previous bitmap or none.
                if (mCachedCoverBitmap != null) {
                    metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, mCachedCoverBitmap);
                    metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, mCachedCoverBitmap);
                }
                mMediaSession.setMetadata(metaBuilder.build());
            }

            // 알림용 커버 이미지 비동기 로드
            String coverUrl = MainActivity.sCurrentCover;
            // Values starting with a slash are prefixed with a fixed host; any other value is used
            // as given.
            if (coverUrl != null && coverUrl.startsWith("/")) {
                coverUrl = "https://media-host.example" + coverUrl;
            }
            // Null, empty or unchanged URLs skip the download, so repeated updates for the same
            // track do not refetch.
            if (coverUrl != null && !coverUrl.isEmpty() && !coverUrl.equals(mLastCoverUrl)) {
                mLastCoverUrl = coverUrl;
                final String finalCoverUrl = coverUrl;
                // Runs off the main thread and re-posts the notification once the bitmap decodes,
                // if it is still the current cover and the service is still running.
                // Session metadata picks up the new art on the next updateNotification call.
                new Thread(() -> {
                    try {
                        URL url = new URL(finalCoverUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        // Connect and read timeouts of 4 s each bound how long a slow host keeps
                        // this thread alive.
                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(4000);
                        conn.connect();
                        Bitmap bitmap;
                        // The stream is closed and the connection disconnected even if decoding
                        // throws; decodeStream returns null for data it cannot decode, which skips
                        // the update.
                        try (InputStream in = conn.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            conn.disconnect();
                        }
                        if (bitmap != null && finalCoverUrl.equals(mLastCoverUrl) && sInstance == MusicNotificationService.this) {
                            mCachedCoverBitmap = bitmap;
                            if (mNotificationManager != null) {
                                mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }).start();
            }

            // Posted at once with the bitmap currently cached; the download thread posts again
            // when the new one is ready.
            Notification notification = buildNotification();
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateNotification error: " + e.getMessage());
        }
    }

    private Notification buildNotification() {
        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23, so older releases pass 0 here and for each
        // PendingIntent below.
        PendingIntent appPI = PendingIntent.getActivity(this, 0, appIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        PendingIntent prevPI = PendingIntent.getBroadcast(this, 1, new Intent(CompactWidgetProvider.ACTION_PREV_TRACK),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent playPausePI = PendingIntent.getBroadcast(this, 2, new Intent(CompactWidgetProvider.ACTION_TOGGLE_PLAY),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent nextPI = PendingIntent.getBroadcast(this, 3, new Intent(CompactWidgetProvider.ACTION_NEXT_TRACK),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // 서비스 종료용 PendingIntent 생성 (알림 액션에는 추가되지 않음)
        Intent stopIntent = new Intent(this, MusicNotificationService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent.getService(this, 4, stopIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // The middle action shows pause while playing and play while paused.
        int playPauseIcon = MainActivity.sIsPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playPauseText = MainActivity.sIsPlaying ? "일시정지" : "재생";

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(this);
        }

        // Artist and album are joined by string concatenation, so a null field shows as the text
        // null.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(MainActivity.sCurrentTitle)
                .setContentText(MainActivity.sCurrentArtist + " - " + MainActivity.sCurrentAlbum)
                .setContentIntent(appPI)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(MainActivity.sIsPlaying);

        if (mCachedCoverBitmap != null) {
            builder.setLargeIcon(mCachedCoverBitmap);
        }

        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "이전 곡", prevPI).build());
        builder.addAction(new Notification.Action.Builder(playPauseIcon, playPauseText, playPausePI).build());
        builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "다음 곡", nextPI).build());

        if (mMediaSession != null) {
            // Compact indices 0, 1 and 2 are the three actions in the order added: previous,
            // play/pause, next.
            builder.setStyle(new Notification.MediaStyle()
                    .setMediaSession(mMediaSession.getSessionToken())
                    .setShowActionsInCompactView(0, 1, 2));
        }

        return builder.build();
    }

    /**
     * 서비스가 실행 중이면 알림을 갱신하고, 아니면 서비스를 시작한다.
     */
    public static void updateService(Context context) {
        // sInstance decides between a direct refresh and a start request, which onCreate and
        // onStartCommand then turn into the first notification.
        if (context == null) return;
        try {
            if (sInstance != null) {
                sInstance.updateNotification();
            } else {
                Intent intent = new Intent(context, MusicNotificationService.class);
                intent.setAction(ACTION_START_OR_UPDATE);
                // From API 26 this start must use startForegroundService, which is why onCreate
                // calls startForeground immediately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateService error: " + e.getMessage());
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, MusicNotificationService.class);
            intent.setAction(ACTION_STOP);
            // stopService ends the service directly, so the ACTION_STOP branch in onStartCommand
            // is not taken on this path.
            context.stopService(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Clearing sInstance first makes a still-running cover thread discard its result and sends
        // the next updateService call down the start path.
        sInstance = null;
        
        // 지연 타이머 취소
        if (mLockHandler != null) {
            // Removing the pending release before freeing the locks keeps the runnable from firing
            // after the service is gone.
            mLockHandler.removeCallbacks(mReleaseLocksRunnable);
        }

        // 절전 및 네트워크 락 반환
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        } catch (Exception ignored) {
        }

        if (mMediaSession != null) {
            try {
                mMediaSession.setActive(false);
                // Deactivating and then releasing the session stops system controls from reaching
                // the callbacks.
                mMediaSession.release();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }
}
