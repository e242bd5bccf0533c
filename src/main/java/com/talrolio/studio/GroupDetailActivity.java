/*
 * Shows one group of songs as a page with art, a name, a subtitle, Play and Shuffle buttons, and a
 * scrolling track list. The header and tracks come from static fields that the caller fills in
 * before starting the activity, and build reads them once. The tracks are copied into the list
 * kept in shown, which the adapter draws from and all three play actions index into. Each row
 * checks PlaybackService for the current song when it is drawn, so it can highlight that song.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A group page: large art, the group's name, a Play and a Shuffle button, and its
 * tracks.
 *
 * <p>The list of tracks and the header values are read from statics that are set
 * before the activity is started.</p>
 */
public class GroupDetailActivity extends Activity {

    /**
     * These statics are shared by every instance and read only inside build, so they must be set
     * before the activity starts; changing them later doesn't update a page that is already open.
     */
    public static String NAME = "";
    public static String SUB = "";
    public static long ALBUM_ID = 0;
    public static List<Song> SONGS = new ArrayList<Song>();

    /**
     * This is the activity's own copy of SONGS, and adapter positions and play start indexes all
     * refer to it.
     */
    private final List<Song> shown = new ArrayList<Song>();
    private SongAdapter adapter;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        Ui.insets(root);

        LinearLayout bar = Ui.row(this);
        bar.setPadding(dp(12), dp(8), dp(16), dp(4));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        bar.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        root.addView(bar);

        LinearLayout header = Ui.column(this);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setPadding(dp(24), dp(4), dp(24), dp(10));

        ImageView art = new ImageView(this);
        // The art is square, half the screen width but never more than 180 dp; for example, on a
        // 720 px wide screen at density 3, min(360, 540) gives 360 px.
        int artSize = Math.min(getResources().getDisplayMetrics().widthPixels / 2, dp(180));
        header.addView(art, new LinearLayout.LayoutParams(artSize, artSize));
        Art.load(art, this, ALBUM_ID, artSize, dp(16));

        TextView title = Ui.raw(this, NAME, 21, Theme.TEXT);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.topMargin = dp(14);
        header.addView(title, tl);

        TextView sub = Ui.raw(this, SUB, 13, Theme.SUB);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-2, -2);
        sl.topMargin = dp(4);
        header.addView(sub, sl);

        LinearLayout actions = Ui.row(this);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-2, -2);
        al.topMargin = dp(14);
        header.addView(actions, al);

        TextView play = Ui.text(this, "Play", 14, 0xFFFFFFFF);
        play.setGravity(Gravity.CENTER);
        play.setPadding(dp(30), dp(10), dp(30), dp(10));
        play.setBackground(Ui.pill(Theme.ACCENT, this));
        play.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // An empty group does nothing instead of asking the service to play an empty list
                // at index 0.
                if (!shown.isEmpty()) PlaybackService.playList(GroupDetailActivity.this, shown, 0);
                adapter.notifyDataSetChanged();
            }
        });
        actions.addView(play);

        TextView shuffle = Ui.text(this, "Shuffle", 14, Theme.TEXT);
        shuffle.setGravity(Gravity.CENTER);
        shuffle.setPadding(dp(26), dp(10), dp(26), dp(10));
        shuffle.setBackground(Ui.outline(0, Theme.LINE, 1, 100, this));
        LinearLayout.LayoutParams sh = new LinearLayout.LayoutParams(-2, -2);
        sh.setMargins(dp(10), 0, 0, 0);
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (shown.isEmpty()) return;
                // Start at a random track, and switch shuffle on if it was off.
                int start = new Random().nextInt(shown.size());
                PlaybackService.playList(GroupDetailActivity.this, shown, start);
                // If the service instance is still null at this point, playback starts but shuffle
                // isn't switched on.
                PlaybackService svc = PlaybackService.get();
                if (svc != null && !svc.isShuffle()) svc.toggleShuffle();
                adapter.notifyDataSetChanged();
            }
        });
        actions.addView(shuffle, sh);

        root.addView(header);
        root.addView(Ui.divider(this, Theme.LINE));

        // The copy happens before the adapter is attached, so the first layout already has every
        // track.
        shown.addAll(SONGS);
        ListView list = new ListView(this);
        list.setDivider(null);
        // Transparent selector, so no grey box is drawn over a pressed row.
        list.setSelector(android.R.color.transparent);
        // No colour hint, so scrolling doesn't flash grey against the dark page.
        list.setCacheColorHint(0);
        list.setFastScrollEnabled(true);
        adapter = new SongAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // The list has no header views, so pos matches the index in shown directly.
                PlaybackService.playList(GroupDetailActivity.this, shown, pos);
                adapter.notifyDataSetChanged();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                SongMenu.show(GroupDetailActivity.this, shown.get(pos));
                return true;
            }
        });
        // Height 0 with weight 1 lets the list fill whatever space the bar and header leave.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    /**
     * This converts density-independent pixels to device pixels for this activity's screen.
     */
    private int dp(int v) { return Ui.dp(this, v); }

    private class SongAdapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int p) { return shown.get(p); }
        /**
         * The row id is the song's own id, not its position.
         */
        @Override public long getItemId(int p) { return shown.get(p).id; }

        /**
         * A new row is built on every call and the recycled view cv is never reused. Playback
         * state is read fresh each time, so a row only shows a new current song after the list
         * redraws it.
         */
        @Override public View getView(int position, View cv, ViewGroup parent) {
            Song s = shown.get(position);
            PlaybackService svc = PlaybackService.get();
            Song playing = svc == null ? null : svc.current();
            // The current song is matched by id, so a different Song object with the same id still
            // counts as current.
            boolean cur = playing != null && playing.id == s.id;

            LinearLayout row = Ui.row(GroupDetailActivity.this);
            row.setPadding(dp(20), dp(11), dp(18), dp(11));

            LinearLayout text = Ui.column(GroupDetailActivity.this);
            TextView t = Ui.raw(GroupDetailActivity.this, s.title, 15,
                    cur ? Theme.ACCENT : Theme.TEXT);
            t.setSingleLine(true);
            t.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(t);
            TextView a = Ui.raw(GroupDetailActivity.this, s.artist, 12, Theme.SUB);
            LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(-2, -2);
            al.setMargins(0, dp(3), 0, 0);
            text.addView(a, al);
            // The text column gets a width of 0 and weight 1, so it takes all spare width and long
            // titles are cut off before the right-hand item.
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

            // The current song shows the bars only while it is playing. When it is paused, its
            // title stays in the accent colour but the duration comes back.
            if (cur && svc != null && svc.isPlaying()) {
                row.addView(new BarsView(GroupDetailActivity.this),
                        new LinearLayout.LayoutParams(dp(16), dp(16)));
            } else {
                row.addView(Ui.text(GroupDetailActivity.this, Fmt.time(s.durationMs), 12, Theme.SUB));
            }
            return row;
        }
    }
}
