package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera: a Robolectric shadow of android.hardware.Camera that adds
 * what Robolectric's own ShadowCamera lacks. Like a device, it answers on the main looper: the
 * four-callback takePicture with a JPEG of one solid colour, encoded here at the picture size set
 * in the camera's parameters, and autoFocus with focusSucceeds, which a test may clear, as when
 * nothing in view can be focused. A released camera answers nothing.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
  @RealObject private Camera camera;

  public static boolean focusSucceeds = true;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Implementation
  protected void autoFocus(final Camera.AutoFocusCallback callback) {
    mainHandler.post(() -> {
      if (!isReleased()) {
        callback.onAutoFocus(focusSucceeds, camera);
      }
    });
  }

  @Implementation
  protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
      Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
    // Shutter, raw and postview callbacks are ignored here, whereas Android's camera calls the
    // shutter callback at capture and the raw one when raw data is ready, each when non-null.
    Camera.Size size = getParameters().getPictureSize();
    Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.GRAY);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
    final byte[] bytes = out.toByteArray();
    mainHandler.post(() -> {
      if (!isReleased() && jpeg != null) {
        jpeg.onPictureTaken(bytes, camera);
      }
    });
  }
}
