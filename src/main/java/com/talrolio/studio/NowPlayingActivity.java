/*
 * Builds a full-screen player in code: a top bar, a sound-settings pill, square artwork, a seek
 * bar with times, transport controls and a bottom action row, all over a blurred album-art
 * backdrop and a dark gradient scrim. Every piece of state comes from PlaybackService.get(), which
 * may return null. The refresh runnable re-reads the current song on the main-thread handler every
 * 500 ms while the activity is resumed, and updates text, art, tints, progress and toggle states.
 * Control clicks call into the service, then run refresh at once or after a short delay.
 * Album-dependent work runs only when the album id differs from shownAlbumId.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Now Playing — fullscreen player over a blurred copy of the album art. */
public class NowPlayingActivity extends Activity {

    /**
     * Main-looper handler that carries the self-reposting refresh loop and the delayed refreshes
     * scheduled after track changes; onPause clears all of them with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView artView;
    private IconView heart, shuffleIcon, repeat;
    private TextView title, artist, elapsed, total;
    private SeekBar seek;
    private TransportButton play;
    private LinearLayout stage;
    private FrameLayout frame;
    private ImageView backdrop;
    /**
     * Album whose art is on screen; -1 makes the next refresh reload the art, backdrop and accent
     * whatever the current album is.
     */
    private long shownAlbumId = -1;
    /**
     * Pixel edge passed to Art.load; it stays 300 until the post in build measures the real space.
     */
    private int artSize = 300;
    private int artRadius = 20;
    /**
     * True while the user holds the seek thumb, so refresh leaves the seek progress and elapsed
     * text alone and they don't jump under the finger.
     */
    private boolean dragging;
    private int sleepMinutes;
    private GestureDetector gestures;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Theme.apply(this);
        getWindow().setStatusBarColor(Theme.DARK_BG);
        getWindow().setNavigationBarColor(Theme.DARK_BG);
        setContentView(build());
    }

    private View build() {
        stage = Ui.column(this);
        // Transparent so the backdrop and scrim layered beneath in frame show through.
        stage.setBackgroundColor(0x00000000);
        Ui.insets(stage);

        // ---- Top row: back · title/artist ----
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(14), dp(8), dp(14), 0);
        IconView chev = new IconView(this);
        chev.setKind(IconView.DOWN); chev.setColour(0xFFB9BCC6);
        chev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        top.addView(chev, new LinearLayout.LayoutParams(dp(30), dp(30)));

        LinearLayout col = Ui.column(this);
        // Width 0 with weight 1 gives the text column all leftover width; the 34 dp right margin
        // roughly balances the 30 dp chevron so the centred text sits near mid-screen.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        cp.setMargins(0, 0, dp(34), 0);
        top.addView(col, cp);
        title = Ui.title(this, "", 16, Theme.DARK_TEXT);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        col.addView(title);
        artist = Ui.text(this, "", 14, Theme.DARK_SUB);
        artist.setSingleLine(true); artist.setEllipsize(TextUtils.TruncateAt.END);
        artist.setGravity(Gravity.CENTER);
        col.addView(artist);

        // ---- Sound settings pill ----
        LinearLayout pillRow = Ui.row(this);
        pillRow.setGravity(Gravity.CENTER_HORIZONTAL);
        pillRow.setPadding(0, dp(12), 0, 0);
        TextView pill = Ui.text(this, "DeepField", 13, 0xFFD6D9E0);
        pill.setPadding(dp(20), dp(8), dp(20), dp(8));
        pill.setBackground(Ui.pill(Theme.SURFACE, this));
        pill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(NowPlayingActivity.this, SoundActivity.class)); }
        });
        pillRow.addView(pill);

        stage.addView(top);
        stage.addView(pillRow);

        // ---- Artwork — centred in the remaining space. ----
        artRadius = dp(16);
        final FrameLayout artFrame = new FrameLayout(this);
        // Height 0 with weight 1 lets the art area take all vertical space the other rows leave.
        stage.addView(artFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        // A thin outline frame around the art.
        artView = new ImageView(this);
        artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artView.setPadding(dp(1), dp(1), dp(1), dp(1));
        artView.setBackground(Ui.outline(0x00000000, 0x1FFFFFFF, 1f, 11f, this));
        // The 220 dp square only lasts until the posted sizing below replaces it.
        final FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(dp(220), dp(220), Gravity.CENTER);
        artFrame.addView(artView, ap);
        // Once measured, size the art as a square fitting the space actually available.
        artFrame.post(new Runnable() { public void run() {
            int avail = Math.min(artFrame.getWidth() - dp(40), artFrame.getHeight() - dp(20));
            if (avail < dp(120)) avail = Math.min(artFrame.getWidth(), dp(120));
            if (avail <= 0) return;
            ap.width = avail; ap.height = avail;
            artView.setLayoutParams(ap);
            artSize = avail;
            shownAlbumId = -1; // re-load at the new size
        }});

        // ---- Seek ----
        seek = new SeekBar(this);
        seek.setPadding(dp(16), dp(12), dp(16), dp(12));
        seek.setMinimumHeight(dp(32));
        seek.setProgressTintList(ColorStateList.valueOf(Theme.ACCENT));
        seek.setThumbTintList(ColorStateList.valueOf(Theme.ACCENT));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF2C3039));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user moves update the text here; refresh writes elapsed itself when it moves
            // the bar.
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) elapsed.setText(Fmt.time(p));
            }
            public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            // Seeking happens once on release, not during the drag; progress is in milliseconds
            // because refresh sets max to the duration.
            public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                PlaybackService svc = PlaybackService.get();
                if (svc != null) svc.seekTo(s.getProgress());
            }
        });
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(-1, -2);
        seekLp.setMargins(dp(44), dp(18), dp(44), 0);
        stage.addView(seek, seekLp);

        LinearLayout times = Ui.row(this);
        times.setPadding(dp(46), dp(2), dp(46), dp(10));
        stage.addView(times, new LinearLayout.LayoutParams(-1, -2));
        elapsed = Ui.text(this, "0:00", 13, Theme.DARK_SUB);
        times.addView(elapsed, new LinearLayout.LayoutParams(0, -2, 1));
        total = Ui.text(this, "0:00", 13, Theme.DARK_SUB);
        total.setGravity(Gravity.END);
        times.addView(total, new LinearLayout.LayoutParams(0, -2, 1));

        // ---- Transport: shuffle · repeat · prev · PLAY · next · queue ----
        LinearLayout transport = Ui.row(this);
        transport.setGravity(Gravity.CENTER);
        transport.setPadding(dp(28), 0, dp(28), 0);
        stage.addView(transport, new LinearLayout.LayoutParams(-1, -2));

        shuffleIcon = new IconView(this); shuffleIcon.setKind(IconView.SHUFFLE); shuffleIcon.setColour(0xFF9BA0AC);
        shuffleIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaybackService svc = PlaybackService.get();
                if (svc != null) svc.toggleShuffle();
                // Runs refresh at once so the toggled icon colour shows immediately.
                refresh.run();
            }
        });
        LinearLayout.LayoutParams shufLp = new LinearLayout.LayoutParams(dp(28), dp(28));
        shufLp.setMargins(0, 0, dp(10), 0);
        transport.addView(shuffleIcon, shufLp);

        repeat = new IconView(this); repeat.setKind(IconView.REPEAT); repeat.setColour(0xFF9BA0AC);
        repeat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaybackService svc = PlaybackService.get();
                if (svc != null) svc.cycleRepeat();
                refresh.run();
            }
        });
        transport.addView(repeat, new LinearLayout.LayoutParams(dp(26), dp(26)));

        TransportButton prev = new TransportButton(this);
        prev.setKind(0); prev.setIconColour(Theme.DARK_TEXT);
        LinearLayout.LayoutParams prevLp = new LinearLayout.LayoutParams(0, dp(38), 1);
        prevLp.setMargins(dp(18), 0, 0, 0);
        prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaybackService svc = PlaybackService.get();
                if (svc != null) svc.previous();
                // Refresh runs 250 ms later instead of at once, so it reads the service after the
                // skip has had that long to take effect.
                handler.postDelayed(refresh, 250);
            }
        });
        transport.addView(prev, prevLp);

        play = new TransportButton(this);
        play.setPrimary(true);
        play.setAccent(Theme.ACCENT);
        play.setIconColour(0xFF06110D);
        // Starts on kind 3, the value refresh uses while playing; the first refresh sets the real
        // one.
        play.setKind(3);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(dp(70), dp(70));
        pLp.setMargins(dp(12), 0, dp(12), 0);
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaybackService svc = PlaybackService.get();
                if (svc != null) svc.toggle();
                handler.postDelayed(refresh, 150);
            }
        });
        play.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                // ACTION_DOWN shrinks to 93%; every other action, moves included, animates back to
                // full size. Returning false leaves click handling intact.
                float s = (e.getAction() == MotionEvent.ACTION_DOWN) ? .93f : 1f;
                v.animate().scaleX(s).scaleY(s).setDuration(110).start();
                return false;
            }
        });
        transport.addView(play, pLp);

        TransportButton next = new TransportButton(this);
        next.setKind(1); next.setIconColour(Theme.DARK_TEXT);
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(0, dp(38), 1);
        nextLp.setMargins(0, 0, dp(18), 0);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaybackService svc = PlaybackService.get();
                if (svc != null) svc.next(true);
                handler.postDelayed(refresh, 250);
            }
        });
        transport.addView(next, nextLp);

        IconView list = new IconView(this); list.setKind(IconView.QUEUE); list.setColour(0xFF9BA0AC);
        list.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { QueueSheet.show(NowPlayingActivity.this); }
        });
        transport.addView(list, new LinearLayout.LayoutParams(dp(26), dp(26)));

        // ---- Bottom row: like · delete · share · more ----
        LinearLayout bottom = Ui.row(this);
        bottom.setPadding(dp(24), dp(18), dp(24), dp(18));
        stage.addView(bottom, new LinearLayout.LayoutParams(-1, -2));
        heart = icon(IconView.HEART, 0xFFC9CCD4);
        heart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleFavourite(); } });
        bottom.addView(cell(heart));
        IconView delete = icon(IconView.TRASH, 0xFF9BA0AC);
        // Delete, like "more", does nothing when there is no service or no current song.
        delete.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PlaybackService svc = PlaybackService.get();
            Song s = svc == null ? null : svc.current();
            if (s != null) SongMenu.confirmDelete(NowPlayingActivity.this, s);
        }});
        bottom.addView(cell(delete));
        IconView share = icon(IconView.SHARE, 0xFF9BA0AC);
        share.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shareSong(); } });
        bottom.addView(cell(share));
        IconView more = icon(IconView.MORE, 0xFF9BA0AC);
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlaybackService svc = PlaybackService.get();
                Song s = svc == null ? null : svc.current();
                if (s != null) SongMenu.show(NowPlayingActivity.this, s);
            }
        });
        bottom.addView(cell(more));

        // ---- Fling gestures: down dismisses, left/right skips tracks. ----
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Taking the down lets the stage receive the rest of the gesture.
            public boolean onDown(MotionEvent e) { return true; }
            // Velocities are pixels per second and distances raw pixels. A downward fling with vy
            // > 1200, dy > 140 and more vertical than horizontal travel dismisses, and is tested
            // first. Otherwise |dx| > 160 with |vx| > 700 skips: dx = -200, vx = -900 goes to
            // next; a positive dx goes to previous.
            public boolean onFling(MotionEvent a, MotionEvent b, float vx, float vy) {
                // The start event can be null, so the fling is declined.
                if (a == null || b == null) return false;
                float dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
                // Swipe down to dismiss.
                if (vy > 1200f && dy > 140f && Math.abs(dy) > Math.abs(dx)) { finish(); return true; }
                // Swipe left → next · swipe right → previous.
                if (Math.abs(dx) > 160f && Math.abs(vx) > 700f) {
                    PlaybackService svc = PlaybackService.get();
                    if (svc != null) { if (dx < 0) svc.next(true); else svc.previous(); }
                    handler.postDelayed(refresh, 250);
                    return true;
                }
                return false;
            }
        });
        stage.setOnTouchListener(new View.OnTouchListener() {
            // Feeds only touches that reach the stage itself to the detector; onDown returning
            // true keeps the rest of the gesture coming.
            public boolean onTouch(View v, MotionEvent e) { return gestures.onTouchEvent(e); }
        });

        // ---- Backdrop frame: blurred art behind the stage, faded by a scrim towards the bottom. ----
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Theme.DARK_BG);
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Hidden until loadBackdrop fades it to half opacity.
        backdrop.setAlpha(0f);
        frame.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        // Same dark colour with alpha rising from top to bottom, ending opaque, so the lower
        // controls sit on solid dark.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xB30A0C10, 0xE60A0C10, 0xFF0A0C10 }));
        frame.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        // Centre the whole player stage (top bar, artwork, seek, transport) on tablets.
        FrameLayout.LayoutParams lp = getResources().getConfiguration().screenWidthDp >= 600
                ? new FrameLayout.LayoutParams(dp(520), -1, Gravity.CENTER)
                : new FrameLayout.LayoutParams(-1, -1);
        frame.addView(stage, lp);
        return frame;
    }

    private IconView icon(int kind, int col) {
        IconView v = new IconView(this);
        v.setKind(kind); v.setColour(col);
        return v;
    }

    /**
     * Width 0 with weight 1 makes the four cells split the bottom row equally, each centring a 22
     * dp icon.
     */
    private View cell(IconView v) {
        LinearLayout cell = Ui.row(this);
        cell.setGravity(Gravity.CENTER);
        cell.addView(v, new LinearLayout.LayoutParams(dp(22), dp(22)));
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        return cell;
    }

    /** Tints the frame from the album's dominant colour, blended into its dark base. */
    private void applyBackdrop(long albumId) {
        // The frame colour shows through the half-transparent backdrop and scrim. Blending 22% of
        // the dominant colour: base red 10, art red 200 gives 10*0.78 + 200*0.22 = 51.8, truncated
        // to 51. A dominant value of 0 just darkens the base to 78%.
        frame.setBackgroundColor(blend(Art.dominant(Art.loadSync(this, albumId, 48)), Theme.DARK_BG, 0.22f));
    }

    /**
     * Linear mix per channel where t is the weight of a; alpha is dropped because Color.rgb
     * returns an opaque colour.
     */
    private int blend(int a, int b, float t) {
        return Color.rgb(
            (int) (Color.red(b) * (1 - t) + Color.red(a) * t),
            (int) (Color.green(b) * (1 - t) + Color.green(a) * t),
            (int) (Color.blue(b) * (1 - t) + Color.blue(a) * t));
    }

    private void applyAccent(long albumId) {
        int a = Art.dominant(Art.loadSync(this, albumId, 48));
        // Dominant 0 falls back to the theme accent, so the seek bar and play button always get a
        // colour.
        if (a == 0) a = Theme.ACCENT;
        seek.setProgressTintList(ColorStateList.valueOf(a));
        seek.setThumbTintList(ColorStateList.valueOf(a));
        play.setAccent(a);
        // Redraw so the play button picks up its new accent.
        play.invalidate();
    }

    private String trim(float v) { return Math.abs(v - Math.round(v)) < 0.01f ? String.valueOf(Math.round(v)) : String.valueOf(v); }

    /** Blurred copy of the current art: scaled down to a tiny bitmap, then back up to screen size. */
    private void loadBackdrop(final long albumId) {
        if (backdrop == null) return;
        Bitmap src = Art.loadSync(this, albumId, 96);
        // With no art the old backdrop fades out instead of lingering under the new song.
        if (src == null) { backdrop.animate().alpha(0f).setDuration(200).start(); return; }
        int w = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
        int h = Math.max(getResources().getDisplayMetrics().heightPixels, 1);
        Bitmap tiny = Bitmap.createScaledBitmap(src, Math.max(2, w / 20), Math.max(2, h / 20), true);
        Bitmap cover = Bitmap.createScaledBitmap(tiny, w, h, true);
        backdrop.setImageBitmap(cover);
        backdrop.animate().alpha(0.5f).setDuration(400).start();
    }

    /**
     * Linear, case-insensitive match on artist name. The result goes to the detail screen through
     * its static fields, which must be set before startActivity; with no match nothing opens.
     */
    private void openArtist(Song song) {
        for (SongRepository.Group g : SongRepository.artists(SongRepository.CACHE)) {
            if (g.name.equalsIgnoreCase(song.artist)) {
                GroupDetailActivity.NAME = g.name; GroupDetailActivity.SUB = g.sub;
                GroupDetailActivity.ALBUM_ID = g.albumId; GroupDetailActivity.SONGS = g.songs;
                startActivity(new Intent(this, GroupDetailActivity.class));
                return;
            }
        }
    }

    private void toggleFavourite() {
        PlaybackService svc = PlaybackService.get();
        Song s = svc == null ? null : svc.current();
        if (s == null) return;
        // The returned value is used as the new like state, so the heart updates without waiting
        // for refresh.
        boolean now = Favorites.toggle(this, s.id);
        heart.setFilled(now);
        heart.setColour(now ? Theme.ACCENT : 0xFFC9CCD4);
        heart.invalidate();
    }

    private void shareSong() {
        PlaybackService svc = PlaybackService.get();
        Song s = svc == null ? null : svc.current();
        if (s == null) return;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // Shares plain text of title and artist through the system chooser.
        i.putExtra(Intent.EXTRA_TEXT, s.title + " — " + s.artist);
        startActivity(Intent.createChooser(i, "Share song"));
    }

    private final Runnable refresh = new Runnable() {
        public void run() {
            PlaybackService svc = PlaybackService.get();
            Song song = svc == null ? null : svc.current();
            // With no service or no song the screen closes. This also ensures svc is non-null for
            // every later use below.
            if (song == null) { finish(); return; }
            title.setText(song.title);
            artist.setText(song.artist);
            // Rebuilt each tick so the listener captures the current song.
            artist.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { openArtist(song); } });
            if (song.albumId != shownAlbumId) {
                shownAlbumId = song.albumId;
                // Fade the art out, swap, fade in — no hard cut.
                artView.setAlpha(0f);
                Art.load(artView, NowPlayingActivity.this, song.albumId, artSize, artRadius);
                loadBackdrop(song.albumId);
                applyAccent(song.albumId);
                artView.animate().alpha(1f).setDuration(320).setStartDelay(60).start();
                applyBackdrop(song.albumId);
            }
            // Song-specific like state.
            boolean fav = Favorites.is(song.id);
            heart.setFilled(fav);
            heart.setColour(fav ? Theme.ACCENT : 0xFFC9CCD4);
            heart.invalidate();
            play.setKind(svc.isPlaying() ? 3 : 2);
            // Clamping to 1 prevents division by zero; 30000 of 120000 ms gives a 0.25 ring,
            // capped at 1.
            int dur = Math.max(svc.durationMs(), 1);
            play.setRing(Math.min(1f, (float) svc.positionMs() / dur), 0xFFFFFFFF);
            int d = svc.durationMs();
            if (!dragging) {
                seek.setMax(Math.max(d, 1));
                // Max is at least 1, and progress is clamped to it so a position past the duration
                // can't overflow the bar.
                seek.setProgress(Math.min(svc.positionMs(), Math.max(d, 1)));
                elapsed.setText(Fmt.time(svc.positionMs()));
            }
            total.setText(Fmt.time(d));
            shuffleIcon.setColour(svc.isShuffle() ? Theme.ACCENT : 0xFF9BA0AC);
            shuffleIcon.invalidate();
            int rm = svc.repeatMode();
            // Mode 0 shows grey, any other mode the accent, and mode 2 is also dimmed to 55%.
            repeat.setColour(rm == 0 ? 0xFF9BA0AC : Theme.ACCENT);
            repeat.setAlpha(rm == 2 ? 0.55f : 1f);
            repeat.invalidate();
            // Reposts itself; the loop ends only at removeCallbacks in onPause or the early finish
            // above, which returns before reposting.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Resuming starts the refresh loop at once; pausing removes every pending refresh, including
     * those from click delays.
     */
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(refresh); }

    private int dp(int v) { return Ui.dp(this, v); }
}
