/*
 * Runtime error for invalid expressions; it passes only its message upward.
 */
package privelix.fusion;

/** Indicates an invalid expression specification */
public class ExpressionError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public ExpressionError(String msg) { super(msg); }
  
}
