package privelix.fusion;

/** An internal error that should not occur, such as a failing optimizer call. */
public class UnexpectedError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  /**
   * Built from a message only; no cause is chained.
   */
  public UnexpectedError(String msg) { super(msg); }
  
}
