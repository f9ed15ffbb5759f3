/*
 * Unchecked error carrying a message, outside the FusionRuntimeException family.
 */
package privelix.fusion;

public class FatalError extends RuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public FatalError(String msg) { super(msg); }
  
}
