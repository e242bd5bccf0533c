/*
 * Shows the playback queue in a bottom-anchored dialog, with the current song's title in the
 * accent colour. The queue and current index are copied from PlaybackService once, when show runs,
 * so the list does not update while it is open. A tap restarts playback at that position. A long
 * press offers move up, move down or remove; after the choice the sheet closes and reopens 220 ms
 * later, so it reads the changed queue.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Bottom sheet showing the play queue: tap to jump, long-press for move/remove. */
public final class QueueSheet {
    private QueueSheet() {}

    public static void show(final Activity a) {
        final PlaybackService svc = PlaybackService.get();
        // With no running service the sheet shows an empty list, and index -1 matches no row.
        final List<Song> queue = svc == null ? new ArrayList<Song>() : svc.queue();
        final int currentIndex = svc == null ? -1 : svc.currentIndex();

        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = Ui.column(a);
        root.setBackground(Ui.bg(Theme.BG, 24, a));
        root.setPadding(0, dp(a, 10), 0, dp(a, 12));

        root.addView(handle(a));

        LinearLayout head = Ui.row(a);
        head.setPadding(dp(a, 22), 0, dp(a, 16), dp(a, 10));
        TextView t = Ui.title(a, "Playlist (" + queue.size() + " songs)", 17, Theme.TEXT);
        head.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        IconView close = new IconView(a);
        close.setKind(IconView.CLOSE);
        close.setColour(Theme.SUB);
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { d.dismiss(); } });
        head.addView(close, new LinearLayout.LayoutParams(dp(a, 30), dp(a, 30)));
        root.addView(head);

        ListView lv = new ListView(a);
        lv.setDivider(null);
        lv.setSelector(android.R.color.transparent);
        lv.setCacheColorHint(0);
        // Rows are read from the queue snapshot; getView ignores convertView and builds a new row
        // each time.
        lv.setAdapter(new BaseAdapter() {
            public int getCount() { return queue.size(); }
            public Object getItem(int i) { return queue.get(i); }
            public long getItemId(int i) { return queue.get(i).id; }

            public View getView(int i, View convertView, ViewGroup p) {
                Song s = queue.get(i);
                boolean playing = i == currentIndex;
                LinearLayout row = Ui.column(a);
                row.setPadding(dp(a, 22), dp(a, 11), dp(a, 22), dp(a, 11));
                TextView title = Ui.raw(a, s.title, 15, playing ? Theme.ACCENT : Theme.TEXT);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(title);
                TextView artist = Ui.raw(a, s.artist, 13, Theme.SUB);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, dp(a, 3), 0, 0);
                row.addView(artist, lp);
                return row;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Plays the snapshot list from the tapped position, so what plays matches what was
                // shown.
                PlaybackService.playList(a, queue, position);
                d.dismiss();
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The service is fetched again, since it may have stopped while the sheet was
                // open; without it the press is consumed and nothing happens.
                final PlaybackService m = PlaybackService.get();
                if (m == null) return true;
                String[] opts = new String[] {"Move up", "Move down", "Remove from queue"};
                Ui.dialog(a).setTitle(queue.get(position).title)
                        .setItems(opts, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dd, int which) {
                                // which is the index into opts: 0 moves up, 1 moves down, and
                                // anything else removes.
                                if (which == 0) m.moveUp(position);
                                else if (which == 1) m.moveDown(position);
                                else m.removeAt(position);
                                d.dismiss();
                                // Reopening is posted on the activity's decor view with a delay,
                                // after the old dialog has been dismissed, and the new call takes
                                // a fresh snapshot of the queue.
                                a.getWindow().getDecorView().postDelayed(new Runnable() {
                                    public void run() { show(a); }
                                }, 220);
                            }
                        }).show();
                // Returning true consumes the press, so the tap handler does not also start
                // playback.
                return true;
            }
        });
        // The list has a fixed 380 dp height, so long queues scroll inside the sheet.
        root.addView(lv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 380)));

        d.setContentView(root);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded root background show its corners.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Builds the centred 40×4 dp pill that sits at the top of the sheet, with a 10 dp gap beneath
     * it.
     */
    private static View handle(Activity a) {
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER);
        View pill = new View(a);
        pill.setBackground(Ui.pill(0xFFD8D8DE, a));
        row.addView(pill, new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 4)));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = Ui.dp(a, 10);
        row.setLayoutParams(p);
        return row;
    }

    private static int dp(Activity a, int value) { return Ui.dp(a, value); }
}
