package privelix.fusion;

/** Indicates inconsistent sparse arrays (pointers, subscripts and values). */
public class SparseFormatError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  /**
   * Raised, for instance, when the last row pointer differs from the number of subscripts or rows.
   */
  public SparseFormatError(String msg) { super(msg); }
  
}
