/*
 * Exception whose message is also kept in a field, so toString returns the bare message without a
 * class name.
 */
package privelix.fusion;

public class FusionException extends privelix.fusion.Utils.FusionException {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public FusionException(String msg) { super(msg); this.msg = msg; }
  public String toString() { return msg; }
  
  private String msg;
}
