package util;

/** Helpers for checking the arguments a method is given. */
public abstract class Preconditions {

  /**
   * Throws NullPointerException with message when reference is null, and does nothing otherwise.
   */
  public static void assertNotNull(Object reference, String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }
  }
}
