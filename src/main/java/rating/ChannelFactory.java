package rating;

import android.app.NotificationChannel;

/** Makes the notification channels that the app registers; API 26 and later only. */
public abstract class ChannelFactory {

  /** Returns a new channel with the given id, user-visible name and importance. */
  public static NotificationChannel create(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
