package privelix.fusion;

/** Illegal parameter setting.
 */
@SuppressWarnings("serial")
public class ParameterError extends FusionRuntimeException
{
  /** The constructor.
      @param s   Message to be included in the exception.
  */
  public ParameterError(String s)
  { super(s); }

  /**
   * Marker type with no members; nothing in this class reads it.
   */
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }
}
