/*
 * Checks that the compact and large home-screen widgets show the track held in MainActivity's
 * static fields, and that their controls open MainActivity or broadcast play, next and previous
 * actions. Before each test, setUp fixes that shared static state. Each test then creates a widget
 * through the shadow AppWidgetManager and reads its view. The shared tap sequence runs in
 * tapAndCheck, given that layout's ids.
 */
package com.mileza.musicvault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // These statics are shared across tests and read when the widget is built, so they must be
        // set before createWidget; sIsPlaying false is why the play icon is expected.
        MainActivity.sCurrentTitle = "Song";
        MainActivity.sCurrentArtist = "Singer";
        MainActivity.sCurrentAlbum = "Album";
        MainActivity.sIsPlaying = false;
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Taps the root, then play/pause, next and previous; tells what the app got. */
    private void tapAndCheck(View widget, int root, int playPause, int next, int prev) {
        assertEquals(android.R.drawable.ic_media_play, Views.icon(widget, playPause));
        widget.findViewById(root).performClick();
        // The root tap must start MainActivity, checked by the component class name of the
        // recorded start.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        widget.findViewById(playPause).performClick();
        widget.findViewById(next).performClick();
        widget.findViewById(prev).performClick();
        // Broadcasts pile up across clicks, so the three taps are read from the end: third-last is
        // play/pause, second-last next, last previous, matching the click order above.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(CompactWidgetProvider.ACTION_TOGGLE_PLAY, sent.get(sent.size() - 3).getAction());
        assertEquals(CompactWidgetProvider.ACTION_NEXT_TRACK, sent.get(sent.size() - 2).getAction());
        assertEquals(CompactWidgetProvider.ACTION_PREV_TRACK, sent.get(sent.size() - 1).getAction());
        // Only the previous-track intent is checked for being addressed to this app's package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void compactWidgetShowsTheTrackAndSendsControls() {
        // getViewFor returns the view built for the new widget id from the compact layout.
        View widget = widgets.getViewFor(widgets.createWidget(CompactWidgetProvider.class, R.layout.widget_compact_bar));
        assertEquals("Song", Views.text(widget, R.id.widget_track_title));
        assertEquals("Singer", Views.text(widget, R.id.widget_track_artist));
        tapAndCheck(widget, R.id.widget_compact_root, R.id.widget_btn_play_pause, R.id.widget_btn_next, R.id.widget_btn_prev);
    }

    @Test
    public void largeWidgetShowsTheTrackWithAlbumAndSendsControls() {
        // Same checks as the compact widget, plus the album line, which the compact test does not
        // check.
        View widget = widgets.getViewFor(widgets.createWidget(LargeWidgetProvider.class, R.layout.widget_large_player));
        assertEquals("Song", Views.text(widget, R.id.widget_large_title));
        assertEquals("Singer", Views.text(widget, R.id.widget_large_artist));
        assertEquals("Album", Views.text(widget, R.id.widget_large_album));
        tapAndCheck(widget, R.id.widget_large_root, R.id.widget_large_btn_play_pause,
                R.id.widget_large_btn_next, R.id.widget_large_btn_prev);
    }
}
