/*
 * One-dimensional index range from first up to last, with size last-first and stride 1. getidx
 * turns a value into its zero-based position, slice cuts a subrange measured from first, and names
 * are the index as text.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

/** Specifies a rectangular set of integers with 0-based indexes and a fixed stepsize of 1.
    
*/
public class IntSet extends BaseSet {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public IntSet(int first_,int last_) {
    super(last_-first_);
    this.first = first_;
    this.last  = last_;
  }
  
  public IntSet(int last_) {
    super(last_);
    this.first = 0;
    this.last  = last_;
  }
  
  public long stride(int i) { 
      return 1; 
  }

  public int getidx(int i) { 
    
      if (i >= first && i <= last)
          return i-first;
    
      throw new IndexError("Index out of bounds");
  }
  
  /**
   * Slice bounds are relative to first: IntSet(5,10).slice(1,3) gives IntSet(6,8) of size 2. i2
   * may equal the size, which reaches the end.
   */
  public Set slice(int i1,int i2) { 
    if (i1 >= 0 && i1 <= i2 && i2 <= (last-first))
      return new IntSet(first+i1,first+i2);
    throw new SliceError("Invalid slice specification");
  }
  
  @Override
  public Set slice(int[] i1, int[] i2) {
      // Only one-dimensional keys are accepted.
      if (i1.length == 1 && i2.length == 1)
          return slice(i1[0],i2[0]);
    throw new SliceError("Invalid slice specification");
  }

  public String getname(long i)    { return Tools.stringvalue(i); }
  public String getname(int[] key) { 
      if (key.length != 1)
          throw new IndexError("Invalid key specification");
      return Tools.stringvalue(key[0]); 
  }
  
  public String indexToString(long idx) {
    privelix.fusion.Utils.StringBuffer sb = new privelix.fusion.Utils.StringBuffer();
    
    return sb.a(idx).toString();
  }

  private int last;
  private int first;
}
