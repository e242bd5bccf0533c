/*
 * Tests the home-screen widget through Robolectric's ShadowAppWidgetManager. setUp creates one
 * SwarWidget from its layout. The tests read the widget's title and artist views and click its
 * buttons, running Phone.services() after each click before checking the service and the widget
 * again.
 */
package com.talrolio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private ShadowAppWidgetManager widgets;
    private int id;

    @Before public void setUp() throws Exception {
        Phone.reset();
        Phone.library();
        widgets = shadowOf(AppWidgetManager.getInstance(Phone.app()));
        // Keeps the widget id so view() can fetch that widget's current views.
        id = widgets.createWidget(SwarWidget.class, R.layout.widget_swar);
    }

    /**
     * Fetched on each call, so every check reads the widget's latest views.
     */
    private View view() { return widgets.getViewFor(id); }

    private String title() { return ((TextView) view().findViewById(R.id.widget_title)).getText().toString(); }

    /**
     * With nothing playing, the title shows a default text; after play(1) it shows the song and
     * its artist. The play button pauses and switches its icon to ic_widget_play. Next moves to
     * Morning Light and plays, and tapping the root opens MainActivity.
     */
    @Test public void showsTheSongAndItsButtonsReachTheService() {
        assertEquals("Music Pro", title());
        PlaybackService svc = Phone.play(1);
        assertEquals("Monsoon Rain", title());
        assertEquals("Asha Kale", ((TextView) view().findViewById(R.id.widget_artist)).getText().toString());
        view().findViewById(R.id.widget_play).performClick();
        Phone.services();
        assertFalse(svc.isPlaying());
        assertEquals(R.drawable.ic_widget_play, shadowOf(((android.widget.ImageView) view().findViewById(R.id.widget_play)).getDrawable()).getCreatedFromResId());
        view().findViewById(R.id.widget_next).performClick();
        Phone.services();
        assertEquals("Morning Light", title());
        assertTrue(svc.isPlaying());
        view().findViewById(R.id.widget_root).performClick();
        Intent open = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(".MainActivity", open.getComponent().getShortClassName());
    }

    /**
     * queue_ids "4,3" with queue_index 1 points at the song whose id is 3. The in-memory cache is
     * emptied, so the play button finds songs only in the LibraryCache written just before. It
     * must restore that queue, play with a foreground notification and update the widget title.
     */
    @Test public void playFromAStoppedAppRestoresTheSavedQueueInTheForeground() {
        // A new process: the library is only in the disk cache.
        new LibraryCache(Phone.app()).write(SongRepository.CACHE);
        SongRepository.CACHE = new java.util.ArrayList<>();
        Phone.app().getSharedPreferences("swar", 0).edit().putString("queue_ids", "4,3").putInt("queue_index", 1).commit();
        view().findViewById(R.id.widget_play).performClick();
        Phone.services();
        PlaybackService svc = PlaybackService.get();
        assertEquals("Evening Raga", svc.current().title);
        assertTrue(svc.isPlaying());
        assertTrue(shadowOf(svc).getLastForegroundNotification() != null);
        assertEquals("Evening Raga", title());
    }
}
