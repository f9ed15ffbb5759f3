/*
 * Marker type with no state, returned by Domain.isInteger and creatable only within the package or
 * its subclasses.
 */
package privelix.fusion;

public class IntegerDomain {

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  protected IntegerDomain() {}
}
