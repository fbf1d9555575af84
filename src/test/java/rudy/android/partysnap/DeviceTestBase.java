/*
 * Base for the app's screen tests. setUpDevice runs before each subclass's own @Before methods and
 * makes the Robolectric host look like a phone: one back camera that supports "auto" focus, camera
 * and notification permissions granted, and exact alarms allowed. The helpers then drive
 * PartySnapActivity. launch builds it to the resumed state, and click and the idle calls run work
 * posted to the main looper. fire plays a booked alarm by its PendingIntent, and the photo helpers
 * read back what the activity wrote to the media store. Tests put settings in through settings()
 * or saved() before launch.
 */
package rudy.android.partysnap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import shadows.ShadowDeviceCamera;

/** Sets the host up as a device: a back camera that focuses, granted permissions, exact alarms. */
public abstract class DeviceTestBase {
  protected Application app;
  protected PartySnapActivity activity;

  @Before
  public void setUpDevice() {
    app = RuntimeEnvironment.getApplication();
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    // 60000 ms, one minute, as the system screen-off timeout.
    Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // focusSucceeds is static and RunTest clears it, so it is set back here for every test.
    ShadowDeviceCamera.focusSucceeds = true;
  }

  /**
   * Registers a camera under id with the given facing, then opens it only to mark "auto" as its
   * one supported focus mode and releases it again. Tests call it with id 0 here and id 1 for a
   * second, front camera.
   */
  protected static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
    Camera camera = Camera.open(id);
    Camera.Parameters parameters = camera.getParameters();
    ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFocusModes("auto");
    camera.setParameters(parameters);
    camera.release();
  }

  protected SharedPreferences settings() {
    return PreferenceManager.getDefaultSharedPreferences(app);
  }

  /** The app's own store, separate from the default preferences. */
  protected SharedPreferences saved() {
    // Mode 0 is MODE_PRIVATE.
    return app.getSharedPreferences("partysnap", 0);
  }

  protected void launch() {
    activity = Robolectric.buildActivity(PartySnapActivity.class).setup().get();
    // setup takes the activity through create, start and resume; idle then runs what those steps
    // posted.
    idle();
  }

  protected String interval() {
    // Gives the text of the two fields joined by a colon, such as "10:00".
    return activity.minsText.getText() + ":" + activity.secsText.getText();
  }

  protected void click(int id) {
    activity.findViewById(id).performClick();
    idle();
  }

  protected static void idle() {
    // Runs only tasks due now; the fake clock does not move.
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static void idleFor(int seconds) {
    // Moves the fake clock forward, running each delayed task as it falls due; a shot booked 30 s
    // after Start runs within idleFor(35).
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  protected ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  /** Fires the booked alarm with the given operation, as the alarm manager would. */
  protected ShadowAlarmManager.ScheduledAlarm fire(PendingIntent operation) {
    // Matches by identity, as the activity books the same PendingIntent object it holds. Returns
    // the alarm so a test can read its trigger time, and fails if none is booked with that
    // operation.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      if (alarm.operation == operation) {
        alarms().fireAlarm(alarm);
        idle();
        return alarm;
      }
    }
    throw new AssertionError("no alarm booked");
  }

  /** Width and height of the last photo, read back from the media store, which must be a JPEG. */
  protected int[] lastPhotoSize() throws IOException {
    long id;
    try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.MediaColumns._ID}, null, null, null)) {
      // The query has no sort order, so the last row is taken as the newest photo.
      c.moveToLast();
      id = c.getLong(0);
    }
    byte[] bytes;
    try (InputStream in = app.getContentResolver().openInputStream(
        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))) {
      bytes = in.readAllBytes();
    }
    // Every JPEG starts with the bytes FF D8. & 0xFF undoes Java's signed bytes, so the first byte
    // becomes 255, is shifted to 0xFF00 and is or'ed with 0xD8 into 0xFFD8.
    assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the bounds are read, so decodeByteArray allocates no pixels and outWidth and outHeight
    // carry the result.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    return new int[] {options.outWidth, options.outHeight};
  }

  protected static String latestDialogTitle() {
    // String.valueOf turns a null title into "null" instead of throwing.
    return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  /** Relative path and display name of each photo in the media store. */
  protected List<String> photos() {
    List<String> names = new ArrayList<>();
    try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
      while (c.moveToNext()) {
        // Each entry is the relative path, a slash and the display name, so RunTest can check the
        // folder with startsWith.
        names.add(c.getString(0) + "/" + c.getString(1));
      }
    }
    return names;
  }
}
