/*
 * Defines an abstract index shape: nd dimension extents, a total element count, and conversions
 * between a linear element index and a per-dimension key. Subclasses supply extents, strides,
 * names and slicing. The static make methods choose a string, integer, n-dimensional or product
 * subclass from their arguments.
 */
package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

abstract public class Set
{
  public int nd;
  protected int nd_p;
  protected long size;

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  // Constructor should be called from subclasses
  public Set(int nd_, long s)
  {
    this.nd = nd_;
    this.nd_p = nd_;
    this.size = s;
  }

  /**
   * Shapes match when the sizes agree and the extents pair up equally once extent-1 dimensions are
   * skipped on each side, so dims (1,3,4) and (3,1,4) compare equal.
   */
  public boolean compare(Set s)
  {
    if (size != s.size || realnd() != s.realnd())
      return false;
    int i = 0, j = 0;
    while (i < nd && j < s.nd)
    {
      if (dim(i) == 1)
      {
        i++;
        continue;
      }
      if (s.dim(j) == 1)
      {
        j++;
        continue;
      }
      if (dim(i) != s.dim(j))
        return false;
      i++;
      j++;
    }
    return true;
  }

  public long getSize()
  {
    return size;
  }

  /**
   * Counts extents above 1 but reports at least 1, so a (1,1) shape has one real dimension.
   */
  public int realnd()
  {
    if (nd == 1)
      return nd;
    int c = 0;
    for (int i = 0; i < nd; i++)
    {
      if (dim(i) > 1)
        c++;
    }
    if (c == 0) c++;
    return c;
  }

  static public Set make(String[] nn)
  {
    return new StringSet(nn);
  }

  static public Set make(int n)
  {
    return new IntSet(n);
  }

  static public Set make(int n, int d1)
  {
    return new NDSet(new int[] {n, d1});
  }

  static public Set make(int n, int d1, int d2)
  {
    return new NDSet(new int[] {n, d1, d2});
  }

  static public Set make(int[] dims)
  {
    return new NDSet(dims);
  }

  static public Set make(Set a, Set b)
  {
    return new ProductSet(new Set[] {a, b});
  }

  static public Set make(Set[] ss)
  {
    return new ProductSet(ss);
  }

  abstract public int dim(int i);
  abstract public long stride(int i);
  abstract public String getname(long i);
  abstract public String getname(int[] i);

  abstract public Set slice(int first, int last);
  abstract public Set slice(int[] first, int[] last);

  /**
   * Takes one coordinate per dimension by dividing by that dimension's stride and keeping the
   * remainder; with strides (3,1), index 5 gives key (1,2).
   */
  public int[] idxtokey(long idx)
  {
    int[] res = new int[nd_p];
    for (int i = 0; i < nd_p; ++i)
    {
      res[i] = (int)(idx / stride(i));
      idx = idx % stride(i);
    }
    return res;
  }

  /**
   * Combines the key in row-major order and never reads dim(0); with dims (2,3), key (1,2) gives
   * 1*3+2 = 5.
   */
  protected long linearidx(int[] key)
  {
    long i = key[0];
    for (int j = 1; j < key.length; ++j)
      i = i * dim(j) + key[j];
    return i;
  }

  protected long linearidx(int i, int j)
  {
    return (long)i * dim(1) + j;
  }

  protected long linearidx(int i, int j, int k)
  {
    return ((long)i * dim(1) + j) * dim(2) + k;
  }

  abstract public String indexToString(long i);

  public String toString()
  {
    StringBuffer sbuf = new StringBuffer();
    sbuf.a("Set(dimensions={");
    sbuf.a(dim(0));
    for (int j = 1; j < nd; j++)
      sbuf.a(",").a(dim(j));
    sbuf.a("})");
    return sbuf.toString();
  }
}
