/*
 * Runtime error for a bad slice; the default message says the range is invalid.
 */
package privelix.fusion;

public class SliceError extends FusionRuntimeException
{
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  public SliceError(String msg) { super(msg); }
  public SliceError()           { super("Invalid slice range"); }
}
