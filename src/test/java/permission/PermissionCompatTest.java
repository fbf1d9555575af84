/*
 * Checks PermissionCompat.checkSelfPermission under Robolectric against the shadow application's
 * grants. The first test grants only CAMERA, so any other permission must come back denied. It
 * also requires a null permission to throw NullPointerException with exactly that message. The
 * second test lowers the static Build.VERSION.SDK_INT to 32 and expects POST_NOTIFICATIONS to
 * follow whether the NotificationManager reports notifications enabled, not the grant list.
 */
package permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionCompatTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void answersForThisAppAndRefusesNull() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals(PackageManager.PERMISSION_GRANTED, PermissionCompat.checkSelfPermission(app, Manifest.permission.CAMERA));
    assertEquals(PackageManager.PERMISSION_DENIED, PermissionCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS));
    NullPointerException e = assertThrows(NullPointerException.class, () -> PermissionCompat.checkSelfPermission(app, null));
    assertEquals("permission must be non-null", e.getMessage());
  }

  @Test
  public void notificationsBelowApi33FollowWhetherEnabled() {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a static field shared by every test in this sandbox, so the old value is kept in
    // sdk and put back in finally. 32 is the last level before POST_NOTIFICATIONS became a runtime
    // permission at 33.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    try {
      NotificationManager manager = app.getSystemService(NotificationManager.class);
      shadowOf(manager).setNotificationsEnabled(true);
      // Nothing here grants POST_NOTIFICATIONS, so GRANTED can only come from the enabled flag.
      assertEquals(PackageManager.PERMISSION_GRANTED, PermissionCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS));
      shadowOf(manager).setNotificationsEnabled(false);
      assertEquals(PackageManager.PERMISSION_DENIED, PermissionCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
