package privelix.fusion.Utils;

/**
 * Checked base of the library's checked exceptions (privelix.fusion.FusionException).
 */
public class FusionException extends Exception {
  /**
   * Extends Exception, so it is checked and throwing methods must declare it.
   */
  public FusionException(String msg) { super(msg); }
}
