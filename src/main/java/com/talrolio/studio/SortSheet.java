/*
 * Shows a bottom-anchored dialog listing the four SongRepository sort modes and reports the chosen
 * one through Callback. The names and codes arrays are parallel, so entry i of one labels entry i
 * of the other. The row for current gets the TEXT colour and a check icon, and the others use SUB.
 * Tapping a row dismisses the dialog and then calls onPicked with that row's code. The close icon
 * only dismisses, so the callback never fires in that case.
 */
package com.talrolio.studio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

public final class SortSheet
{
	public interface Callback
	{
		void onPicked(int sortMode);
	}

	private SortSheet()
	{
	}

	public static void show(final Activity activity, final int current, final Callback callback)
	{
		final String[] names =
			new String[]{
				"By name",
				"By artist",
				"By time added (newest on top)",
				"By duration (longest on top)"
			};
		final int[] codes =
			new int[]{
				SongRepository.SORT_NAME,
				SongRepository.SORT_ARTIST,
				SongRepository.SORT_TIME_ADDED,
				SongRepository.SORT_DURATION
			};
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = Ui.column(activity);
		layout.setBackground(Ui.bg(Theme.BG, 24, activity));
		layout.setPadding(0, dp(activity, 10), 0, dp(activity, 12));
		layout.addView(handle(activity));
		LinearLayout head = Ui.row(activity);
		head.setPadding(dp(activity, 22), 0, dp(activity, 18), dp(activity, 10));
		head.addView(Ui.title(activity, "Sort", 20, Theme.TEXT), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		IconView close = new IconView(activity);
		close.setKind(IconView.CLOSE);
		close.setColour(Theme.SUB);
		close.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			}
		);
		head.addView(close, new LinearLayout.LayoutParams(dp(activity, 28), dp(activity, 28)));
		layout.addView(head);
		for (int i = 0; i < names.length; i++)
		{
			// The mode is copied into a final local so that each row's listener keeps its own code
			// rather than reading the loop variable.
			final int mode = codes[i];
			boolean on = codes[i] == current;
			LinearLayout row = Ui.row(activity);
			row.setPadding(dp(activity, 22), dp(activity, 16), dp(activity, 22), dp(activity, 16));
			row.addView(Ui.text(activity, names[i], 16, on ? Theme.TEXT : Theme.SUB), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			if (on)
			{
				IconView chk = new IconView(activity);
				chk.setKind(IconView.CHECK);
				chk.setColour(Theme.ACCENT);
				row.addView(chk, new LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22)));
			}
			row.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						dialog.dismiss();
						callback.onPicked(mode);
					}
				}
			);
			layout.addView(row);
		}
		dialog.setContentView(layout);
		Window w = dialog.getWindow();
		// The window is made transparent so only the layout's own background is drawn, then pinned
		// to the bottom at full width.
		if (w != null)
		{
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			w.setGravity(Gravity.BOTTOM);
			w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		dialog.show();
	}

	/**
	 * Builds the small centred drag bar at the top of the sheet, 40 by 4 dp with a 10 dp gap below
	 * it.
	 */
	private static View handle(Activity activity)
	{
		LinearLayout wrap = Ui.row(activity);
		wrap.setGravity(Gravity.CENTER);
		View bar = new View(activity);
		bar.setBackground(Ui.pill(0xFFD8D8DE, activity));
		wrap.addView(bar, new LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 4)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = Ui.dp(activity, 10);
		wrap.setLayoutParams(lp);
		return wrap;
	}

	/**
	 * Shorthand that forwards to Ui.dp, to keep the padding calls in show readable.
	 */
	private static int dp(Activity activity, int dp)
	{
		return Ui.dp(activity, dp);
	}
}
