/*
 * Describes a rectangular block of integer keys, each dimension running from start (inclusive) to
 * stop (exclusive), with row-major strides so the last dimension varies fastest. Constructors
 * compute the size through sumdims inside the super call and then fill start, stop and strides.
 * Slices take offsets relative to start and return an IntSet or NDSet with absolute bounds. The
 * name methods turn linear indices or keys into comma-separated text.
 */
package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

/** General nd-dimensional Set class. */
public class NDSet extends Set {
  private int     [] start, stop; 
  private long[] strides;

  protected class UNIQUE_IDENT {
    public UNIQUE_IDENT() {}
  }

  public NDSet(int[] _start, int[] _stop) {
    // As part of the super call, sumdims already rejects mismatched lengths or a stop below start
    // with SetDefinitionError.
    super(_start.length, sumdims(_start,_stop));

    if (_start.length!=_stop.length)
      throw new LengthError("Array lengths do not match.");
    for (int i=0;i<this.nd;++i)
      if (_stop[i]<_start[i])
        throw new SliceError("Indexes define a range with negative length.");

    this.start = Tools.arraycopy(_start);
    this.stop  = Tools.arraycopy(_stop);

    this.strides = new long[this.nd];

    // With start {1,0} and stop {3,4} the extents are 2 and 4, giving strides {4,1} and size 8.
    this.strides[this.nd-1] = 1;
    for (int i=this.nd-1; i>0; --i)
      this.strides[i-1] = this.strides[i] * (this.stop[i]-this.start[i]);
  }

  public NDSet(int[] _shape) {
    super(_shape.length, sumdims(_shape));

    this.start = Tools.makevector(0,_shape.length);
    this.stop  = new int [this.nd];
    this.strides = new long[this.nd];

    for (int i=0;i<this.nd;++i) this.stop[i] = _shape[i];

    this.strides[this.nd-1] = 1;
    for (int i=this.nd-1; i>0; --i)
      this.strides[i-1] = this.strides[i] * _shape[i];    
  }

  public NDSet(int _n, int _m) { 
    // The size is computed in long, so a large n*m does not overflow int.
    super(2, (long)_n*_m);
    this.start = Tools.makevector(0,2);
    this.stop  = new int[]{_n,_m};
    this.strides = new long[]{_m,1};
  }

  public NDSet(int _n, int _m, int _p) {
    super(3, _n*_m*_p);
    this.start   = new int[]{0,0,0};
    this.stop    = new int[]{_n,  _m,  _p};
    this.strides = new long[]{_m*_p,_p,1};
  }

  public long stride(int i) {
    return this.strides[i];
  }

  private static long sumdims(int[] _start,int[] _stop) {
    if (_start.length!=_stop.length) 
      throw new SetDefinitionError("invalid range arrays");

    long sum = 1;
    for (int i=0,len=_start.length; i<len; ++i) {
      if (_stop[i]<_start[i]) throw new SetDefinitionError("invalid range arrays");
      sum *= _stop[i]-_start[i];
    }

    return sum;
  }

  private static long sumdims(int[] _dims) {
    long tprod = 1;
    for (int i=0,len=_dims.length; i<len; ++i) {
      if (_dims[i]<0) throw new SetDefinitionError("invalid size definition");
      tprod *= _dims[i];
    }
    return tprod;
  }

  private int lookup(int dim, int idx) {
    if (dim<0 || dim>=this.nd || idx<this.start[dim] || idx>this.stop[dim])
      throw new IndexError("index out of bounds");
    else
      return idx-this.start[dim];
  }

  /**
   * Converts an absolute key in one dimension to its offset from start: start 5 and key 7 give 2;
   * the key must lie in [start, stop).
   */
  protected int linear_index_in_dim(int dim, int idx) {
    if (dim<0 || dim>=this.start.length) 
      throw new IndexError("dimension index out of bounds");
    if (idx<this.start[dim] || idx>=this.stop[dim])
      throw new IndexError("key out of bounds");
    return idx-this.start[dim];
   }

  /**
   * Integer-array and string keys are not supported by this set.
   */
  protected int linear_index_in_dim(int dim, int[] ids) 
  { throw new IndexError("invalid key type"); }

  protected int[] selectidxs(String[] names) 
  { throw new IndexError("invalid key type"); }

  @Override public Set slice(int i1,int i2) {
    if (this.nd!=1) throw new SliceError("Slice dimensions do not match set dimensions.");
    // i1 and i2 are offsets relative to start; with start 10, slice(2,5) returns IntSet(12,15).
    if (i1<0 || i2<i1 || i2>this.size)
      throw new SliceError("Slice dimensions do not match set dimensions.");
    int _i1 = this.start[0]+i1,
        _i2 = this.start[0]+i2;
    return new IntSet(_i1, _i2);
  }
 
  @Override public Set slice(int[] i1,int[] i2) {
    if (this.nd!=i1.length || this.nd!=i2.length)
      throw new SliceError("Slice dimensions do not match set dimensions.");
    // Each end offset is checked against its dimension's extent, then both offsets are shifted by
    // start so the new NDSet keeps absolute bounds.
    for (int i=0;i<this.nd;++i)
      if (i1[i]<0 || i2[i]<i1[i] || i2[i]+this.start[i]>this.stop[i])
        throw new SliceError("Slice is out of bounds.");

    int [] _i1 = new int[this.nd], _i2 = new int[this.nd];

    for (int i=0;i<this.nd; ++i) {
      _i1[i] = this.start[i] + i1[i];
      _i2[i] = this.start[i] + i2[i];  
    }
    return new NDSet(_i1,_i2);
  }

  @Override public int dim(int d) {
    // Dimensions past nd report extent 1, so callers can treat the set as having trailing unit
    // dimensions.
    if (d >= this.stop.length) return 1;
    else return this.stop[d] - this.start[d];
  }

  public String getname(long idx) {
    // For one dimension, the name is the absolute index.
    if (this.nd==1) {
      StringBuffer sb = new StringBuffer();
      sb.a(idx+this.start[0]);
      return sb.toString();      
    } else
      return getname(this.idxtokey(idx));
  }

  public String getname(int[] idx) {
    if (this.nd!=idx.length)
      throw new DimensionError("Key dimensions do not match set dimensions.");
    // The key holds offsets from start; each is range-checked and printed as an absolute value, so
    // start {1,0} and key {0,3} give "1,3".
    for (int i=0,len=this.nd; i<len; ++i)
      if (idx[i]<0 || idx[i] >= this.stop[i]-this.start[i])
        throw new IndexError("Key dimensions do not match set dimensions.");

    StringBuffer sb = new StringBuffer();
    sb.a(idx[0]+this.start[0]);

    for (int i=1; i<this.nd; ++i) {
      sb.a(",");
      sb.a(idx[i]+this.start[i]);
    }

    return sb.toString();
  }

  @Override public String indexToString(long idx) {
    StringBuffer sb = new StringBuffer();
    // Unlike getname, the key components from idxtokey are printed without adding start.
    int [] key = idxtokey(idx);
    sb.a(key[0]);
    for (int i=1; i<key.length; ++i)
      sb.a(",").a(key[i]);
    return sb.toString();
  }

}
