/*
 * Answers whether this process holds a permission, as PackageManager.PERMISSION_GRANTED or
 * PERMISSION_DENIED. Before Android T the notification permission is answered from whether the
 * app's notifications are enabled, and any other permission goes to Context.checkPermission.
 */
package permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.util.Preconditions;

import sdk.SdkLevel;

/** A version-independent helper for checking permissions. */
public abstract class PermissionCompat {
  private static final Object sLock = new Object();
  private static final Object sBackupLock = new Object();

  public static int checkSelfPermission(Context context, String permission) {
    Preconditions.checkNotNull(permission, "permission must be non-null");

    // Before T, POST_NOTIFICATIONS is answered by whether notifications are enabled.
    if (!SdkLevel.isAtLeastT()
        && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
      return NotificationManagerCompat.from(context).areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }

    // Passing this process's own pid and uid makes the result describe the app itself, not a
    // caller on another process.
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
