package privelix.fusion;

/** Indicates an invalid domain specification */
public class DomainError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  /**
   * Thrown when a domain specification is invalid, for example lo above up.
   */
  public DomainError(String msg) { super(msg); }
  
}
