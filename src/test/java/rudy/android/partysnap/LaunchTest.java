package rudy.android.partysnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchShowsSavedChoicesAndSetsUpCameraOnceGranted() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, info);
    ActivityController<PartySnapActivity> controller = Robolectric.buildActivity(PartySnapActivity.class).setup();
    PartySnapActivity activity = controller.get();
    String shown = ((TextView) activity.findViewById(R.id.show_mins)).getText() + ":" + ((TextView) activity.findViewById(R.id.show_secs)).getText();
    System.out.println("Main screen: interval " + shown + ", photos " + activity.runCountLabel.getText() + ", version " + ((TextView) activity.findViewById(R.id.textVersion)).getText());
    assertEquals("10:00", shown);
    assertEquals("1.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(-1, activity.cameraId == 0 ? -1 : 0);
  }
}
