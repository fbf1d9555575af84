package rating;

/** Called just before a notification channel is made. */
public abstract class ChannelSetup {

  /**
   * Nothing has to be in place before ChannelFactory.create: a channel needs only its id, name
   * and importance, which its caller passes there.
   */
  public static void prepare() {
  }
}
