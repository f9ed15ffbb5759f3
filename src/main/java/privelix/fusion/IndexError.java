package privelix.fusion;

/** Indicates that an index is invalid */
public class IndexError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  /**
   * Thrown for an invalid index or key. Its message is its text.
   */
  public IndexError(String msg) { super(msg); }
  
}
