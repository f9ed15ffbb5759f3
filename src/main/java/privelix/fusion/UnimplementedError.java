package privelix.fusion;

/** Thrown for a case the library does not support. */
public class UnimplementedError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  /**
   * Built from a message only; no cause is chained.
   */
  public UnimplementedError(String msg) { super(msg); }
  
}
