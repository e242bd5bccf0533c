/*
 * Shows a live search over the cached song library, rebuilding the result list on every edit of
 * the search field. Each text change calls runSearch, which refills the shared hits list; the
 * adapter, the tap handler and the long-press handler all read that same list by position. The
 * empty-state label is shown above the list and is switched between a prompt, a no-match message
 * and hidden, depending on the query and the number of hits.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Instant search across the library — filters as the user types. */
public class SearchActivity extends Activity {

    /**
     * Single source of truth for the visible rows: runSearch rewrites it in place, so the adapter
     * and click listeners always index the current results.
     */
    private final List<Song> hits = new ArrayList<Song>();
    private SongAdapter adapter;
    private TextView empty;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
    }

    private View build() {
        // The root is a vertical column: header row, empty-state label, then the list taking the
        // remaining height.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        root.setFitsSystemWindows(true);

        // Header with a search field
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(12), dp(10), dp(16), dp(10));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));

        EditText search = new EditText(this);
        search.setHint("Search songs, artists, albums");
        search.setHintTextColor(Theme.SUB);
        search.setTextColor(Theme.TEXT);
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setBackground(Ui.pill(Theme.SURFACE, this));
        search.setPadding(dp(18), dp(10), dp(18), dp(10));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        sp.setMargins(dp(6), 0, 0, 0);
        top.addView(search, sp);
        root.addView(top);

        // Starts visible with the prompt because hits is empty until the first keystroke.
        empty = Ui.text(this, "Type to search your library", 14, Theme.SUB);
        empty.setGravity(android.view.Gravity.CENTER);
        empty.setPadding(dp(20), dp(30), dp(20), dp(30));
        root.addView(empty);

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setCacheColorHint(Color.TRANSPARENT);
        adapter = new SongAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // The whole result list plus the tapped position is handed over, so playback
                // continues through the other matches rather than only the tapped song.
                PlaybackService.playList(SearchActivity.this, hits, pos);
            }
        });
        // Song menu on long-press.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                SongMenu.show(SearchActivity.this, hits.get(pos));
                // Returning true consumes the long-press so no regular item click follows it.
                return true;
            }
        });
        // Width -1 is MATCH_PARENT; height 0 with weight 1 makes the list fill whatever space the
        // header and label leave.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            // Searching happens on every character change, with no debounce; the listener is added
            // after the adapter exists because runSearch calls it.
            public void onTextChanged(CharSequence s, int a, int c, int d) { runSearch(s.toString()); }
            public void afterTextChanged(Editable s) { }
        });
        return root;
    }

    private void runSearch(String raw) {
        // Normalises the query: "  Rain " becomes "rain", which then matches a title such as
        // "Purple Rain" because each field is also lowercased before the substring test.
        String q = raw == null ? "" : raw.trim().toLowerCase();
        hits.clear();
        // An empty or whitespace-only query yields no hits at all instead of the whole library.
        if (q.length() > 0) {
            for (Song s : SongRepository.CACHE) {
                // A song is added at most once even if the query matches several of its fields,
                // since the fields are ORed in one test.
                if (s.title.toLowerCase().contains(q)
                        || s.artist.toLowerCase().contains(q)
                        || s.album.toLowerCase().contains(q)) hits.add(s);
            }
        }
        // Notified before the label logic so the list and the label change together in one pass.
        adapter.notifyDataSetChanged();
        if (q.length() == 0) {
            empty.setText("Type to search your library");
            empty.setVisibility(View.VISIBLE);
        } else if (hits.isEmpty()) {
            // Echoes the user's trimmed text in its original case, wrapped in curly quotes, not
            // the lowercased query.
            empty.setText("No songs match \u201c" + raw.trim() + "\u201d");
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    private class SongAdapter extends BaseAdapter {
        @Override public int getCount() { return hits.size(); }
        @Override public Object getItem(int p) { return hits.get(p); }
        /**
         * Uses the song's own id so list item ids follow the song rather than its row position.
         */
        @Override public long getItemId(int p) { return hits.get(p).id; }
        @Override public View getView(int pos, View cv, ViewGroup parent) {
            Song s = hits.get(pos);
            LinearLayout row = Ui.row(SearchActivity.this);
            row.setPadding(dp(20), dp(10), dp(20), dp(10));
            ImageView art = new ImageView(SearchActivity.this);
            row.addView(art, new LinearLayout.LayoutParams(dp(44), dp(44)));
            Art.load(art, SearchActivity.this, s.albumId, dp(44), dp(10));
            LinearLayout col = Ui.column(SearchActivity.this);
            // Width 0 with weight 1 lets the text column take all width left after the artwork.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            cp.setMargins(dp(12), 0, 0, 0);
            row.addView(col, cp);
            TextView title = Ui.raw(SearchActivity.this, s.title, 15, Theme.TEXT);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(title);
            TextView sub = Ui.raw(SearchActivity.this, s.artist, 12, Theme.SUB);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.setMargins(0, dp(3), 0, 0);
            col.addView(sub, sp);
            return row;
        }
    }

    /**
     * Converts density-independent units to pixels through Ui.dp for this activity.
     */
    private int dp(int v) { return Ui.dp(this, v); }
}
