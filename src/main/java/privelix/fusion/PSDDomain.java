package privelix.fusion;

/**
   Positive semi-definite domain of a given shape.
*/
public class PSDDomain
{
  /**
   * A null shape is not handled here; no size check is made at construction.
   */
  protected Set shape;
  protected PSDKey key;

  /**
   * Used internally.
   */
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  protected PSDDomain(PSDKey key, Set shape)
  {
    this.shape = shape;
    this.key = key;
  }
}
