/*
 * Represents a variable whose elements map through nativeidxs to solver column indices. Value
 * reads take the Default solution's xx array for levels and its snx array for duals, and look up
 * each element's column. inst and instantiate translate element indices into those column indices,
 * for use by callers that assemble index arrays.
 */
package privelix.fusion;

public class ConicVariable extends ModelVariable {
  private int     coneidx;
  private int     conesize;
  private int     numcone;
  /**
   * Entry i is the native column of element i; its length bounds the valid element indices.
   */
  private int []  nativeidxs;
  
  protected class UNIQUE_IDENT {
    public UNIQUE_IDENT() {}
  }
    
  protected ConicVariable(Model model,String name,Set shape,
                          int [] idxs,
                          int conesize,
                          int coneidx,
                          int numcone,
                          long sp_ptr) {
    super(model,name,shape,sp_ptr);
    
    this.conesize  = conesize;
    this.coneidx   = coneidx;
    this.numcone   = numcone;
    this.nativeidxs  = idxs;
  }
  
  /**
   * Any index at or past the end of nativeidxs raises IndexError.
   */
  protected int get_variable_index( int i ) { 
    if (i < nativeidxs.length)
      return nativeidxs[i];
    else
      throw new IndexError("Variable index out of range");
  }
  
  //--------------------------------
  // Access to variable values
  //--------------------------------
  
  // Level: Flat values
  protected void level_values(long idxs[],
                              int destIdx,
                              double buf[]) throws SolutionError {
    double [] xx = model.getSolution_xx(SolutionType.Default);
    for (int i = 0; i < idxs.length; ++i)
      buf[i+destIdx] = xx[ nativeidxs [ (int)idxs[i] ] ];
  }
  
  // Level: Range values
  protected void level_values(long offset,
                              int[] dims,
                              long[] stride,
                              int destIdx,
                              double buf[]) throws SolutionError {
    // The rank is taken from stride.length, and levels is the product of that many dims. Each flat
    // element index from the IndexCounter is mapped through nativeidxs before xx is read.
    long levels = 1;
    int rank = stride.length;
    IndexCounter idxc = new IndexCounter(offset,dims,stride);

    double[] xx = model.getSolution_xx(SolutionType.Default);

    for (int i = 0; i < rank; ++i) levels *= dims[i];
    
    for (long k = 0; k < levels; ++k) {
      buf[(int)(k + destIdx)] = xx[ nativeidxs [ (int)idxc.get() ] ]; 
      idxc.inc();
    }
  }
  
  // Dual values
  protected void dual_values(long idxs[],
                              int destIdx,
                              double buf[]) throws SolutionError {
    // Element indices are mapped through nativeidxs to columns before snx is read.
    double [] sn = model.getSolution_snx(SolutionType.Default);
    for (int i = 0; i < idxs.length; ++i)
      buf[i+destIdx] = sn[ nativeidxs [ (int)idxs[i] ] ];
  }
  
  // Dual: Range values
  protected  void dual_values(long offset,
                              int[] dims,
                              long[] stride,
                              int destIdx,
                              double buf[]) throws SolutionError {
    long levels = 1;
    int rank = stride.length;
    double[] sn = model.getSolution_snx(SolutionType.Default);
    IndexCounter idxc = new IndexCounter(offset,dims,stride);

    for (int i = 0; i < rank; ++i) levels *= dims[i];
    
    for (long k = 0; k < levels; ++k) {
      buf[(int)(k+destIdx)] = sn[ nativeidxs[ (int)(idxc.get()) ] ]; 
      idxc.inc();
    }
  }

  
  protected void inst(long idx,long destidx,int [] sub_idxs,int[] barsubi,int [] barsubj) {
    if (idx < 0 || idx >= nativeidxs.length)
      throw new IndexError("Index out of bounds");
    
    // Writes only the column index. barsubi and barsubj are left untouched.
    sub_idxs[(int)destidx] = nativeidxs[(int)idx];
  }
  
  /**
   * Writes the columns for positions ofs..end-1 to consecutive slots from destidx, reading each
   * element index at idxs[i-idx_start]. Example: ofs 5, end 7, idx_start 5, destidx 20 map idxs[0]
   * and idxs[1] into sub_idxs[20] and sub_idxs[21]. When nativeidxs is null, nothing is written.
   */
  protected void inst(long[] idxs,int ofs,int end,long idx_start,long destidx,int [] sub_idxs,int[] barsubi,int [] barsubj) {
    if ( this.nativeidxs != null ) {
      for (int i = ofs; i < end;++i)
         sub_idxs[(int)(destidx+(i-ofs))] = nativeidxs[(int)( idxs[(int)(i-idx_start)] ) ];
    }
  }

  /**
   * Returns the native column of element i after a bounds check against nativeidxs.
   */
  protected int instantiate(long i) {
    if (i < 0 || i >= nativeidxs.length)
      throw new IndexError("Index out of bounds");
    
    return nativeidxs[(int)i];
  }
}
