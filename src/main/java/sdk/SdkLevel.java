package sdk;

import android.os.Build;
import android.os.ext.SdkExtensions;

import java.util.Locale;

/**
 * Helper for feature detection across Android SDK levels.
 */
public abstract class SdkLevel {

  // SDK extension versions; 0 before R.
  public static final int R_EXTENSION_VERSION =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ExtensionVersions.R : 0;
  /**
   * Reading a field of ExtensionVersions initializes that class, so the R guard keeps
   * SdkExtensions untouched on builds older than R.
   */
  public static final int S_EXTENSION_VERSION =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ExtensionVersions.S : 0;
  public static final int T_EXTENSION_VERSION =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ExtensionVersions.T : 0;
  public static final int SDK_EXTENSION_VERSION =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ExtensionVersions.SDK : 0;

  /**
   * Determines whether constraintCodename &le; currentBuildCodename.
   *
   * @param constraintCodename The codename to compare against.
   * @param currentBuildCodename The current build's Build.VERSION.CODENAME; "REL" always
   *     yields false.
   */
  protected static boolean isCodenameAtLeast(String constraintCodename, String currentBuildCodename) {
    // Release builds report "REL", so only preview builds can pass the codename test.
    if ("REL".equals(currentBuildCodename)) {
      return false;
    } else {
      // Case-insensitive lexicographic comparison; e.g. "UPSIDEDOWNCAKE" against "Tiramisu"
      // compares 'U' with 'T', so the result is true.
      return currentBuildCodename
          .toUpperCase(Locale.ROOT)
          .compareTo(constraintCodename.toUpperCase(Locale.ROOT)) >= 0;
    }
  }

  /**
   * Determine whether this build of Android is at least API level 33, also known as Tiramisu.
   *
   * @return true if this build has API level 33 features; false otherwise.
   */
  public static boolean isAtLeastT() {
    // An SDK 32 build whose preview codename is Tiramisu or later also counts as T.
    return Build.VERSION.SDK_INT >= 33
        || (Build.VERSION.SDK_INT >= 32
            && isCodenameAtLeast("Tiramisu", Build.VERSION.CODENAME));
  }

  /**
   * Its static initializers run only on first field access, which the guards above allow only on R
   * and later.
   */
  private abstract static class ExtensionVersions {
    final static int R = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    final static int S = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    final static int T = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU);
    final static int SDK = SdkExtensions.getExtensionVersion(1000000);
  }
}
