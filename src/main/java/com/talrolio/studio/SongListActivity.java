/*
 * Shows a searchable screen of songs, copying the static SONGS list once when the activity is
 * created and titling the header from TITLE, so callers must set both before starting it. Typing
 * in the search box calls filter, which rebuilds shown from all and tells SongAdapter to redraw.
 * Taps and long presses index into shown, so a position refers to the filtered list and not the
 * full one. Each row is coloured to mark the song that PlaybackService reports as current.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A searchable list of songs.
 */
public class SongListActivity extends Activity {

    public static String TITLE = "";
    public static List<Song> SONGS = new ArrayList<>();

    /**
     * shown is read by the adapter, the count label and both click handlers; all keeps the full
     * copy that filter scans each time.
     */
    private final List<Song> shown = new ArrayList<>();
    private final List<Song> all = new ArrayList<>();
    private SongAdapter adapter;
    private TextView count;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
    }

    /**
     * Builds the header, count label, search box and list top to bottom, then fills all and shown
     * from SONGS. Later changes to SONGS are not seen by this screen.
     */
    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        Ui.insets(root);

        LinearLayout head = Ui.row(this);
        head.setPadding(dp(12), dp(10), dp(20), dp(6));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        // The back icon just ends this activity.
        back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView ttl = Ui.raw(this, TITLE, 19, Theme.TEXT);
        ttl.setSingleLine(true);
        ttl.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tp.setMargins(dp(6), 0, 0, 0);
        head.addView(ttl, tp);
        root.addView(head);

        count = Ui.text(this, "", 13, Theme.SUB);
        count.setPadding(dp(20), 0, dp(20), dp(6));
        root.addView(count);

        EditText search = new EditText(this);
        search.setHint("Search in this list");
        search.setHintTextColor(Theme.SUB);
        search.setTextColor(Theme.TEXT);
        search.setTextSize(14);
        search.setSingleLine(true);
        search.setBackground(Ui.pill(Theme.SURFACE, this));
        search.setPadding(dp(16), dp(8), dp(16), dp(8));
        LinearLayout.LayoutParams sp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMargins(dp(20), 0, dp(20), dp(8));
        root.addView(search, sp);
        // The listener is attached before the adapter exists, which is why filter checks adapter
        // for null.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {
                // Every keystroke refilters the whole list, including deletions that clear the
                // box.
                filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setCacheColorHint(Color.TRANSPARENT);
        adapter = new SongAdapter();
        list.setAdapter(adapter);
        // Hands the filtered list and the tapped position to playback. With a filtered list of
        // three songs, tapping the second row passes pos 1 into that three-song list.
        list.setOnItemClickListener((p, v, pos, id) -> {
            PlaybackService.playList(this, shown, pos);
            adapter.notifyDataSetChanged();
        });
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            // Returning true consumes the long press, so a normal click does not also fire.
            SongMenu.show(this, shown.get(pos));
            return true;
        });
        // Height 0 with weight 1 lets the list take all space left below the search box.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        // Clearing first keeps repeated builds from doubling the entries.
        all.clear();
        all.addAll(SONGS);
        shown.clear();
        shown.addAll(all);
        // Sets the count before any search, so it starts at the full size of SONGS.
        count.setText(shown.size() + " songs");
        return root;
    }

    /**
     * Matching is a case-insensitive substring test on title, artist or album after trimming the
     * query. For example, "  Rain " becomes "rain" and keeps a song titled "Rainy Days". An empty
     * or blank query keeps every song.
     */
    private void filter(String q) {
        String needle = q == null ? "" : q.trim().toLowerCase();
        shown.clear();
        for (Song s : all) {
            if (needle.length() == 0
                    || s.title.toLowerCase().contains(needle)
                    || s.artist.toLowerCase().contains(needle)
                    || s.album.toLowerCase().contains(needle)) {
                shown.add(s);
            }
        }
        count.setText(shown.size() + " songs");
        // Without this the ListView would keep drawing the old rows and counts.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Reads shown directly, so it must be notified after every change to that list.
     */
    private class SongAdapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        /**
         * Uses the song id as the row id, not the position.
         */
        @Override public long getItemId(int i) { return shown.get(i).id; }

        @Override
        public View getView(int pos, View reuse, ViewGroup parent) {
            RowHolder h;
            // Reuses a row only if it carries a RowHolder tag, and otherwise builds a new row and
            // tags it at the end.
            if (reuse != null && reuse.getTag() instanceof RowHolder) {
                h = (RowHolder) reuse.getTag();
            } else {
                h = new RowHolder();
                h.row = Ui.row(SongListActivity.this);
                h.row.setPadding(dp(20), dp(11), dp(18), dp(11));
                LinearLayout col = Ui.column(SongListActivity.this);
                h.title = Ui.raw(SongListActivity.this, "", 16, Theme.TEXT);
                // Long titles wrap to three lines, then end with an ellipsis.
                h.title.setMaxLines(3);
                h.title.setEllipsize(TextUtils.TruncateAt.END);
                col.addView(h.title);
                h.artist = Ui.raw(SongListActivity.this, "", 13, Theme.SUB);
                LinearLayout.LayoutParams ap =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                ap.setMargins(0, dp(4), 0, 0);
                col.addView(h.artist, ap);
                // Weight 1 on the text column pushes the duration to the right edge.
                h.row.addView(col, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                h.duration = Ui.text(SongListActivity.this, "", 12, Theme.SUB);
                LinearLayout.LayoutParams durationLp =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                durationLp.setMargins(dp(12), 0, 0, 0);
                h.row.addView(h.duration, durationLp);
                h.row.setTag(h);
            }
            Song s = shown.get(pos);
            // The current song is looked up on every bind, so highlights update only when rows are
            // redrawn.
            PlaybackService svc = PlaybackService.get();
            Song cur = svc == null ? null : svc.current();
            // Songs are compared by id, so a different Song object with the same id still counts
            // as playing.
            boolean now = cur != null && cur.id == s.id;
            h.title.setText(s.title);
            // Both colours are set on every bind, because a reused row may still carry the accent
            // from an earlier song.
            h.title.setTextColor(now ? Theme.ACCENT : Theme.TEXT);
            h.artist.setText(s.artist);
            h.artist.setTextColor(now ? Theme.ACCENT : Theme.SUB);
            h.duration.setText(Fmt.time(s.durationMs));
            return h.row;
        }
    }

    private class RowHolder {
        LinearLayout row;
        TextView title;
        TextView artist;
        TextView duration;
    }

    /**
     * Converts a dp value to pixels through Ui.dp for this activity.
     */
    private int dp(int v) { return Ui.dp(this, v); }
}
