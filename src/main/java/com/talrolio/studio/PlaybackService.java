/*
 * The app's player: a started Service around one MediaPlayer, with a MediaSession for the media
 * notification. Screens reach the running instance through get(), which is null until the service
 * has been created, and start playback through playList, which starts the service when needed.
 * The queue and current index are saved to the "swar" preferences whenever they change, so the
 * RESTORE action can rebuild them from SongRepository.CACHE and stand paused on the saved song.
 * HISTORY holds the songs played, most recent first, and is saved as "history_ids". Any change of
 * song or play state refreshes the notification and the home-screen widget.
 */
package com.talrolio.studio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {
    public static final List<Song> HISTORY = new ArrayList<>();
    private static final String CHANNEL = "playback";
    private static PlaybackService instance;
    /** A list handed to playList before the service existed; onStartCommand plays it. */
    private static List<Song> pending;
    private static int pendingIndex;

    private final List<Song> queue = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index = -1;
    private int repeat; // 0 off, 1 all, 2 one
    private boolean shuffle, stopAfterCurrent;
    private float speed = 1f;
    private MediaPlayer player;
    private MediaSession session;

    public static PlaybackService get() { return instance; }

    /** Plays a copy of songs from index, starting the service first when it is not running. */
    public static void playList(Context c, List<Song> songs, int index) {
        if (instance != null) { instance.play(songs, index); return; }
        pending = new ArrayList<>(songs);
        pendingIndex = index;
        c.startService(new Intent(c, PlaybackService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        session = new MediaSession(this, "Swar Studio");
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // The widget starts this as a foreground service, which must post its notification at once.
        if ("com.talrolio.studio.TOGGLE".equals(action) || "com.talrolio.studio.NEXT".equals(action))
            startForeground(1, notification());
        if (pending != null) {
            List<Song> songs = pending;
            pending = null;
            play(songs, pendingIndex);
        }
        if ("com.talrolio.studio.RESTORE".equals(action)) restore();
        else if ("com.talrolio.studio.TOGGLE".equals(action)) { restore(); toggle(); }
        else if ("com.talrolio.studio.NEXT".equals(action)) { restore(); next(true); }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        player = null;
        session.release();
        instance = null;
        super.onDestroy();
    }

    private SharedPreferences prefs() { return getSharedPreferences("swar", MODE_PRIVATE); }

    private void play(List<Song> songs, int at) {
        queue.clear();
        queue.addAll(songs);
        index = at;
        if (shuffle) shuffleRest();
        load(true);
    }

    /** Rebuilds the saved queue when none is loaded, standing paused on the saved song. */
    private void restore() {
        if (!queue.isEmpty()) return;
        // In a new process, such as one the widget starts, the library comes from the disk cache.
        if (SongRepository.CACHE.isEmpty()) SongRepository.CACHE = new LibraryCache(this).read();
        for (String tok : prefs().getString("queue_ids", "").split(",")) {
            try {
                long id = Long.parseLong(tok.trim());
                for (Song s : SongRepository.CACHE) if (s.id == id) { queue.add(s); break; }
            } catch (NumberFormatException ignored) { }
        }
        if (queue.isEmpty()) return;
        index = Math.max(0, Math.min(prefs().getInt("queue_index", 0), queue.size() - 1));
        load(false);
    }

    /** Opens the current song in a new player and starts it when start is true. */
    private void load(boolean start) {
        if (player != null) player.release();
        player = null;
        Song s = current();
        if (s != null) {
            try {
                MediaPlayer p = new MediaPlayer();
                p.setOnCompletionListener(this);
                p.setDataSource(this, Uri.parse(s.uri));
                p.prepare();
                player = p;
                if (start) { player.start(); applySpeed(); remember(s); }
            } catch (Exception e) {
                player = null;
            }
        }
        save();
        changed();
    }

    private void remember(Song s) {
        HISTORY.remove(s);
        HISTORY.add(0, s);
        prefs().edit().putString("history_ids", ids(HISTORY)).apply();
    }

    private void save() {
        prefs().edit().putString("queue_ids", ids(queue)).putInt("queue_index", index).apply();
    }

    /** The songs' ids, comma-separated, as MainActivity and restore read them back. */
    private static String ids(List<Song> songs) {
        StringBuilder sb = new StringBuilder();
        for (Song s : songs) { if (sb.length() > 0) sb.append(','); sb.append(s.id); }
        return sb.toString();
    }

    /** Refreshes the widget and the notification; the service is foreground only while playing. */
    private void changed() {
        SwarWidget.refresh(this);
        if (isPlaying()) startForeground(1, notification());
        else {
            stopForeground(STOP_FOREGROUND_DETACH);
            if (current() != null) getSystemService(NotificationManager.class).notify(1, notification());
        }
    }

    private Notification notification() {
        Song s = current();
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(s == null ? "Swar Studio" : s.title)
                .setContentText(s == null ? "" : s.artist)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()))
                .build();
    }

    public Song current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }
    public int currentIndex() { return index; }
    public List<Song> queue() { return new ArrayList<>(queue); }
    public boolean isPlaying() { return player != null && player.isPlaying(); }
    public int positionMs() { return player == null ? 0 : player.getCurrentPosition(); }
    public int durationMs() { return player == null ? 0 : player.getDuration(); }
    public int sessionId() { return player == null ? -1 : player.getAudioSessionId(); }
    public boolean isShuffle() { return shuffle; }
    public int repeatMode() { return repeat; }
    public boolean isStopAfterCurrent() { return stopAfterCurrent; }
    public void setStopAfterCurrent(boolean on) { stopAfterCurrent = on; }
    public void cycleRepeat() { repeat = (repeat + 1) % 3; }
    public void seekTo(int ms) { if (player != null) player.seekTo(ms); }

    public void toggle() {
        if (player == null) { if (current() != null) load(true); return; }
        if (player.isPlaying()) player.pause();
        else { player.start(); applySpeed(); remember(current()); }
        changed();
    }

    /** Moves on; userAsked is false when a song ends by itself, which is where repeat applies. */
    public void next(boolean userAsked) {
        if (queue.isEmpty()) return;
        if (!userAsked && repeat == 2) { load(true); return; }
        if (index + 1 < queue.size()) index++;
        else if (userAsked || repeat == 1) index = 0;
        else { changed(); return; } // the end of the queue: stay on the last song, stopped
        load(true);
    }

    /** Within the first three seconds goes to the song before; later, back to this song's start. */
    public void previous() {
        if (positionMs() > 3000 || index <= 0) { seekTo(0); return; }
        index--;
        load(true);
    }

    @Override public void onCompletion(MediaPlayer mp) {
        if (stopAfterCurrent) { stopAfterCurrent = false; changed(); return; }
        next(false);
    }

    public void toggleShuffle() {
        shuffle = !shuffle;
        if (shuffle && current() != null) { shuffleRest(); save(); }
    }

    /** Keeps the current song first and shuffles the rest of the queue after it. */
    private void shuffleRest() {
        if (index < 0 || index >= queue.size()) return;
        Song cur = queue.remove(index);
        Collections.shuffle(queue);
        queue.add(0, cur);
        index = 0;
    }

    public void addToQueue(Song s) { queue.add(s); save(); }
    public void playNext(Song s) { queue.add(Math.min(index + 1, queue.size()), s); save(); }
    public void moveUp(int pos) { if (pos > 0 && pos < queue.size()) swap(pos, pos - 1); }
    public void moveDown(int pos) { if (pos >= 0 && pos + 1 < queue.size()) swap(pos, pos + 1); }

    private void swap(int a, int b) {
        Collections.swap(queue, a, b);
        if (index == a) index = b; else if (index == b) index = a;
        save();
    }

    /** Removes one entry; removing the current song moves on to the one that takes its place. */
    public void removeAt(int pos) {
        if (pos < 0 || pos >= queue.size()) return;
        queue.remove(pos);
        if (pos < index) { index--; save(); return; }
        if (pos > index) { save(); return; }
        boolean wasPlaying = isPlaying();
        if (index >= queue.size()) index = queue.isEmpty() ? -1 : 0;
        load(wasPlaying);
    }

    public void setSpeed(float s) { speed = s; if (isPlaying()) applySpeed(); }

    private void applySpeed() {
        try { player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed)); } catch (Exception ignored) { }
    }

    /** Lowers the volume over three seconds, then pauses and restores it for the next play. */
    public void fadeOutAndPause() {
        final int steps = 15;
        for (int i = 1; i <= steps; i++) {
            final float v = 1f - i / (float) steps;
            final int step = i;
            handler.postDelayed(() -> {
                if (player == null) return;
                player.setVolume(v, v);
                if (step == steps) {
                    if (player.isPlaying()) player.pause();
                    player.setVolume(1f, 1f);
                    changed();
                }
            }, i * 200L);
        }
    }
}
