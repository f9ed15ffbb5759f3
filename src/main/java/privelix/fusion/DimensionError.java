/*
 * Signals disagreeing shapes or dimensions, passing its message to FusionRuntimeException.
 */
package privelix.fusion;

/** Indicates mismatching dimensions or shapes. */
public class DimensionError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public DimensionError(String msg) { super(msg); }
  
}
