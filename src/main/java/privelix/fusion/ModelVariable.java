package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/** Any Variable with a reference to the associated Model. */
abstract public class ModelVariable extends Variable {
  /** A name prefix for elements of this variable. */
  protected String name;
  /** Specifies first variable id in a range belonging to this Variable. */
  protected long  varid;

  protected class UNIQUE_IDENT {
    public UNIQUE_IDENT() {}
  }

  protected ModelVariable(Model _M,String _name,Set _shape,long _varid) {
    super(_M,_shape);
    this.name = _name;
    this.varid = _varid;
  }

  /**
   * Only one-dimensional variables can be sliced with a scalar range.
   */
  private final static Variable sliceRange(ModelVariable v,int i,int j) {
    if (v.shape.nd != 1)
      throw new DimensionError("Wrong size of slice");

    long[] tstrides = new long[1];
    tstrides[0] = 1;

    return new SliceVariable(v,v.shape.slice(i,j),i,tstrides);
  }
  /** 
   * Extract a row-slice of this variable.
   *
   * @param i Start index.
   * @param j End index.
   * @return A slice of the variable.
   */  
  @Override public Variable slice(int i,int j) {
    // Converts 1-based indexes to 0-based before slicing.
    return sliceRange(this,i-1,j-1);
  }
  
  /**
   * Row-major strides; the slice origin is the linear offset of the start key. Example: shape 2x5
   * with start {1,3} gives offset 8.
   */
  private final static Variable sliceArrays(ModelVariable v,int[] i,int[] j) {
    if ( i.length != j.length ) throw new LengthError("Mismatching array lengths");

    Set tshp = v.shape.slice(i,j); 

    long[] tstr = new long[v.shape.nd];
    tstr[v.shape.nd-1] = 1;
    for ( int k = v.shape.nd-1; k > 0; --k)
      tstr[k-1] = tstr[k] * v.shape.dim(k);

    long tptr = 0;
    for ( int k = 0; k < tstr.length; ++k ) tptr += tstr[k]*i[k];

    return new SliceVariable(v,tshp,tptr,tstr);
  }
  /** 
   * Extract a slice of this variable.
   *
   * @param i Start index (inclusive).
   * @param j Stop index (exclusive).
   * @return A slice of the variable.
   */
  @Override public Variable slice(int [] i,int [] j) { 
    // 1-based to 0-based; a null argument fails in the length check.
    int [] _i = null, _j = null; 
    if (i != null) {
      _i = new int[i.length]; 
      for (int _k = 0; _k < i.length; ++_k) _i[_k] = i[_k]-1;
    }
    if (j != null) {
      _j = new int[j.length]; 
      for (int _k = 0; _k < j.length; ++_k) _j[_k] = j[_k]-1;
    }
    return sliceArrays(this, _i, _j); 
  }

  
  @Override protected void elementName(long offset,StringBuffer sb) { 
    // Unnamed variables print as "_".
    if ( name == null ) sb.a("_");
    else                    sb.a(name);
    
    sb.a("[").a(shape.indexToString(offset)).a("]");
  }

  @Override public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.a("Variable(");
    if (name != null)
      sb.a("name='").a(name).a("'; ");
    sb.a("dimensions=").a(shape.dim(0));
    for (int i = 1, dims = shape.nd; i < dims; ++i)
      sb.a(",").a(shape.dim(i));
    sb.a("; size=").a(shape.size);
    sb.a(")");

    return sb.toString();
  }
}
