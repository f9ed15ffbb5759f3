package privelix.fusion;

/** A one-dimensional Set with size elements. */
public abstract class BaseSet extends Set {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  public BaseSet(long size) {
    super(1, size);
  }

  /**
   * Dimensions past the first report extent 1, as in NDSet.
   */
  public int dim(int i) {
    // Extent 1 past the first dimension keeps the product of the extents equal to size.
    return (i == 0) ? (int)size : 1;
  }
}
