/*
 * Stacks several variables into one variable along dimension stackdim, like concatenating arrays
 * along one axis. Only members of nonzero size are kept, in their given order, and varsb holds
 * their cumulative start offsets along that axis. Every per-element operation (level and dual
 * reads, instantiation, naming) follows the same path: split a flat index into a key, scan varsb
 * for the member whose range holds the stacked coordinate, shift that coordinate to the member's
 * own origin, and delegate. The public slice methods subtract one from each bound, and the private
 * helpers add it back before calling a member's public slice.
 */
package privelix.fusion;

public class CompoundVariable extends Variable {
  private Variable []vars;
  // varsb[i] = size of all variables before i, varsb[vars.length] = total size
  private int []    varsb;
  /**
   * Axis along which members are concatenated; varsb offsets and every member lookup use only this
   * coordinate of a key.
   */
  private int       stackdim;
  
  protected class UNIQUE_IDENT {
    public UNIQUE_IDENT() {}
  }
  
  /**
   * The superclass receives the model of vars_[0] and the stacked shape. If shapes disagree,
   * compute_shape throws DimensionError before any field here is assigned.
   */
  protected CompoundVariable( Variable []vars_, int stackdim ) {
    super(
        CompoundVariable.model_from_var(vars_),
        CompoundVariable.compute_shape(vars_,stackdim)
      );
    // Only the count of nonempty members is built here; numvar is not stored.
    int numvar = 0;
    for (int i = 0; i < vars_.length; ++i)
    if (vars_[i].shape.size > 0) {
      numvar += 1;
    }
    // vars and varsb are sized by the nonempty count, so the final varsb entry is the total
    // stacked extent and serves as the stop value for every lookup scan.
    vars = new Variable [numvar];
    varsb = new int[numvar+1];
    varsb[0] = 0;
    
    this.stackdim = stackdim;
    int nv = 0;
    for (int i = 0; i < vars_.length; ++i) if (vars_[i].shape.size > 0) {
      vars[nv] = vars_[i];
      // A member of size one contributes exactly 1 to the offsets; any larger member contributes
      // its extent along stackdim.
      if (vars_[i].shape.size == 1)
        varsb[nv+1] = varsb[nv] + 1;
      else
        varsb[nv+1] = varsb[nv] + vars_[i].shape.dim(stackdim);
      nv = nv + 1;
    }
  } 
  
  private static Model model_from_var(Variable[]vars) {
    return vars[0].model;
  }
  
  /**
   * All nonempty members must have the same number of dimensions and equal extents on every axis
   * except dim; their extents on dim are summed. Example: shapes (2,3) and (4,3) stacked on dim 0
   * give (6,3). Empty members are skipped, but the reference shape always comes from vars[0].
   */
  private static Set compute_shape(Variable[]vars,int dim) {
    Set refshape = vars[0].shape;
    // Despite its name, this local accumulates the summed extent, not an axis number.
    int stackdim = 0;
    for(Variable v : vars) if (v.shape.size > 0) {
      if (v.shape.nd != refshape.nd)
        throw new DimensionError("Mismatching variable shape");
      
      for (int d = 0; d < refshape.nd; ++d)
        if (d != dim && refshape.dim(d) != v.shape.dim(d))
          throw new DimensionError("Mismatching variable shape");
      
      stackdim = stackdim + v.shape.dim(dim);
    }
    
    // One-dimensional results are returned as an IntSet, all others as an NDSet with the summed
    // extent placed at dim.
    if (refshape.nd == 1)
      return new IntSet(stackdim);
    else {
      int [] shape = new int[refshape.nd];
      for (int i = 0; i < refshape.nd; ++i)
        shape[i] = refshape.dim(i);
      shape[dim] = stackdim;
      return new NDSet(shape);
    }
  }
  
  /**
   * Works on a 0-based half-open range [first,last) of a one-dimensional compound, so first ==
   * last is legal and yields an empty SliceVariable.
   */
  private static Variable sliceRange(CompoundVariable v,int first,int last) {
    if (v.shape.nd != 1)
      throw new SliceError("Slice has wrong number of dimensions");
    if (first > last)
      throw new SliceError("Invalid slice range");
    if (first < 0 || last > v.shape.dim(0))
      throw new SliceError("Slice index is out of bounds");
    
    if (first == last)
      return new SliceVariable(v,new IntSet(0),0,new long[] {0});
    
    int firstvari = 0, lastvari = 0;
    while (first >= v.varsb[firstvari+1]) ++firstvari;
    int firstvarj = first - v.varsb[firstvari]; 
    while (last > v.varsb[lastvari+1]) ++lastvari;
    int lastvarj  = last - v.varsb[lastvari]; 
    
    if (firstvari == lastvari) {
      return CompoundVariable.sliceVar(v.vars[firstvari], firstvarj, lastvarj);
    }
    else {
      // Across several members, the first is trimmed only if the range starts inside it, the last
      // only if the range ends before its end, and those in between are taken whole; the pieces
      // are re-stacked on axis 0.
      Variable[] slicevars = new Variable[ lastvari-firstvari+1 ];
      if (firstvarj > 0) 
        slicevars[0] = CompoundVariable.sliceVar(v.vars[firstvari], firstvarj, v.vars[firstvari].shape.dim(0));
      else
        slicevars[0] = v.vars[firstvari];
      
      if (lastvarj < v.vars[lastvari].shape.dim(0))
        slicevars[slicevars.length-1] = CompoundVariable.sliceVar(v.vars[lastvari], 0, lastvarj);
      else
        slicevars[slicevars.length-1] = v.vars[lastvari];
      
      for (int i = 1; i < slicevars.length-1; ++i)
        slicevars[i] = v.vars[firstvari+i];
      
      return new CompoundVariable(slicevars,0);
    }
  }

  @Override
  public Variable slice(int first, int last) {
    return CompoundVariable.sliceRange(this, first-1, last-1);
  }

  private static Variable sliceArrays(CompoundVariable v,int[] first,int[] last) {
    if (first.length != last.length)
      throw new LengthError("Mismatching array lengths");
    
    if (first.length != v.shape.nd)
      throw new SliceError("Slice has wrong number of dimensions");
    
    for (int i = 0; i < first.length; ++i) {
      if (first[i] < 0 || first[i] > last[i] || last[i] > v.shape.dim(i))
        throw new SliceError("Slice index is out of bounds");
    }
    
    // If any dimension has first >= last, the result is a zero-size slice whose empty extents are
    // set to 0.
    boolean anyempty = false;
    for (int i = 0; i < first.length; ++i) {
      if (first[i] >= last[i]) anyempty = true;
    }
    if (anyempty) {
      int[] dims = new int[first.length];
      for (int i = 0; i < dims.length; ++i)
        if (first[i] < last[i])
          dims[i] = last[i] - first[i];
        else
          dims[i] = 0;

      return new SliceVariable(v,new NDSet(dims),0,new long[dims.length]);
    }
    
    // A one-dimensional slice is sent back through the public slice and so reaches sliceRange,
    // because sliceCompound adds one to each bound first.
    if (first.length == 1) {
      return CompoundVariable.sliceCompound(v, first[0], last[0]);
    }
    
    int[] firstcp = new int[v.shape.nd];
    int[] lastcp = new int[v.shape.nd];
    
    int firstvari = 0, lastvari = 0;
    while (first[v.stackdim] >= v.varsb[firstvari+1]) ++firstvari;
    int firstvarj = first[v.stackdim] - v.varsb[firstvari]; 
    while (last[v.stackdim] > v.varsb[lastvari+1]) ++lastvari;
    int lastvarj  = last[v.stackdim] - v.varsb[lastvari]; 
    
    for (int i = 0; i < firstcp.length; ++i) {
      firstcp[i] = first[i];
      lastcp[i]  = last[i];
    }
     
    if (firstvari == lastvari) {    
      firstcp[v.stackdim] = firstvarj;
      lastcp [v.stackdim] = lastvarj;
      return CompoundVariable.sliceVarArrays(v.vars[firstvari], firstcp, lastcp);
    }
    else {
      // Unlike sliceRange, every piece here is sliced, even when it is covered whole along
      // stackdim, because the other axes may still be narrowed. firstcp and lastcp are reused, so
      // each piece resets its stackdim entries before its call.
      Variable[] slicevars = new Variable[ lastvari-firstvari+1 ];

      firstcp[v.stackdim] = firstvarj;
      lastcp[v.stackdim]  = v.vars[firstvari].shape.dim(v.stackdim);
      slicevars[0] = CompoundVariable.sliceVarArrays(v.vars[firstvari], firstcp, lastcp);
      
      firstcp[v.stackdim] = 0;
      lastcp[v.stackdim]  = lastvarj;
      slicevars[slicevars.length-1] = CompoundVariable.sliceVarArrays(v.vars[lastvari], firstcp, lastcp);
      
      for (int i = 1; i < slicevars.length-1; ++i) {
        firstcp[v.stackdim] = 0;
        lastcp[v.stackdim]  = v.vars[firstvari+i].shape.dim(v.stackdim);
        slicevars[i] = CompoundVariable.sliceVarArrays(v.vars[firstvari+i], firstcp, lastcp);
      }
      
      return new CompoundVariable(slicevars,v.stackdim);
    }
  }
  
  @Override
  public Variable slice(int [] first, int [] last) {
    int[] first_ = null;
    // A null bound array is passed on as null, and the non-null arrays are shifted down by one.
    if (first != null )
    {
       first_ = new int[first.length]; 
       for (int i = 0; i < first.length; ++i)
         first_[i] = first[i] - 1;
    }
    
    int[] last_ = null;
    if (last != null )
    {
      last_  = new int[last.length];
      for (int i = 0; i < last.length; ++i)
        last_ [i] = last[i]  - 1;
    }
    
    return CompoundVariable.sliceArrays(this, first_, last_ );
  }
  
  @Override
  public Expression asExpr() {
    // Expression with one entry per element, each referring to the element at the same position
    // with coefficient 1, over this variable's shape.
    long[] ptrb = privelix.fusion.Utils.Tools.range(0,shape.size+1);
    long[] subj = privelix.fusion.Utils.Tools.range(0,shape.size);
    double[] val = privelix.fusion.Utils.Tools.ones((int) shape.size);
    return new Expr(ptrb,this,subj,val,null,shape,null,1);
  }

  @Override
  protected void level_values(long[] idxs, int destIdx, double[] buf)
      throws SolutionError {
    // subi and key1 are reused for every element; key1 is fully overwritten each time, and subi
    // carries one member-local index per delegated call.
    long [] subi = new long[1];
    int [] key1  = new int[shape.nd];
    
    for (int i = 0, n = idxs.length; i < n; ++i) {
      long idx_i = idxs[i];
      // Splits the flat index into a key using the shape's strides. The stacked coordinate then
      // selects and is rebased to a member, whose own linearidx turns the key back into a flat
      // index within that member.
      for (int j = 0; j < shape.nd; ++j) {
        key1[j] = (int) (idx_i / shape.stride(j)); 
        idx_i  -= key1[j] * shape.stride(j);
      }
      
      int vari = 0;
      while ( key1[stackdim] >= varsb[vari+1] ) ++vari;
      key1[stackdim] -= varsb[vari];
      subi[0] = vars[vari].shape.linearidx(key1);
      vars[vari].level_values(subi, destIdx+i, buf);
    } 
  }

  @Override
  protected void level_values(long offset, int[] dims, long[] stride,int destIdx, double[] buf)throws SolutionError {
    int n = stride.length;
    // levels is the number of elements in the box, the product of dims. Each element is written to
    // buf at destIdx+k in visiting order.
    int levels = dims[0];
    for (int i = 1; i < dims.length; ++i) levels *= dims[i];
    
    long[] idxtmp = new long[dims.length];
    for (int i = 0; i < dims.length; ++i) idxtmp[i] = offset;
    int[]  idxctr = new int[dims.length];
    int [] key1  = new int[shape.nd];
    long[] shapestride = new long[this.shape.nd];
    // Row-major strides of this shape; for shape (2,3,4) they are {12,4,1}.
    shapestride[shape.nd-1] = 1;
    for (int i = 1; i < shape.nd; ++i)
      shapestride[shape.nd-i-1] = shapestride[shape.nd-i]*shape.dim(shape.nd-i);
    long [] subi = new long[1]; 
    
    // Walks a strided box one element at a time; idxtmp[0] is the current flat index. idxctr[0]
    // counts the last dimension; a carry into level p moves idxtmp[p] by that dimension's stride and
    // restarts the levels below it from there.
    for (int k = 0, p; k < levels; ++k) {
      long idx_k = idxtmp[0];
      for (int j = 0; j < shape.nd; ++j) {
        key1[j] = (int) (idx_k / shapestride[j]);
        idx_k  -= key1[j]*shapestride[j];
      }
      int vari = 0;
      while (key1[stackdim] >= varsb[vari+1]) ++vari;
      key1[stackdim] -= varsb[vari];
      subi[0] = vars[vari].shape.linearidx(key1);
      vars[vari].level_values(subi, destIdx+k, buf);
      
      // idxctr[p] pairs with dims[n-1-p] and stride[n-1-p], so counters run from the last axis
      // outward. Example: dims {2,3}, stride {10,1}, offset 0 visits 0,1,2; then idxctr[0] reaches
      // 3, resets, idxtmp[1] becomes 10 and is copied down, and 10,11,12 follow.
      for (idxctr[0] += 1, idxtmp[0] += stride[n-1], p = 0; p < n-1 && idxctr[p] == dims[n-1-p];  ++p, idxctr[p] += 1, idxtmp[p] += stride[n-1-p])
        idxctr[p] = 0;
      for (int q = 0; q < p; ++q)
        idxtmp[q] = idxtmp[p];
    }
    
  }

  @Override
  protected void dual_values(long[] idxs, int destIdx, double[] buf)
      throws SolutionError {
    // Same walk and member lookup as the flat level_values, except each element is read through
    // the member's dual_values.
    long [] subi = new long[1];
    int [] key1  = new int[shape.nd];
    
    for (int i = 0, n = idxs.length; i < n; ++i) {
      long idx_i = idxs[i];
      for (int j = 0; j < shape.nd; ++j) {
        key1[j] = (int) (idx_i / shape.stride(j));
        idx_i  -= key1[j] * shape.stride(j);
      }
      
      int vari = 0;
      while (key1[stackdim] >= varsb[vari+1] ) ++vari;
      key1[stackdim] -= varsb[vari];
      subi[0] = vars[vari].shape.linearidx(key1);
      vars[vari].dual_values(subi, destIdx+i, buf);
    } 

  }

  @Override
  protected void dual_values(long offset, int[] dims, long[] stride,int destIdx, double[] buf)throws SolutionError {
    // Identical box walk to the ranged level_values; only the delegated read differs.
    int n = stride.length;
    int levels = dims[0];
    for (int i = 1; i < dims.length; ++i) levels *= dims[i];
    
    long[] idxtmp = new long[dims.length];
    for (int i = 0; i < dims.length; ++i) idxtmp[i] = offset;
    int[]  idxctr = new int[dims.length];
    int [] key1  = new int[shape.nd];
    long[] shapestride = new long[this.shape.nd];
    shapestride[shape.nd-1] = 1;
    for (int i = 1; i < shape.nd; ++i)
      shapestride[shape.nd-i-1] = shapestride[shape.nd-i]*shape.dim(shape.nd-i);
    long [] subi = new long[1]; 
    
    for (int k = 0, p; k < levels; ++k) {
      long idx_k = idxtmp[0];
      for (int j = 0; j < shape.nd; ++j) {
        key1[j] = (int) (idx_k / shapestride[j]);
        idx_k  -= key1[j]*shapestride[j];
      }
      int vari = 0;
      while (key1[stackdim] >= varsb[vari+1]) ++vari;
      key1[stackdim] -= varsb[vari];
      subi[0] = vars[vari].shape.linearidx(key1);
      vars[vari].dual_values(subi, destIdx+k, buf);
      
      for (idxctr[0] += 1, idxtmp[0] += stride[n-1], p = 0; p < n-1 && idxctr[p] == dims[n-1-p];  ++p, idxctr[p] += 1, idxtmp[p] += stride[n-1-p])
        idxctr[p] = 0;
      for (int q = 0; q < p; ++q)
        idxtmp[q] = idxtmp[p];
    }
  }

  @Override
  protected void inst(long linidx, long destidx, int[] sub_idxs,
      int[] barsubi, int[] barsubj) {
    if (linidx < 0 || linidx >= shape.size)
      throw new IndexError("Index out of bounds.");
    
    // The key's stacked coordinate picks the member, is shifted to that member's origin, and the
    // call is forwarded with the member's own flat index.
    int [] key = shape.idxtokey(linidx);
    int vari = 0;
    while ( key[stackdim] >= varsb[vari+1] )
      ++vari;
    
    key[stackdim] -= varsb[vari];
    vars[vari].inst(vars[vari].shape.linearidx(key),destidx,sub_idxs,barsubi,barsubj);
  }

  @Override
  protected void elementName(long idx, privelix.fusion.Utils.StringBuffer name) {
    if (idx < 0 || idx >= shape.size)
      throw new IndexError("Index out of bounds.");
    
    // Names an element by delegating to the owning member, found and rebased the same way as in
    // inst.
    int [] key = shape.idxtokey(idx);
    int vari = 0; 
    while ( key[stackdim] >= varsb[vari+1] )
      ++vari;
    key[stackdim] -= varsb[vari];

    vars[vari].elementName(vars[vari].shape.linearidx(key),name);
  }

  /**
   * These helpers add one to each bound because the public slice they call subtracts one from
   * each.
   */
  private static Variable sliceVar(Variable v,int first,int last) {
    return v.slice(first+1, last+1);
  }
  
  private static Variable sliceCompound(CompoundVariable v,int first,int last) {
    return v.slice(first+1, last+1);
  }
  
  private static Variable sliceVarArrays(Variable v,int[] first,int[] last) {
    int[] first_ = new int[ first.length ];
    for (int i = 0; i < first.length; ++i)
      first_[i] = first[i] + 1;
    
    int[] last_ = new int[ last.length ];
    for (int i = 0; i < last.length; ++i)
      last_[i] = last[i] + 1;
    
    return v.slice(first_, last_);
  }
}
