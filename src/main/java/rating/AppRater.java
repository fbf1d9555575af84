package rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import rudy.android.partysnap.R;

/**
 * Prompts the user to rate the app once enough launches and days have passed.
 */


public abstract class AppRater extends Activity {

	/**
	 * Call once per launch. Counts the launch, stores the first-launch time and shows the dialog
	 * once both resource thresholds are met. After the user opts out nothing is counted any more.
	 */
	public static void maybePromptRating(Context context){
		// this recalls the stored preferences ("apprater")
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		
		// in here the user can decide if to ever remind to rate this app again
		if (prefs.getBoolean("dontshowagain", false)) { 
			// Returns before editing, so launch_count stops growing once "dontshowagain" is set.
			return ;
		}
		
		// collect the changes and save them at the end
		SharedPreferences.Editor editor = prefs.edit();
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		
		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch has been stored yet; the first call stores the current time.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}
		
		// Prompt once enough launches and enough days since the first launch have passed
		if (launch_count >= Integer
				.parseInt(context.getString(R.string.apprater_launches_until_prompt))
				&&
				System.currentTimeMillis() >= date_firstLaunch +
				(Integer.parseInt(context
						.getString(R.string.apprater_days_until_prompt)) * 24L * 60 * 60 * 1000) // days * 24 hours * 60 minutes * 60 seconds * 1000 ms
				) {

			// Both thresholds are parsed from string resources as ints; e.g. 3 days is 3 *
			// 86,400,000 = 259,200,000 ms after the first launch.
			showRatingDialog(context, editor);
		}

		// save all preferences
		editor.commit();
	}

	/**
	 * editor may be null; then the buttons only dismiss the dialog and nothing is stored.
	 */
	public static void showRatingDialog(final Context context,
			final SharedPreferences.Editor editor) {

		// creating the dialog object
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("Rate " + context.getString(R.string.app_name));

		// outer vertical layout holding the text and the buttons
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		// the inner TextView content
		TextView tv = new TextView(context);
		tv.setText("If you enjoyed using "
				+ context.getString(R.string.app_name)
				+ ", please take a moment to rate it. Thanks for your support!");

		// width of the content field
		tv.setWidth(240);
		tv.setPadding(10, 10, 10, 10);
		ll.addView(tv);

		// the Button "Sure, I'll do it!"
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayout.setMargins(10, 20, 10, 0);
		Button b1 = new Button(context);
		b1.setText("Sure, I'll do it!");
		b1.setPadding(20, 20, 20, 20);
		b1.setLayoutParams(buttonLayout);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ context.getApplicationContext()
										.getPackageName())));
				// show() does not wait for a click, so maybePromptRating has already committed
				// before any button runs; each button therefore commits its own change.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b1);

		// the Button "Later, maybe"
		Button b2 = new Button(context);
		b2.setText("Later, maybe");
		b2.setPadding(20, 20, 20, 20);
		b2.setLayoutParams(buttonLayout);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					// Resets both conditions, so the full launch count and day wait start over
					// from now.
					editor.putLong("launch_count", 0);
					editor.putLong("date_firstlaunch", System.currentTimeMillis());
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b2);

		// the Button "No, thanks"
		Button b3 = new Button(context);
		b3.setText("No, thanks");
		b3.setPadding(20, 20, 20, 20);
		b3.setLayoutParams(buttonLayout);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		ll.addView(b3);

		// okay, bind the pieces together and display the dialog box.
		dialog.setContentView(ll);
		dialog.show();
	}

}
