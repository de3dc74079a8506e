/*
 * Decides when to ask for an app rating and builds the prompt in code. checkAndShowRater keeps a
 * launch counter, a first-launch time and a do-not-show flag in the "apprater" preferences. After
 * 10 launches or 5 days it shows the dialog and restarts both counters. showRaterDialog gets the
 * same editor, so its rate and never buttons set the flag and commit it. The later button only
 * closes the dialog, which leaves the restarted counters to trigger the next prompt.
 */
package com.jalvono.anchoralarm;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AppRater {

	public static void checkAndShowRater(final Context context) {

		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Once the flag is set this returns before any counter is touched, so nothing more is
		// written.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first launch has been recorded yet, so the 5-day window starts at
		// this call.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Prompt after 10 launches or 5 days after the first launch
		if (launch_count >= 10 || System.currentTimeMillis() >= date_firstLaunch + (1*1000*60*60*24*5)) {
			// show does not wait for a choice, so the restarts below and the commit run while the
			// dialog is still open. The counter restarts at 1 because this launch counts, and the
			// next prompt comes after 9 more launches or 5 more days.
			showRaterDialog(context, editor);
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
			editor.putLong("launch_count", 1);
		}

		// Writes the counter changes; the button handlers reuse this editor later and commit
		// again.
		editor.commit();
	}

	public static void showRaterDialog(final Context context,
			final SharedPreferences.Editor editor) {

		final Dialog dialog = new Dialog(context);

		dialog.setTitle(context.getString(R.string.app_rater_dialog_title)
				+ "Mooring Guard");

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

		TextView tv = new TextView(context);
		tv.setText(context.getString(R.string.app_rater_dialog_text)
				+ "Mooring Guard"
				+ context.getString(R.string.app_rater_dialog_text1));
		// Width is in pixels.
		tv.setWidth(320);
		tv.setTextSize(20);
		tv.setPadding(4, 4, 4, 10);
		tv.setGravity(Gravity.CENTER);

		ll.addView(tv);

		LinearLayout ratingLayout = new LinearLayout(context);
		ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
		ratingLayout.setGravity(Gravity.CENTER);
		ratingLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		RatingBar raterBar = new RatingBar(context);
		raterBar.setStepSize(0.5f);
		raterBar.setNumStars(5);
		raterBar.setRating(4.5f);
		// Display only: the bar always shows 4.5 of 5 stars and the user cannot change it.
		raterBar.setIsIndicator(true);
		ratingLayout.addView(raterBar);

		ll.addView(ratingLayout);

		Button rateButton = new Button(context);
		rateButton.setText(context.getString(R.string.app_rater_button_rate)
				+ "Mooring Guard");
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a null editor the dialog still works, but no choice is remembered.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				Intent viewMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.jalvono.anchoralarm"));
				try {
					context.startActivity(viewMarket);
				} catch (ActivityNotFoundException e) {
					// No app handles the market scheme: the dialog just closes.
				}
				dialog.dismiss();
			}
		});
		ll.addView(rateButton);

		Button laterButton = new Button(context);
		laterButton.setText(context.getString(R.string.app_rater_button_remind_me_later));
		laterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ll.addView(laterButton);

		Button neverButton = new Button(context);
		neverButton.setText(context.getString(R.string.app_rater_button_dont_show_again));
		neverButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(neverButton);

		dialog.setContentView(ll);
		dialog.show();
		// Integer math multiplies before dividing, for example 1080 * 7 / 8 = 945 pixels.
		int dialogWidth = context.getResources().getDisplayMetrics().widthPixels * 7 / 8;
		int dialogHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;

		// Only the width is fixed; the height follows the buttons and text.
		dialog.getWindow().setLayout(dialogWidth, dialogHeight);
	}
}
