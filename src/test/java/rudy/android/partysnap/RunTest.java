/*
 * Drives photo runs through PartySnapActivity on the fake clock. Settings are committed before
 * launch, Start is clicked, and idleFor lets the countdown run to the first shot about 30 s in;
 * every later shot comes from firing the booked alarm with fire(). ShadowDeviceCamera answers
 * focus and takePicture on the main looper with a grey JPEG at the chosen picture size, so
 * photos() and lastPhotoSize() can check what reached the media store. A run stops on a second
 * click on Start, or is stopped or refused by the activity itself on the photo limit, a refused
 * exact-alarm permission or a jolt of the accelerometer.
 */
package rudy.android.partysnap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import shadows.ShadowDeviceCamera;

/** A photo run, from Start through each alarm, with the options that change a shot. */
@RunWith(RobolectricTestRunner.class)
public class RunTest extends DeviceTestBase {

  @Test
  public void startCountsDownThenSavesJpegAndBooksNextShot() throws Exception {
    // The value is the width followed by the height padded to four digits, here 640 x 480.
    settings().edit().putString("resolution_list", "6400480").commit();
    launch();
    click(R.id.startimg);
    idleFor(10);
    // Ten seconds in, 20 remain, which puts the first shot near 30 s after Start.
    assertEquals("First snap in 20 secs...", activity.nextAlarmText.getText().toString());
    // Every receiver registered so far must carry RECEIVER_NOT_EXPORTED; a failure names its
    // action.
    for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
      assertTrue(receiver.intentFilter.getAction(0), (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
    }
    // Taken just before the first shot, so the next alarm, one 10:00 interval later, falls 600,000
    // ms after this, within 5,000 ms.
    long now = Calendar.getInstance().getTimeInMillis();
    idleFor(25);
    assertEquals(1, photos().size());
    assertTrue(photos().get(0).startsWith("Pictures/PS/"));
    assertArrayEquals(new int[] {640, 480}, lastPhotoSize());
    assertEquals("1", activity.runCountLabel.getText().toString());
    // Firing takes the second shot at once and returns the alarm that was booked for it.
    ShadowAlarmManager.ScheduledAlarm next = fire(activity.alarmIntent);
    assertEquals(600_000, next.triggerAtTime - now, 5_000);
    assertEquals(2, photos().size());
    assertEquals("2", activity.runCountLabel.getText().toString());
  }

  @Test
  public void keepAliveAlarmPostsCountOnlyWithPermission() {
    // Set before launch; the notify alarm is then fired after the first shot.
    settings().edit().putBoolean("keep_alive_notify", true).commit();
    launch();
    click(R.id.startimg);
    idleFor(35);
    fire(activity.notifyIntent);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Notification notification = shadowOf(manager).getNotification(100);
    assertEquals("myChannel", notification.getChannelId());
    // The title carries the photo count, 1 after the first shot.
    assertEquals("PS [1]", shadowOf(notification).getContentTitle().toString());
    // Cleared so the empty list below can only mean the second firing posted nothing.
    manager.cancelAll();
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    fire(activity.notifyIntent);
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
  }

  @Test
  public void refusedExactAlarmsShowDialogAndDoNotStart() {
    // Set before Start, so the run must stop at the dialog instead of booking alarms.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    launch();
    click(R.id.startimg);
    assertEquals("Grant Permission to Continue", latestDialogTitle());
    assertFalse(activity.running);
  }

  @Test
  public void stopRestoresControlsEndsSensorLogsAndCounts() {
    ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    // An accelerometer lets the run register the activity as a sensor listener, so the stop can be
    // seen removing it.
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    settings().edit().putBoolean("alert_ring", true).commit();
    launch();
    click(R.id.startimg);
    assertEquals(View.GONE, activity.btnSettings.getVisibility());
    assertTrue(sensors.hasListener(activity));
    click(R.id.startimg);
    assertFalse(sensors.hasListener(activity));
    assertFalse(activity.running);
    assertEquals(View.VISIBLE, activity.btnSettings.getVisibility());
    assertTrue(activity.btnMinsUp.isEnabled());
    assertTrue(saved().getString("start_stop", "").startsWith("Stopped: "));
    // One completed start is counted in the default preferences.
    assertEquals(1, settings().getLong("no_of_starts", 0));
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void shotPastPhotoLimitShowsDialogAndStops() {
    launch();
    // Ticked and set to 1: the first shot at about 30 s is the only one allowed, so the alarm's
    // shot is refused.
    activity.photoLimitBox.setChecked(true);
    activity.photoLimitText.setText("1");
    click(R.id.startimg);
    idleFor(30);
    fire(activity.alarmIntent);
    assertEquals("Photos Limit Reached", latestDialogTitle());
    assertFalse(activity.running);
    assertEquals("1", activity.runCountLabel.getText().toString());
    assertEquals(1, photos().size());
  }

  @Test
  public void untickedPhotoLimitIsNotEnforced() {
    launch();
    // Only the text is set; without the tick the alarm's second shot is taken and the run goes on.
    activity.photoLimitText.setText("1");
    click(R.id.startimg);
    idleFor(30);
    fire(activity.alarmIntent);
    assertTrue(activity.running);
    assertEquals(2, photos().size());
  }

  @Test
  public void burstTakesNumberOfPhotosAtGapAndStopEndsIt() {
    burstOfThreeOneSecondApart();
    launch();
    // The label shows the burst size from the settings.
    assertEquals("[Burst Mode(3)]", activity.burstModeText.getText().toString());
    click(R.id.startimg);
    // 40 s covers the first burst: three photos, one second apart.
    idleFor(40);
    assertEquals(3, photos().size());
    // Firing starts the next burst; Start pressed right after ends it, so the total is 3 + 1 = 4
    // and nothing more is added in the next 5 s.
    fire(activity.alarmIntent);
    click(R.id.startimg);
    idleFor(5);
    assertEquals(4, photos().size());
  }

  @Test
  public void burstGoesOnAfterFocusFails() {
    burstOfThreeOneSecondApart();
    // The count below expects 2 photos, one short of the burst of 3, after focus fails for the
    // first 30 s and then succeeds. The burst must therefore go on past the failed focus.
    ShadowDeviceCamera.focusSucceeds = false;
    launch();
    click(R.id.startimg);
    idleFor(30);
    ShadowDeviceCamera.focusSucceeds = true;
    idleFor(10);
    assertEquals(2, photos().size());
  }

  /**
   * Three photos one second apart, with a 60 s interval, the least at which burst mode stays on;
   * burstIsOffUnderOneMinute uses 30.
   */
  private void burstOfThreeOneSecondApart() {
    settings().edit().putBoolean("burst_mode", true).putString("burst_mode_number", "3")
        .putString("burst_mode_gap", "1.0").commit();
    saved().edit().putLong("RUN_SECS", 60).commit();
  }

  @Test
  public void burstIsOffUnderOneMinute() {
    settings().edit().putBoolean("burst_mode", true).commit();
    // 30 s is under a minute, so launch turns burst mode off and warns.
    saved().edit().putLong("RUN_SECS", 30).commit();
    launch();
    assertFalse(activity.burstMode);
    assertEquals("Caution :  Burst mode anomaly", latestDialogTitle());
  }

  @Test
  public void portraitRotatesPhotoAndFrontBoxSwitchesCamera() throws Exception {
    // A second camera, id 1, facing front, so the front box is offered.
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    settings().edit().putString("resolution_list", "6400480").commit();
    launch();
    assertEquals(0, activity.cameraId);
    activity.portraitBox.setChecked(true);
    click(R.id.cb_front_camera);
    assertEquals(1, activity.cameraId);
    // The label now names the front camera and portrait.
    assertEquals("[ Front Camera: Portrait]", activity.burstModeText.getText().toString());
    click(R.id.startimg);
    idleFor(35);
    // The saved photo is 600 wide and 800 high, taller than wide as portrait asks.
    assertArrayEquals(new int[] {600, 800}, lastPhotoSize());
  }

  @Test
  public void frontOptionHiddenWithOneCamera() {
    launch();
    // Only the base's back camera is registered.
    assertEquals(View.GONE, activity.frontCameraLayout.getVisibility());
  }

  @Test
  public void alarmOutsideTimeOfDaySavesNothingAndBooksNext() {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // At 14:xx the window is 16 to 17, and at 22:xx it is 12 to 13; neither contains the current
    // hour.
    int from = hour <= 20 ? hour + 2 : hour - 10;  // stays outside if the hour turns meanwhile
    settings().edit().putBoolean("time_of_day_option", true).commit();
    saved().edit().putString("tv_hrs_of_day_fm", "" + from)
        .putString("tv_hrs_of_day_to", "" + (from + 1)).commit();
    launch();
    click(R.id.startimg);
    // The label names the window's start hour, such as "Next Photo on/after 16:00:00".
    String waiting = String.format("Next Photo on/after %02d:00:00", from);
    assertEquals(waiting, activity.nextAlarmText.getText().toString());
    ShadowAlarmManager.ScheduledAlarm first = fire(activity.alarmIntent);
    assertTrue(photos().isEmpty());
    assertEquals(waiting, activity.nextAlarmText.getText().toString());
    // Compared by identity, so the alarm just fired does not count; a fresh one with the same
    // operation must be booked.
    assertTrue(alarms().getScheduledAlarms().stream().anyMatch(a -> a.operation == activity.alarmIntent && a != first));
  }

  @Test
  public void joltDuringRunStopsAlarmsAndSoundsAlert() throws InterruptedException {
    SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    ShadowSensorManager sensors = shadowOf(sensorManager);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    sensors.addSensor(accelerometer);
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // Alarm volume starts at 1 so the rise to the maximum can be seen.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
    Uri tone = Settings.System.DEFAULT_ALARM_ALERT_URI;
    // Registers the tone with the media player shadow as 1000 ms long with no preparation delay,
    // so the player can prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
    settings().edit().putBoolean("alert_ring", true).putString("alert_tone_pref", tone.toString()).commit();
    launch();
    click(R.id.startimg);
    idleFor(21);
    // Two readings on z, 9.8 then 3.2, 21 s into the run; the drop of 6.6 between them must count
    // as a jolt.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 3.2f}).build());
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    assertFalse(sensors.hasListener(activity));
    assertTrue(activity.alarmSoundActive);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    // Polls for up to 300 × 10 ms, three seconds of real time.
    for (int i = 0; i < 300 && audio.getStreamVolume(AudioManager.STREAM_ALARM) < max; i++) {
      Thread.sleep(10);  // the alert plays on its own thread
    }
    assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    // A second click on Start silences the alert.
    click(R.id.startimg);
    assertFalse(activity.alarmSoundActive);
  }
}
