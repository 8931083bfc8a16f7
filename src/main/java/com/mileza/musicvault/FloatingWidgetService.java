/*
 * Runs a foreground service that shows a draggable mini player in an overlay window above other
 * apps. onCreate posts its notification, inflates the layout, adds it to WindowManager at a fixed
 * start point and wires the handlers; updateUI then mirrors the static title, artist and playing
 * fields kept in MainActivity. The thumbnail takes all gestures: a drag moves the window, a quick
 * tap shows or hides the controls, and a long press reopens MainActivity. sInstance lets other
 * code reach the live service until onDestroy clears it and removes the view.
 */
package com.mileza.musicvault;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FloatingWidgetService extends Service {
    private static final String CHANNEL_ID = "music_vault_floating_channel";
    /**
     * Set in onCreate and cleared in onDestroy, so null means no overlay service is running; it is
     * static because onBind returns null and callers cannot bind.
     */
    public static FloatingWidgetService sInstance = null;
    private WindowManager mWindowManager;
    private View mFloatingView;
    /**
     * Shared by onCreate and the drag handler, which rewrites x and y and hands the same object
     * back to updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;

    // 컨트롤 바 토글 상태
    private boolean mIsExpanded = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // 포그라운드 서비스 알림 채널 및 서비스 시작 (안드로이드 8.0 이상)
        startForegroundServiceNotification();

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // 커스텀 플로팅 레이아웃 인플레이션
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.floating_mini_player, null);

        int layoutType;
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older releases fall back to
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // WRAP_CONTENT sizes the window to the layout, and FLAG_NOT_FOCUSABLE leaves key input
        // with the app underneath while touches on the widget still arrive.
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // 초기 좌측 상단 배치
        mParams.gravity = Gravity.TOP | Gravity.START;
        mParams.x = 40;
        mParams.y = 220;

        try {
            // A failure here is only printed; the handlers and updateUI below still run on the
            // unattached view.
            mWindowManager.addView(mFloatingView, mParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupFloatingInteractions();
        updateUI();
    }

    public void updateUI() {
        if (mFloatingView == null) return;
        // post runs the update on the view's UI thread, so updateUI may be called from any thread;
        // each lookup is null-checked.
        mFloatingView.post(() -> {
            TextView tvTitle = mFloatingView.findViewById(R.id.floating_txt_title);
            TextView tvArtist = mFloatingView.findViewById(R.id.floating_txt_artist);
            ImageView btnPlayPause = mFloatingView.findViewById(R.id.floating_btn_play_pause);

            if (tvTitle != null) tvTitle.setText(MainActivity.sCurrentTitle);
            if (tvArtist != null) tvArtist.setText(MainActivity.sCurrentArtist);
            if (btnPlayPause != null) {
                btnPlayPause.setImageResource(MainActivity.sIsPlaying
                        ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play);
            }
        });
    }

    private void setupFloatingInteractions() {
        ImageView floatingThumb = mFloatingView.findViewById(R.id.floating_thumb);
        LinearLayout controlsWrap = mFloatingView.findViewById(R.id.floating_controls_wrap);
        ImageView btnPlayPause = mFloatingView.findViewById(R.id.floating_btn_play_pause);
        ImageView btnPrev = mFloatingView.findViewById(R.id.floating_btn_prev);
        ImageView btnNext = mFloatingView.findViewById(R.id.floating_btn_next);
        ImageView btnClose = mFloatingView.findViewById(R.id.floating_btn_close);

        // 1. 드래그 이동 및 터치 토글 처리 (Thumb 요소에 부착)
        floatingThumb.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long touchStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = mParams.x;
                        initialY = mParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        // The view sees the down and up events too, so its own long-press
                        // detection runs and a release cancels it.
                        v.onTouchEvent(event);
                        // Returning true claims the gesture so the following MOVE and UP events
                        // come to this listener.
                        return true;

                    case MotionEvent.ACTION_UP:
                        v.onTouchEvent(event);
                        // Raw coordinates are screen-based, so measured travel stays correct even
                        // though the window moves under the finger.
                        long timeElapsed = System.currentTimeMillis() - touchStartTime;
                        float moveX = Math.abs(event.getRawX() - initialTouchX);
                        float moveY = Math.abs(event.getRawY() - initialTouchY);

                        // 250ms 미만, 이동량 15픽셀 미만이면 클릭 판정 -> 컨트롤 바 열림/닫힘 토글
                        if (timeElapsed < 250 && moveX < 15 && moveY < 15) {
                            // Example: a 120 ms tap drifting 6 px counts as a click and flips the
                            // controls; a 300 ms hold or a 20 px drift does not.
                            mIsExpanded = !mIsExpanded;
                            // GONE removes the controls from layout, so the WRAP_CONTENT window
                            // shrinks to the thumbnail.
                            controlsWrap.setVisibility(mIsExpanded ? View.VISIBLE : View.GONE);
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // New offset is the offset at touch-down plus finger travel: start x 40
                        // with the finger moving from 100 to 160 gives x 100.
                        mParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        mParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        // A drag of 15 px or more is no long press.
                        if (Math.abs(mParams.x - initialX) >= 15 || Math.abs(mParams.y - initialY) >= 15) {
                            v.cancelLongPress();
                        }
                        try {
                            // Layout failures during a drag are ignored so a single bad frame does
                            // not end the gesture.
                            mWindowManager.updateViewLayout(mFloatingView, mParams);
                        } catch (Exception ignored) {}
                        return true;
                }
                return false;
            }
        });

        // 2. 앱 메인 복귀 기능 (섬네일 롱 클릭 시 실행)
        floatingThumb.setOnLongClickListener(v -> {
            // Starting an activity from a service context needs NEW_TASK; SINGLE_TOP reuses
            // MainActivity when it is already on top.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        });

        // 3. 플로팅 창 폐기 / 서비스 종료 (X 버튼 클릭)
        btnClose.setOnClickListener(v -> {
            stopSelf();
        });

        // 4. 미디어 컨트롤 동작
        btnPlayPause.setOnClickListener(v -> sendMusicAction(CompactWidgetProvider.ACTION_TOGGLE_PLAY));
        btnPrev.setOnClickListener(v -> sendMusicAction(CompactWidgetProvider.ACTION_PREV_TRACK));
        btnNext.setOnClickListener(v -> sendMusicAction(CompactWidgetProvider.ACTION_NEXT_TRACK));
    }

    /**
     * Only fires the action; the overlay changes only when updateUI is later called with new
     * MainActivity state.
     */
    private void sendMusicAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Only on API 26 and up is a low-importance channel created and the service moved to the
     * foreground with id 1001; below that no notification is shown.
     */
    private void startForegroundServiceNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Music Vault Floating Overlay",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("Music Vault 플로팅 플레이어")
                    .setContentText("내비게이션 모드 동작 중")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();

            startForeground(1001, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so callers stop reaching this instance; a removeView failure, such as
        // after a failed addView, is ignored.
        sInstance = null;
        if (mFloatingView != null && mWindowManager != null) {
            try {
                mWindowManager.removeView(mFloatingView);
            } catch (Exception ignored) {}
        }
    }
}
