/*
 * Each test launches PartySnapActivity, presses controls through click, which runs posted
 * main-looper work, and reads back labels, the activity's fields and what was saved. openPicker
 * drives the hour picker dialogs. chosenAfterOk confirms a dialog and unwraps the chooser it
 * starts. The interval trace starts from the 10:00 default and reaches the 5-second floor.
 */
package rudy.android.partysnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's controls that work before a run: interval, time of day, query and share. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends DeviceTestBase {

  @Test
  public void buttonsChangeMinutesAndSecondsDownToFiveSeconds() {
    launch();
    click(R.id.run_mins_up);
    assertEquals("11:00", interval());
    click(R.id.run_secs_down);
    assertEquals("10:59", interval());
    click(R.id.run_secs_up);
    // After secs up the interval is back at 11:00; eleven minutes down would reach 0:00, but it
    // stops at 5 seconds.
    for (int i = 0; i < 11; i++) {
      click(R.id.run_mins_down);
    }
    assertEquals("00:05", interval());
    assertEquals(5, activity.runSeconds);
    // From 00:05, one minute up gives 01:00, not 01:05.
    click(R.id.run_mins_up);
    assertEquals("01:00", interval());
  }

  @Test
  public void heldButtonRepeatsUntilReleased() {
    launch();
    // The long click starts the repeat; two seconds of fake time must add more than 40 to the 600
    // default.
    activity.btnSecsUp.performLongClick();
    idleFor(2);
    long held = activity.runSeconds;
    assertTrue(held > 600 + 40);
    // Releasing stops the repeat; over the next second at most one more step may land.
    activity.btnSecsUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    idleFor(1);
    assertTrue(activity.runSeconds - held <= 1);
  }

  private void openPicker(int button, int value) {
    click(button);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((NumberPicker) dialog.findViewById(R.id.dialog_number_picker)).setValue(value);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void timeOfDayPickerSavesHourAndInvalidRangeRefusesStart() {
    // The option is set before launch so the hour buttons are active from the start.
    settings().edit().putBoolean("time_of_day_option", true).commit();
    launch();
    openPicker(R.id.tv_hrs_of_day_fm, 8);
    assertEquals("8", activity.hrsFromButton.getText().toString());
    // The chosen hour is saved under the button's own name in the app's store.
    assertEquals("8", saved().getString("tv_hrs_of_day_fm", ""));
    // From 8 to 8 leaves no hour in the range, so Start refuses with a dialog and no run begins.
    openPicker(R.id.tv_hrs_of_day_to, 8);
    click(R.id.startimg);
    assertEquals("Invalid time of day", latestDialogTitle());
    assertFalse(activity.running);
  }

  /**
   * Clicks the button, confirms its dialog and checks that the activity started a chooser around
   * an ACTION_SEND intent, which it returns.
   */
  private Intent chosenAfterOk(int button) {
    click(button);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, offered.getAction());
    return offered;
  }

  @Test
  public void queryOffersMailWithDeviceAndSettings() {
    launch();
    String text = chosenAfterOk(R.id.have_query).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text.contains("Device: "));
    assertTrue(text.contains("App Settings\n"));
    // Each setting follows its own line break; jpeg_compression reads 100 with nothing stored for
    // it.
    assertTrue(text.contains("\njpeg_compression: 100"));
    // Only the base's back camera is registered, and the front box is unticked.
    assertTrue(text.contains("Front Camera: false"));
  }

  @Test
  public void shareOffersTheAppLink() {
    launch();
    Intent offered = chosenAfterOk(R.id.share);
    assertEquals("text/plain", offered.getType());
    assertTrue(offered.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=example.android.partysnap"));
  }
}
