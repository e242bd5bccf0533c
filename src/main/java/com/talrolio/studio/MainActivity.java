/*
 * Builds the whole interface in code. Four pages (home, library, search and settings) sit in one
 * FrameLayout and only one is visible at a time. A mini player strip and a bottom navigation row
 * sit below them, and screens at least 720dp wide also get a now-playing panel on the right. Song
 * data lives in the shared SongRepository.CACHE: loadSongs fills it on a background thread,
 * publishing the cached copy first and then a fresh MediaStore load, and each page's refresh
 * method rebuilds its views from it. Playback state is read through PlaybackService.get(), which
 * can return null. While the activity is resumed, a ticker repeating every 800 ms keeps the mini
 * player, progress bars and highlighted library row in step. Other screens receive their data
 * through static fields that are set just before startActivity.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Home: hero "now playing / continue" card, quick actions, recently played,
 * recently added, playlists. Library: songs / albums / artists / folders.
 * Search: across everything. Settings: theme + language pickers.
 */
public class MainActivity extends Activity {

    /**
     * Request code passed with the permission prompt in ensurePermissions.
     */
    private static final int REQ_PERM = 11;

    /**
     * Main-looper handler that runs the ticker loop and the delayed refreshes posted after
     * transport taps; onPause removes only the ticker from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout miniBar;
    private TextView miniTitle, miniSub;
    private ImageView miniArt;
    private TransportButton miniPlay;
    private ProgressBar miniProgress;

    /**
     * Backing lists for LibraryAdapter. refreshLibrary clears both and fills only the one matching
     * libraryMode, so the adapter must read the same list that libraryMode selects.
     */
    private final List<Song> shownSongs = new ArrayList<>();
    private final List<SongRepository.Group> shownGroups = new ArrayList<>();

    /**
     * Index 0 to 3 in these three arrays means the same tab everywhere: pages, nav icons, nav
     * labels and the page field all share that numbering.
     */
    private View[] pages = new View[4];
    private IconView[] navIcons = new IconView[4];
    private TextView[] navLabels = new TextView[4];
    private FrameLayout content;
    /**
     * Index of the visible tab. The swipe listener, nav taps, scrollCurrentToTop and the ticker
     * all read it.
     */
    private int page = 0;

    private int libraryMode = 0; // 0 songs, 1 albums, 2 artists, 3 folders
    /**
     * Loaded from the "sort_mode" preference in onCreate and saved by openSort. sortGroups treats
     * any value other than 2 or 3 as name order.
     */
    public static int SORT_MODE = SongRepository.SORT_NAME; // 0 name, 2 newest added, 3 longest

    private ListView libraryList;
    private LinearLayout libraryEmpty;

    private EditText searchField;
    private ListView searchList;
    private TextView searchEmpty;
    private LinearLayout searchExtras;
    private final List<Song> searchHits = new ArrayList<>();

    private LinearLayout homeBox, settingsBox;
    private TransportButton panelPlay;
    private ProgressBar heroProgress;
    /**
     * Song id and play state seen on the previous ticker run. Long.MIN_VALUE matches no real id
     * and differs from the -1 used for "no song", so the first settled tick always counts as a
     * change.
     */
    private long lastSongId = Long.MIN_VALUE;
    /**
     * listScrolling is true while the library list is being flung or dragged; the ticker holds
     * back list redraws until it turns false.
     */
    private boolean lastPlaying, listScrolling;

    // Selection mode for bulk actions
    private boolean selecting;
    /**
     * Selection is kept as song ids rather than positions, so it survives a re-sort or refresh of
     * the library list. toggleSelection leaves selection mode as soon as this set becomes empty.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    private LinearLayout selectionBar;
    private TextView selectionLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. Theme.apply runs before any view is built because the builders read
        // Theme colours. Favorites and PlaylistStore are initialised before any refresh reads
        // them. SORT_MODE is restored before build(), because build ends in selectPage(0) and that
        // sorts the library.
        super.onCreate(savedInstanceState);
        Theme.apply(this);
        Favorites.init(this);
        PlaylistStore.init(this);
        SORT_MODE = getSharedPreferences("swar", MODE_PRIVATE).getInt("sort_mode", SongRepository.SORT_NAME);
        getWindow().setStatusBarColor(Theme.BG);
        getWindow().setNavigationBarColor(Theme.BG);
        // Views are built first, while the library may still be empty. ensurePermissions then
        // either loads songs at once or waits for the permission result.
        setContentView(build());
        ensurePermissions();
    }

    /**
     * Assembles the root column (swipe area with the four pages, mini player, nav bar), optionally
     * wraps it beside the side panel, and shows the Home tab.
     */
    private View build() {
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Theme.BG);

        // Content area WITH swipe left/right to move between tabs
        SwipeLayout swipe = new SwipeLayout(this);
        swipe.setListener(new SwipeLayout.Listener() {
            public void onSwipe(int dir) {
                // A negative direction means a left swipe and moves to the next tab. For example,
                // page 1 with dir -1 gives 2, while page 3 with dir -1 gives 4, which the range
                // check ignores.
                int next = page + (dir < 0 ? 1 : -1); // swipe left -> next tab
                if (next >= 0 && next <= 3) selectPage(next);
            }
        });
        content = new FrameLayout(this);
        swipe.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 makes the swipe area take whatever height is left after the
        // mini player and nav bar are measured.
        root.addView(swipe, new LinearLayout.LayoutParams(-1, 0, 1));

        pages[0] = buildHome();
        pages[1] = buildLibrary();
        pages[2] = buildSearch();
        pages[3] = buildSettings();
        // All four pages stay attached to the view tree. selectPage only flips their visibility,
        // so each page keeps its views, scroll position and search text between tab switches.
        for (View p : pages) content.addView(p, new FrameLayout.LayoutParams(-1, -1));

        root.addView(buildMiniPlayer());
        root.addView(buildNav());

        // Tablets: song list + a persistent now-playing panel beside it.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 720;
        LinearLayout finalRoot = root;
        if (wide) {
            LinearLayout split = Ui.row(this);
            split.setBackgroundColor(Theme.BG);
            // The normal column becomes the weighted left child, and the side panel takes a fixed
            // 340dp on the right.
            split.addView(root, new LinearLayout.LayoutParams(0, -1, 1));
            split.addView(buildSidePanel(), new LinearLayout.LayoutParams(dp(340), -1));
            finalRoot = split;
        }
        // Insets are applied to the outermost view, which is the split row on wide screens.
        Ui.insets(finalRoot);
        // Showing Home here runs refreshHome before any songs are loaded, so the first frame shows
        // the empty-state texts until loadSongs publishes a list.
        selectPage(0);
        return finalRoot;
    }

    /** Tablet-only persistent now-playing panel anchored on the right. */
    private View buildSidePanel() {
        // These views exist only on wide screens. syncMini uses panelTitle being non-null as the
        // sign that the panel is present.
        LinearLayout panel = Ui.column(this);
        panel.setBackgroundColor(Theme.SURFACE);
        panel.setPadding(dp(20), dp(24), dp(20), dp(24));
        panel.setGravity(Gravity.CENTER_HORIZONTAL);

        panelArt = new ImageView(this);
        panelArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int artSize = dp(300);
        panel.addView(panelArt, new LinearLayout.LayoutParams(artSize, artSize));

        panelTitle = Ui.text(this, "Nothing playing", 18, Theme.TEXT);
        panelTitle.setSingleLine(true);
        panelTitle.setEllipsize(TextUtils.TruncateAt.END);
        panelTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams(-1, -2);
        pt.topMargin = dp(18);
        panel.addView(panelTitle, pt);

        panelSub = Ui.raw(this, "", 13, Theme.SUB);
        panelSub.setSingleLine(true);
        panelSub.setGravity(Gravity.CENTER);
        panel.addView(panelSub);

        LinearLayout transport = Ui.row(this);
        transport.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = dp(18);
        panel.addView(transport, tp);

        TransportButton prev = new TransportButton(this);
        prev.setKind(0);
        prev.setIconColour(Theme.TEXT);
        prev.setOnClickListener(v -> {
            PlaybackService s = PlaybackService.get();
            if (s != null) s.previous();
            // Asks for an early ticker run after 300 ms, giving the service time to change track
            // before the labels are refreshed.
            handler.postDelayed(ticker, 300);
        });
        transport.addView(prev, new LinearLayout.LayoutParams(dp(36), dp(36)));

        panelPlay = new TransportButton(this);
        panelPlay.setPrimary(true);
        panelPlay.setAccent(Theme.ACCENT);
        panelPlay.setIconColour(0xFF06110D);
        panelPlay.setKind(2);
        panelPlay.setOnClickListener(v -> {
            PlaybackService s = PlaybackService.get();
            // With a current song the button toggles play and pause. Otherwise it starts the whole
            // library, in the chosen sort order, from the first song. With an empty library it
            // does nothing.
            if (s != null && s.current() != null) s.toggle();
            else if (!SongRepository.CACHE.isEmpty())
                PlaybackService.playList(MainActivity.this, SongRepository.sorted(SongRepository.CACHE, SORT_MODE), 0);
            handler.postDelayed(ticker, 300);
        });
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(56), dp(56));
        pp.setMargins(dp(18), 0, dp(18), 0);
        transport.addView(panelPlay, pp);

        TransportButton next = new TransportButton(this);
        next.setKind(1);
        next.setIconColour(Theme.TEXT);
        next.setOnClickListener(v -> {
            PlaybackService s = PlaybackService.get();
            if (s != null) s.next(true);
            handler.postDelayed(ticker, 300);
        });
        transport.addView(next, new LinearLayout.LayoutParams(dp(36), dp(36)));

        return panel;
    }

    /**
     * Left null on narrow screens; every use in syncMini is guarded by the panelTitle check.
     */
    private ImageView panelArt;
    private TextView panelTitle, panelSub;

    private View buildNav() {
        LinearLayout nav = Ui.column(this);
        nav.addView(Ui.divider(this, Theme.LINE));
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(6), dp(6), dp(6), dp(8));

        int[] kinds = {IconView.HOME, IconView.LIBRARY, IconView.SEARCH, IconView.GEAR};
        String[] labels = {"Home", "Library", "Search", "Settings"};
        for (int i = 0; i < 4; i++) {
            LinearLayout cell = Ui.column(this);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, dp(8), 0, dp(4));
            Ui.ripple(this, cell);
            final int target = i;
            // Tapping the tab that is already open scrolls it to the top instead of re-running
            // selectPage and its refresh.
            cell.setOnClickListener(v -> {
                if (page == target) scrollCurrentToTop();
                else selectPage(target);
            });
            IconView icon = new IconView(this);
            icon.setKind(kinds[i]);
            icon.setColour(Theme.SUB);
            icon.setPadding(dp(8), dp(8), dp(8), dp(8));
            cell.addView(icon, new LinearLayout.LayoutParams(dp(38), dp(38)));

            TextView label = Ui.text(this, labels[i], 10, Theme.SUB);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = dp(4);
            cell.addView(label, lp);

            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            navIcons[i] = icon;
            navLabels[i] = label;
        }
        nav.addView(row);
        return nav;
    }

    /**
     * Only the two ListView pages are handled; on the Home and Settings tabs this does nothing.
     */
    private void scrollCurrentToTop() {
        if (page == 1 && libraryList != null) {
            libraryList.setSelection(0);
        } else if (page == 2 && searchList != null) {
            searchList.setSelection(0);
        }
    }

    /** Switch tab with a quick fade-in. */
    private void selectPage(int p) {
        // Every switch restyles all four nav cells and then refreshes the revealed page. The
        // Search page has no refresh, so its query and results stay as they were.
        page = p;
        for (int i = 0; i < 4; i++) {
            pages[i].setVisibility(i == p ? View.VISIBLE : View.GONE);
            navIcons[i].setColour(i == p ? Theme.ACCENT : Theme.SUB);
            navIcons[i].setBackground(i == p ? Ui.pill(Theme.ACCENT_SOFT, this) : null);
            navLabels[i].setTextColor(i == p ? Theme.ACCENT : Theme.SUB);
            navIcons[i].invalidate();
        }
        // Small fade-in on the revealed page
        pages[p].setAlpha(0.3f);
        pages[p].animate().alpha(1f).setDuration(160).start();
        if (p == 0) refreshHome();
        if (p == 1) refreshLibrary();
        if (p == 3) refreshSettings();
    }

    // ============================================================ HOME

    private View buildHome() {
        ScrollView scroll = new ScrollView(this);
        homeBox = Ui.column(this);
        homeBox.setPadding(0, dp(10), 0, dp(24));
        scroll.addView(homeBox);
        return scroll;
    }

    /**
     * Throws away and rebuilds every Home view from the current cache, history and playlists.
     * Because of this, heroProgress points at a new bar after each call, and syncMini always
     * updates the latest one.
     */
    private void refreshHome() {
        if (homeBox == null) return;
        homeBox.removeAllViews();

        // Brand label + greeting headline
        TextView brand = Ui.text(this, "SWAR STUDIO", 10, Theme.ACCENT);
        brand.setLetterSpacing(0.22f);
        brand.setPadding(dp(22), dp(6), dp(20), 0);
        homeBox.addView(brand);
        TextView hello = Ui.light(this, greeting(), 30, Theme.TEXT);
        hello.setPadding(dp(20), dp(2), dp(20), dp(14));
        homeBox.addView(hello);

        PlaybackService s = PlaybackService.get();
        Song hero = s == null ? null : s.current();
        // With nothing current, the hero shows the first song in the sorted order, the one that
        // its play button plays.
        if (hero == null && !SongRepository.CACHE.isEmpty()) hero = SongRepository.sorted(SongRepository.CACHE, SORT_MODE).get(0);

        // Hero "continue listening" card -- big art, gradient fade to bottom,
        // title+kicker+play overlaid bottom-left, live progress hairline below.
        // Tap anywhere opens Now Playing.
        int heroW = getResources().getDisplayMetrics().widthPixels - dp(40);
        // Beside the 340dp side panel (present when panelTitle is set), Home has that much less.
        if (panelTitle != null) heroW -= dp(340);
        int heroH = dp(200);
        FrameLayout heroCard = new FrameLayout(this);
        heroCard.setBackground(Ui.bg(Theme.SURFACE, 24, this));
        heroCard.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, NowPlayingActivity.class)));

        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroCard.addView(art, new FrameLayout.LayoutParams(-1, -1));

        // Vertical gradient scrim so the overlaid text is always legible
        View scrim = new View(this);
        // Three-stop top-to-bottom gradient laid over the art and under the text overlay.
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0x00000000, 0x33000000, 0xE60A0C10 }));
        heroCard.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        // Bottom overlay row: kicker + title + sub on left, play button right
        LinearLayout overlay = Ui.row(this);
        overlay.setPadding(dp(18), 0, dp(16), dp(16));
        FrameLayout.LayoutParams ol = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        heroCard.addView(overlay, ol);

        LinearLayout meta = Ui.column(this);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
        ml.setMargins(0, 0, dp(10), 0);
        overlay.addView(meta, ml);

        TextView kicker = Ui.raw(this, Str.t(hero == null ? "Your library" : "Continue listening").toUpperCase(Locale.ROOT), 9, 0xFFCFEFE6);
        kicker.setLetterSpacing(0.18f);
        meta.addView(kicker);

        TextView htitle = Ui.raw(this, hero == null ? "Nothing playing yet" : hero.title, 17, 0xFFFFFFFF);
        htitle.setSingleLine(true);
        htitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams ht = new LinearLayout.LayoutParams(-2, -2);
        ht.topMargin = dp(4);
        meta.addView(htitle, ht);

        TextView hsub = Ui.raw(this, hero == null ? "Tap play to start your songs" : hero.artist, 13, 0xFFCBD3D8);
        hsub.setSingleLine(true);
        hsub.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(hsub);

        // Play button -- live state
        TransportButton hplay = new TransportButton(this);
        hplay.setPrimary(true);
        hplay.setAccent(Theme.ACCENT);
        hplay.setIconColour(0xFF06110D);
        // Kind 3 is shown while the service reports playing and kind 2 otherwise; the mini player
        // and side panel use the same pairing.
        hplay.setKind((s != null && s.isPlaying()) ? 3 : 2);
        hplay.setOnClickListener(v -> {
            PlaybackService ss = PlaybackService.get();
            if (ss != null && ss.current() != null) ss.toggle();
            else {
                List<Song> all = SongRepository.sorted(SongRepository.CACHE, SORT_MODE);
                if (!all.isEmpty()) PlaybackService.playList(MainActivity.this, all, 0);
            }
            // After 300 ms both Home and the mini player are rebuilt, so this button's icon
            // reflects the new play state.
            handler.postDelayed(new Runnable() { public void run() { refreshHome(); syncMini(); } }, 300);
        });
        overlay.addView(hplay, new LinearLayout.LayoutParams(dp(52), dp(52)));

        // Live progress hairline at the very bottom of the hero
        heroProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The range is 0 to 1000, so syncMini writes progress in thousandths of the track.
        heroProgress.setMax(1000);
        heroProgress.setProgressTintList(ColorStateList.valueOf(Theme.ACCENT));
        heroProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1, dp(3), Gravity.BOTTOM);
        heroCard.addView(heroProgress, pl);

        // Add hero to homeBox
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(heroW, heroH);
        hl.setMargins(dp(20), 0, dp(20), dp(4));
        homeBox.addView(heroCard, hl);

        // Load the album art synchronously and crop it to fill the card
        // with rounded corners.
        if (hero != null) {
            // The art is loaded on the UI thread at size 360 before the card is shown, so it can
            // be cropped to the exact card size.
            Bitmap b = Art.loadSync(this, hero.albumId, 360);
            if (b != null) {
                // Cropped to heroW x heroH with 24dp corners, the same radius as the card
                // background behind it.
                Bitmap cropped = Art.cover(b, heroW, heroH, dp(24));
                art.setImageBitmap(cropped);
            } else {
                // The placeholder is smaller than the card, so it is centred rather than cropped.
                art.setImageBitmap(Art.placeholder(dp(120), dp(24)));
                art.setScaleType(ImageView.ScaleType.CENTER);
            }
        } else {
            art.setImageBitmap(Art.placeholder(dp(120), dp(24)));
            art.setScaleType(ImageView.ScaleType.CENTER);
        }

        // Quick-action cards
        LinearLayout quick = Ui.row(this);
        quick.setPadding(dp(20), dp(12), dp(20), dp(0));
        quick.addView(quickCard("Play all", IconView.NOTE, () -> {
            List<Song> all = SongRepository.sorted(SongRepository.CACHE, SORT_MODE);
            if (!all.isEmpty()) PlaybackService.playList(this, all, 0);
        }), gridLp(true));
        quick.addView(quickCard("Shuffle", IconView.SHUFFLE, () -> {
            List<Song> all = SongRepository.sorted(SongRepository.CACHE, SORT_MODE);
            if (all.isEmpty()) return;
            // Starts at a random index in the range 0 to size-1. Shuffle is switched on only if
            // the service instance is already available and shuffle is currently off.
            PlaybackService.playList(this, all, new Random().nextInt(all.size()));
            PlaybackService s2 = PlaybackService.get();
            if (s2 != null && !s2.isShuffle()) s2.toggleShuffle();
        }), gridLp(false));
        homeBox.addView(quick);

        // Tools row -- Equalizer up front.
        LinearLayout tools = Ui.row(this);
        tools.setPadding(dp(20), dp(10), dp(20), dp(0));
        tools.addView(quickCard("Equalizer", IconView.EQ,
            () -> startActivity(new Intent(this, EqualizerActivity.class))), gridLp(true));
        tools.addView(quickCard("Sleep", IconView.NOTE,
            () -> startActivity(new Intent(this, SleepActivity.class))), gridLp(false));
        homeBox.addView(tools);

        // Recently played
        section("Recently played", () -> openSongs("Recently played", PlaybackService.HISTORY));
        List<Song> recent = new ArrayList<>();
        // Shows at most the first four HISTORY entries, in the order HISTORY holds them.
        for (Song r : PlaybackService.HISTORY) { recent.add(r); if (recent.size() == 4) break; }
        if (recent.isEmpty()) {
            TextView none = Ui.text(this, "Songs you play will show up here.", 13, Theme.SUB);
            none.setPadding(dp(22), dp(6), dp(22), dp(10));
            homeBox.addView(none);
        } else {
            for (Song r : recent) homeBox.addView(songRow(r));
        }

        // Recently added
        List<Song> byDate = SongRepository.sorted(SongRepository.CACHE, SongRepository.SORT_TIME_ADDED);
        List<Song> added = new ArrayList<>();
        for (Song a : byDate) { added.add(a); if (added.size() == 4) break; }
        section("Recently added", () -> openSongs("Recently added", byDate));
        if (added.isEmpty()) {
            TextView none = Ui.text(this, "New songs will appear here.", 13, Theme.SUB);
            none.setPadding(dp(22), dp(6), dp(22), dp(10));
            homeBox.addView(none);
        } else {
            for (Song a : added) homeBox.addView(songRow(a));
        }

        // Playlists
        section("Playlists", () -> selectPage(1));
        if (PlaylistStore.LIST.isEmpty()) {
            TextView none = Ui.text(this, "No playlists yet - long press a song to add one.", 13, Theme.SUB);
            none.setPadding(dp(22), dp(6), dp(22), dp(10));
            homeBox.addView(none);
        } else {
            for (PlaylistStore.Playlist p : PlaylistStore.LIST) {
                LinearLayout row = Ui.row(this);
                row.setPadding(dp(22), dp(10), dp(22), dp(10));
                ImageView cover = new ImageView(this);
                row.addView(cover, new LinearLayout.LayoutParams(dp(44), dp(44)));
                // A playlist's cover is the art of its first resolvable song, or a placeholder
                // when none resolve.
                List<Song> ps = PlaylistStore.songs(p);
                if (!ps.isEmpty()) Art.load(cover, this, ps.get(0).albumId, dp(44), dp(10));
                else cover.setImageBitmap(Art.placeholder(dp(44), dp(10)));
                LinearLayout pmeta = Ui.column(this);
                LinearLayout.LayoutParams pml = new LinearLayout.LayoutParams(0, -2, 1);
                pml.setMargins(dp(12), 0, 0, 0);
                pmeta.addView(Ui.text(this, p.name, 15, Theme.TEXT));
                // The count comes from the stored id list, not from the songs that
                // PlaylistStore.songs resolves.
                pmeta.addView(Ui.text(this, p.ids.size() + " songs", 12, Theme.SUB));
                row.addView(pmeta, pml);
                // Songs are resolved again at tap time, so the list opened reflects any edits made
                // since this row was built.
                row.setOnClickListener(v -> openSongs(p.name, PlaylistStore.songs(p)));
                row.setOnLongClickListener(v -> { playlistOptions(p); return true; });
                homeBox.addView(row);
            }
        }
    }

    /**
     * Two equal-weight 64dp cells. The left one gets a 5dp right margin and the right one a 5dp
     * left margin, leaving a 10dp gap between them.
     */
    private LinearLayout.LayoutParams gridLp(boolean left) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(64), 1);
        if (left) lp.setMargins(0, 0, dp(5), 0); else lp.setMargins(dp(5), 0, 0, 0);
        return lp;
    }

    /** Compact icon + label chip for the Home action grid. */
    private View quickCard(String label, int kind, Runnable run) {
        LinearLayout card = Ui.row(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(Ui.bg(Theme.SURFACE, 18, this));
        card.setPadding(dp(14), 0, dp(10), 0);
        IconView ico = new IconView(this);
        ico.setKind(kind);
        ico.setColour(Theme.ACCENT);
        card.addView(ico, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView tv = Ui.text(this, label, 14, Theme.TEXT);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
        tl.setMargins(dp(10), 0, 0, 0);
        card.addView(tv, tl);
        card.setOnClickListener(v -> run.run());
        return card;
    }

    /**
     * Item 0 renames the playlist and any other item deletes it; either path rebuilds Home so the
     * row text or row removal shows at once.
     */
    private void playlistOptions(final PlaylistStore.Playlist p) {
        String[] items = {"Rename playlist", "Delete playlist"};
        Ui.dialog(this).setTitle(p.name).setItems(items, (d, which) -> {
            if (which == 0) {
                final EditText input = new EditText(this);
                input.setText(p.name); input.setSingleLine(true);
                Ui.dialog(this).setTitle("Rename playlist").setView(input)
                    .setPositiveButton("Save", (dd, ww) -> {
                        PlaylistStore.rename(this, p, input.getText().toString());
                        refreshHome();
                    })
                    .setNegativeButton("Cancel", null).show();
            } else {
                Ui.dialog(this).setTitle("Delete playlist?")
                    .setMessage(p.name + " will be removed. The songs stay on your phone.")
                    .setPositiveButton("Delete", (dd, ww) -> {
                        PlaylistStore.delete(p);
                        refreshHome();
                    }).setNegativeButton("Cancel", null).show();
            }
        }).show();
    }

    /**
     * Pill-shaped text button that carries its own layout params (wrap size, 8dp right margin), so
     * a caller can add it without supplying params.
     */
    private View action(String label, int bgColor, int fg, final Runnable run) {
        TextView tv = Ui.text(this, label, 13, fg);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(18), dp(10), dp(18), dp(10));
        tv.setBackground(Ui.pill(bgColor, this));
        tv.setOnClickListener(v -> run.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(0, 0, dp(8), 0);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * The header row is appended to homeBox directly, so the order of calls in refreshHome decides
     * where each section appears.
     */
    private void section(String title, final Runnable seeAll) {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(22), dp(18), dp(20), dp(4));
        TextView t = Ui.title(this, title, 15, Theme.TEXT);
        t.setLetterSpacing(0.02f);
        row.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        TextView more = Ui.text(this, "See all", 12, Theme.ACCENT);
        more.setOnClickListener(v -> seeAll.run());
        row.addView(more);
        homeBox.addView(row);
    }

    /**
     * Builds a compact song row that plays on tap and opens SongMenu on long press.
     */
    private View songRow(final Song s) {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(22), dp(9), dp(22), dp(9));

        ImageView art = new ImageView(this);
        row.addView(art, new LinearLayout.LayoutParams(dp(42), dp(42)));
        Art.load(art, this, s.albumId, dp(42), dp(10));

        LinearLayout meta = Ui.column(this);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
        ml.setMargins(dp(12), 0, 0, 0);
        row.addView(meta, ml);
        TextView t = Ui.raw(this, s.title, 15, Theme.TEXT);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(t);
        TextView a = Ui.raw(this, s.artist, 12, Theme.SUB);
        a.setSingleLine(true); a.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(a);

        // If the song is in HISTORY, the queue is a copy of the history starting at that entry.
        // Otherwise the whole sorted library is used. If indexOf finds the song in neither list,
        // nothing plays.
        row.setOnClickListener(v -> {
            List<Song> q = new ArrayList<>(PlaybackService.HISTORY);
            int idx = q.indexOf(s);
            if (idx < 0) { q = SongRepository.sorted(SongRepository.CACHE, SORT_MODE); idx = q.indexOf(s); }
            if (idx >= 0) PlaybackService.playList(this, q, idx);
        });
        row.setOnLongClickListener(v -> { SongMenu.show(this, s); return true; });
        return row;
    }

    /**
     * Hours 0 to 11 give morning, 12 to 16 afternoon, and 17 to 23 evening; for example, 16:59 has
     * hour 16 and gives afternoon.
     */
    private String greeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 12) return "Good morning";
        if (h < 17) return "Good afternoon";
        return "Good evening";
    }

    // ============================================================ LIBRARY

    private View buildLibrary() {
        LinearLayout box = Ui.column(this);

        LinearLayout head = Ui.row(this);
        head.setPadding(dp(20), dp(12), dp(14), dp(8));
        head.addView(Ui.light(this, "Library", 28, Theme.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Sort button -- opens mode picker
        IconView sort = new IconView(this);
        sort.setKind(IconView.SORT);
        sort.setColour(Theme.TEXT);
        sort.setOnClickListener(v -> openSort());
        head.addView(sort, new LinearLayout.LayoutParams(dp(28), dp(28)));
        box.addView(head);

        // Child index equals library mode: 0 Songs, 1 Albums, 2 Artists, 3 Folders. setLibraryMode
        // walks the children by index and relies on this order.
        librarySegments = Ui.row(this);
        librarySegments.setPadding(dp(20), 0, dp(20), dp(10));
        String[] modes = {"Songs", "Albums", "Artists", "Folders"};
        for (int i = 0; i < 4; i++) {
            TextView tv = Ui.text(this, modes[i], 13, Theme.SUB);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(14), dp(8), dp(14), dp(8));
            final int m = i;
            tv.setOnClickListener(v -> setLibraryMode(m));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(dp(3), 0, dp(3), 0);
            librarySegments.addView(tv, lp);
        }
        box.addView(librarySegments);

        // Selection mode bar (hidden unless long-press entered selection).
        selectionBar = buildSelectionBar();
        box.addView(selectionBar);

        libraryList = new ListView(this);
        libraryList.setDivider(null);
        libraryList.setSelector(android.R.color.transparent);
        libraryList.setCacheColorHint(0);
        libraryList.setFastScrollEnabled(true);
        libraryList.setAdapter(new LibraryAdapter());
        // Only tracks whether the list is moving. The ticker reads listScrolling to avoid
        // redrawing rows mid-scroll.
        libraryList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listScrolling = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
            public void onScroll(AbsListView view, int first, int visible, int total) {}
        });
        libraryList.setOnItemClickListener((parent, view, position, id) -> {
            // In selection mode, a tap toggles the song.
            if (selecting && libraryMode == 0) {
                toggleSelection(shownSongs.get(position));
                return;
            }
            if (libraryMode == 0) {
                // The whole shownSongs list becomes the queue, starting at the tapped row, so the
                // queue follows the current sort order.
                PlaybackService.playList(this, shownSongs, position);
            } else {
                SongRepository.Group g = shownGroups.get(position);
                // GroupDetailActivity reads these static fields, so they must all be set before
                // startActivity.
                GroupDetailActivity.NAME = g.name;
                GroupDetailActivity.SUB = g.sub;
                GroupDetailActivity.ALBUM_ID = g.albumId;
                GroupDetailActivity.SONGS = g.songs;
                startActivity(new Intent(MainActivity.this, GroupDetailActivity.class));
            }
        });
        libraryList.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning true in the group modes consumes the long press, so no ordinary click
            // follows it.
            if (libraryMode != 0) return true;
            Song s = shownSongs.get(position);
            if (selecting) {
                toggleSelection(s);
            } else {
                // The first long press starts selection with exactly that one song; later long
                // presses behave like taps and toggle.
                selecting = true;
                selectedIds.clear();
                selectedIds.add(s.id);
                updateSelectionBar();
                if (libraryList.getAdapter() != null)
                    ((BaseAdapter) libraryList.getAdapter()).notifyDataSetChanged();
            }
            return true;
        });
        box.addView(libraryList, new LinearLayout.LayoutParams(-1, 0, 1));

        // refreshLibrary shows this block only when CACHE is empty, and hides the list while it is
        // shown.
        libraryEmpty = Ui.column(this);
        libraryEmpty.setGravity(Gravity.CENTER);
        libraryEmpty.setPadding(dp(30), dp(40), dp(30), dp(40));
        libraryEmpty.setVisibility(View.GONE);
        TextView et = Ui.text(this, "No songs yet", 17, Theme.TEXT);
        et.setGravity(Gravity.CENTER); libraryEmpty.addView(et);
        TextView ed = Ui.text(this, "Allow access to your audio files, then scan the device.", 13, Theme.SUB);
        ed.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = dp(8); libraryEmpty.addView(ed, ep);
        TextView btn = Ui.text(this, "Scan for music", 14, 0xFF06110D);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(24), dp(11), dp(24), dp(11));
        btn.setBackground(Ui.pill(Theme.ACCENT, this));
        btn.setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.topMargin = dp(18); libraryEmpty.addView(btn, bp);
        box.addView(libraryEmpty);
        // Highlights the starting mode's segment before any tap.
        setLibraryMode(libraryMode);

        return box;
    }

    // ---------------- selection bar + actions ----------------

    private LinearLayout buildSelectionBar() {
        // Starts hidden; updateSelectionBar shows it while selecting is true.
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(Theme.SURFACE);
        bar.setPadding(dp(20), dp(6), dp(12), dp(6));
        bar.setVisibility(View.GONE);
        selectionLabel = Ui.text(this, "", 13, Theme.TEXT);
        bar.addView(selectionLabel, new LinearLayout.LayoutParams(0, -2, 1));

        bar.addView(selectionAction("Playlist", this::selectionPlaylist));
        // If the playback service is not running, nothing is queued and selection mode stays on.
        bar.addView(selectionAction("Queue", () -> {
            PlaybackService s = PlaybackService.get();
            if (s == null) return;
            for (Song sg : selectedSongs()) s.addToQueue(sg);
            exitSelection();
        }));
        bar.addView(selectionAction("Delete", this::selectionDelete));

        IconView close = new IconView(this);
        close.setKind(IconView.CLOSE);
        close.setColour(Theme.SUB);
        close.setOnClickListener(v -> exitSelection());
        bar.addView(close, new LinearLayout.LayoutParams(dp(26), dp(26)));
        return bar;
    }

    private View selectionAction(String label, final Runnable run) {
        TextView tv = Ui.text(this, label, 13, Theme.ACCENT);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));
        tv.setOnClickListener(v -> run.run());
        return tv;
    }

    private void toggleSelection(Song s) {
        if (selectedIds.contains(s.id)) selectedIds.remove(s.id);
        else selectedIds.add(s.id);
        // Removing the last selected song leaves selection mode completely instead of showing "0
        // selected".
        if (selectedIds.isEmpty()) exitSelection();
        else {
            updateSelectionBar();
            if (libraryList.getAdapter() != null)
                ((BaseAdapter) libraryList.getAdapter()).notifyDataSetChanged();
        }
    }

    private void updateSelectionBar() {
        if (selectionBar == null) return;
        selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        if (selectionLabel != null) selectionLabel.setText(selectedIds.size() + " selected");
    }

    private void exitSelection() {
        selecting = false;
        selectedIds.clear();
        updateSelectionBar();
        if (libraryList != null && libraryList.getAdapter() != null)
            ((BaseAdapter) libraryList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Walks CACHE rather than the id set, so the result follows library order, and ids whose songs
     * are no longer cached are dropped.
     */
    private List<Song> selectedSongs() {
        List<Song> out = new ArrayList<>();
        for (Song s : SongRepository.CACHE)
            if (selectedIds.contains(s.id)) out.add(s);
        return out;
    }

    private void selectionPlaylist() {
        final List<Song> songs = selectedSongs();
        if (songs.isEmpty()) return;
        List<CharSequence> names = new ArrayList<>();
        for (PlaylistStore.Playlist p : PlaylistStore.LIST) names.add(p.name);
        names.add("+ New playlist");
        Ui.dialog(this).setTitle("Add " + songs.size() + " songs to")
            .setItems(names.toArray(new CharSequence[0]), (d, which) -> {
                PlaylistStore.Playlist target;
                // The extra "+ New playlist" entry sits at index LIST.size(). create is expected
                // to append, so the new playlist is read back as the last entry. With two
                // playlists, items 0 and 1 are existing ones and item 2 creates a new one.
                if (which == PlaylistStore.LIST.size()) {
                    PlaylistStore.create(this, "New playlist");
                    target = PlaylistStore.LIST.get(PlaylistStore.LIST.size() - 1);
                } else target = PlaylistStore.LIST.get(which);
                for (Song s : songs) PlaylistStore.add(this, target, s.id);
                exitSelection();
                refreshHome();
            }).show();
    }

    private void selectionDelete() {
        final List<Song> songs = selectedSongs();
        if (songs.isEmpty()) return;
        Ui.dialog(this).setTitle("Delete " + songs.size() + " songs?")
            .setMessage("The files will be removed from this phone. This cannot be undone.")
            .setPositiveButton("Delete", (d, which) -> {
                // Each song is deleted through its MediaStore content URI built from the song id.
                // A song leaves CACHE only if the resolver reports a deleted row, and a failure on
                // one song does not stop the rest; the failures are told at the end.
                int failed = 0;
                for (Song s : songs) {
                    try {
                        Uri u = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s.id);
                        if (getContentResolver().delete(u, null, null) > 0) SongRepository.CACHE.remove(s);
                        else failed++;
                    } catch (Exception e) { failed++; }
                }
                if (failed > 0) Toast.makeText(this, "Could not delete " + failed + " of " + songs.size()
                        + " songs", Toast.LENGTH_SHORT).show();
                exitSelection();
                refreshLibrary();
                refreshHome();
            }).setNegativeButton("Cancel", null).show();
    }

    private LinearLayout librarySegments;

    private void openSort() {
        // modes maps dialog positions to SORT_MODE values, so position 1 stores 2 and position 2
        // stores 3.
        String[] names = {"By name", "By time added (newest first)", "By duration (longest first)"};
        int[] modes = {SongRepository.SORT_NAME, SongRepository.SORT_TIME_ADDED, SongRepository.SORT_DURATION};
        Ui.dialog(this).setTitle("Sort").setItems(names, (d, which) -> {
            SORT_MODE = modes[which];
            // Saved under the same key that onCreate reads, so the choice survives restarts.
            getSharedPreferences("swar", MODE_PRIVATE).edit().putInt("sort_mode", SORT_MODE).apply();
            refreshLibrary();
        }).show();
    }

    /**
     * Highlights the segment whose index equals mode with an accent pill and medium typeface,
     * resets the others, and then reloads the list for the new mode.
     */
    private void setLibraryMode(int mode) {
        libraryMode = mode;
        for (int i = 0; i < librarySegments.getChildCount(); i++) {
            TextView tv = (TextView) librarySegments.getChildAt(i);
            boolean sel = i == mode;
            tv.setTextColor(sel ? 0xFF06110D : Theme.SUB);
            tv.setTypeface(Typeface.create(sel ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            tv.setBackground(sel ? Ui.pill(Theme.ACCENT, this) : null);
        }
        refreshLibrary();
    }

    /**
     * Rebuilds the adapter's data for the current mode from CACHE. Songs come pre-sorted from
     * SongRepository.sorted, while groups are sorted here by sortGroups.
     */
    private void refreshLibrary() {
        shownSongs.clear(); shownGroups.clear();
        if (libraryMode == 0) shownSongs.addAll(SongRepository.sorted(SongRepository.CACHE, SORT_MODE));
        else if (libraryMode == 1) shownGroups.addAll(SongRepository.albums(SongRepository.CACHE));
        else if (libraryMode == 2) shownGroups.addAll(SongRepository.artists(SongRepository.CACHE));
        else shownGroups.addAll(SongRepository.folders(SongRepository.CACHE));
        if (libraryMode != 0) sortGroups();
        if (libraryList != null && libraryList.getAdapter() != null)
            ((BaseAdapter) libraryList.getAdapter()).notifyDataSetChanged();
        if (libraryEmpty != null) {
            // The empty state depends on the whole CACHE, not on the list just built.
            boolean empty = SongRepository.CACHE.isEmpty();
            libraryEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            libraryList.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Mode 2 puts the group with the newest dateAdded first, and mode 3 puts the group with more
     * songs first. Ties, and every other mode, fall back to a case-insensitive name comparison.
     * For example, in mode 3 an album of 5 songs sorts before one of 3.
     */
    private void sortGroups() {
        Collections.sort(shownGroups, new Comparator<SongRepository.Group>() {
            public int compare(SongRepository.Group a, SongRepository.Group b) {
                if (SORT_MODE == SongRepository.SORT_TIME_ADDED) {
                    long an = newestOf(a), bn = newestOf(b);
                    // Returning 1 when b is newer places b before a, which gives newest-first
                    // order.
                    if (an != bn) return bn > an ? 1 : -1;
                } else if (SORT_MODE == SongRepository.SORT_DURATION) {
                    // Both sizes are non-negative int counts, so their difference cannot overflow.
                    if (a.songs.size() != b.songs.size()) return b.songs.size() - a.songs.size();
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    /**
     * Returns 0 for a group with no songs, which sorts it after any group with a positive
     * dateAdded in newest-first order.
     */
    private long newestOf(SongRepository.Group g) {
        long best = 0;
        for (Song s : g.songs) if (s.dateAdded > best) best = s.dateAdded;
        return best;
    }

    // ============================================================ SEARCH

    private View buildSearch() {
        LinearLayout box = Ui.column(this);

        TextView head = Ui.light(this, "Search", 28, Theme.TEXT);
        head.setPadding(dp(20), dp(12), dp(20), dp(8));
        box.addView(head);

        searchField = new EditText(this);
        searchField.setHint("Songs, artists, albums");
        searchField.setHintTextColor(Theme.SUB);
        searchField.setTextColor(Theme.TEXT);
        searchField.setTextSize(14);
        searchField.setSingleLine(true);
        searchField.setBackground(Ui.pill(Theme.SURFACE, this));
        searchField.setPadding(dp(18), dp(11), dp(18), dp(11));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, -2);
        fp.setMargins(dp(20), 0, dp(20), dp(10));
        box.addView(searchField, fp);
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Searches again on every keystroke, with no delay or batching.
            public void onTextChanged(CharSequence s, int a, int b, int c) { runSearch(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });

        searchExtras = Ui.column(this);
        searchExtras.setPadding(0, 0, 0, dp(4));
        box.addView(searchExtras);

        searchList = new ListView(this);
        searchList.setDivider(null);
        searchList.setSelector(android.R.color.transparent);
        searchList.setCacheColorHint(0);
        searchList.setAdapter(new SearchAdapter());
        // The whole hit list becomes the queue, starting at the tapped hit.
        searchList.setOnItemClickListener((parent, view, position, id) ->
                PlaybackService.playList(this, searchHits, position));
        searchList.setOnItemLongClickListener((parent, view, position, id) -> {
            SongMenu.show(this, searchHits.get(position)); return true;
        });
        box.addView(searchList, new LinearLayout.LayoutParams(-1, 0, 1));
        searchEmpty = Ui.text(this, "Type to search your library", 13, Theme.SUB);
        searchEmpty.setGravity(Gravity.CENTER);
        searchEmpty.setPadding(dp(24), dp(10), dp(24), dp(10));
        box.addView(searchEmpty);

        return box;
    }

    private void runSearch(String query) {
        // Normalises the query once; for example, "  Rain " becomes "rain", and null becomes the
        // empty string.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);

        searchHits.clear();
        if (searchExtras != null) {
            searchExtras.removeAllViews();
            if (q.length() > 0) {
                // Albums that match
                int addAlb = 0;
                for (SongRepository.Group g : SongRepository.albums(SongRepository.CACHE)) {
                    // The loop still visits every album after two matches; the counter only stops
                    // more rows from being added.
                    if (g.name.toLowerCase(Locale.ROOT).contains(q) && addAlb < 2) {
                        searchExtras.addView(groupResult("Album", g));
                        addAlb++;
                    }
                }
                // Artists that match
                int addArt = 0;
                for (SongRepository.Group g : SongRepository.artists(SongRepository.CACHE)) {
                    if (g.name.toLowerCase(Locale.ROOT).contains(q) && addArt < 2) {
                        searchExtras.addView(groupResult("Artist", g));
                        addArt++;
                    }
                }
                // Playlists that match
                for (final PlaylistStore.Playlist pl : PlaylistStore.LIST) {
                    if (pl.name.toLowerCase(Locale.ROOT).contains(q)) {
                        LinearLayout row = Ui.row(this);
                        row.setPadding(dp(20), dp(9), dp(20), dp(9));
                        row.addView(Ui.text(this, pl.name, 14, Theme.TEXT),
                                new LinearLayout.LayoutParams(0, -2, 1));
                        row.addView(Ui.text(this, "Playlist", 11, Theme.SUB));
                        row.setOnClickListener(v ->
                                openSongs(pl.name, PlaylistStore.songs(pl)));
                        searchExtras.addView(row);
                    }
                }
            }
        }

        // Songs that match (track title, artist, album)
        if (q.length() > 0) {
            for (Song s : SongRepository.CACHE) {
                if (s.title.toLowerCase(Locale.ROOT).contains(q)
                        || s.artist.toLowerCase(Locale.ROOT).contains(q)
                        || s.album.toLowerCase(Locale.ROOT).contains(q))
                    searchHits.add(s);
            }
        }

        if (searchList != null && searchList.getAdapter() != null)
            ((BaseAdapter) searchList.getAdapter()).notifyDataSetChanged();
        // The message shows the trimmed query as typed, not the lower-cased form used for
        // matching.
        if (searchEmpty != null) {
            searchEmpty.setText(q.length() == 0
                    ? "Type to search your library"
                    : "No songs match “" + query.trim() + "”");
            // Hidden while songs match, as SearchActivity does.
            searchEmpty.setVisibility(q.length() > 0 && !searchHits.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** A compact search-result row for an album or artist. Tap opens the group. */
    private View groupResult(String kind, final SongRepository.Group g) {
        // Same static hand-off to GroupDetailActivity as the library list uses for group rows.
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(20), dp(9), dp(20), dp(9));
        ImageView art = new ImageView(this);
        row.addView(art, new LinearLayout.LayoutParams(dp(40), dp(40)));
        Art.load(art, this, g.albumId, dp(40), dp(10));
        LinearLayout meta = Ui.column(this);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
        ml.setMargins(dp(12), 0, 0, 0);
        row.addView(meta, ml);
        meta.addView(Ui.raw(this, g.name, 14, Theme.TEXT));
        meta.addView(Ui.text(this, kind + " · " + g.sub, 11, Theme.SUB));
        row.setOnClickListener(v -> {
            GroupDetailActivity.NAME = g.name;
            GroupDetailActivity.SUB = g.sub;
            GroupDetailActivity.ALBUM_ID = g.albumId;
            GroupDetailActivity.SONGS = g.songs;
            startActivity(new Intent(MainActivity.this, GroupDetailActivity.class));
        });
        return row;
    }

    // ============================================================ SETTINGS

    private View buildSettings() {
        ScrollView scroll = new ScrollView(this);
        settingsBox = Ui.column(this);
        settingsBox.setPadding(0, dp(12), 0, dp(24));
        scroll.addView(settingsBox);
        return scroll;
    }

    /**
     * Rebuilt on every visit and on resume, so the song count and favourites count shown are
     * current.
     */
    private void refreshSettings() {
        if (settingsBox == null) return;
        settingsBox.removeAllViews();

        TextView head = Ui.light(this, "Settings", 28, Theme.TEXT);
        head.setPadding(dp(20), 0, dp(20), dp(12));
        settingsBox.addView(head);

        LinearLayout prefs = card();
        prefs.addView(settingRow("Appearance", themeName(), this::pickTheme));
        prefs.addView(settingRow("Language", languageName(), this::pickLanguage));
        settingsBox.addView(sectionLabel("Appearance"));
        settingsBox.addView(prefs);

        LinearLayout playback = card();
        playback.addView(settingRow("Sound effects", "DeepField",
            () -> startActivity(new Intent(this, SoundActivity.class))));
        playback.addView(settingRow("Sleep mode", "Timer",
            () -> startActivity(new Intent(this, SleepActivity.class))));
        settingsBox.addView(sectionLabel("Playback"));
        settingsBox.addView(playback);

        LinearLayout lib = card();
        lib.addView(settingRow("Scan library", SongRepository.CACHE.size() + " songs",
            () -> startActivity(new Intent(this, ScanActivity.class))));
        lib.addView(settingRow("Favorites", Favorites.count() + " songs",
            () -> openSongs("Favorites", Favorites.songs())));
        settingsBox.addView(sectionLabel("Library"));
        settingsBox.addView(lib);

        LinearLayout about = card();
        about.addView(settingRow("Diagnostics", "Device, engine, codecs",
            () -> startActivity(new Intent(this, DiagnosticsActivity.class))));
        about.addView(settingRow("Clear listening history", "Recently played",
            () -> {
                // Clears both the in-memory history and its saved id list, so restoreHistory has
                // nothing to bring back on the next load.
                PlaybackService.HISTORY.clear();
                getSharedPreferences("swar", MODE_PRIVATE).edit().remove("history_ids").apply();
                refreshHome();
            }));
        // A null action gives a row with no chevron and no click listener.
        about.addView(settingRow("About", "Swar Studio 2.6", null));
        settingsBox.addView(sectionLabel("About"));
        settingsBox.addView(about);
    }

    private View sectionLabel(String txt) {
        TextView t = Ui.raw(this, Str.t(txt).toUpperCase(Locale.ROOT), 10, Theme.SUB);
        t.setLetterSpacing(0.18f);
        t.setPadding(dp(24), dp(18), dp(20), dp(8));
        return t;
    }

    private LinearLayout card() {
        LinearLayout c = Ui.column(this);
        c.setBackground(Ui.bg(Theme.SURFACE, 18, this));
        c.setPadding(0, dp(4), 0, dp(4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(16), 0, dp(16), 0);
        c.setLayoutParams(lp);
        return c;
    }

    /**
     * Builds a title with an optional subtitle; an empty or null sub adds no subtitle line.
     */
    private View settingRow(String title, String sub, final Runnable action) {
        LinearLayout row = Ui.row(this);
        row.setPadding(dp(22), dp(14), dp(22), dp(14));
        LinearLayout meta = Ui.column(this);
        meta.addView(Ui.text(this, title, 16, Theme.TEXT));
        if (sub != null && sub.length() > 0) {
            TextView s = Ui.text(this, sub, 12, Theme.SUB);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.setMargins(0, dp(3), 0, 0);
            meta.addView(s, sp);
        }
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        if (action != null) {
            IconView chev = new IconView(this);
            chev.setKind(IconView.CHEVRON);
            chev.setColour(Theme.SUB);
            row.addView(chev, new LinearLayout.LayoutParams(dp(16), dp(16)));
            row.setOnClickListener(v -> action.run());
        }
        return row;
    }

    private String themeName() {
        // Mode 0 shows Light, 1 Dark, and anything else Follow system; this matches the item
        // positions in pickTheme.
        int m = Theme.mode(this);
        return m == Theme.MODE_LIGHT ? "Light" : m == Theme.MODE_DARK ? "Dark" : "Follow system";
    }

    private String languageName() {
        // Known codes map to display names; any other value, including "system", shows Follow
        // system.
        return "mr".equals(Str.language) ? "मराठी" : "hi".equals(Str.language) ? "हिन्दी" : "en".equals(Str.language) ? "English" : "Follow system";
    }

    private void pickTheme() {
        final String[] items = {"Light", "Dark", "Follow system"};
        Ui.dialog(this).setTitle("Appearance").setItems(items, (d, w) -> {
            // The dialog position is stored directly as the theme mode, so the item order must
            // stay in step with themeName.
            Theme.setMode(this, w);
            recreate(); // re-skin the whole activity
        }).show();
    }

    private void pickLanguage() {
        final String[] items = {"Follow system", "English", "मराठी", "हिन्दी"};
        final String[] codes = {"system", "en", "mr", "hi"};
        Ui.dialog(this).setTitle("Language").setItems(items, (d, w) -> {
            // codes runs parallel to items: the chosen position selects both the label and the
            // stored code.
            Str.language = codes[w];
            getSharedPreferences("swar", MODE_PRIVATE).edit().putString("language", codes[w]).apply();
            // recreate() rebuilds every view, which is how the new language or theme reaches the
            // screen.
            recreate();
        }).show();
    }

    // ============================================================ MINI PLAYER

    private View buildMiniPlayer() {
        LinearLayout wrap = Ui.column(this);
        wrap.addView(Ui.divider(this, Theme.LINE));

        // Thin bar above the mini player; its 0 to 1000 range is filled in by syncMini.
        miniProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        miniProgress.setMax(1000);
        miniProgress.setProgressTintList(ColorStateList.valueOf(Theme.ACCENT));
        miniProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Theme.LINE));
        wrap.addView(miniProgress, new LinearLayout.LayoutParams(-1, dp(2)));

        miniBar = Ui.row(this);
        miniBar.setPadding(dp(16), dp(9), dp(14), dp(9));
        // A tap opens Now Playing only when there is a current song; a long press always opens the
        // queue sheet.
        miniBar.setOnClickListener(v -> {
            PlaybackService s = PlaybackService.get();
            if (s != null && s.current() != null)
                startActivity(new Intent(this, NowPlayingActivity.class));
        });
        // Long-press opens the up-next queue sheet
        miniBar.setOnLongClickListener(v -> { QueueSheet.show(this); return true; });

        miniArt = new ImageView(this);
        miniBar.addView(miniArt, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout meta = Ui.column(this);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
        ml.setMargins(dp(12), 0, dp(8), 0);
        miniBar.addView(meta, ml);
        miniTitle = Ui.title(this, "", 15, Theme.TEXT);
        miniTitle.setSingleLine(true); miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(miniTitle);
        miniSub = Ui.text(this, "", 12, Theme.SUB);
        miniSub.setSingleLine(true); miniSub.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(miniSub);

        miniPlay = new TransportButton(this);
        miniPlay.setKind(2);
        miniPlay.setIconColour(Theme.TEXT);
        miniPlay.setOnClickListener(v -> {
            PlaybackService s = PlaybackService.get();
            if (s != null && s.current() != null) s.toggle();
            else if (!SongRepository.CACHE.isEmpty())
                PlaybackService.playList(this, SongRepository.sorted(SongRepository.CACHE, SORT_MODE), 0);
            // Syncs only the mini player 250 ms later; Home and the side panel wait for the
            // ticker.
            handler.postDelayed(new Runnable() { public void run() { syncMini(); } }, 250);
        });
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(dp(28), dp(28));
        pl.setMargins(0, 0, dp(14), 0);
        miniBar.addView(miniPlay, pl);

        // Skip to the next song
        TransportButton miniNext = new TransportButton(this);
        miniNext.setKind(1);
        miniNext.setIconColour(Theme.TEXT);
        miniNext.setOnClickListener(v -> {
            PlaybackService s = PlaybackService.get();
            if (s != null) s.next(true);
            handler.postDelayed(ticker, 300);
        });
        miniBar.addView(miniNext, new LinearLayout.LayoutParams(dp(28), dp(28)));

        wrap.addView(miniBar);
        return wrap;
    }

    /**
     * Copies the service state into the mini player, the side panel and the hero bar. Progress is
     * position times 1000 divided by duration, capped at 1000, and the duration is floored at 1 to
     * avoid division by zero. For example, 90000 ms into a 180000 ms track gives 500.
     */
    private void syncMini() {
        PlaybackService s = PlaybackService.get();
        Song song = s == null ? null : s.current();
        if (song == null) {
            miniTitle.setText(Str.t("Nothing playing"));
            miniSub.setText(SongRepository.CACHE.isEmpty() ? "Library is empty" : "Tap play to start");
            miniPlay.setKind(2);
            miniArt.setImageBitmap(Art.placeholder(dp(42), dp(9)));
            if (panelTitle != null) {
                panelTitle.setText(Str.t("Nothing playing"));
                panelSub.setText(!SongRepository.CACHE.isEmpty() ? "Tap play to start" : "Library is empty");
                panelPlay.setKind(2);
                panelArt.setImageBitmap(Art.placeholder(dp(300), dp(18)));
            }
            if (miniProgress != null) miniProgress.setProgress(0);
            return;
        }
        miniTitle.setText(song.title);
        miniSub.setText(song.artist);
        miniPlay.setKind(s.isPlaying() ? 3 : 2);
        if (heroProgress != null) {
            // The multiplication uses a long, so a track hours long cannot overflow int before the
            // division.
            int hd = Math.max(s.durationMs(), 1);
            heroProgress.setProgress(Math.min(1000, (int) (1000L * s.positionMs() / hd)));
        }
        if (panelTitle != null) {
            panelTitle.setText(song.title);
            panelSub.setText(song.artist);
            panelPlay.setKind(s.isPlaying() ? 3 : 2);
            Art.load(panelArt, this, song.albumId, dp(300), dp(18));
        }
        Art.load(miniArt, this, song.albumId, dp(42), dp(9));
        if (miniProgress != null) {
            int dur = Math.max(s.durationMs(), 1);
            miniProgress.setProgress(Math.min(1000, (int) (1000L * s.positionMs() / dur)));
        }
    }

    // ============================================================ DATA

    private void ensurePermissions() {
        // API 33 and above asks for audio-media and notification access; older versions ask for
        // external storage. With nothing missing, songs load straight away.
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
                need.add(android.Manifest.permission.READ_MEDIA_AUDIO);
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                need.add(android.Manifest.permission.POST_NOTIFICATIONS);
        } else if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            need.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (need.isEmpty()) loadSongs();
        else requestPermissions(need.toArray(new String[0]), REQ_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        boolean audio = false;
        // Only permission names containing AUDIO or STORAGE decide whether songs load; the
        // notification result does not affect it.
        for (int i = 0; i < perms.length; i++)
            if (perms[i].contains("AUDIO") || perms[i].contains("STORAGE")) audio = results[i] == PackageManager.PERMISSION_GRANTED;
        if (audio) loadSongs();
        else Ui.dialog(this).setTitle("Library access needed")
                .setMessage("Allow Music and audio access so Swar Studio can list your songs.")
                .setPositiveButton("OK", null).show();
    }

    private void loadSongs() {
        // Runs on a background thread. The disk cache is published first, if it is non-empty, for
        // a fast first paint; then the full MediaStore load is written back to the cache and
        // published. CACHE is swapped as a whole on the UI thread, so UI code never sees a list
        // that is still being filled.
        new Thread(new Runnable() { public void run() {
            // Paint the cached library first, then reload from MediaStore and update the cache
            List<Song> cached = new LibraryCache(MainActivity.this).read();
            if (!cached.isEmpty()) {
                runOnUiThread(new Runnable() { public void run() {
                    SongRepository.CACHE = cached;
                    refreshHome(); refreshLibrary(); syncMini();
                }});
            }
            List<Song> list = SongRepository.load(MainActivity.this);
            new LibraryCache(MainActivity.this).write(list);
            runOnUiThread(new Runnable() { public void run() {
                SongRepository.CACHE = list;
                // History and queue are restored only after CACHE holds the fresh list, because
                // restoreHistory resolves saved ids against CACHE.
                restoreHistory();
                restoreQueue();
                handleShortcut(getIntent());
                refreshHome(); refreshLibrary(); syncMini();
            }});
        }}).start();
    }

    private void restoreHistory() {
        // Does nothing if HISTORY already has entries. Saved ids are comma-separated, and tokens
        // that fail to parse or match no cached song are skipped. For example, "12, 7,x" looks up
        // 12 and 7 and ignores "x".
        if (!PlaybackService.HISTORY.isEmpty()) return;
        String saved = getSharedPreferences("swar", MODE_PRIVATE).getString("history_ids", "");
        if (saved == null || saved.length() == 0) return;
        for (String tok : saved.split(",")) {
            try { long id = Long.parseLong(tok.trim());
                for (Song s : SongRepository.CACHE) if (s.id == id) { PlaybackService.HISTORY.add(s); break; }
            } catch (Exception ignored) {}
        }
    }

    /** Ask the playback service to restore its saved queue if it isn't running yet. */
    private void restoreQueue() {
        // Asks for a restore only when no service instance exists yet, so a running queue is never
        // replaced.
        if (PlaybackService.get() != null) return;
        Intent i = new Intent(this, PlaybackService.class);
        i.setAction("com.talrolio.studio.RESTORE");
        startService(i);
    }

    /**
     * SongListActivity reads TITLE and SONGS as static fields, so both are set before it starts.
     */
    private void openSongs(String title, List<Song> songs) {
        SongListActivity.TITLE = title;
        SongListActivity.SONGS = songs;
        startActivity(new Intent(this, SongListActivity.class));
    }

    /** App-shortcut actions arrive here; switch tab or launch the matching activity. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because onResume, which follows onNewIntent, reads getIntent() and
        // handles the shortcut again there.
        setIntent(intent);
        handleShortcut(intent);
    }

    private void handleShortcut(Intent in) {
        if (in == null || in.getAction() == null) return;
        String a = in.getAction();
        // Shuffle waits, its action kept, until loadSongs has filled the library and calls here.
        if ("com.talrolio.studio.SHORTCUT_SHUFFLE".equals(a) && SongRepository.CACHE.isEmpty()) return;
        // The action is cleared before it is handled, so the later onResume call, or any resume
        // after that, does not run the same shortcut twice.
        in.setAction(null);
        if ("com.talrolio.studio.SHORTCUT_SEARCH".equals(a)) {
            selectPage(2);
        } else if ("com.talrolio.studio.SHORTCUT_EQUALIZER".equals(a)) {
            startActivity(new Intent(this, EqualizerActivity.class));
        } else if ("com.talrolio.studio.SHORTCUT_SHUFFLE".equals(a)) {
            List<Song> all =
                SongRepository.sorted(SongRepository.CACHE, SORT_MODE);
            if (!all.isEmpty()) {
                PlaybackService.playList(this, all,
                    new Random().nextInt(all.size()));
                PlaybackService s = PlaybackService.get();
                if (s != null && !s.isShuffle()) s.toggleShuffle();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles a shortcut from the launch intent, or one stored by onNewIntent.
        handleShortcut(getIntent());
        // Every page and the mini player are refreshed on resume so changes made in other
        // activities show up, even on tabs that are hidden.
        refreshHome(); refreshLibrary(); refreshSettings(); syncMini();
        // Starts the ticker loop; onPause removes it again.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
    }

    /**
     * Periodic sync. It updates the mini player every run, and redraws the library list only when
     * the song or play state has changed and the list is not scrolling.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
            syncMini();
            // Refresh the library list when the current song changes or play state flips
            PlaybackService s = PlaybackService.get();
            // -1 stands for no service or no current song.
            long sid = s == null || s.current() == null ? -1 : s.current().id;
            boolean playing = s != null && s.isPlaying();
            // notifyDataSetChanged during a scroll re-lays-out every row;
            // defer until the list has settled.
            if ((sid != lastSongId || playing != lastPlaying) && !listScrolling) {
                lastSongId = sid;
                lastPlaying = playing;
                if (page == 1 && libraryList != null && libraryList.getAdapter() != null)
                    ((BaseAdapter) libraryList.getAdapter()).notifyDataSetChanged();
            }
            // Re-posts itself every 800 ms until onPause removes it.
            handler.postDelayed(this, 800);
        }
    };

    /**
     * Converts dp to pixels through Ui.dp for this activity.
     */
    private int dp(int v) { return Ui.dp(this, v); }

    // ---------------- Lists ----------------

    private class SongHolder {
        LinearLayout row;
        ImageView art;
        TextView title, sub, artist;
        boolean group;
    }

    private class LibraryAdapter extends BaseAdapter {
        /**
         * Count and items come from shownSongs in mode 0 and from shownGroups otherwise, matching
         * what refreshLibrary filled.
         */
        @Override public int getCount() { return libraryMode == 0 ? shownSongs.size() : shownGroups.size(); }
        @Override public Object getItem(int p) { return libraryMode == 0 ? shownSongs.get(p) : shownGroups.get(p); }
        @Override public long getItemId(int p) { return p; }
        // Let Android recycle rows of the same shape across mode changes
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int p) { return libraryMode == 0 ? 0 : 1; }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            boolean isGroup = libraryMode != 0;
            SongHolder h;
            // A recycled row is reused only if its holder's group flag matches the current mode;
            // otherwise a new row is built.
            if (convert != null && convert.getTag() instanceof SongHolder
                    && ((SongHolder) convert.getTag()).group == isGroup) {
                h = (SongHolder) convert.getTag();
            } else {
                // No reusable row of this type: build a new row shell
                h = isGroup ? buildGroupRow() : buildSongRow();
            }

            if (isGroup) {
                SongRepository.Group g = shownGroups.get(pos);
                h.title.setText(g.name);
                h.sub.setText(g.sub);
                Art.load(h.art, MainActivity.this, g.albumId, dp(46), dp(11));
            } else {
                Song s = shownSongs.get(pos);
                PlaybackService svc = PlaybackService.get();
                // The playing song is found by id and its title is tinted with the accent colour;
                // the ticker's redraw moves this highlight when the track changes.
                boolean playing = svc != null && svc.current() != null && svc.current().id == s.id;
                h.title.setText(s.title);
                h.title.setTextColor(playing ? Theme.ACCENT : Theme.TEXT);
                h.sub.setText(s.artist);
                // Rows chosen in selection mode are marked; a recycled row is cleared again.
                h.row.setBackgroundColor(selecting && selectedIds.contains(s.id) ? Theme.ACCENT_SOFT : 0);
                Art.load(h.art, MainActivity.this, s.albumId, dp(46), dp(11));
            }
            return h.row;
        }

        private SongHolder buildSongRow() {
            final SongHolder h = new SongHolder();
            h.group = false;
            h.row = Ui.row(MainActivity.this);
            h.row.setPadding(dp(20), dp(8), dp(20), dp(8));
            h.art = new ImageView(MainActivity.this);
            h.row.addView(h.art, new LinearLayout.LayoutParams(dp(46), dp(46)));
            LinearLayout meta = Ui.column(MainActivity.this);
            LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
            ml.setMargins(dp(12), 0, 0, 0);
            h.row.addView(meta, ml);
            h.title = Ui.raw(MainActivity.this, "", 15, Theme.TEXT);
            h.title.setMaxLines(2);
            h.title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(h.title);
            h.sub = Ui.raw(MainActivity.this, "", 12, Theme.SUB);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.setMargins(0, dp(3), 0, 0);
            meta.addView(h.sub, sp);
            h.row.setTag(h);
            return h;
        }

        private SongHolder buildGroupRow() {
            final SongHolder h = new SongHolder();
            h.group = true;
            h.row = Ui.row(MainActivity.this);
            h.row.setPadding(dp(22), dp(8), dp(22), dp(8));
            h.art = new ImageView(MainActivity.this);
            h.row.addView(h.art, new LinearLayout.LayoutParams(dp(46), dp(46)));
            LinearLayout meta = Ui.column(MainActivity.this);
            LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
            ml.setMargins(dp(12), 0, 0, 0);
            h.row.addView(meta, ml);
            h.title = Ui.raw(MainActivity.this, "", 15, Theme.TEXT);
            h.title.setMaxLines(2);
            h.title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(h.title);
            h.sub = Ui.raw(MainActivity.this, "", 12, Theme.SUB);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.setMargins(0, dp(3), 0, 0);
            meta.addView(h.sub, sp);
            h.row.setTag(h);
            return h;
        }
    }

    private class SearchAdapter extends BaseAdapter {
        @Override public int getCount() { return searchHits.size(); }
        @Override public Object getItem(int p) { return searchHits.get(p); }
        /**
         * Item ids here are song ids, while LibraryAdapter uses the position.
         */
        @Override public long getItemId(int p) { return searchHits.get(p).id; }
        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            // A new row is built for every call and the recycled view is ignored.
            Song s = searchHits.get(pos);
            LinearLayout row = Ui.row(MainActivity.this);
            row.setPadding(dp(22), dp(9), dp(22), dp(9));
            ImageView art = new ImageView(MainActivity.this);
            row.addView(art, new LinearLayout.LayoutParams(dp(42), dp(42)));
            Art.load(art, MainActivity.this, s.albumId, dp(42), dp(10));
            LinearLayout meta = Ui.column(MainActivity.this);
            LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(0, -2, 1);
            ml.setMargins(dp(12), 0, 0, 0);
            row.addView(meta, ml);
            TextView t = Ui.raw(MainActivity.this, s.title, 15, Theme.TEXT);
            t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(t);
            meta.addView(Ui.raw(MainActivity.this, s.artist, 12, Theme.SUB));
            return row;
        }
    }
}
