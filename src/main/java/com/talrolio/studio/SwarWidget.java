/*
 * Draws the home-screen widget from the live state of PlaybackService and wires its buttons back
 * to that service. The system's onUpdate and the app's own refresh calls both end in updateAll,
 * which reads the song and play state once and pushes the same views to every placed widget.
 * Tapping the body opens MainActivity, while play and next send action intents to PlaybackService.
 */
package com.talrolio.studio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

public class SwarWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) { updateAll(context, manager, ids); }
    public static void refresh(Context context) {
        // Any Throwable is swallowed, so refresh can never throw into whoever calls it.
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, SwarWidget.class));
            if (ids != null && ids.length > 0) updateAll(context, manager, ids);
        } catch (Throwable ignored) {}
    }
    private static void updateAll(Context context, AppWidgetManager manager, int[] ids) {
        // With no service, song is null and playing is false, so the widget shows the placeholder
        // title and the play icon.
        PlaybackService service = PlaybackService.get();
        Song song = service == null ? null : service.current();
        boolean playing = service != null && service.isPlaying();
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_swar);
            views.setTextViewText(R.id.widget_title, song == null ? "Music Pro" : song.title);
            views.setTextViewText(R.id.widget_artist, song == null ? "Tap to open" : song.artist);
            views.setImageViewResource(R.id.widget_play, playing ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
            if (song != null) {
                Bitmap art = Art.loadSync(context, song.albumId, 128);
                // Without art, R.id.widget_art keeps the layout's default, because each pass
                // builds a fresh RemoteViews.
                if (art != null) views.setImageViewBitmap(R.id.widget_art, art);
            }
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Request codes 1, 2 and 3 keep the three PendingIntents distinct, so
            // FLAG_UPDATE_CURRENT on one does not alter another.
            views.setOnClickPendingIntent(R.id.widget_play, service(context, "com.talrolio.studio.TOGGLE", 2));
            views.setOnClickPendingIntent(R.id.widget_next, service(context, "com.talrolio.studio.NEXT", 3));
            manager.updateAppWidget(id, views);
        }
    }
    private static PendingIntent service(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, PlaybackService.class).setAction(action);
        // From API 26 the platform restricts starting ordinary services from the background, so a
        // foreground-service intent is used there.
        return Build.VERSION.SDK_INT >= 26
            ? PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            : PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
