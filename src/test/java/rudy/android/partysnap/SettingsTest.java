/*
 * Covers PreferenceSelect, the settings screen built from the open camera's parameters and the
 * device's sensors. The first test widens camera 0's exposure range, opens settings from the main
 * screen and starts PreferenceSelect with the very intent it sent. It then checks the lists built
 * from the camera, and the change listeners that check typed numbers and toast on refusal. It also
 * checks that the alert options vanish without an accelerometer. The second test adds an
 * accelerometer and starts the screen directly, with no camera id extra, and finds those options
 * kept.
 */
package rudy.android.partysnap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DeviceTestBase {

  @Test
  public void settingsListCameraSizesCheckNumbersAndDropMissingOptions() {
    Camera camera = Camera.open(0);
    Camera.Parameters parameters = camera.getParameters();
    // A -2 to 2 range gives the exposure listener bounds to check against.
    parameters.set("min-exposure-compensation", -2);
    parameters.set("max-exposure-compensation", 2);
    camera.setParameters(parameters);
    camera.release();
    launch();
    click(R.id.my_settings);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // The main screen passes camera 0, the one the base registers.
    assertEquals(0, intent.getIntExtra("cameraId", -1));
    PreferenceSelect settings = Robolectric.buildActivity(PreferenceSelect.class, intent).setup().get();

    ListPreference sizes = (ListPreference) settings.findPreference("resolution_list");
    // Entries read "W x H"; values are the width followed by the height padded to four digits, so
    // 640 x 480 is "6400480".
    assertArrayEquals(new CharSequence[] {"320 x 240", "640 x 480", "800 x 600"}, sizes.getEntries());
    assertArrayEquals(new CharSequence[] {"3200240", "6400480", "8000600"}, sizes.getEntryValues());
    assertArrayEquals(new CharSequence[] {"auto", "on", "off"}, ((ListPreference) settings.findPreference("flash_list")).getEntries());
    // No scene mode list appears for this camera.
    assertNull(settings.findPreference("scene_mode_list"));

    EditTextPreference jpeg = (EditTextPreference) settings.findPreference("jpeg_compression");
    Preference.OnPreferenceChangeListener check = jpeg.getOnPreferenceChangeListener();
    // The listener is called directly, not through the preference, yet the text reads 50
    // afterwards.
    assertTrue(check.onPreferenceChange(jpeg, "50"));
    assertEquals("50", jpeg.getText());
    // Both 5 and the empty string are refused, and each time the toast echoes the value in
    // brackets.
    for (String refused : new String[] {"5", ""}) {
      assertFalse(check.onPreferenceChange(jpeg, refused));
      assertEquals("Sorry, the value [" + refused + "] was out of bounds.", ShadowToast.getTextOfLatestToast());
    }
    Preference exposure = settings.findPreference("exposure_compensation");
    // -2 is the camera's minimum and passes; "-" alone is not a number.
    assertTrue(exposure.getOnPreferenceChangeListener().onPreferenceChange(exposure, "-2"));
    assertFalse(exposure.getOnPreferenceChangeListener().onPreferenceChange(exposure, "-"));
    assertEquals("Sorry, the value [-] was out of bounds.", ShadowToast.getTextOfLatestToast());

    assertSilentToneShowsUnknown(settings.findPreference("ring_tone_pref"));

    // No accelerometer is added in this test, so the alert options are gone.
    assertNull(settings.findPreference("alert_ring"));
    assertNull(settings.findPreference("alert_tone_pref"));
    assertNull(settings.findPreference("movement_sensitivity"));
  }

  @Test
  public void accelerometerKeepsAlertOptions() {
    shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
        .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // Started without the main screen's intent.
    PreferenceSelect settings = Robolectric.setupActivity(PreferenceSelect.class);
    assertNotNull(settings.findPreference("movement_sensitivity"));
    assertSilentToneShowsUnknown(settings.findPreference("alert_tone_pref"));
  }

  private static void assertSilentToneShowsUnknown(Preference tone) {
    // An empty value, a silent tone, is accepted and shown as "Unknown".
    assertTrue(tone.getOnPreferenceChangeListener().onPreferenceChange(tone, ""));
    assertEquals("Unknown", tone.getSummary());
  }
}
