package privelix.fusion;

/** Illegal parameter range.
 */
@SuppressWarnings("serial")
public class RangeError extends FusionRuntimeException
{
  /** The constructor.
      @param s   Message to be included in the exception.
  */
  public RangeError(String s)
  { super(s); }

  /**
   * Marker type with no members; nothing in this class reads it.
   */
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

}
