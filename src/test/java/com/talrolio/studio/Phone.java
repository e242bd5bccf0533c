/*
 * Test helper that plays the phone's part around the app: songs put into Robolectric's MediaStore
 * provider as a media scanner would, their durations told to Robolectric's media player, granted
 * permissions, and the service intents the app starts carried out. reset clears what the app keeps
 * in static fields, since every test of a run shares them.
 */
package com.talrolio.studio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

final class Phone {
    private static final Map<DataSource, Long> DURATIONS = new HashMap<>();
    private static final Map<String, Long> ALBUM_IDS = new HashMap<>();
    private static long added = 1_700_000_000L;

    private Phone() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * A media provider for the load's edge cases, put in place by Robolectric.setupContentProvider:
     * each query waits for GATE, finds nothing when it asks for the file path and PATHS is false,
     * and otherwise finds ROW (id, title, artist, album, duration, album id, date added, path).
     */
    public static class Media extends ContentProvider {
        static CountDownLatch gate;
        static boolean paths;
        static Object[] row;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            try { gate.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            if (!paths && java.util.Arrays.asList(projection).contains("_data")) return null;
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(java.util.Arrays.copyOf(row, projection.length));
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void reset() throws Exception {
        // The app never closes its LibraryCache helpers; keep their leak warnings out of the log.
        dalvik.system.CloseGuard.setEnabled(false);
        SongRepository.CACHE = new ArrayList<>();
        if (PlaybackService.get() != null) PlaybackService.get().onDestroy();
        setStatic(PlaybackService.class, "pending", null);
        PlaybackService.HISTORY.clear();
        setStatic(Favorites.class, "prefs", null);
        ((java.util.Set<?>) getStatic(Favorites.class, "IDS")).clear();
        setStatic(PlaylistStore.class, "prefs", null);
        PlaylistStore.LIST.clear();
        Str.language = "system";
        MainActivity.SORT_MODE = 0;
        EqualizerActivity.PRESET = -1;
        Art.CACHE.evictAll();
        DURATIONS.clear();
        ALBUM_IDS.clear();
        Media.gate = new CountDownLatch(0);
        Media.paths = true;
    }

    private static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Adds one song as the media scanner would; path is relative, such as "Music/Rock/a.mp3". */
    static long song(String title, String artist, String album, long durationMs, String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.DURATION, durationMs);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        if (!ALBUM_IDS.containsKey(album)) ALBUM_IDS.put(album, ALBUM_IDS.size() + 1L);
        v.put(MediaStore.Audio.Media.ALBUM_ID, ALBUM_IDS.get(album));
        int slash = path.lastIndexOf('/');
        v.put(MediaStore.Audio.Media.RELATIVE_PATH, path.substring(0, slash + 1));
        v.put(MediaStore.Audio.Media.DISPLAY_NAME, path.substring(slash + 1));
        Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The provider stamps the insert time; each song gets its own second, later songs newer.
        ContentValues date = new ContentValues();
        date.put(MediaStore.Audio.Media.DATE_ADDED, ++added);
        app().getContentResolver().update(uri, date, null, null);
        DURATIONS.put(DataSource.toDataSource(uri.toString()), durationMs);
        ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Long d = DURATIONS.get(source);
        return d == null ? null : new ShadowMediaPlayer.MediaInfo(d.intValue(), 0);
    }

    /** Reads tab-separated lines: title, artist, album, duration in ms, file path. */
    static int songs(Reader in) throws IOException {
        int n = 0;
        BufferedReader r = new BufferedReader(in);
        for (String line; (line = r.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            String[] f = line.split("\t", -1);
            song(f[0], f[1], f[2], Long.parseLong(f[3].trim()), f[4]);
            n++;
        }
        return n;
    }

    static void sample() throws IOException {
        songs(new java.io.InputStreamReader(Phone.class.getResourceAsStream("/songs.tsv"), "UTF-8"));
    }

    /** Puts the sample into the provider and the app's library, as a finished load does. */
    static List<Song> library() throws IOException {
        sample();
        SongRepository.CACHE = SongRepository.load(app());
        return SongRepository.CACHE;
    }

    /** Plays the library from index, through the service as the app starts it. */
    static PlaybackService play(int index) {
        PlaybackService.playList(app(), SongRepository.CACHE, index);
        services();
        return PlaybackService.get();
    }

    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Does with each service intent the app started what the system does. */
    static void services() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (PlaybackService.get() == null) Robolectric.buildService(PlaybackService.class, i).create().startCommand(0, 1);
            else PlaybackService.get().onStartCommand(i, 0, 1);
        }
    }

    /** Runs the main looper and started services until cond holds, for at most five seconds. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            services();
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        services();
    }

    /** Launches the app from the splash as the launcher does and waits for its library to load. */
    static MainActivity launch() throws InterruptedException {
        grant();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(620, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        until(() -> PlaybackService.get() != null);
        return main;
    }

    /** Starts one screen, with its intent's extras or statics already set by the caller. */
    static <T extends Activity> T open(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The screen a started last, by short class name, or the action of an intent with no component. */
    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
    }

    /** The texts of the visible views under root, top to bottom. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(root, TextView.class)) if (t.getText().length() > 0) out.add(t.getText().toString());
        return out;
    }

    /** The visible view whose text is exactly text; fails when there is none. */
    static TextView find(View root, String text) {
        for (TextView t : all(root, TextView.class)) if (text.contentEquals(t.getText())) return t;
        throw new AssertionError("no view shows \"" + text + "\" in " + texts(root));
    }

    /** The visible views of type c under root, in tree order. */
    static <T extends View> List<T> all(View root, Class<T> c) {
        List<T> out = new ArrayList<>();
        gather(root, c, out);
        return out;
    }

    private static <T extends View> void gather(View v, Class<T> c, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) gather(((ViewGroup) v).getChildAt(i), c, out);
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The alert dialog shown last. */
    static AlertDialog alert() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the item of the last alert dialog's list that reads item. */
    static void pick(String item) {
        CharSequence[] items = shadowOf(alert()).getItems();
        for (int i = 0; i < items.length; i++)
            if (item.contentEquals(items[i])) {
                shadowOf(alert()).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no item \"" + item + "\" in " + java.util.Arrays.toString(items));
    }

    /** Presses the positive button of the last alert dialog. */
    static void confirm() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the nearest clickable view around the one that shows text. */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
