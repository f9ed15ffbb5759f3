/*
 * Runtime error subclass that only passes its message on.
 */
package privelix.fusion;

public class IOError extends FusionRuntimeException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public IOError(String msg) { super(msg); }
  
}
