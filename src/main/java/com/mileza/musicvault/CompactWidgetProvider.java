/*
 * Wires the compact home-screen widget: each system update request is handed to
 * MainActivity.updateAllWidgets, and setupIntents attaches click targets to a RemoteViews built by
 * its caller. The root opens MainActivity, and the play/pause, next and previous buttons fire
 * package-scoped broadcasts carrying the three action strings declared here, which the other
 * widget, the floating player and the notification service reuse.
 */
package com.mileza.musicvault;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class CompactWidgetProvider extends AppWidgetProvider {
    /**
     * Shared action strings; anything that reacts to the buttons must match these exact values.
     */
    public static final String ACTION_TOGGLE_PLAY = "com.mileza.musicvault.ACTION_TOGGLE_PLAY";
    public static final String ACTION_NEXT_TRACK  = "com.mileza.musicvault.ACTION_NEXT_TRACK";
    public static final String ACTION_PREV_TRACK  = "com.mileza.musicvault.ACTION_PREV_TRACK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MainActivity.updateAllWidgets(context);
    }

    /**
     * Each PendingIntent gets its own request code, 0 for the activity and 1 to 3 for the
     * broadcasts, apart from the 10 to 13 range used by LargeWidgetProvider.
     */
    public static void setupIntents(Context context, RemoteViews views) {
        // 앱 실행
        Intent openIntent = new Intent(context, MainActivity.class);
        PendingIntent openPI = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_compact_root, openPI);

        // 재생/일시정지
        Intent playIntent = new Intent(ACTION_TOGGLE_PLAY);
        // Restricting the broadcast to this app's package means only its own receivers get the
        // button press.
        playIntent.setPackage(context.getPackageName());
        PendingIntent playPI = PendingIntent.getBroadcast(context, 1, playIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_btn_play_pause, playPI);

        // 다음 곡
        Intent nextIntent = new Intent(ACTION_NEXT_TRACK);
        nextIntent.setPackage(context.getPackageName());
        PendingIntent nextPI = PendingIntent.getBroadcast(context, 2, nextIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_btn_next, nextPI);

        // 이전 곡
        Intent prevIntent = new Intent(ACTION_PREV_TRACK);
        prevIntent.setPackage(context.getPackageName());
        PendingIntent prevPI = PendingIntent.getBroadcast(context, 3, prevIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_btn_prev, prevPI);
    }
}
