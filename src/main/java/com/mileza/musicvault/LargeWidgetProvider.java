/*
 * Same wiring as the compact widget for the large layout: system updates go to
 * MainActivity.updateAllWidgets, and setupIntents binds the large layout's root and three buttons
 * to an activity launch and to the action broadcasts declared in CompactWidgetProvider.
 */
package com.mileza.musicvault;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class LargeWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        MainActivity.updateAllWidgets(context);
    }

    /**
     * Request codes 10 to 13 keep these PendingIntents apart from the compact widget's 0 to 3,
     * since both open the same MainActivity intent.
     */
    public static void setupIntents(Context context, RemoteViews views) {
        // 앱 실행
        Intent openIntent = new Intent(context, MainActivity.class);
        PendingIntent openPI = PendingIntent.getActivity(context, 10, openIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_large_root, openPI);

        // 재생/일시정지
        Intent playIntent = new Intent(CompactWidgetProvider.ACTION_TOGGLE_PLAY);
        // Package-scoped like the compact widget, so the press reaches only this app's receivers.
        playIntent.setPackage(context.getPackageName());
        PendingIntent playPI = PendingIntent.getBroadcast(context, 11, playIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_large_btn_play_pause, playPI);

        // 다음 곡
        Intent nextIntent = new Intent(CompactWidgetProvider.ACTION_NEXT_TRACK);
        nextIntent.setPackage(context.getPackageName());
        PendingIntent nextPI = PendingIntent.getBroadcast(context, 12, nextIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_large_btn_next, nextPI);

        // 이전 곡
        Intent prevIntent = new Intent(CompactWidgetProvider.ACTION_PREV_TRACK);
        prevIntent.setPackage(context.getPackageName());
        PendingIntent prevPI = PendingIntent.getBroadcast(context, 13, prevIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_large_btn_prev, prevPI);
    }
}
