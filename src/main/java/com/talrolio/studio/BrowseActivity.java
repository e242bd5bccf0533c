/*
 * Shows the groups handed over in the static GROUPS list, under the static TITLE, as a searchable
 * and sortable list, and opens GroupDetailActivity for a tapped group. GROUPS is copied into all
 * once, when the layout is built. shown holds the filtered and sorted subset that the adapter and
 * click handler read. Both the search box and the sort dialog rewrite shown and then notify the
 * adapter. The tapped group is handed on through static fields on the detail activity.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Browse a list of groups with searching + sorting. */
public class BrowseActivity extends Activity {

    /**
     * Callers set these before starting the activity; they are read only in build, so later
     * changes do not reach a screen that is already open.
     */
    public static String TITLE = "";
    public static List<SongRepository.Group> GROUPS = new ArrayList<SongRepository.Group>();

    /**
     * shown is what the adapter and the click handler index into, and all is the unfiltered copy
     * it is rebuilt from.
     */
    private final List<SongRepository.Group> shown = new ArrayList<SongRepository.Group>();
    private final List<SongRepository.Group> all = new ArrayList<SongRepository.Group>();
    private BaseAdapter adapter;
    private TextView count;
    /** The sort last chosen, which filter applies again; 0, by name, is the order GROUPS comes in. */
    private int sortMode;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        setContentView(build());
    }

    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);
        Ui.insets(root);

        // Header
        LinearLayout head = Ui.row(this);
        head.setPadding(dp(12), dp(10), dp(20), dp(6));
        IconView back = new IconView(this);
        back.setKind(IconView.BACK);
        back.setColour(Theme.TEXT);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        head.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = Ui.title(this, TITLE, 19, Theme.TEXT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(0, -2, 1f);
        lt.setMargins(dp(6), 0, 0, 0);
        head.addView(title, lt);
        root.addView(head);

        // Count + sort
        LinearLayout bar = Ui.row(this);
        bar.setPadding(dp(20), 0, dp(14), dp(6));
        // filter later rewrites this label with the number of matches.
        count = Ui.text(this, GROUPS.size() + " folders", 13, Theme.SUB);
        bar.addView(count, new LinearLayout.LayoutParams(0, -2, 1f));
        IconView sort = new IconView(this);
        sort.setKind(IconView.SORT);
        sort.setColour(Theme.TEXT);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickSort(); }
        });
        bar.addView(sort, new LinearLayout.LayoutParams(dp(28), dp(28)));
        root.addView(bar);

        // Search
        EditText search = new EditText(this);
        search.setHint("Search folders");
        search.setHintTextColor(Theme.SUB);
        search.setTextColor(Theme.TEXT);
        search.setTextSize(14);
        search.setSingleLine(true);
        search.setBackground(Ui.pill(Theme.SURFACE, this));
        search.setPadding(dp(16), dp(8), dp(16), dp(8));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.setMargins(dp(20), 0, dp(20), dp(8));
        root.addView(search, sp);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            public void onTextChanged(CharSequence s, int a, int c, int d) {
                filter(s.toString());
            }
            public void afterTextChanged(Editable s) { }
        });

        // List
        ListView list = new ListView(this);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        list.setCacheColorHint(0);
        // Both lists start out holding every group in the caller's order.
        all.addAll(GROUPS);
        shown.addAll(all);
        adapter = new GroupAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View row, int pos, long id) {
                // pos indexes shown, so the tap opens the group as it is currently filtered and
                // sorted.
                SongRepository.Group g = shown.get(pos);
                // The group is passed through static fields rather than intent extras, so they are
                // all assigned before the activity is started.
                GroupDetailActivity.NAME = g.name;
                GroupDetailActivity.SUB = g.sub;
                GroupDetailActivity.ALBUM_ID = g.albumId;
                GroupDetailActivity.SONGS = g.songs;
                startActivity(new Intent(BrowseActivity.this, GroupDetailActivity.class));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        return root;
    }

    private void filter(String q) {
        // Matching is a trimmed, lower-cased substring test on the group name, so "  Rock "
        // matches "Hard rock"; an empty query restores every group.
        String needle = q == null ? "" : q.trim().toLowerCase();
        // shown is rebuilt from all each time and then sorted again by the chosen mode.
        shown.clear();
        for (SongRepository.Group g : all) {
            if (needle.length() == 0 || g.name.toLowerCase().contains(needle)) shown.add(g);
        }
        // The null checks cover a call made before build has assigned the label and the adapter.
        if (count != null) count.setText(shown.size() + " folders");
        sortGroups(sortMode);
    }

    private void pickSort() {
        // The index of the chosen option becomes the mode for sortGroups: 0 by name, 1 by song
        // count, 2 by newest song.
        String[] opts = {"By name", "By number of songs", "By newest song"};
        Ui.dialog(this).setTitle("Sort").setItems(opts,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        sortGroups(which);
                    }
                }).show();
    }

    private void sortGroups(int mode) {
        sortMode = mode;
        // Mode 1 puts the largest song count first, mode 2 the most recent dateAdded first, and
        // any other mode sorts by name ignoring case; Collections.sort is stable, so ties keep
        // their current order.
        Collections.sort(shown, new Comparator<SongRepository.Group>() {
            @Override public int compare(SongRepository.Group a, SongRepository.Group c) {
                if (mode == 1) return c.songs.size() - a.songs.size();
                if (mode == 2) {
                    long ta = newest(a), tc = newest(c);
                    return tc > ta ? 1 : (tc < ta ? -1 : 0);
                }
                return a.name.compareToIgnoreCase(c.name);
            }
        });
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private long newest(SongRepository.Group g) {
        // A group with no songs counts as time 0, so it sorts last under mode 2.
        long best = 0;
        for (Song s : g.songs) if (s.dateAdded > best) best = s.dateAdded;
        return best;
    }

    private int dp(int v) { return Ui.dp(this, v); }

    private class GroupAdapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }
        /**
         * A new row is built on every call and conv is never reused; Art.load's tag check still
         * keeps each ImageView showing only its own album.
         */
        @Override public View getView(int i, View conv, ViewGroup parent) {
            SongRepository.Group g = shown.get(i);
            LinearLayout row = Ui.row(BrowseActivity.this);
            row.setPadding(dp(20), dp(10), dp(20), dp(10));
            ImageView art = new ImageView(BrowseActivity.this);
            row.addView(art, new LinearLayout.LayoutParams(dp(48), dp(48)));
            // Size and radius are both in pixels, so the cache key varies with screen density.
            Art.load(art, BrowseActivity.this, g.albumId, dp(48), dp(10));
            LinearLayout col = Ui.column(BrowseActivity.this);
            LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(0, -2, 1f);
            lc.setMargins(dp(14), 0, 0, 0);
            row.addView(col, lc);
            TextView name = Ui.raw(BrowseActivity.this, g.name, 16, Theme.TEXT);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(name);
            TextView sub = Ui.raw(BrowseActivity.this, g.sub, 13, Theme.SUB);
            LinearLayout.LayoutParams ls = new LinearLayout.LayoutParams(-2, -2);
            ls.setMargins(0, dp(4), 0, 0);
            col.addView(sub, ls);
            return row;
        }
    }
}
