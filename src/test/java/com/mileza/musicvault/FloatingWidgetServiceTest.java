/*
 * Drives the floating overlay service under Robolectric. Each test starts from a service created
 * after MainActivity's shared playback fields are set, so the overlay is filled from those fields
 * at creation. Tests then act on the overlay's views directly, by clicking buttons or by feeding
 * synthetic touches through the touch helper. They read the results from Robolectric's records of
 * broadcasts and started activities, and from the overlay's window layout params. Time-based
 * behaviour is checked by advancing the paused main looper's clock, except where the service reads
 * the wall clock and a real sleep is needed.
 */
package com.mileza.musicvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetServiceTest {
    /**
     * Kept so tearDown can end this test's service instance.
     */
    private ServiceController<FloatingWidgetService> controller;
    private FloatingWidgetService service;
    private View overlay;

    @Before
    public void setUp() {
        // These are static fields that the service reads when it builds the overlay, so they must
        // be set before create(). Because sIsPlaying is true, the play/pause button is expected to
        // show the pause icon.
        MainActivity.sCurrentTitle = "Song";
        MainActivity.sCurrentArtist = "Singer";
        MainActivity.sIsPlaying = true;
        // Only onCreate runs here, because no start command is delivered. Everything the tests
        // check must therefore exist after creation alone.
        controller = Robolectric.buildService(FloatingWidgetService.class).create();
        service = controller.get();
        overlay = Views.overlay(service);
        // Runs whatever the service posted to the main thread while it was being created, before
        // any test reads the views.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Ends the service's lifecycle so that no instance outlives its test.
        controller.destroy();
    }

    @Test
    public void overlayShowsTrackAndPlayState() {
        assertEquals("Song", Views.text(overlay, R.id.floating_txt_title));
        assertEquals("Singer", Views.text(overlay, R.id.floating_txt_artist));
        assertEquals(android.R.drawable.ic_media_pause, Views.icon(overlay, R.id.floating_btn_play_pause));
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void buttonsSendControlsAndCloseStopsTheService() {
        overlay.findViewById(R.id.floating_btn_prev).performClick();
        overlay.findViewById(R.id.floating_btn_play_pause).performClick();
        overlay.findViewById(R.id.floating_btn_next).performClick();
        // Robolectric keeps broadcasts in the order they were sent, so indexes 0 to 2 match the
        // three clicks in that order.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(CompactWidgetProvider.ACTION_PREV_TRACK, sent.get(0).getAction());
        assertEquals(CompactWidgetProvider.ACTION_TOGGLE_PLAY, sent.get(1).getAction());
        assertEquals(CompactWidgetProvider.ACTION_NEXT_TRACK, sent.get(2).getAction());

        overlay.findViewById(R.id.floating_btn_close).performClick();
        // Close calls stopSelf. Robolectric only records that call and does not destroy the
        // service, so tearDown can still destroy it.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void longPressOnThumbOpensTheApp() {
        View thumb = overlay.findViewById(R.id.floating_thumb);
        touch(thumb, MotionEvent.ACTION_DOWN, 10, 10);
        // Advancing the looper clock by the long-press timeout runs the delayed long-press check
        // while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        touch(thumb, MotionEvent.ACTION_UP, 10, 10);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a Service context, which is not an Activity, needs
        // FLAG_ACTIVITY_NEW_TASK under Android's rules.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void thumbTapTogglesControlsWhileDragOrLongTouchMovesOnly() throws InterruptedException {
        View thumb = overlay.findViewById(R.id.floating_thumb);
        View controls = overlay.findViewById(R.id.floating_controls_wrap);

        // A 10-pixel move between DOWN and UP still counts as a tap. The first tap hides the
        // controls, so the controls start out visible.
        touch(thumb, MotionEvent.ACTION_DOWN, 10, 10);
        touch(thumb, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(View.GONE, controls.getVisibility());
        touch(thumb, MotionEvent.ACTION_DOWN, 10, 10);
        touch(thumb, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // A drag, even one held past the long-press time, moves the window by the finger's travel
        // and leaves the controls alone.
        touch(thumb, MotionEvent.ACTION_DOWN, 10, 10);
        // The finger travels 100 right and 50 down. The asserted position of 140, 270 therefore
        // means the window started at 40, 220.
        touch(thumb, MotionEvent.ACTION_MOVE, 110, 60);
        // Holds for a full second of looper time, well past the long-press timeout, yet because
        // this is a drag no long press follows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(thumb, MotionEvent.ACTION_UP, 110, 60);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(140, params.x);
        assertEquals(270, params.y);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // So does a touch held for 250 ms or more (the service reads the wall clock).
        touch(thumb, MotionEvent.ACTION_DOWN, 10, 10);
        // A real sleep is needed because idling the looper does not move the wall clock. 260 ms
        // leaves a margin over the 250 ms limit.
        Thread.sleep(260);
        touch(thumb, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // None of these was a long press, so the app stays closed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Builds a single-pointer event with meta state 0, dispatches it, returns it to the pool, then
     * drains the main looper so that work posted by the touch runs before the next step. Both the
     * down time and the event time are set to the current looper clock on every event, not to the
     * time of the earlier DOWN.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }
}
