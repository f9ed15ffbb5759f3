/*
 * Runtime error for mismatched lengths or dimensions, as thrown by Domain.inRange.
 */
package privelix.fusion;

/** Indicates mismatching lengths or dimensions */
public class LengthError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public LengthError(String msg) { super(msg); }
  
}
