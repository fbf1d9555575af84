/*
 * Launch tests with the camera permission withheld, to cover both answers to the activity's
 * request. The first launch must show saved defaults, create the notification channel, ask for
 * CAMERA and register no receivers. Only after a grant is delivered to onRequestPermissionsResult
 * does the activity pick camera 0 and register its two receivers. A refusal instead ends in the
 * "No camera" dialog, whose OK closes the activity.
 */
package rudy.android.partysnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends DeviceTestBase {

  @Before
  public void cameraNotYetGranted() {
    // JUnit runs the superclass's @Before first, so this denial overrides the grant made there.
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
  }

  @Test
  public void launchShowsSavedChoicesAndSetsUpCameraOnceGranted() {
    launch();
    String interval = interval();
    String version = activity.<android.widget.TextView>findViewById(R.id.textVersion).getText().toString();
    // Printed for the test log only; nothing reads it.
    System.out.println("Main screen: interval " + interval + ", photos " + activity.runCountLabel.getText() + ", version " + version);
    assertEquals("10:00", interval);
    assertEquals("0", activity.runCountLabel.getText().toString());
    assertEquals("1.0", version);
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("myChannel"));
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // No alarm receiver is registered while the camera is still refused.
    assertNull(activity.alarmReceiver);

    // Robolectric does not answer permission requests. The grant is therefore set on the shadow
    // first, so any later check agrees, and then handed to the activity with request code 3 as the
    // system would.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(0, activity.cameraId);
    assertReceives(activity.alarmReceiver, "example.android.partysnap");
    assertReceives(activity.notifyReceiver, "example.android.psnotify");
  }

  private void assertReceives(BroadcastReceiver receiver, String action) {
    // getReceiversForIntent lists the registered receivers whose filters match the action.
    assertTrue(shadowOf(app).getReceiversForIntent(new Intent(action)).contains(receiver));
  }

  @Test
  public void refusedCameraShowsNoCameraDialogAndCloses() {
    launch();
    activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("No camera", latestDialogTitle());
    // OK on the dialog finishes the activity once the looper runs.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }
}
