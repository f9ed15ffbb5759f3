package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** A one-dimensional Set whose elements are named by strings. */
public class StringSet extends IntSet {
  private String[] names;

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  public StringSet(String[] names_) {
    super(names_.length);
    names = Tools.arraycopy(names_);
  }

  /**
   * The slice keeps the names of elements i1..i2-1.
   */
  public Set slice(int i1, int i2) {
    // i1 == i2 is accepted and gives a set with no names; i2 may equal the length.
    if (i1 >= 0 && i1 <= i2 && i2 <= names.length)
      return new StringSet(java.util.Arrays.copyOfRange(names, i1, i2));
    throw new SliceError("Invalid slice specification");
  }

  public String getname(long i)    { return names[(int)i]; }
  /**
   * The set has one dimension, so only a key of length one is valid.
   */
  public String getname(int[] key) {
    if (key.length != 1)
      throw new IndexError("Invalid key specification");
    return names[key[0]];
  }

  public String indexToString(long idx) { return names[(int)idx]; }
}
