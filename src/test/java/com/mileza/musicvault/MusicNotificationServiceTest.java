/*
 * Runs the playback notification service under Robolectric with MediaSession partly replaced by
 * SystemMediaSession. That shadow stores the callback, metadata and playback state the service
 * hands over, so tests can read and invoke them. Each test starts the service with
 * ACTION_START_OR_UPDATE after setting MainActivity's shared track fields, which the service
 * builds its notification and session data from; updateService makes it read those fields again.
 * Tests then check the posted notification, the broadcasts sent from session callbacks, the wake
 * and Wi-Fi locks against the looper clock, and a cover fetched from a local HTTP server on the
 * wall clock.
 */
package com.mileza.musicvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Installs the SystemMediaSession shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicNotificationServiceTest.SystemMediaSession.class)
public class MusicNotificationServiceTest {
    /** Plays the system's side of the media session: keeps what the app hands it. */
    @Implements(MediaSession.class)
    public static class SystemMediaSession {
        /**
         * These are static so tests can read them without a handle on the shadow instance. Each
         * field holds the latest value from any session and is overwritten by the service's next
         * call.
         */
        static MediaSession.Callback callback;
        static MediaMetadata metadata;
        static PlaybackState state;

        @Implementation
        protected void setCallback(MediaSession.Callback newCallback) {
            callback = newCallback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata newMetadata) {
            metadata = newMetadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState newState) {
            state = newState;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicNotificationService> controller;
    private MusicNotificationService service;

    @Before
    public void setUp() {
        MainActivity.sCurrentTitle = "Song";
        MainActivity.sCurrentArtist = "Singer";
        MainActivity.sCurrentAlbum = "Album";
        // Left empty here; only the cover test sets an address.
        MainActivity.sCurrentCover = "";
        MainActivity.sIsPlaying = true;
        Intent start = new Intent(app, MusicNotificationService.class)
                .setAction(MusicNotificationService.ACTION_START_OR_UPDATE);
        // create() runs onCreate. startCommand(0, 1) then delivers the start intent with flags 0
        // and start id 1.
        controller = Robolectric.buildService(MusicNotificationService.class, start).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Reads whatever is currently posted under NOTIFICATION_ID. Calling it again after an update
     * returns the replacement.
     */
    private Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(MusicNotificationService.NOTIFICATION_ID);
    }

    @Test
    public void foregroundMediaNotificationFollowsTheTrack() {
        assertEquals(MusicNotificationService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = posted();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text joins artist and album with " - ". Action index 1 is play/pause, and it shows
        // pause while playing.
        assertEquals("Singer - Album", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.actions.length);
        assertEquals(android.R.drawable.ic_media_pause, notification.actions[1].getIcon().getResId());
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));

        // The notification carries the session token, and the session's metadata and state
        // describe the same track as the notification.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));
        assertEquals("Song", SystemMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PLAYING, SystemMediaSession.state.getState());

        MainActivity.sCurrentTitle = "Next song";
        MainActivity.sIsPlaying = false;
        // updateService makes the service re-read the static fields. Title and play state then
        // change together in both the notification and the session.
        MusicNotificationService.updateService(app);
        assertEquals("Next song", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(android.R.drawable.ic_media_play, posted().actions[1].getIcon().getResId());
        assertEquals("Next song", SystemMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(PlaybackState.STATE_PAUSED, SystemMediaSession.state.getState());
    }

    @Test
    public void mediaSessionCallbacksSendControlsAndStopEndsTheService() {
        MediaSession.Callback controls = SystemMediaSession.callback;
        // Invokes the session callbacks directly, as the system would. onPlay sends a toggle
        // rather than a separate play command, and onStop while playing sends one more toggle
        // before the service stops itself.
        controls.onSkipToPrevious();
        controls.onPlay();
        controls.onSkipToNext();
        controls.onStop();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(CompactWidgetProvider.ACTION_PREV_TRACK, sent.get(0).getAction());
        assertEquals(CompactWidgetProvider.ACTION_TOGGLE_PLAY, sent.get(1).getAction());
        assertEquals(CompactWidgetProvider.ACTION_NEXT_TRACK, sent.get(2).getAction());
        assertEquals(CompactWidgetProvider.ACTION_TOGGLE_PLAY, sent.get(3).getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A stop while paused leaves playback paused.
        MainActivity.sIsPlaying = false;
        controls.onStop();
        // With sIsPlaying false, onStop adds no broadcast, so the count stays at the 4 sent above.
        assertEquals(4, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void locksAreHeldWhilePlayingAndLetGoAfterTheGraceOfALastingPause() {
        // Both locks are taken after setUp starts the service while playing: the latest wake lock
        // and one Wi-Fi lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Playing again within the grace keeps them.
        MainActivity.sIsPlaying = false;
        MusicNotificationService.updateService(app);
        // Pausing schedules the release. Resuming 20 s later cancels it, because after 60 s more,
        // well past the grace period, the wake lock is still held.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        MainActivity.sIsPlaying = true;
        MusicNotificationService.updateService(app);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(wakeLock.isHeld());

        MainActivity.sIsPlaying = false;
        MusicNotificationService.updateService(app);
        // A lasting pause releases both locks exactly 25 s after the pause: still held at 24,999
        // ms, let go at 25,000 ms.
        ShadowLooper.idleMainLooper(24_999, TimeUnit.MILLISECONDS);
        assertTrue(wakeLock.isHeld());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void coverIsDownloadedOnceAndShownAsTheLargeIcon() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An in-memory 8 × 8 PNG serves as the cover image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the OS pick a free port, which is read back to build the cover address. The
        // handler counts every request it receives.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            MainActivity.sCurrentCover = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            // Two updates in a row with the same cover address. The request count below shows the
            // image is fetched only once.
            MusicNotificationService.updateService(app);
            MusicNotificationService.updateService(app);
            // The fetch runs off the main looper, so the test polls the real clock for up to 10 s
            // until the notification gains a large icon.
            long deadline = System.currentTimeMillis() + 10_000;
            while (posted().getLargeIcon() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertNotNull(posted().getLargeIcon());
            // A short extra wait gives any second request time to arrive before the count is
            // checked.
            Thread.sleep(200);
            assertEquals(1, requests.get());
        } finally {
            // Stops the server immediately, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void stopActionAndStopEndTheService() {
        // withIntent replaces the intent that is delivered next. startCommand(0, 2) is the second
        // start, carrying ACTION_STOP, which takes the service out of the foreground and stops it.
        controller.withIntent(new Intent(app, MusicNotificationService.class)
                .setAction(MusicNotificationService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The static stop helper stops the service from outside, which Robolectric records as a
        // stopped service.
        MusicNotificationService.stop(app);
        assertEquals(MusicNotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
