/*
 * Base unchecked error of the package. toString returns only the stored message, not the class
 * name.
 */
package privelix.fusion;

public class FusionRuntimeException extends RuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public FusionRuntimeException(String msg) { super(msg); this.msg = msg; }
  public String toString() { 
	  return msg; 
  }
  
  private String msg;
}
