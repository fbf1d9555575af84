/*
 * Builds the settings screen from the preferences XML and then fits it to the device. It opens the
 * camera chosen by cameraId, turns the supported picture sizes, flash, focus, scene and
 * white-balance modes and the exposure range into choices, removes mode items the camera reports
 * null for and an exposure item whose bounds are equal, and releases the camera. It then sets the
 * two ringtone summaries and attaches listeners that store a numeric entry only inside its range,
 * showing a toast and keeping the old value otherwise. Movement-alert items are dropped without an
 * accelerometer, and every findPreference call relies on the XML having been loaded first.
 */
package rudy.android.partysnap;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PreferenceSelect extends PreferenceActivity {

	/**
	 * Which camera the screen describes, read from the launching intent's "cameraId" extra in
	 * onCreate; it stays 0 when the intent carries no extras or no such key.
	 */
	protected int cameraId;

	/**
	 * Looks up the URI string stored under key, using "DEFAULT_SOUND" when none is stored, and
	 * asks RingtoneManager for that sound; the result seeds a ringtone preference's summary before
	 * any change is made.
	 */
	private String getRingtoneTitle(SharedPreferences mySharedPreferences,
			String key) {
		String ringtoneUri = mySharedPreferences.getString(key,
				"DEFAULT_SOUND");
		Ringtone ringtone = RingtoneManager.getRingtone(
				getApplicationContext(), Uri.parse(ringtoneUri));

		// getRingtone returns null when it cannot open the URI, so the summary shows "Unknown"
		// instead of failing on getTitle.
		if (ringtone == null) {
			return "Unknown";
		}

		return ringtone.getTitle(this);
	}

	/**
	 * Text that is no whole number, such as "-" alone or more digits than an int holds, gives
	 * Integer.MIN_VALUE, which every range here refuses.
	 */
	private static int parseEntry(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Text that is no number, such as "." alone, gives 0, which the burst gap refuses.
	 */
	private static double parseDecimalEntry(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Display warning message when user enters out of bounds value in Edit Text
	// Preference
	private void showOutOfBoundsToast(String string) {
		// Shows the rejected text as typed, so an empty entry reads "Sorry, the value [] was out
		// of bounds."; every range listener below calls this just before returning false.
		Toast.makeText(PreferenceSelect.this,
				"Sorry, the value [" + string + "] was out of bounds.",
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Add the preferences in xml resource and display
		addPreferencesFromResource(R.xml.preferences);

		// getCamera
		Bundle extras = getIntent().getExtras();
		// Without extras the field keeps its current value, 0 on a fresh activity, so camera 0 is
		// opened.
		if (extras != null) {
			cameraId = extras.getInt("cameraId");
		}

		Camera c = null;
		// Camera.open throws when the camera cannot be opened, for instance while another process
		// holds it; the error is only logged, c stays null, and every camera option keeps what the
		// XML defines.
		try {
			c = Camera.open(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (c != null) {
			// All camera-driven choices below come from this one Parameters snapshot; the camera
			// itself is released once they are read.
			Camera.Parameters params = c.getParameters();

			// Get resolutions compatible with device camera
			List<Camera.Size> sizes = params.getSupportedPictureSizes();

			// In case we can't get supported resolutions the list from the xml
			// resource stays
			if (sizes != null) {
				final ListPreference resolutionsList = (ListPreference) findPreference("resolution_list");
				// Labels and stored values are kept in two parallel lists so that index i of each
				// describes the same size.
				List<CharSequence> entries = new ArrayList<CharSequence>();
				List<CharSequence> entryvalues = new ArrayList<CharSequence>();
				for (int i = 0; i < sizes.size(); i++) {
					entries.add(sizes.get(i).width + " x "
							+ sizes.get(i).height);
					// The stored value packs both sides into one number, width * 10000 + height,
					// so 1920 x 1080 is stored as "19201080".
					entryvalues.add(String.valueOf(sizes.get(i).width * 10000
							+ sizes.get(i).height));
					// The arrays are rebuilt and reassigned on each pass, and the last pass holds
					// every size; an empty size list never reaches here, so the XML entries stay.
					resolutionsList.setEntries(entries
							.toArray(new CharSequence[entries.size()]));
					resolutionsList.setEntryValues(entryvalues
							.toArray(new CharSequence[entryvalues.size()]));
				}
				// If only 1 entry set by default
				if (sizes.size() == 1) {
					// With a single supported size it is selected outright, so the summary names
					// it even when the stored value matched none of the new entries.
					resolutionsList.setValueIndex(0);
				}
				// The summary ends with the current entry's label in brackets, and the change
				// listener below rebuilds it the same way after each choice.
				resolutionsList
						.setSummary("Set the camera resolution. This defines the balance between quality and picture size. ["
								+ resolutionsList.getEntry() + "]");

				// When preference is changed
				resolutionsList
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								// The listener sets the value itself before returning true so that
								// getEntry already reflects the new choice when the summary is
								// rebuilt; returning true also lets the preference persist it.
								resolutionsList.setValue(newValue.toString());
								preference
										.setSummary("Set the camera resolution. This defines the balance between quality and picture size. ["
												+ resolutionsList.getEntry()
												+ "]");
								return true;
							}
						});
			}

			// Get Flash Modes compatible with device camera
			List<String> flashmodes = params.getSupportedFlashModes();

			// getSupportedFlashModes gives null when the camera has no flash control, which takes
			// the else branch below; otherwise the reported mode strings serve as both labels and
			// stored values.
			if (flashmodes != null) {
				final ListPreference flashmodesList = (ListPreference) findPreference("flash_list");
				flashmodesList.setEntries(flashmodes
						.toArray(new CharSequence[flashmodes.size()]));
				flashmodesList
						.setEntryValues(flashmodes
								.toArray(new CharSequence[flashmodes.size()]));
				if (flashmodes.size() == 1) {
					flashmodesList.setValueIndex(0);
				}
				flashmodesList
						.setSummary("Set the Flash mode. The default is 'auto' ["
								+ flashmodesList.getEntry() + "]");
				flashmodesList
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								flashmodesList.setValue(newValue.toString());
								preference
										.setSummary("Set the Flash mode. The default is 'auto' ["
												+ flashmodesList.getEntry()
												+ "]");
								return true;
							}
						});
			}

			else { // No flash so get rid of the option from UI
				// Removal goes through the "camera_preference" category that holds the item, so
				// the option leaves the screen instead of offering choices the camera lacks.
				PreferenceGroup mCategory = (PreferenceGroup) findPreference("camera_preference");
				mCategory.removePreference(findPreference("flash_list"));
			}

			// Get Focus Modes compatible with device camera
			List<String> focusmodes = params.getSupportedFocusModes();
			// Focus, scene and white balance follow the same steps as flash: fill labels and
			// values from the reported list, select a lone choice, show the current entry in the
			// summary, and drop the item when the list is null.
			if (focusmodes != null) {
				final ListPreference focusmodesList = (ListPreference) findPreference("focus_mode_list");
				focusmodesList.setEntries(focusmodes
						.toArray(new CharSequence[focusmodes.size()]));
				focusmodesList
						.setEntryValues(focusmodes
								.toArray(new CharSequence[focusmodes.size()]));
				if (focusmodes.size() == 1) {
					focusmodesList.setValueIndex(0);
				}
				focusmodesList
						.setSummary("Set the Focus mode. The default is 'auto' ["
								+ focusmodesList.getEntry() + "]");
				focusmodesList
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								focusmodesList.setValue(newValue.toString());
								preference
										.setSummary("Set the Focus mode. The default is 'auto' ["
												+ focusmodesList.getEntry()
												+ "]");
								return true;
							}
						});
			}

			else { // No focus so get rid of the option from UI
				PreferenceGroup mCategory = (PreferenceGroup) findPreference("camera_preference");
				mCategory.removePreference(findPreference("focus_mode_list"));
			}

			// Get Scene Modes compatible with device camera
			List<String> scenemodes = params.getSupportedSceneModes();

			if (scenemodes != null) {
				final ListPreference scenemodesList = (ListPreference) findPreference("scene_mode_list");
				scenemodesList.setEntries(scenemodes
						.toArray(new CharSequence[scenemodes.size()]));
				scenemodesList
						.setEntryValues(scenemodes
								.toArray(new CharSequence[scenemodes.size()]));
				// If only 1 entry set by default
				if (scenemodes.size() == 1) {
					scenemodesList.setValueIndex(0);
				}
				scenemodesList
						.setSummary("Set the Scene mode. The default is 'auto' ["
								+ scenemodesList.getEntry() + "]");
				scenemodesList
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								scenemodesList.setValue(newValue.toString());
								preference
										.setSummary("Set the Scene mode. The default is 'auto' ["
												+ scenemodesList.getEntry()
												+ "]");
								return true;
							}
						});
			}

			else { // No scene so get rid of the option from UI
				PreferenceGroup mCategory = (PreferenceGroup) findPreference("camera_preference");
				mCategory.removePreference(findPreference("scene_mode_list"));
			}

			// Get White Balance Modes compatible with device camera
			List<String> wbalmodes = params.getSupportedWhiteBalance();

			if (wbalmodes != null) {
				final ListPreference wbalancemodesList = (ListPreference) findPreference("white_balance_list");
				wbalancemodesList.setEntries(wbalmodes
						.toArray(new CharSequence[wbalmodes.size()]));
				wbalancemodesList.setEntryValues(wbalmodes
						.toArray(new CharSequence[wbalmodes.size()]));
				// If only 1 entry set by default
				if (wbalmodes.size() == 1) {
					wbalancemodesList.setValueIndex(0);
				}
				wbalancemodesList
						.setSummary("Set the White Balance mode. The default is 'auto' ["
								+ wbalancemodesList.getEntry() + "]");
				wbalancemodesList
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								wbalancemodesList.setValue(newValue.toString());
								preference
										.setSummary("Set the White Balance mode. The default is 'auto' ["
												+ wbalancemodesList.getEntry()
												+ "]");
								return true;
							}
						});
			}

			else { // No white balance so get rid of the option from UI
				PreferenceGroup mCategory = (PreferenceGroup) findPreference("camera_preference");
				mCategory.removePreference(findPreference("white_balance_list"));
			}

			// Get Exposure Compensation compatible with device camera
			final int minExpComp = params.getMinExposureCompensation();
			final int maxExpComp = params.getMaxExposureCompensation();

			// Equal bounds leave no range to pick from, so the text preference is removed; with,
			// say, -12 and 12 the summary names that range and the listener below enforces it.
			if (minExpComp != maxExpComp) {
				final EditTextPreference expComp = (EditTextPreference) findPreference("exposure_compensation");
				final String summary = "This device supports exposure compensation between "
						+ minExpComp
						+ " and "
						+ maxExpComp
						+ ". 0=no compensation";
				// The stored text is shown in brackets from the start, and only an accepted entry
				// replaces it.
				expComp.setSummary(summary + " [" + expComp.getText() + "]");
				expComp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Returning false rejects the input and keeps the stored value; empty text
						// or text that is no number gets the same toast as an out-of-range number.
						if (!(newValue.toString().length() == 0)) {
							// parseEntry runs on the raw text, so with bounds -12 and 12 an entry
							// of "-3" passes, "13" fails the upper test, and "x" becomes
							// Integer.MIN_VALUE and fails the lower test.
							if (parseEntry(newValue.toString()) >= minExpComp
									&& parseEntry(newValue.toString()) <= maxExpComp) {
								// The text is set before the summary is rebuilt so the brackets
								// show the new entry; returning true then lets the preference
								// store it.
								expComp.setText(newValue.toString());
								preference.setSummary(summary + " ["
										+ expComp.getText() + "]");
								return true;
							}

							else { // Out of range
								showOutOfBoundsToast(newValue.toString());
								return false;
							}
						}

						else { // Nothing entered
							showOutOfBoundsToast(newValue.toString());
							return false;
						}
					}
				});
			}

			else { // No exposure compensation so get rid of the option from UI
				PreferenceGroup mCategory = (PreferenceGroup) findPreference("camera_preference");
				mCategory
						.removePreference(findPreference("exposure_compensation"));
			}

			// Released only after every Parameters read above; this runs only when open succeeded,
			// so the camera is not held while the screen stays open.
			c.release();
		}

		// Get the user's current notification ringtone
		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Both ringtone summaries are read from the default SharedPreferences under the same key
		// as their preference, which is where the chosen URI is looked up.
		final RingtonePreference ringTonePreference = (RingtonePreference) findPreference("ring_tone_pref");
		ringTonePreference.setSummary(getRingtoneTitle(mySharedPreferences,
				"ring_tone_pref"));
		ringTonePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Ringtone ringtone = RingtoneManager.getRingtone(
								getApplicationContext(),
								Uri.parse("" + newValue));
						// newValue is the chosen ringtone URI as a string; its title becomes the
						// summary, or "Unknown" when no ringtone resolves, as for silent.
						ringTonePreference.setSummary(ringtone == null ? "Unknown"
								: ringtone.getTitle(getApplicationContext()));
						return true;
					}
				});

		final EditTextPreference notificationTime = (EditTextPreference) findPreference("notification_time");
		final String summary1 = "The number of seconds (1 to 5) for which the ringtone will play.";
		notificationTime.setSummary(summary1 + " ["
				+ notificationTime.getText() + "]");
		notificationTime
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!(newValue.toString().length() == 0)) {
							// The accepted range is 1 to 5 inclusive: "5" is stored, while "0" or
							// "6" gets the toast and leaves the previous text.
							if (parseEntry(newValue.toString()) >= 1
									&& parseEntry(newValue.toString()) <= 5) {
								notificationTime.setText(newValue.toString());
								preference.setSummary(summary1 + " ["
										+ notificationTime.getText() + "]");
								return true;
							}

							else { // Out of range
								showOutOfBoundsToast(newValue.toString());
								return false;
							}
						}

						else { // Nothing entered
							showOutOfBoundsToast(newValue.toString());
							return false;
						}
					}
				});

		// Get the user's current alert ringtone
		final RingtonePreference alertTonePreference = (RingtonePreference) findPreference("alert_tone_pref");
		// The alert tone summary uses the same lookup as the notification tone, under the
		// "alert_tone_pref" key.
		alertTonePreference.setSummary(getRingtoneTitle(mySharedPreferences,
				"alert_tone_pref"));
		alertTonePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Ringtone ringtone = RingtoneManager.getRingtone(
								getApplicationContext(),
								Uri.parse("" + newValue));
						alertTonePreference.setSummary(ringtone == null ? "Unknown"
								: ringtone.getTitle(getApplicationContext()));
						return true;
					}
				});
		// Movement
		final EditTextPreference movementsPreference = (EditTextPreference) findPreference("movement_sensitivity");
		final String summary3 = "Sensitivity to movement. Default=5. 1=most sensitive, 9=least sensitive.";
		movementsPreference.setSummary(summary3 + " ["
				+ movementsPreference.getText() + "]");
		movementsPreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!(newValue.toString().length() == 0)) {
							// The accepted range is 1 to 9 inclusive, matching the summary text;
							// "10" or "0" is refused with the toast.
							if (parseEntry(newValue.toString()) >= 1
									&& parseEntry(newValue.toString()) <= 9) {
								movementsPreference
										.setText(newValue.toString());
								preference.setSummary(summary3 + " ["
										+ movementsPreference.getText() + "]");
								return true;
							}

							else { // Out of range
								showOutOfBoundsToast(newValue.toString());
								return false;
							}
						}

						else { // Nothing entered
							showOutOfBoundsToast(newValue.toString());
							return false;
						}
					}
				});

		// Jpeg Compression
		final EditTextPreference jpegCompression = (EditTextPreference) findPreference("jpeg_compression");
		final String summary4 = "Jpeg Compression. Reduces the file size at the expense of quality. 10-100. 100-no compression; 10-max. compression";
		jpegCompression.setSummary(summary4 + " ["
				+ jpegCompression.getText() + "]");
		jpegCompression
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!(newValue.toString().length() == 0)) {
							// The accepted range is 10 to 100 inclusive, so "5" and "101" are
							// refused while "100" is stored as typed.
							if (parseEntry(newValue.toString()) >= 10
									&& parseEntry(newValue.toString()) <= 100) {
								jpegCompression.setText(newValue.toString());
								preference.setSummary(summary4 + " ["
										+ jpegCompression.getText() + "]");
								return true;
							}

							else { // Out of range
								showOutOfBoundsToast(newValue.toString());
								return false;
							}
						}

						else { // Nothing entered
							showOutOfBoundsToast(newValue.toString());
							return false;
						}
					}
				});

		// Without an accelerometer the movement alert options are not available
		// Without a default accelerometer, the three movement-alert preferences are removed from
		// "safety_preference".
		if (((SensorManager) this.getSystemService(SENSOR_SERVICE))
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			// Remove from UI
			((PreferenceCategory) findPreference("safety_preference"))
					.removePreference(findPreference("alert_ring"));
			((PreferenceCategory) findPreference("safety_preference"))
					.removePreference(findPreference("alert_tone_pref"));
			((PreferenceCategory) findPreference("safety_preference"))
					.removePreference(findPreference("movement_sensitivity"));
		}

		// Burst Mode

		// Number
		final EditTextPreference burstmodenumber = (EditTextPreference) findPreference("burst_mode_number");
		// The summary text comes from a string resource here, unlike the literal summaries above;
		// the stored entry is appended in brackets.
		final String summary5 = getResources().getString(R.string.burst_mode_number);
		burstmodenumber.setSummary(summary5 + " [" + burstmodenumber.getText()
				+ "]");
		burstmodenumber
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!(newValue.toString().length() == 0)) {
							// The accepted burst count is 1 to 10 inclusive; "11" is refused.
							if (parseEntry(newValue.toString()) >= 1
									&& parseEntry(newValue.toString()) <= 10) {
								burstmodenumber.setText(newValue.toString());
								preference.setSummary(summary5 + " ["
										+ burstmodenumber.getText() + "]");
								return true;
							}

							else { // Out of range
								showOutOfBoundsToast(newValue.toString());
								return false;
							}
						}

						else { // Nothing entered
							showOutOfBoundsToast(newValue.toString());
							return false;
						}
					}
				});

		// Gap
		final EditTextPreference burstmodegap = (EditTextPreference) findPreference("burst_mode_gap");
		final String summary6 = getResources().getString(R.string.burst_mode_gap);
		burstmodegap.setSummary(summary6 + " [" + burstmodegap.getText() + "]");
		burstmodegap
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!(newValue.toString().length() == 0)) {
							// The gap is parsed as a decimal with only a lower bound: "1.5" and
							// "1" are accepted, "0.5" is refused, and text that is no number
							// parses to 0 and is refused too.
							if (!(parseDecimalEntry(newValue.toString()) < 1)) {
								burstmodegap.setText(newValue.toString());
								preference.setSummary(summary6 + " ["
										+ burstmodegap.getText() + "]");
								return true;
							}

							else { // Out of range
								showOutOfBoundsToast(newValue.toString());
								return false;
							}
						}

						else { // Nothing entered
							showOutOfBoundsToast(newValue.toString());
							return false;
						}
					}
				});

	}
}
