/*
 * Runs an interval camera: the user sets a period with the minute and second buttons, and Start
 * fires exact alarm-clock broadcasts that each take a photo and schedule the next one. Each shot
 * reopens the camera, applies the camera settings from preferences, focuses or waits, and hands
 * the JPEG to PhotoSaver, which names the file, rotates it if needed and writes it under Pictures.
 * A second alarm chain posts a status notification every 900 seconds while running. An optional
 * accelerometer check stops both chains and loops an alert tone. Shared fields such as runSeconds,
 * running, cameraReady, photoCount and camera tie the UI handlers, timers, receivers and callbacks
 * together. onCreate binds views, then listeners, then settings, and initialises the camera once
 * permissions are granted; onResume reloads preferences; stopRun tears a run down.
 */
package rudy.android.partysnap;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import permission.PermissionCompat;

import rating.AppRater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * One activity holds the whole app flow, and it is its own listener for clicks, long clicks,
 * touches, checkbox changes and accelerometer events, so each callback switches on the view id or
 * on the current state.
 */
public class PartySnapActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, SensorEventListener, CompoundButton.OnCheckedChangeListener {

    protected Button btnSecsUp;
    protected Button btnSecsDown;
    protected Button btnMinsUp;
    protected Button btnMinsDown;
    protected ImageButton btnSettings;
    protected ImageButton btnQuery;
    protected ImageButton btnShare;
    protected ImageButton btnStart;

    protected TextView runCountLabel;
    protected TextView secsText;
    protected TextView minsText;
    protected TextView colonText;
    protected TextView nextAlarmText;
    protected TextView burstModeText;
    protected TextView photoLimitText;
    protected TextView hrsOfDayText;
    protected TextView hrsOfDayText2;
    protected TextView delayHrsText;

    protected LinearLayout frontCameraLayout;

    protected SurfaceView preview;

    /**
     * Photo cap used when appPrefix is "PSF"; it is forced into the limit field by loadSettings
     * and shown after a slash by updatePhotoCount.
     */
    public static int freeLimit = 99999;
    public static String appPrefix = "PS";   // "PSF" marks the free edition
    /**
     * Interval between shots in seconds, persisted as RUN_SECS; showRunTime raises anything below
     * 5 to 5, so 5 is the smallest interval.
     */
    protected long runSeconds;
    /**
     * Whole minutes and leftover seconds of runSeconds, kept only for the display; 605 seconds
     * splits into 10 and 5.
     */
    protected long runMinutes = 0;
    protected long runSecondsPart = 0;
    /**
     * Selects the step of the run-time buttons: 0 for the minute buttons (60 seconds per step), 1
     * for the second buttons (1 second per step).
     */
    protected int timeUnit;


    /**
     * Shots requested in the current run; reset on Start, raised by takeShot before the picture is
     * saved, and lowered again by PhotoSaver when saving fails.
     */
    protected int photoCount;
    /**
     * Saves that failed in a row; a successful save resets it, and when takeShot finds it at
     * maxFailures it reports a full disk and stops the run.
     */
    protected int consecutiveFailures = 0;

    protected CheckBox frontCameraBox;
    protected CheckBox photoLimitBox;
    protected CheckBox portraitBox;

    protected boolean running = false;
    protected boolean roundTime = true;
    /**
     * Hold-to-repeat state for the run-time buttons: the first nine repeats wait baseDelay (100
     * ms) and from the tenth on they wait 1 ms; onTouch restores both on release.
     */
    private long ticks = 0;
    private final long baseDelay = 100;
    private final long stepSize = 1;
    private long repeatDelay = baseDelay;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, where RepeatTask changes the UI.
     */
    private final Handler handler = new Handler();
    private boolean incrementHeld = false;
    private boolean decrementHeld = false;
    private int maxFailures = 5;

    AudioManager audioManager;

    protected Camera camera;
    /**
     * -1 means no camera chosen yet; pickCamera returns early for any value of 0 or more, so one
     * set by switchCamera in loadSettings is kept.
     */
    protected int cameraId = -1;

    protected boolean autoFocusMode;
    /**
     * Feature flags set to true by the probe in openCamera and read by configureCamera; only the
     * focus flag is ever set back to false, when autofocus throws in takeShot.
     */
    protected boolean focusModesSupported = false;
    protected boolean flashSupported = false;
    protected boolean whiteBalanceSupported = false;
    protected boolean sceneModesSupported = false;
    protected boolean dimScreen;
    protected boolean exposureSupported = false;
    protected boolean expandFileName = false;

    /**
     * Seconds between keep-alive notifications, 900 being 15 minutes.
     */
    final int keepAliveIntervalSecs = 900;

    /**
     * Accelerometer reading of the previous event; hasBaseline is false right after Start, so the
     * first event only records a reading.
     */
    private Boolean hasBaseline;
    private float lastX, lastY;
    private float lastZ;

    /**
     * Movement events in the first 20000 ms after Start are ignored, giving the user time to set
     * the device down.
     */
    private int sensorDebounceMs = 20000; // 20 seconds
    /**
     * Boxed so that it stays null until Start; PhotoSaver and onSensorChanged unbox it.
     */
    private Long runStartMillis;
    /**
     * 30-second countdown before the first shot, kept so stopRun, onBackPressed and onDestroy can
     * cancel it.
     */
    private CountDownTimer startTimer;
    /**
     * Gate between burst shots: cleared when a shot starts, set again when the picture callback
     * runs or when the camera fails to open or focus.
     */
    protected boolean cameraReady;
    protected boolean awaitingFirstSnap;
    /**
     * Keeps the looping alert in AlertToneTask going; also makes onSensorChanged return at once.
     * Cleared by stopRun, onBackPressed, onKeyDown and onDestroy.
     */
    protected boolean alarmSoundActive = false;
    /**
     * Length of the per-shot ring in seconds, taken from notification_time and capped at
     * runSeconds; toneBeepMs is the pause between plays of the looping alert.
     */
    private int toneSeconds;
    private int toneBeepMs = 1500;

    private CountDownTimer burstTimer;
    /**
     * Burst settings from preferences: seconds between burst ticks and shots per alarm; burstIndex
     * counts shots taken in the current burst.
     */
    double burstGapSeconds;
    int burstCount;
    protected boolean burstMode = false;
    int burstIndex;
    /**
     * Adds the battery percentage to file names; it is read from preferences only while burst mode
     * stays on.
     */
    protected boolean recordBattery = false;
    /**
     * Burst ticks skipped because the camera was busy; reset on Start and reported by stopRun.
     */
    int notReadyCount;
    /**
     * Window brightness captured in onCreate before any dimming, and restored by
     * setDimScreen(false).
     */
    float originalBrightness;

    private SoundPool soundPool;
    /**
     * Index 0 holds the built-in beep, index 1 the auto-stop sound; playSound takes the index, not
     * the SoundPool id.
     */
    private int[] soundIds = {0, 0};

    /**
     * JPEG quality 0 to 100 passed to Bitmap.compress, parsed from the jpeg_compression
     * preference.
     */
    int jpegQuality;
    protected boolean timeOfDayEnabled = false;
    protected boolean dirByDayDefault = true;
    protected boolean dirByDay;
    /**
     * Two-digit day of the month seen last; when PhotoSaver sees a different day it resets
     * sessionPhotoCount.
     */
    private String lastDay;
    protected int sessionPhotoCount;

    protected boolean snapRing;
    protected boolean playSounds;
    protected boolean muteShutterSound;
    /**
     * Alarm-stream volume saved before each loud alert play and restored after it;
     * savedStreamVolume is the music volume at Start, restored after a muted shutter.
     */
    private int savedVolume;
    int savedStreamVolume;
    protected boolean keepAliveNotify;

    protected Ringtone alertTone;

    /**
     * Largest change on any one axis between two accelerometer events that is still not treated as
     * movement.
     */
    private float movementThreshold;
    private Sensor accelerometer;
    /**
     * Shot chain: alarmReceiver takes a photo and re-arms alarmIntent through alarmManager; the
     * three notify fields below form a separate chain for the keep-alive notification.
     */
    BroadcastReceiver alarmReceiver;
    PendingIntent alarmIntent;
    AlarmManager alarmManager;

    BroadcastReceiver notifyReceiver;
    PendingIntent notifyIntent;
    AlarmManager notifyAlarmManager;

    AudioManager audioService;

    /**
     * Boxed and unboxed by showVersion, so loadAlertSettings must run first; loadSettings and
     * onResume both call it before showVersion.
     */
    private Boolean alertEnabled;
    /**
     * Root folder Pictures/<appPrefix> used before Android Q; PhotoSaver creates dated subfolders
     * inside it.
     */
    private File masterDir;

    private SensorManager sensorManager;
    /**
     * Permissions asked for at launch; checkPermissions skips WRITE_EXTERNAL_STORAGE on API 33 and
     * later.
     */
    String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    String notificationPermission = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Channel made in createNotificationChannel and used by showNotification; the fixed
     * notificationId makes every new notification replace the previous one and lets
     * cancelNotification remove it.
     */
    String channelId = "myChannel";
    final int notificationId = 100;
    /**
     * Screen-off timeout in milliseconds, read in onResume; PhotoSaver shows save toasts only
     * while the screen is likely still on.
     */
    private int screenOffTimeout = 0;
    protected int highlightColor;

    protected Button hrsFromButton;
    protected Button hrsToButton;
    protected Button delayHrsButton;

    /**
     * Shows a dialog that cannot be cancelled; its Ok button closes the activity only when finish
     * is true, so the same helper serves both warnings and fatal errors.
     */
    private void showFinishDialog(String title, String message, int theme, Boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finish)
                    finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Ok opens the system page for this package's exact-alarm permission; the user returns and
     * presses Start again. Declining shows a finish dialog that closes the activity.
     */
    private void showExactAlarmDialog(String title, String message, int theme) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()));
                startActivity(intent);


            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showFinishDialog("Cannot Continue Without Permission", "Sorry, cannot continue without permission. Goodbye.", AlertDialog.THEME_HOLO_LIGHT, true);

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Tapping the notification starts this activity as a launcher entry. The fixed id replaces the
     * earlier notification, and on API 33 and later nothing is posted without the notification
     * permission.
     */
    private void showNotification(String title, String message) {
        Intent notificationIntent = new Intent(this, PartySnapActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ps_notification)
                        .setShowWhen(true)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionCompat.checkSelfPermission(PartySnapActivity.this, notificationPermission) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        notificationManager.notify(notificationId, builder.build());
    }


    /**
     * Counts runs ended with the Start/Stop button in the default preferences under no_of_starts.
     */
    private void incrementStartCount() {
        final Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long savedCount = settings.getLong("no_of_starts", 0);
        savedCount += 1;
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("no_of_starts", savedCount);
        editor.commit();
    }

    /**
     * Each run posts a fresh RepeatTask while a hold flag is set, so the chain ends by itself once
     * onTouch clears the flags on release. Example: ticks reaches 10 on the tenth run, and from
     * then on the button steps every 1 ms instead of every 100 ms.
     */
    class RepeatTask implements Runnable {
        public void run() {
            ticks++;
            if (ticks == 10) {
                repeatDelay = 1;
            }
            if (incrementHeld) {
                increaseRunTime();
                handler.postDelayed(new RepeatTask(), repeatDelay);
            } else if (decrementHeld) {
                decrementRunTime();
                handler.postDelayed(new RepeatTask(), repeatDelay);
            }
        }
    }


    /**
     * One burst tick. It shoots only after the previous shot has ended, because cameraReady is
     * cleared here and set again in PhotoSaver, or in takeShot when the camera fails to open or
     * to focus. Skipped ticks are counted for the warning in stopRun. Once burstCount shots are
     * taken, the timer is cancelled.
     */
    private void burstStep() {
        if (burstIndex < burstCount) {
            if (cameraReady) {
                burstIndex = burstIndex + 1;
                cameraReady = false;
                takeShot();
            } else {
                notReadyCount += 1;
                Toast.makeText(this, "Caution: Photo skipped as camera not yet ready. You may need to increase 'Burst Mode Gap' in Settings", Toast.LENGTH_LONG).show();
            }
        } else {
            burstTimer.cancel();
        }
    }


    /**
     * Uses the first camera facing the wanted way; with none, cameraId becomes -1 and only a
     * failure toast is shown.
     */
    private void switchCamera(Boolean front) {
        if (front) {
            cameraId = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            cameraId = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        if (cameraId < 0) {
            Toast.makeText(this, front ? "FAILURE. Failed to switch to front-facing camera" : "FAILURE. Failed to switch to back-facing camera", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, front ? "FRONT FACING camera selected" : "BACK FACING camera selected", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests only the missing permissions under request code 3 and returns false, so initCamera
     * is then started from onRequestPermissionsResult and not by the caller.
     */
    private boolean checkPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        // Check camera and storage permissions
        for (String permission : requiredPermissions) {
            // Skip WRITE_EXTERNAL_STORAGE on API 33+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                continue;
            }

            if (PermissionCompat.checkSelfPermission(PartySnapActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        // Request permissions if needed
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(PartySnapActivity.this, permissionsNeeded.toArray(new String[0]), 3);
            return false;
        }

        return true;
    }


    /**
     * Mutes the music stream to silence the shutter and passes PhotoSaver as the fourth, JPEG,
     * callback of takePicture, so only compressed data arrives; savedStreamVolume was taken at
     * Start and is restored by PhotoSaver or stopRun.
     */
    private void takePhoto() {
        if (muteShutterSound)
            audioService.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        try {
            camera.takePicture(null, null, null, new PhotoSaver(getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses request code 1, which onRequestPermissionsResult treats as the notification request and
     * answers by turning keep-alive notifications off when refused.
     */
    private boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionCompat.checkSelfPermission(PartySnapActivity.this, notificationPermission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PartySnapActivity.this, new String[]{notificationPermission}, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the camera only to read which focus, flash, scene, white-balance and exposure settings
     * it offers, then releases it; takeShot reopens it for every shot. On failure a dialog closes
     * the activity.
     */
    private void openCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }

        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
            showCameraFailure();
            return;
        }

        // probe the supported features; the camera is reopened for each shot
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            showCameraFailure();
            return;
        }
        if (parameters.getSupportedFocusModes() != null) {
            focusModesSupported = true;
        }
        if (parameters.getSupportedFlashModes() != null) {
            flashSupported = true;
        }

        if (parameters.getSupportedSceneModes() != null) {
            sceneModesSupported = true;
        }

        if (parameters.getSupportedWhiteBalance() != null) {
            whiteBalanceSupported = true;
        }

        // Exposure compensation counts as supported only when its range is more than a single
        // value.
        if (parameters.getMinExposureCompensation() != parameters.getMaxExposureCompensation()) {
            exposureSupported = true;
        }

        camera.release();
    }


    /**
     * Returns true when the time-of-day limit is off, or when the hour lies from the start hour up
     * to the end hour with minute 0 of the end hour allowed. Example with 8 to 17: 17:00 passes,
     * 17:05 and 7:59 fail. On failure the next-photo text is overwritten with the start hour.
     * Empty fields are filled with 0 and 24, and 0 to 24 always passes.
     */
    private Boolean isWithinTimeOfDay(Calendar myCal) {
        if (!timeOfDayEnabled)
            return true;
        int minTimeofDay;
        int maxTimeofDay;
        if (hrsFromButton.getText().toString().trim().length() == 0) {
            hrsFromButton.setText("0");
            minTimeofDay = 0;
        } else
            minTimeofDay = Integer.parseInt(hrsFromButton.getText().toString());
        if (hrsToButton.getText().toString().trim().length() == 0) {
            hrsToButton.setText("24");
            maxTimeofDay = 24;
        } else
            maxTimeofDay = Integer.parseInt(hrsToButton.getText().toString());
        if ((minTimeofDay <= 0 && maxTimeofDay >= 24) || (myCal.get(Calendar.HOUR_OF_DAY) >= minTimeofDay && myCal.get(Calendar.HOUR_OF_DAY) <= maxTimeofDay && !(myCal.get(Calendar.HOUR_OF_DAY) == maxTimeofDay &&
                myCal.get(Calendar.MINUTE) > 0)))
            return true;

        String s = "Next Photo on/after " + String.format("%02d", minTimeofDay) + ":00:00";
        nextAlarmText.setText(s);

        return false;

    }


    /**
     * Called when the camera is switched, so configureCamera falls back to its defaults (largest
     * size, auto focus where offered) and does not apply values chosen for the other camera.
     */
    private void clearCameraPrefs() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.edit().remove("resolution_list").commit();
        settings.edit().remove("focus_mode_list").commit();
        settings.edit().remove("flash_list").commit();
        settings.edit().remove("scene_mode_list").commit();
        settings.edit().remove("white_balance_list").commit();
    }


    /**
     * Prepends the entry, newest first, to the start_stop history; the old log is cut to 500
     * characters first, so the stored text stays near 500 characters plus one entry.
     * buildOtherSettings puts it into support queries.
     */
    private void logStartStop(String action) {

        final String dateFormat = "yyyy-MM-dd HH:mm:ss";
        final DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        final Date today = new Date();

        SharedPreferences settings = getSharedPreferences("partysnap", 0);
        String oldLog = settings.getString("start_stop", "");
        if (oldLog.length() > 500)
            oldLog = oldLog.substring(0, 500);
        String newLog = action + formatter.format(today).trim() + "\n" + oldLog;
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("start_stop", newLog);
        editor.commit();
    }


    /**
     * Must run before bindListeners, loadSettings and everything else that touches these fields,
     * since all of them assume the views are set.
     */
    private void bindViews() {
        btnSecsUp = (Button) findViewById(R.id.run_secs_up);
        btnSecsDown = (Button) findViewById(R.id.run_secs_down);
        btnMinsUp = (Button) findViewById(R.id.run_mins_up);
        btnMinsDown = (Button) findViewById(R.id.run_mins_down);
        btnSettings = (ImageButton) findViewById(R.id.my_settings);
        btnStart = (ImageButton) findViewById(R.id.startimg);
        btnStart.setImageResource(R.drawable.startimg);
        runCountLabel = (TextView) findViewById(R.id.run_count_label);
        secsText = (TextView) findViewById(R.id.show_secs);
        colonText = (TextView) findViewById(R.id.show_colon);
        minsText = (TextView) findViewById(R.id.show_mins);
        nextAlarmText = (TextView) findViewById(R.id.tv_next_alarm_txt);
        burstModeText = (TextView) findViewById(R.id.txt_burst_mode);


        photoLimitText = (TextView) findViewById(R.id.tv_photo_limit);
        photoLimitBox = (CheckBox) findViewById(R.id.cb_photo_limit);
        portraitBox = (CheckBox) findViewById(R.id.cb_portrait);

        hrsOfDayText = (TextView) findViewById(R.id.tv_hrs_of_day_txt);
        hrsFromButton = (Button) findViewById(R.id.tv_hrs_of_day_fm);
        hrsOfDayText2 = (TextView) findViewById(R.id.tv_hrs_of_day_txt2);
        hrsToButton = (Button) findViewById(R.id.tv_hrs_of_day_to);

        delayHrsButton = (Button) findViewById(R.id.delay_hrs);
        delayHrsText = (TextView) findViewById(R.id.delay_hrs_txt);

        frontCameraBox = (CheckBox) findViewById(R.id.cb_front_camera);
        frontCameraLayout = (LinearLayout) findViewById(R.id.layout_front_camera);
        btnQuery = (ImageButton) findViewById(R.id.have_query);
        btnShare = (ImageButton) findViewById(R.id.share);
    }

    /**
     * The start hour must be strictly before the end hour, so a window that crosses midnight, such
     * as 22 to 6, or an empty one such as 8 to 8, makes Start refuse to begin.
     */
    private Boolean isTimeRangeValid() {
        int minTimeofDay;
        int maxTimeofDay;
        if (hrsFromButton.getText().toString().trim().length() == 0)
            minTimeofDay = 0;
        else
            minTimeofDay = Integer.parseInt(hrsFromButton.getText().toString());
        if (hrsToButton.getText().toString().trim().length() == 0)
            maxTimeofDay = 24;
        else
            maxTimeofDay = Integer.parseInt(hrsToButton.getText().toString());
        if (minTimeofDay >= maxTimeofDay)
            return false;
        else return true;
    }

    /**
     * Returns the lowest camera index facing the given way, or -1 when none does.
     */
    private int findCameraFacing(int facing) {
        int foundCameraId = -1;
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                foundCameraId = i;
                break;
            }
        }
        return foundCameraId;
    }

    /**
     * Hides the front-camera option when no front camera exists, or when the device reports only
     * one camera.
     */
    private void hideFrontCameraIfMissing() {
        int x = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (x < 0)
            frontCameraLayout.setVisibility(View.GONE);
        if (Camera.getNumberOfCameras() == 1)
            frontCameraLayout.setVisibility(View.GONE);
    }

    /**
     * Gives appPrefix, a dash, and the month and day as two digits each; there is no year, so the
     * same day in different years shares a folder.
     */
    private String buildFolderName() {
        final String dateFormat = "MM-dd";
        final DateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
        final Date today = new Date();
        String folderName = formatter.format(today);
        return appPrefix + "-" + folderName;
    }


    /**
     * Three name shapes: with expandFileName, prefix plus date and time; otherwise the time alone;
     * with recordBattery, the chosen time format plus "-", the battery percent and "%", without
     * prefix. Example: short format at 87% gives "14-05-09-87%.jpg". The resolution is one second.
     */
    private String buildFileName(String suffix) {
        String fileName;
        DateFormat formatter;
        Date today;
        String dateFormat;
        if (expandFileName) {
            dateFormat = "yyyy-MM-dd--HH-mm-ss";
        } else {
            dateFormat = "HH-mm-ss";
        }
        formatter = new SimpleDateFormat(dateFormat, Locale.US);
        today = new Date();
        if (expandFileName) {
            fileName = appPrefix + "-" + formatter.format(today) + suffix;
        } else {
            fileName = formatter.format(today) + suffix;
        }
        if (recordBattery) {
            BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
            final int percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            fileName = formatter.format(today) + "-" + percent + "%" + suffix;
        }
        return fileName;
    }

    /**
     * Keys are sorted through a TreeSet so the listing of default preferences is in a stable
     * order, one "key: value" per line.
     */
    private String buildDiagnosticInfo() {
        String info = "The following information will help the developer diagnose issues:" + "\n\n" + buildDeviceInfo();
        final Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> prefs = settings.getAll();
        info += "\n\nApp Settings";
        for (String s : new TreeSet<>(prefs.keySet())) {
            info = info.trim() + "\n" + s + ": " + prefs.get(s);
        }
        return info;
    }

    private String buildDeviceInfo() {
        PackageManager pm = getPackageManager();
        PackageInfo pInfo = null;
        String prodVersion = "";
        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);
            prodVersion = pInfo.versionName + "-" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Basic App/Device Information" + "\n" + "Device: " + Build.BRAND + "-" + Build.MODEL + "-" + Build.MANUFACTURER + "\nAPI-SDK: " + Build.VERSION.SDK + "\nApp. Version: " + prodVersion;
    }

    /**
     * Runs only once permissions are granted. On older versions than Q it first makes the master
     * directory and closes the app on failure, then selects and probes the camera, finds the
     * preview surface, registers both alarm receivers and looks up the accelerometer.
     */
    private void initCamera() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            if (!ensureMasterDir())
                showFinishDialog("Master Directory Failure", "Unfortunately, the master directory could not be created.\n Please ensure that permission to access LOCAL STORAGE has been granted to the app." + "\n\nThe App will now close.", AlertDialog.THEME_HOLO_LIGHT, true);

        hideFrontCameraIfMissing();

        pickCamera();
        openCamera();

        preview = (SurfaceView) findViewById(R.id.surfaceView1);
        registerAlarmReceiver();
        registerNotifyReceiver();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Adds the front-camera setting and the start/stop history to support queries.
     */
    private String buildOtherSettings() {
        SharedPreferences settings = getSharedPreferences("partysnap", 0);
        boolean frontCam = settings.getBoolean("front_camera_pref", false);
        String moreInfo = ("Other Settings" + "\nFront Camera: " + frontCam).trim() + "\n\nStart/Stop history";
        moreInfo = moreInfo.trim() + '\n' + settings.getString("start_stop", "");
        return moreInfo;
    }

    /**
     * AlarmManager.canScheduleExactAlarms exists from API 31 (S), so every caller checks the SDK
     * level first.
     */
    private Boolean canScheduleAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        return alarmManager.canScheduleExactAlarms();
    }


    /**
     * SoundPool plays one stream at a time on the music stream. With sounds enabled and the music
     * volume under 80%, it is raised: a maximum of 15 gives (int)(15 * 0.8) = 12, and a beep
     * confirms the change.
     */
    private void initAudio() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        loadSounds();
        try {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Caution: Error with audio control - setVolumeControlStream. You may need to turn off other music or video apps.", Toast.LENGTH_LONG).show();
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Caution: Error with audio control - ringermode. You may need to turn off other music or video apps.", Toast.LENGTH_LONG).show();

        }
        float volPercentage = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (playSounds) {
            if (volPercentage < 0.8) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8), 0);
                    playSound(0, 0);  // this is built_in_beep
                    Toast.makeText(getApplicationContext(), "Low volume detected. Increased to 80%.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "CAUTION: Low volume detected. Please raise to hear sounds.", Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the screen on for the whole run; brightness drops to 0.01 only when the dim_screen
     * preference is on. Turning it off restores originalBrightness and lets the screen time out
     * again.
     */
    private void setDimScreen(boolean dim) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (dim) {
            if (dimScreen) {
                lp.screenBrightness = 0.01f;
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (dimScreen) {
                lp.screenBrightness = originalBrightness;
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getWindow().setAttributes(lp);
    }

    private void loadSounds() {
        soundIds[0] = soundPool.load(this, R.raw.built_in_beep, 1);
        soundIds[1] = soundPool.load(this, R.raw.auto_stop, 1);
    }

    /**
     * Removes the keep-alive notification posted by showNotification, which uses the same id.
     */
    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }


    /**
     * Adds one minute, zeroes the seconds, then moves the minute down to the boundary of the
     * interval. Example, 900 s at 10:07:40: the caller gives 10:22:40, this makes 10:23:00, and 23
     * > 15 gives 10:15:00. The comparisons are strict, so for 1800 s a minute of exactly 30
     * becomes 0.
     */
    private Calendar alignToInterval(Calendar myCal) {
        myCal.add(Calendar.MINUTE, 1);
        myCal.set(Calendar.SECOND, 0);

        if (runSeconds % 3600 == 0) {
            myCal.set(Calendar.MINUTE, 0);
            // Calendar.HOUR is the hour on the 12-hour clock. Its parity matches the
            // 24-hour hour because 12 is even. For two-hour multiples an odd hour moves back one,
            // so shots land on even hours: 11:21 becomes 11:00 and then 10:00.
            if (runSeconds % 7200 == 0 && myCal.get(Calendar.HOUR) % 2 == 1)   //hour parity
                myCal.add(Calendar.HOUR, -1);
            return myCal;
        } else {
            if (runSeconds % 1800 == 0) {
                if (myCal.get(Calendar.MINUTE) > 30)
                    myCal.set(Calendar.MINUTE, 30);
                else
                    myCal.set(Calendar.MINUTE, 0);
                return myCal;
            } else {
                if (runSeconds % 900 == 0) {
                    if (myCal.get(Calendar.MINUTE) > 45)
                        myCal.set(Calendar.MINUTE, 45);
                    else {
                        if (myCal.get(Calendar.MINUTE) > 30)
                            myCal.set(Calendar.MINUTE, 30);
                        else if (myCal.get(Calendar.MINUTE) > 15)
                            myCal.set(Calendar.MINUTE, 15);
                        else
                            myCal.set(Calendar.MINUTE, 0);
                    }
                }
            }
        }
        return myCal;
    }

    /**
     * Shows the app version, with "  -  ALERT ON [n]" added when movement alerts are on, n being
     * the threshold rounded.
     */
    private void showVersion(Boolean alert) {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            String versionText = info.versionName;
            final TextView textVer = (TextView) findViewById(R.id.textVersion);
            if (alert) {
                versionText = versionText + "  -  ALERT ON [" + Math.round(movementThreshold) + "]";
                textVer.setText(versionText);
            } else {
                textVer.setText(versionText);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Any camera failure at startup is fatal; its Ok button closes the activity.
     */
    private void showCameraFailure() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("Sorry, but the camera failed to respond.  Quitting...");
        alertDialog.setTitle("Camera Problem");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    /**
     * From Android Q it inserts a MediaStore image under Pictures/<appPrefix>, plus the day folder
     * when dirByDay is set, and writes through the returned stream; a null Uri stops with
     * NullPointerException. Earlier versions write straight into the public Pictures folder that
     * PhotoSaver prepared.
     */
    private void saveBitmap(Bitmap bitmap, String folder, String fileName) throws IOException {
        OutputStream fos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            if (dirByDay) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + appPrefix + "/" + folder);
            } else {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + appPrefix);
            }
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Objects.requireNonNull(imageUri);
            fos = resolver.openOutputStream(imageUri);
        } else {
            String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + appPrefix + "/" + folder;
            File image = new File(imagesDir, fileName);
            fos = new FileOutputStream(image);
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
        fos.close();
    }


    /**
     * Saved on Start, so the interval, checkboxes and photo limit come back on the next launch;
     * the hour fields are saved as they change through saveHourSetting.
     */
    private void savePrefs() {
        SharedPreferences.Editor editor = getSharedPreferences("partysnap", 0).edit();

        editor.putLong("RUN_SECS", runSeconds);
        editor.putBoolean("front_camera_pref", frontCameraBox.isChecked());
        editor.putBoolean("cb_photo_limit", photoLimitBox.isChecked());
        editor.putBoolean("cb_portrait", portraitBox.isChecked());
        editor.putString("tv_photo_limit", photoLimitText.getText().toString());

        editor.commit();
    }


    /**
     * Applies the camera settings from default preferences to the freshly opened camera; a failure
     * in setParameters is only logged and the shot goes ahead.
     */
    private void configureCamera() {
        final Camera.Parameters parameters = camera.getParameters();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String customResolution = sharedPreferences.getString("resolution_list", "0");

        int customX = 0;
        int customY = 0;
        // A resolution preference is width * 10000 + height, so "40963072" means 4096 x 3072;
        // strings shorter than four characters, such as the default "0", mean no choice.
        if (customResolution.length() < 4) {
            // no resolution chosen: use the largest supported size
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            // The supported size with the most pixels is taken.
            for (int i = 0; i < sizes.size(); i++) {
                // Strictly greater keeps the first of several sizes with the same pixel count.
                if (sizes.get(i).width * sizes.get(i).height > customX * customY) {
                    customX = sizes.get(i).width;
                    customY = sizes.get(i).height;
                }
            }
        } else {
            customX = Integer.parseInt(customResolution) / 10000;
            customY = Integer.parseInt(customResolution) - customX * 10000;
        }
        parameters.setPictureSize(customX, customY);
        autoFocusMode = false;
        if (focusModesSupported) {
            String customFocusMode = sharedPreferences.getString("focus_mode_list", "0");
            // "0" means no focus mode was chosen: "auto" is used if the camera offers it,
            // otherwise its first mode. autoFocusMode is true only when the final mode is "auto",
            // and it decides whether takeShot calls autoFocus.
            if (customFocusMode.equals("0")) {
                List<String> modes = parameters.getSupportedFocusModes();
                for (int i = 0; i < modes.size(); i++) {
                    if (modes.get(i).equals("auto")) {
                        customFocusMode = "auto";
                        break;
                    }
                }
                if (customFocusMode.equals("0")) {
                    customFocusMode = modes.get(0);
                }
            }
            parameters.setFocusMode(customFocusMode);
            if (customFocusMode.equals("auto")) {
                autoFocusMode = true;
            }
        }
        if (flashSupported) {
            parameters.setFlashMode(sharedPreferences.getString("flash_list", "auto"));
        }
        if (sceneModesSupported) {
            parameters.setSceneMode(sharedPreferences.getString("scene_mode_list", "auto"));
        }
        if (whiteBalanceSupported) {
            parameters.setWhiteBalance(sharedPreferences.getString("white_balance_list", "auto"));
        }
        if (exposureSupported) {
            // The exposure preference is stored as a string and must parse as an integer.
            parameters.setExposureCompensation(Integer.parseInt(sharedPreferences.getString("exposure_compensation", "0")));
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs only when no camera is set yet. With two or more cameras and none facing back, cameraId
     * stays -1 until the user taps the dialog button, which then picks the front camera.
     */
    private void pickCamera() {
        if (cameraId >= 0)
            return;
        if (Camera.getNumberOfCameras() == 1) {
            Toast.makeText(this, "Single camera found. Will use that.", Toast.LENGTH_LONG).show();
            cameraId = 0;
        } else {
            Toast.makeText(this, "Multiple cameras found.", Toast.LENGTH_LONG).show();
            cameraId = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (cameraId < 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("No Back facing camera found. Will use Front-facing Camera.");
                builder.setPositiveButton("Right on!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cameraId = findCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    }

                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {
                Toast.makeText(this, "Note : using BACK FACING camera.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Restores UI state from the "partysnap" file (default interval 600 seconds, limits, hour
     * fields, front camera), while camera and feature settings live in the default preferences.
     * setDefaultValues with false writes the XML defaults only the first time.
     */
    private void loadSettings() {
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences settings = getSharedPreferences("partysnap", 0);
        runSeconds = settings.getLong("RUN_SECS", 600);


        hrsFromButton.setText(settings.getString("tv_hrs_of_day_fm", "0"));
        hrsToButton.setText(settings.getString("tv_hrs_of_day_to", "24"));
        frontCameraBox.setChecked(settings.getBoolean("front_camera_pref", false));
        switchCamera(frontCameraBox.isChecked());
        photoLimitBox.setChecked(settings.getBoolean("cb_photo_limit", false));
        photoLimitText.setText(settings.getString("tv_photo_limit", "99999"));
        portraitBox.setChecked(settings.getBoolean("cb_portrait", false));
        photoLimitBox.setChecked(settings.getBoolean("cb_photo_limit", false));


        // The free edition always has the photo limit on, at freeLimit, and the user cannot change
        // it.
        if (appPrefix.equals("PSF")) {
            photoLimitBox.setChecked(true);
            photoLimitBox.setEnabled(false);
            photoLimitText.setText(freeLimit + "");
            photoLimitText.setEnabled(false);
        }

        // The accelerometer is looked up later, in initCamera, so at this point loadAlertSettings
        // sets alertEnabled false; onResume computes it again once the sensor is known.
        loadAlertSettings();
        showVersion(alertEnabled);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String customResolution = sharedPreferences.getString("resolution_list", "0");
        if (customResolution.length() < 4) {
            Toast.makeText(this, "Defaulting to MAX resolution. Use Settings to change.", Toast.LENGTH_LONG).show();
        }

    }


    /**
     * The four time buttons get click, long-click and touch listeners: click steps once, a long
     * press starts RepeatTask, and the touch listener stops it on release.
     */
    private void bindListeners() {
        btnSecsUp.setOnClickListener(this);
        btnSecsDown.setOnClickListener(this);
        btnMinsUp.setOnClickListener(this);
        btnMinsDown.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        delayHrsButton.setOnClickListener(this);
        hrsFromButton.setOnClickListener(this);
        hrsToButton.setOnClickListener(this);
        btnSecsUp.setOnLongClickListener(this);
        btnSecsDown.setOnLongClickListener(this);
        btnMinsUp.setOnLongClickListener(this);
        btnMinsDown.setOnLongClickListener(this);
        btnSecsUp.setOnTouchListener(this);
        btnSecsDown.setOnTouchListener(this);
        btnMinsUp.setOnTouchListener(this);
        btnMinsDown.setOnTouchListener(this);

        frontCameraBox.setOnCheckedChangeListener(this);
        photoLimitBox.setOnCheckedChangeListener(this);
        portraitBox.setOnCheckedChangeListener(this);
        btnQuery.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        // Besides the checked-change listener, a click on the box switches the physical camera and
        // clears the settings chosen for the old camera.
        frontCameraBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera(frontCameraBox.isChecked());
                clearCameraPrefs();
                updateBurstLabel();
            }
        });

    }


    /**
     * Builds one bracketed summary of active modes. Example: burst of 5 plus front camera gives
     * "[Burst Mode(5): Front Camera]"; portrait alone gives "[ Portrait]". The label is hidden
     * when no mode is active. It also shows the photo limit field only while the limit box is
     * ticked.
     */
    private void updateBurstLabel() {
        final String openTag = "[";
        final String spacer = ":";
        final String closeTag = "]";
        final boolean show = burstMode || frontCameraBox.isChecked() ||
                (portraitBox.isChecked());
        String s;
        if (!show)
            burstModeText.setVisibility(View.GONE);
        else {
            burstModeText.setVisibility(View.VISIBLE);
            s = "";
            if (burstMode)
                s = openTag + "Burst Mode" + "(" + burstCount + ")";
            if (frontCameraBox.isChecked()) {
                if (s.length() > 0)
                    s += spacer;
                else
                    s += openTag;
                s += " Front Camera";
            }
            if (portraitBox.isChecked()) {
                if (s.length() > 0)
                    s += spacer;
                else
                    s += openTag;
                s += " Portrait";
            }
            s += closeTag;
            burstModeText.setText(s);
        }
        if (photoLimitBox.isChecked()) {
            photoLimitText.setVisibility(View.VISIBLE);
        } else {
            photoLimitText.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point for one scheduled shot. cameraReady is set first so the first burst tick can
     * shoot. The burst timer runs three times burstCount ticks, so skipped ticks can be made up:
     * gap 3.0 and count 5 give 3000 ms ticks over 45000 ms. burstStep cancels it once burstCount
     * shots are taken.
     */
    public void startSnapping() {
        cameraReady = true;
        if (burstMode) {
            burstIndex = 0;
            final long tickMillis = (long) (burstGapSeconds * 1000);
            final long totalMillis = tickMillis * (burstCount * 3);
            burstTimer = new CountDownTimer(totalMillis, tickMillis) {
                @Override
                public void onTick(long millisUntilFinished) {
                    burstStep();
                }

                @Override
                public void onFinish() {
                }

            }.start();
        } else {
            takeShot();
        }
    }


    /**
     * Called when movement is detected. alarmSoundActive is set before the task starts, so
     * AlertToneTask takes its looping branch with the alert_tone_pref tone.
     */
    public void startAlarmTone() {
        final Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        alertTone = RingtoneManager.getRingtone(context, Uri.parse(settings.getString("alert_tone_pref", "DEFAULT_SOUND")));
        alarmSoundActive = true;
        new AlertToneTask().execute();
    }

    /**
     * Plays alertTone off the UI thread in one of two modes chosen when it starts. With
     * alarmSoundActive set, it loops at full alarm volume until another thread clears the flag;
     * otherwise it plays once for toneSeconds and stops, which is the per-shot ring.
     */
    public class AlertToneTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            try {
                if (alarmSoundActive) {
                    // repeat the alert at full alarm volume until stopped
                    while (alarmSoundActive) {
                        // Each loop saves the alarm volume, plays at maximum, waits toneBeepMs,
                        // then restores it, so the user's level returns within one beep after the
                        // flag is cleared.
                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                        alertTone.play();
                        Thread.sleep(toneBeepMs);
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
                    }
                } else {
                    alertTone.play();
                    Thread.sleep(toneSeconds * 1000);
                    alertTone.stop();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Done";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String string) {
        }
    }


    /**
     * Registers a receiver for this app's own action. Each broadcast takes a shot when the
     * time-of-day check passes, then sets the next alarm whenever a run is active, so the chain
     * goes on through excluded hours without shooting.
     */
    public void registerAlarmReceiver() {
        String alarmAction = "example.android.partysnap";
        this.alarmReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                Log.d("PS:Pro", "startAuto_alarm. Broadcast received");
                if (isWithinTimeOfDay(Calendar.getInstance())) {
                    startSnapping();
                }
                if (running)
                    scheduleNextSnap(false);
                return;
            }
        };

        // RECEIVER_NOT_EXPORTED restricts this receiver to broadcasts from this app, which is what
        // the PendingIntent below sends.
        ContextCompat.registerReceiver(this, this.alarmReceiver, new IntentFilter(alarmAction), ContextCompat.RECEIVER_NOT_EXPORTED);
        this.alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(alarmAction), PendingIntent.FLAG_IMMUTABLE);
        this.alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
    }


    /**
     * Same pattern for the keep-alive chain: each broadcast shows the running photo count if
     * notifications are on, and re-arms itself while the run lasts.
     */
    public void registerNotifyReceiver() {
        String alarmAction = "example.android.psnotify";
        this.notifyReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                Log.d("PS:Pro", "startNotificationAlarm. Broadcast received");
                if (keepAliveNotify)
                    showNotification("PS [" + photoCount + "]", "Tap to show");
                if (running)
                    scheduleNotifyAlarm();
                return;
            }

        };

        ContextCompat.registerReceiver(this, this.notifyReceiver, new IntentFilter(alarmAction), ContextCompat.RECEIVER_NOT_EXPORTED);
        this.notifyIntent = PendingIntent.getBroadcast(this, 0, new Intent(alarmAction), PendingIntent.FLAG_IMMUTABLE);
        this.notifyAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
    }


    /**
     * Opens a mail chooser with the query text and closes this activity once the chooser starts;
     * with no mail app, a toast is shown instead.
     */
    public void sendEmail(String mySubject, String myBody) {
        Intent myIntent = new Intent(Intent.ACTION_SEND);
        myIntent.setData(Uri.parse("mailto:"));
        myIntent.setType("text/html");
        myIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@partysnap.example"});
        myIntent.putExtra(Intent.EXTRA_TEXT, myBody);
        myIntent.putExtra(Intent.EXTRA_SUBJECT, mySubject);
        try {
            startActivity(Intent.createChooser(myIntent, getResources().getString(R.string.sendingmail)));
            finish();
        } catch (ActivityNotFoundException e) {
            try {
                Toast.makeText(this, getResources().getString(R.string.sorryemailclient), Toast.LENGTH_SHORT).show();
            } catch (Exception e3) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.emailfailed), Toast.LENGTH_SHORT).show();
                e3.printStackTrace();
            }

        }
    }


    /**
     * Ends a run. It silences the alert, restores the muted volume, cancels both alarm chains, the
     * start countdown and the burst timer, stops the movement sensor, undims the screen and
     * releases the camera.
     */
    public void stopRun() {
        running = false;
        alarmSoundActive = false;
        if (muteShutterSound)
            audioService.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, AudioManager.FLAG_SHOW_UI);
        // Redraws the interval and gives back controls hidden during the run, including the
        // time-of-day fields when that option is on.
        showRunTime(runSeconds);
        btnStart.setImageResource(R.drawable.startimg);
        setControlsForRun(false);
        setTimeOptionsVisible(timeOfDayEnabled);
        if (alarmManager != null)
            alarmManager.cancel(alarmIntent);
        if (notifyAlarmManager != null)
            notifyAlarmManager.cancel(notifyIntent);
        if (keepAliveNotify)
            cancelNotification();
        setDimScreen(false);
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (startTimer != null)
            startTimer.cancel();
        if (burstTimer != null)
            burstTimer.cancel();
        sensorManager.unregisterListener(this);
        // notReadyCount is reset on Start, so the warning covers this run only; without it the
        // rating prompt may be shown instead.
        if (notReadyCount > 0) {
            showFinishDialog("Caution :  Burst mode anomaly", "The camera was 'not ready' in " + notReadyCount + " instances. \n\nConsider increasing 'Burst Mode gap' (Settings)", AlertDialog.THEME_HOLO_LIGHT, false);
        } else {
            AppRater.maybePromptRating(this);
        }
    }


    /**
     * The parameter hides the field of the same name: it only switches the controls and does not
     * change the run state.
     */
    public void setControlsForRun(boolean running) {
        if (running) {
            nextAlarmText.setVisibility(View.VISIBLE);
            btnSecsUp.setEnabled(false);
            btnSecsDown.setEnabled(false);
            btnMinsUp.setEnabled(false);
            btnMinsDown.setEnabled(false);
            frontCameraBox.setEnabled(false);
            btnSettings.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            btnQuery.setVisibility(View.GONE);
            frontCameraLayout.setVisibility(View.GONE);
        } else {
            nextAlarmText.setVisibility(View.GONE);
            btnSecsUp.setEnabled(true);
            btnSecsDown.setEnabled(true);
            btnMinsUp.setEnabled(true);
            btnMinsDown.setEnabled(true);
            frontCameraBox.setEnabled(true);
            btnSettings.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.VISIBLE);
            btnQuery.setVisibility(View.VISIBLE);
            frontCameraLayout.setVisibility(View.VISIBLE);
            hideFrontCameraIfMissing();
        }
    }

    /**
     * Performs one shot: reopens the camera, applies settings, optionally plays the ring, starts
     * the preview and either autofocuses or waits, then takes the picture. When the camera cannot
     * be opened it sets cameraReady so burst mode can move on. The photo count and limits are
     * checked right after the request, while the picture is still pending.
     */
    public void takeShot() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera == null) {
            Toast.makeText(this, "Failed to open camera. Could it be busy in another app?", Toast.LENGTH_LONG).show();
            cameraReady = true;
            return;
        }
        configureCamera();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The per-shot ring is turned off whenever the shutter is muted; otherwise the snap_ring
        // preference decides.
        if (muteShutterSound) {
            snapRing = false;
        } else {
            snapRing = sharedPreferences.getBoolean("snap_ring", false);
        }

        if (snapRing) {
            final Context context = getApplicationContext();
            alertTone = RingtoneManager.getRingtone(context, Uri.parse(sharedPreferences.getString("ring_tone_pref", "DEFAULT_SOUND")));
            String stringSecs = sharedPreferences.getString("notification_time", "2");
            if (stringSecs.length() == 0) {
                toneSeconds = 2;
            } else {
                toneSeconds = Integer.parseInt(stringSecs);
            }
            // The ring may not outlast the interval: notification_time 10 with a 5-second interval
            // gives a 5-second ring.
            if (toneSeconds > runSeconds)
                toneSeconds = (int) runSeconds;
            new AlertToneTask().execute();
        }

        try {
            // The preview surface must be attached and the preview started, since takePicture
            // needs a running preview.
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        if (autoFocusMode) {
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {
                        // When focusing fails, no picture is taken for this shot, and the next
                        // burst shot may go ahead.
                        if (success) {
                            takePhoto();
                        } else {
                            cameraReady = true;
                        }
                    }
                });
            } catch (Exception e) {
                focusModesSupported = false;
                cameraReady = true;
                Toast.makeText(this, "AutoFocus failure. Switched if off.", Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                // Without autofocus it waits 2000 ms on the calling thread, giving exposure time
                // to settle, before taking the picture.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            takePhoto();
        }

        ++photoCount;
        ++sessionPhotoCount;
        // The limit text is parsed on every shot, even when the limit box is not ticked.
        int limit = Integer.parseInt(photoLimitText.getText().toString());

        // With the limit box ticked, or always in the free edition, when the count goes over the
        // limit it steps back by one and the run stops. Example: with limit 100, the 101st shot
        // sets the count back to 100.
        if ((photoLimitBox.isChecked() || appPrefix.equals("PSF")) && photoCount > limit) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            String msg = "You have reached the set limit. " + photoLimitText.getText().toString() + " photos taken.";
            String title = "Photos Limit Reached";
            if (appPrefix.equals("PSF")) {
                msg = "You have reached the \"free\" version limit. " + freeLimit + " photos taken. Press \"Start\" to continue";
                title = "\"Free\" Limit Reached";
            }

            alertDialog.setMessage(msg);
            alertDialog.setTitle(title);
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
            photoCount = photoCount - 1;
            stopRun();
        }
        updatePhotoCount(photoCount);

        // consecutiveFailures is raised by PhotoSaver, so this check sees failures from earlier
        // shots; after maxFailures (5) failed saves the run stops and the counter resets.
        if (consecutiveFailures >= maxFailures) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Looks like we are out of space. " + photoCount + " photos taken.");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
            consecutiveFailures = 0;
            stopRun();
        }

    }

    /**
     * Picture callback for one shot. It frees the camera for the next burst tick, starts a new
     * daily count on a new day, prepares the day folder, rotates the image for portrait, saves it
     * and releases the camera.
     */
    public class PhotoSaver implements Camera.PictureCallback {
        private final Context context;

        public PhotoSaver(Context context) {
            this.context = context;
        }

        public void onPictureTaken(byte[] jpegBytes, Camera camera) {
            cameraReady = true;
            String day = new SimpleDateFormat("dd", Locale.US).format(new Date());
            if (!day.equals(lastDay)) {
                sessionPhotoCount = 0;
                lastDay = day;
            }

            String folderName = buildFolderName();
            final String fileExtension = ".jpg";
            // Before Q the day folder is created by hand under masterDir; from Q MediaStore
            // creates it from RELATIVE_PATH. Without dirByDay the folder name is empty and files
            // go straight into the app folder.
            if (dirByDay) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    final File picturesDir = new File(masterDir, folderName);
                    if (!picturesDir.exists()) {
                        if (!picturesDir.mkdirs()) {
                            Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            } else {
                folderName = "";
            }

            String fileName = buildFileName(fileExtension);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            if (portraitBox.isChecked()) {
                Matrix matrix = new Matrix();
                // Portrait output turns the sensor image by 90 degrees for the back camera and by
                // 270 for the front camera.
                matrix.postRotate((frontCameraBox.isChecked())? 270f : 90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            try {
                saveBitmap(bitmap, folderName, fileName);
                // only show the toast while the screen is likely still on
                if (System.currentTimeMillis() - runStartMillis < screenOffTimeout * 0.9) {
                    Toast toast = Toast.makeText(context, "New Image saved: " + fileName, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                consecutiveFailures = 0;

            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(context, "Image could not be saved.", Toast.LENGTH_LONG).show();
                // A failed save takes back the count added in takeShot and moves toward the
                // full-disk stop.
                photoCount = photoCount - 1;
                consecutiveFailures += 1;
            }

            if (camera != null) {
                camera.release();
            }

            // The music volume is restored only for intervals over 30 seconds; with shorter ones
            // it stays muted until stopRun restores it.
            if (muteShutterSound && runSeconds > 30)
                audioService.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, AudioManager.FLAG_SHOW_UI);
        }
    }


    /**
     * Persists the hour chosen in the picker: 1 is the start hour and 2 the end hour. 0, the start
     * delay, is not saved, so it returns to the layout's value on the next launch.
     */
    public void saveHourSetting(int h, String savedHour) {
        switch (h) {
            case 0:
                break;
            case 1:
                SharedPreferences settings1 = getSharedPreferences("partysnap", 0);
                SharedPreferences.Editor editor1 = settings1.edit();
                editor1.putString("tv_hrs_of_day_fm", savedHour);
                editor1.commit();
                break;
            case 2:
                SharedPreferences settings2 = getSharedPreferences("partysnap", 0);
                SharedPreferences.Editor editor2 = settings2.edit();
                editor2.putString("tv_hrs_of_day_to", savedHour);
                editor2.commit();
                break;
        }
    }


    /**
     * Writes the picked value to the button for the given picker id: 0 delay hours, 1 start hour,
     * 2 end hour.
     */
    public void setHourText(int h, String hourText) {
        switch (h) {
            case 0:
                delayHrsButton.setText(hourText);
                break;
            case 1:
                hrsFromButton.setText(hourText);
                break;
            case 2:
                hrsToButton.setText(hourText);
                break;
        }
    }

    /**
     * Ignored while running. The minute buttons subtract 60 and showRunTime clamps the result: 65
     * goes to 5, and 30 also goes to 5.
     */
    public void decrementRunTime() {
        if (running) {  // make non editable
        } else {
            long timePlaceChange = 1;
            long delta = -1;
            if (timeUnit == 0) {
                timePlaceChange = 60;
            }
            runSeconds = runSeconds + delta * timePlaceChange;
            showRunTime(runSeconds);
        }
    }

    /**
     * Clamps below 5 seconds and writes the clamp back into runSeconds, then shows minutes and
     * seconds with two digits each; 605 shows as 10 and 05, and 100 minutes or more show three
     * digits.
     */
    public void showRunTime(long workSeconds) {
        if (workSeconds < 5) {  //limit runtime to 5 secs
            workSeconds = 5;
            runSeconds = workSeconds;
        }
        runMinutes = workSeconds / 60;
        runSecondsPart = workSeconds - 60 * runMinutes;
        if (runSecondsPart < 10) {
            secsText.setText("0" + String.valueOf(runSecondsPart));
        } else
            secsText.setText(String.valueOf(runSecondsPart));
        if (runMinutes < 10) {
            minsText.setText("0" + String.valueOf(runMinutes));
        } else {
            minsText.setText(String.valueOf(runMinutes));
        }
    }

    /**
     * Movement alerts are turned off when the device has no accelerometer, whatever the preference
     * says; an empty sensitivity means 5. The threshold is compared with accelerometer values,
     * which are in m/s².
     */
    public void loadAlertSettings() {
        if (accelerometer == null) {
            alertEnabled = false;
        } else {
            final Context context = getApplicationContext();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            alertEnabled = settings.getBoolean("alert_ring", false);
            if (alertEnabled) {
                String sensitivityString = settings.getString("movement_sensitivity", "5");
                if (sensitivityString.length() == 0) {
                    movementThreshold = 5;
                } else {
                    movementThreshold = Float.parseFloat(sensitivityString);
                }
            }
        }
    }

    /**
     * Runs on every onResume, so changes made in Settings apply when the user comes back.
     * runSeconds must already be loaded, since burst mode is checked against it.
     */
    public void loadPreferences() {
        final Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        dimScreen = settings.getBoolean("dim_screen", false);
        timeOfDayEnabled = settings.getBoolean("time_of_day_option", false);

        keepAliveNotify = settings.getBoolean("keep_alive_notify", false);

        roundTime = settings.getBoolean("round_time", false);
        playSounds = settings.getBoolean("play_sounds", true);
        muteShutterSound = settings.getBoolean("muteShutterSound", false);
        jpegQuality = Integer.parseInt(settings.getString("jpeg_compression", "100"));

        dirByDay = settings.getBoolean("dir_by_day", false);
        // In a single folder files need the full date in their names, so expandFileName is forced
        // on when day folders are off.
        if (dirByDay)
            expandFileName = settings.getBoolean("expand_file_name", false);
        else
            expandFileName = true;

        burstMode = settings.getBoolean("burst_mode", false);

        // Burst mode is turned off for intervals under 60 seconds and for intervals shorter than
        // gap times count. Example: gap 3.0 and count 5 need at least 15 seconds, so here the
        // 60-second rule is the one that applies.
        if (burstMode && runSeconds < 60) {
            showFinishDialog("Caution :  Burst mode anomaly", "CAUTION: Burst mode will NOT be activated if interval less than 60 seconds", AlertDialog.THEME_HOLO_LIGHT, false);
            burstMode = false;
        }

        if (burstMode) {
            burstCount = Integer.parseInt(settings.getString("burst_mode_number", "5"));
            try {
                burstGapSeconds = Double.parseDouble(settings.getString("burst_mode_gap", "3.0"));
            } catch (Exception e) {
                burstGapSeconds = 3.0;
            }
            if (burstGapSeconds == 0)
                burstGapSeconds = 3.0;
            if (runSeconds < (burstGapSeconds * burstCount)) {
                Toast myToast = Toast.makeText(this, "CAUTION: Burst mode will NOT be activated if interval less than 5 times burst gap", Toast.LENGTH_LONG);
                myToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                myToast.show();
                burstMode = false;
            }
            recordBattery = settings.getBoolean("recordBatteryLevel", false);
        }
        updateBurstLabel();
    }

    /**
     * Builds device, app and settings data plus the start/stop history, and after confirmation
     * hands it to sendEmail as the message body under a space left for the user's text.
     */
    public void sendQuery() {
        String mydata = buildDiagnosticInfo();
        mydata += "\n\n" + buildOtherSettings();

        final String theData = mydata;
        final String appName = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.app_pro_free);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialog.setTitle(getResources().getString(R.string.haveaquery));
        alertDialog.setMessage(getResources().getString(R.string.queryinfo));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                sendEmail(appName + " " + getResources().getString(R.string.querysubject), "\n\n\n________________________\n" + getResources().getString(R.string.writeabove) + "\n\n" + theData);
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }

    /**
     * Ignored while running. A minute step from the 5-second minimum goes to 60 and not 65, so the
     * interval can reach exactly one minute.
     */
    public void increaseRunTime() {
        if (running) {  // make non editable
        } else {
            long timePlaceChange = 1;
            if (timeUnit == 0) {
                timePlaceChange = 60;
                if (runSeconds == 5)
                    runSeconds = 0;
            }
            runSeconds = runSeconds + timePlaceChange;
            showRunTime(runSeconds);
        }
    }

    /**
     * Shows a dialog with a NumberPicker from minval to maxval. Each change is widened by maxjump
     * - 1 in the same direction: with maxjump 3, moving from 6 to 7 lands on 9; every caller here
     * passes 1, so steps stay single. Ok writes the value to the matching button and saves it.
     */
    public void showNumberPicker(final int pid, String ptitle, String psuffix, int presetValue, final int maxval, final int minval, final int maxjump) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        View customView = getLayoutInflater().inflate(R.layout.np_dialog, null);
        alert.setTitle(ptitle);

        alert.setMessage(psuffix);
        alert.setView(customView);
        final NumberPicker numPicker = (NumberPicker) customView.findViewById(R.id.dialog_number_picker);
        numPicker.setMaxValue(maxval);
        numPicker.setMinValue(minval);
        numPicker.setValue(presetValue);
        numPicker.setWrapSelectorWheel(false);
        numPicker.setOnLongPressUpdateInterval(20);
        numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal > oldVal) {
                    picker.setValue(newVal + (maxjump - 1));

                } else if (newVal < oldVal) {
                    picker.setValue(newVal - (maxjump - 1));
                }

            }
        });
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                setHourText(pid, "" + numPicker.getValue());
                saveHourSetting(pid, "" + numPicker.getValue());
                dialog.dismiss();
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        alert.create().show();
    }

    /**
     * Plays at the current music volume fraction on both channels. SoundPool repeats a sound
     * loopCount more times, so the stop sound with loopCount 2 plays three times.
     */
    public void playSound(int soundID, int loopCount) {
        float volPercentage = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundIds[soundID], volPercentage, volPercentage, 1, loopCount, 1);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Leaving by Back releases the camera, cancels the start countdown and silences the alert
     * before the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (startTimer != null)
            startTimer.cancel();
        alarmSoundActive = false;
        super.onBackPressed();
    }

    /**
     * Any checkbox change, including the limit and portrait boxes, refreshes the mode summary and
     * the limit field's visibility.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateBurstLabel();
    }


    /**
     * The hour and delay pickers are blocked while running, the time buttons set timeUnit and
     * step, and Start/Stop toggles the run.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_hrs_of_day_fm:
                if (running) {
                    // not editable while running
                } else {
                    String title = getString(R.string.tv_hrs_of_day_fm_title);
                    String suffix = getString(R.string.tv_hrs_of_day_fm_summary);
                    showNumberPicker(1, title, suffix, Integer.parseInt(hrsFromButton.getText().toString()), 24, 0, 1);
                }
                break;
            case R.id.tv_hrs_of_day_to:
                if (running) {
                    // not editable while running
                } else {
                    String title = getString(R.string.tv_hrs_of_day_to_title);
                    String suffix = getString(R.string.tv_hrs_of_day_to_summary);
                    showNumberPicker(2, title, suffix, Integer.parseInt(hrsToButton.getText().toString()), 24, 0, 1);
                }
                break;
            case R.id.delay_hrs:
                if (running) {
                    // not editable while running
                } else {
                    String title = getString(R.string.delay_hrs_title);
                    String suffix = getString(R.string.delay_hrs_summary);
                    showNumberPicker(0, title, suffix, Integer.parseInt(delayHrsButton.getText().toString()), 24, 0, 1);
                }
                break;
            case R.id.run_secs_up:
                timeUnit = 1;
                increaseRunTime();
                break;
            case R.id.run_secs_down:
                timeUnit = 1;
                decrementRunTime();
                break;
            case R.id.run_mins_up:
                timeUnit = 0;
                increaseRunTime();
                break;
            case R.id.run_mins_down:
                timeUnit = 0;
                decrementRunTime();
                break;
            case R.id.my_settings:
                Intent dispPref = new Intent(getBaseContext(), PreferenceSelect.class);
                dispPref.putExtra("cameraId", cameraId);
                startActivity(dispPref);
                break;
            case R.id.have_query:
                sendQuery();
                break;
            case R.id.share:
                shareApp();
                break;
            case R.id.startimg:
                if (!running) {
                    // On Android S and later the run needs exact-alarm permission before anything
                    // is started, because the shot chain uses setAlarmClock.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!canScheduleAlarms()) {
                            showExactAlarmDialog("Grant Permission to Continue", "Please grant ALARM permission to continue.", AlertDialog.THEME_HOLO_LIGHT);

                            break;
                        }
                    }
                    logStartStop("Started: ");
                    if (timeOfDayEnabled)
                        if (!isTimeRangeValid()) {
                            showFinishDialog(getString(R.string.invalid_timeofday_title), getString(R.string.invalid_timeofday_summary), AlertDialog.THEME_HOLO_LIGHT, false);
                            break;
                        }
                    btnStart.setImageResource(R.drawable.stopimg);
                    running = true;
                    runStartMillis = System.currentTimeMillis();

                    if (playSounds)
                        playSound(1, 0);
                    // The music volume is saved here, before any shot mutes it, so stopRun and
                    // PhotoSaver can restore it.
                    savedStreamVolume = audioService.getStreamVolume(AudioManager.STREAM_MUSIC);
                    notReadyCount = 0;
                    setControlsForRun(true);
                    savePrefs();
                    // hasBaseline is cleared so the first movement event of this run only records
                    // a reading.
                    if (alertEnabled) {
                        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                        hasBaseline = false;
                    }
                    lastDay = new SimpleDateFormat("dd", Locale.US).format(new Date());
                    photoCount = 0;
                    sessionPhotoCount = 0;
                    updatePhotoCount(photoCount);
                    Toast.makeText(this, getString(R.string.leave_display_on), Toast.LENGTH_LONG).show();
                    awaitingFirstSnap = false;

                    Calendar myCal = Calendar.getInstance();
                    Boolean hasDelay = false;
                    if (timeOfDayEnabled) {
                        if (delayHrsButton.getText().toString().trim().length() > 0)
                            if (Integer.parseInt(delayHrsButton.getText().toString()) > 0)
                                hasDelay = true;
                    }
                    // Short intervals, a start delay, or a start outside the allowed hours go
                    // straight to the alarm chain, so the first photo comes one interval (or the
                    // delay) later. Otherwise a 30-second countdown shows on screen, takes the
                    // first photo and then starts the chain.
                    if (runSeconds < 60 || hasDelay || !isWithinTimeOfDay(myCal)) {
                        scheduleNextSnap(true);
                        setDimScreen(true);
                    } else {
                        startTimer = new CountDownTimer(30000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                long secondsLeft = millisUntilFinished / 1000;
                                String s = "First snap in " + secondsLeft + " secs...";
                                nextAlarmText.setText(s);
                            }

                            @Override
                            public void onFinish() {

                                startSnapping();
                                scheduleNextSnap(true);
                                setDimScreen(true);
                            }
                        };
                        startTimer.start();
                    }
                    // The keep-alive chain starts for every run; its receiver decides whether a
                    // notification is shown.
                    scheduleNotifyAlarm();
                } else {
                    stopRun();
                    showVersion(alertEnabled);
                    // Stopping plays the auto-stop sound three times, counts the run and logs it.
                    if (playSounds)
                        playSound(1, 2);
                    incrementStartCount();
                    logStartStop("Stopped: ");
                }
                break;
        }
    }

    /**
     * In the free edition the counter shows progress toward the cap, for example "12/99999".
     */
    public void updatePhotoCount(int photoCount) {
        if (appPrefix.equals("PSF"))
            runCountLabel.setText(String.valueOf(photoCount) + "/" + String.valueOf(freeLimit));
        else
            runCountLabel.setText(String.valueOf(photoCount));
    }


    /**
     * Notification channels exist only from API 26 (O); showNotification posts to channelId.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel;
            channel = new NotificationChannel(channelId, "Test Channel Name", importance);
            channel.setDescription("Channel Description");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Used only before Android Q: creates Pictures/<appPrefix> if needed and keeps it in masterDir
     * for PhotoSaver. Returns false, after a toast, when it cannot be made.
     */
    private Boolean ensureMasterDir() {
        masterDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appPrefix);
        boolean masterDirExists = masterDir.exists();

        if (!masterDirExists) {
            masterDirExists = masterDir.mkdirs();
        }
        if (!masterDirExists) {
            Toast.makeText(this, "Can't create Master directory to save image.", Toast.LENGTH_LONG).show();
        }
        return masterDirExists;
    }


    /**
     * Shows or hides the hour window and start-delay controls together, following the time-of-day
     * option.
     */
    private void setTimeOptionsVisible(boolean show) {
        if (show) {
            hrsOfDayText.setVisibility(View.VISIBLE);
            hrsFromButton.setVisibility(View.VISIBLE);
            hrsOfDayText2.setVisibility(View.VISIBLE);
            hrsToButton.setVisibility(View.VISIBLE);
            delayHrsButton.setVisibility(View.VISIBLE);
            delayHrsText.setVisibility(View.VISIBLE);

        } else {
            hrsOfDayText.setVisibility(View.GONE);
            hrsFromButton.setVisibility(View.GONE);
            hrsOfDayText2.setVisibility(View.GONE);
            hrsToButton.setVisibility(View.GONE);
            delayHrsButton.setVisibility(View.GONE);
            delayHrsText.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: views are bound before listeners and settings, brightness is captured before
     * any dimming, and the camera is set up now only if permissions are already granted; otherwise
     * onRequestPermissionsResult does it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps);
        final View mainLayout = findViewById(R.id.main_layout);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        bindViews();
        bindListeners();
        loadSettings();
        originalBrightness = getWindow().getAttributes().screenBrightness;

        initAudio();
        audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setTimeOptionsVisible(timeOfDayEnabled);
        showRunTime(runSeconds);
        updatePhotoCount(0);
        setControlsForRun(false);
        highlightColor = getResources().getColor(R.color.LightSteelBlue);
        createNotificationChannel();

        if (checkPermissions()) {
            initCamera();
        }
    }


    /**
     * Cancels both alarm chains, unregisters their receivers and stops timers and sensor, so no
     * broadcast or timer reaches the activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        alarmSoundActive = false;
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
        if (alarmReceiver != null) {
            this.unregisterReceiver(this.alarmReceiver);
        }
        if (notifyAlarmManager != null) {
            notifyAlarmManager.cancel(notifyIntent);
        }
        if (notifyReceiver != null) {
            this.unregisterReceiver(this.notifyReceiver);
        }
        if (keepAliveNotify)
            cancelNotification();
        if (camera != null) {
            camera.release();
        }
        if (startTimer != null)
            startTimer.cancel();
        if (burstTimer != null)
            burstTimer.cancel();
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        super.onDestroy();
    }


    /**
     * Any key press releases the camera and silences the alert; during a run the next shot reopens
     * the camera.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        alarmSoundActive = false;
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Starts the repeat chain for a held time button. Returning false leaves the long press
     * unconsumed, so a click still follows when the finger lifts.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.run_secs_down:
                decrementHeld = true;
                timeUnit = 1;
                handler.post(new RepeatTask());
                return false;
            case R.id.run_secs_up:
                incrementHeld = true;
                timeUnit = 1;
                handler.post(new RepeatTask());
                return false;
            case R.id.run_mins_down:
                decrementHeld = true;
                timeUnit = 0;
                handler.post(new RepeatTask());
                return false;
            case R.id.run_mins_up:
                incrementHeld = true;
                timeUnit = 0;
                handler.post(new RepeatTask());
                return false;
            default:
                return true;
        }
    }

    /**
     * The camera is released whenever the activity leaves the foreground; alarms keep firing and
     * each shot reopens it.
     */
    @Override
    protected void onPause() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }


    /**
     * Code 1 is the notification request: refusal turns keep-alive notifications off. Code 3 is
     * the camera and storage request: every result must be granted, otherwise the app closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // notifications enabled.
            } else {
                // notifications NOT enabled.
                showFinishDialog(getString(R.string.notificatinOff), getString(R.string.notifyOffMessage), AlertDialog.THEME_HOLO_LIGHT, false);
                keepAliveNotify = false;
            }
            return;
        }
        boolean res = true;
        if (requestCode == 3) {  //camera permission confirmation.
            Log.d("PS:Pro", "onRequestPermissionsResult. grantResults.length = " + String.valueOf(grantResults.length));
            for (int i = 0; i < grantResults.length; i++) {
                Log.d("PS:Pro", "onRequestPermissionsResult. grantResults[i] = " + String.valueOf(i) + ".  " + grantResults[i]);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    res = false;
                }
            }
            if (res) {
                initCamera();
            } else {
                showFinishDialog(getResources().getString(R.string.nocamera), getResources().getString(R.string.nocameramsg), AlertDialog.THEME_HOLO_LIGHT, true);
            }
        }
    }

    /**
     * Reloads alert and general preferences after Settings, and reads the screen timeout; a value
     * of 0 is taken as 60000 ms.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadAlertSettings();
        loadPreferences();
        setTimeOptionsVisible(timeOfDayEnabled);
        showVersion(alertEnabled);
        if (keepAliveNotify) {
            checkNotificationPermission();
        }
        try {
            screenOffTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            if (screenOffTimeout == 0)
                screenOffTimeout = 60000;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // runStartMillis is a Long that is set only when Start is pressed. The listener is
        // registered after that, and an event arriving earlier would throw on unboxing.
        if (System.currentTimeMillis() - runStartMillis < sensorDebounceMs)
            return;
        if (alarmSoundActive) {
            return;  //avoid flagging movement twice
        }
        // Events that arrive after the run has ended are ignored.
        if (!running) {
            return;
        }
        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];
        if (!hasBaseline) {
            lastX = currentX;
            lastY = currentY;
            lastZ = currentZ;
            hasBaseline = true;
        } else {
            // Compares each axis with the previous event, not with a fixed start point: with
            // threshold 5, x moving from 0.2 to 6.0 (change 5.8) trips the alert.
            float deltaX = Math.abs(lastX - currentX);
            float deltaY = Math.abs(lastY - currentY);
            float deltaZ = Math.abs(lastZ - currentZ);
            if (deltaX > movementThreshold || deltaY > movementThreshold || deltaZ > movementThreshold) {
                // On movement both alarm chains stop and the listener is removed, so the alert
                // fires once per run; running stays true until the user presses Stop.
                alarmManager.cancel(alarmIntent);
                notifyAlarmManager.cancel(notifyIntent);
                sensorManager.unregisterListener(this);
                startAlarmTone();
            }
            lastX = currentX;
            lastY = currentY;
            lastZ = currentZ;
        }
    }


    /**
     * Lifting a finger from any of the four time buttons ends the hold and resets the repeat
     * speed. Returning false lets click and long-click handling go on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            incrementHeld = false;
            decrementHeld = false;
            repeatDelay = baseDelay;
            ticks = 0;
        }

        return false;
    }

    /**
     * Sets the next keep-alive broadcast keepAliveIntervalSecs ahead with setAlarmClock, which
     * fires at the exact time even while the device idles.
     */
    public void scheduleNotifyAlarm() {
        Calendar myCal = Calendar.getInstance();
        myCal.add(Calendar.SECOND, keepAliveIntervalSecs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!canScheduleAlarms()) {
                showExactAlarmDialog("Grant Permission to Continue", "Please grant ALARM permission to continue.", AlertDialog.THEME_HOLO_LIGHT);

                return;
            }
        }
        AlarmManager.AlarmClockInfo myAlarmClockInfo = new AlarmManager.AlarmClockInfo(myCal.getTimeInMillis(), notifyIntent);
        notifyAlarmManager.setAlarmClock(myAlarmClockInfo, notifyIntent);
    }


    /**
     * Computes the next shot time and arms the shot alarm. On the first run with a start delay, it
     * adds the delay in hours instead of runSeconds: a delay of 2 means now plus 2 hours.
     * Intervals that are multiples of 900 seconds are rounded by alignToInterval when round_time
     * is on.
     */
    public void scheduleNextSnap(Boolean firstRun) {
        Calendar myCal = Calendar.getInstance();
        int delay = (int) runSeconds;
        boolean delayInHours = false;
        if (timeOfDayEnabled) {
            if (firstRun)
                if (delayHrsButton.getText().toString().trim().length() > 0)
                    if (Integer.parseInt(delayHrsButton.getText().toString()) > 0) {
                        delayInHours = true;
                        delay = Integer.parseInt(delayHrsButton.getText().toString());
                    }
        }
        int delayBy;
        if (delayInHours)
            delayBy = Calendar.HOUR;
        else
            delayBy = Calendar.SECOND;
        myCal.add(delayBy, delay);
        if (runSeconds % 900 == 0) {  //align with 15 mins
            if (roundTime)
                myCal = alignToInterval(myCal);
        }
        // The "h:mm:ss" pattern shows a 12-hour time without AM or PM.
        DateFormat formatter = new SimpleDateFormat("h:mm:ss", Locale.US);
        String alarmDisplay = "Next Photo at " + formatter.format(myCal.getTime());
        nextAlarmText.setText(alarmDisplay);
        // Outside the allowed hours, the text just set is replaced by the next allowed start hour;
        // the alarm is still armed.
        if (timeOfDayEnabled)
            isWithinTimeOfDay(myCal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!canScheduleAlarms()) {
                showExactAlarmDialog("Grant Permission to Continue", "Please grant ALARM permission to continue.", AlertDialog.THEME_HOLO_LIGHT);
                return;
            }
        }
        AlarmManager.AlarmClockInfo myAlarmClockInfo = new AlarmManager.AlarmClockInfo(myCal.getTimeInMillis(), alarmIntent);
        alarmManager.setAlarmClock(myAlarmClockInfo, alarmIntent);
    }

    /**
     * After confirmation, opens a share chooser with the app name as subject and a store link in
     * the text; errors while starting it are ignored.
     */
    public void shareApp() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialog.setTitle(getResources().getString(R.string.shareapp));
        alertDialog.setMessage(getResources().getString(R.string.shareappmsg));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    String shareSub = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.app_pro_free);
                    String shareBody = "\n" + getResources().getString(R.string.share) + "\n\n";
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=example.android.partysnap" + "\n\n");
                    startActivity(Intent.createChooser(sharingIntent, "Choose One"));
                } catch (Exception e) {
                }
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.create().show();
    }
}
