/*
 * Tests AppRater.maybePromptRating against its "apprater" preferences. launchAfter writes the
 * stored launch count and a first-launch time some days back, calls the prompt once and returns
 * the dialog only if it is showing. press clicks a button in that dialog by its child index.
 * Between them the tests pin the thresholds (4 launches and 3 days prompt, one short of either
 * does not) and what each of the three buttons leaves in the preferences.
 */
package rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
  /**
   * 86,400,000 ms; the L keeps days * DAY in long arithmetic.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private Activity activity;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    prefs = activity.getSharedPreferences("apprater", 0);
  }

  /** Stores the state of earlier launches, calls the prompt once and returns its dialog. */
  private Dialog launchAfter(long launches, long days) {
    prefs.edit().putLong("launch_count", launches)
        .putLong("date_firstlaunch", ShadowSystem.currentTimeMillis() - days * DAY).commit();
    AppRater.maybePromptRating(activity);
    Dialog dialog = ShadowDialog.getLatestDialog();
    // getLatestDialog can still return a dialog from an earlier call, so only one still showing
    // counts as this call's prompt.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private void press(Dialog dialog, int button) {
    // The buttons are the children of the first view under the content frame; the tests use index
    // 1 to rate, 2 to start over and 3 to stop prompting.
    ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    buttons.getChildAt(button).performClick();
  }

  @Test
  public void promptsOnlyOnceLaunchesAndDaysReachThresholds() {
    // 4 launches after only 2 days, then 3 launches after 4 days: each misses one threshold.
    assertNull(launchAfter(4, 2));
    assertNull(launchAfter(3, 4));
    press(launchAfter(4, 3), 1);
    assertEquals("market://details?id=rudy.android.partysnap",
        shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(prefs.getBoolean("dontshowagain", false));
  }

  @Test
  public void noThanksStopsPromptsAndLaterStartsOver() {
    press(launchAfter(4, 3), 2);
    assertEquals(0, prefs.getLong("launch_count", -1));
    // Robolectric's clock has not moved, so starting over stores exactly the current time and a
    // zero count.
    assertEquals(ShadowSystem.currentTimeMillis(), prefs.getLong("date_firstlaunch", 0));
    press(launchAfter(4, 3), 3);
    assertTrue(prefs.getBoolean("dontshowagain", false));
    // Clears the recorded dialogs so an old prompt cannot be returned.
    ShadowDialog.reset();
    // With dontshowagain set, even 9 launches over 9 days show nothing, and the stored count stays
    // as written.
    assertNull(launchAfter(9, 9));
    assertEquals(9, prefs.getLong("launch_count", 0));
  }
}
