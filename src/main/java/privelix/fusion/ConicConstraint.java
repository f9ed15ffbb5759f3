/*
 * Represents a conic constraint whose elements are backed by a contiguous block of slack entries
 * starting at first_slack in the solver's solution arrays. Every level read indexes the Default
 * solution's xx array, and every dual read indexes its snx array, at first_slack plus the element
 * index. add_fx sets fixed bounds on the native constraint rows, and domainToString defers to the
 * stored Domain.
 */
package privelix.fusion;

  public class ConicConstraint extends ModelConstraint {
  
  // Slack variable information
  private int     coneidx;
  /**
   * Offset of element 0 within the solution arrays; last_slack - first_slack is the element count
   * that the dual range checks allow.
   */
  private int     first_slack;
  private int     last_slack;

  /**
   * Cone index range with last exclusive, set to first + conesnum; coneidx is set to the same
   * value as first.
   */
  private int     first;
  private int     last;

  private int     conesize;
  private Domain  dom;
  
  protected class UNIQUE_IDENT {
    public UNIQUE_IDENT() {}
  }
    
  protected ConicConstraint(Model model,String name,
                         Domain dom_,
                         Set shape,
                         int [] nativeidxs,
                         int first_slack,  // Slack variable information
                         int last_slack,   
                         int conesize,
                         
                         int first,
                         int conesnum,
                         long []ptr,
                         int[] subj,
                         double[]cof,
                         double[]bfix,
                         
                         int[]   barsubi,
                         int[]   barsubj,
                         int[][] barsymmatidx)
  {
    super(model,name,shape,
          nativeidxs,
          ptr,subj,
          cof,bfix,
          barsubi,barsubj,barsymmatidx);
    this.first_slack  = first_slack;
    this.last_slack   = last_slack;
    this.first        = first;
    this.last         = first+conesnum;
    this.dom          = dom_;
    this.conesize     = conesize;
    this.coneidx      = first;
  }
  protected void domainToString( long idx, privelix.fusion.Utils.StringBuffer buf ) { 
    dom.domainToString(idx,buf); 
  }

  // Get corresponding dual values
  protected void dual_values(int idxs_beg[],
                             int idxs_end[],
                             int destIdx,
                             double buf[]) throws SolutionError 
  {
    if (idxs_beg.length != 1 || idxs_end.length != 1)
      throw new SliceError("Invalid slice dimensions");
    
    int beg = idxs_beg[0], end = idxs_end[0];
    
    if (end-beg > buf.length-destIdx)
      throw new SliceError("Wrong target array length");
    if (end < beg || end > this.last_slack-this.first_slack)
      throw new SliceError("Slice indexes out of bounds");
    
    double[] sn = model.getSolution_snx(SolutionType.Default);
    
    for (int i = 0; i < end-beg; ++i)
      buf[i+destIdx] = sn[beg+i+this.first_slack];
  }

  // Get corresponding dual values
  protected void dual(int idxs[],
                      int beg ,
                      int end ,
                      int destIdx,
                      double buf[]) throws SolutionError {
    // Gathers the element indices idxs[beg..end) and reads sn at first_slack plus each of them, so
    // the elements need not be contiguous.
    if (end-beg > buf.length-destIdx)
       throw new SliceError("Wrong target array length");
    // end is exclusive, so it may equal idxs.length.
    if (end < beg || end > idxs.length)
       throw new SliceError("Slice indexes out of bounds");
    
    double[] sn = model.getSolution_snx(SolutionType.Default);
    
    for (int i = 0; i < end-beg; ++i) {
      int idx = idxs[beg + i];
      buf[i+destIdx] = sn[this.first_slack + idx];
    }
  }
  
  /**
   * For len keys starting at idxs[offset], each key minus basekey selects both the native row and
   * the value, and the fixed bound is the negated value. Example: basekey 100 and key 103 fix row
   * nativeindexes[3] to -d[3].
   */
  protected void add_fx(long[]idxs,double[]d,long basekey,int offset,int len) {
    double[] bf = new double[len];
    int [] subi = new int[len]; 
    for (int i = 0; i < len; ++i) subi[i] = 
      this.nativeindexes[(int)(idxs[offset+i]-basekey)];
    for (int i = 0; i < bf.length; ++i) bf[i] = -d[(int)(idxs[offset+i]-basekey)];
    this.model.task_con_putboundlist_fx(subi,bf);      
  } 

  //--------------------------------
  // Access to slack values
  //--------------------------------
  
  // Level: Flat values
  protected void level_values(long idxs[],
                              int destIdx,
                              double buf[]) throws SolutionError { 
    // idxs are element indices; each is offset by first_slack and cast to int to index xx.
    double [] xx = model.getSolution_xx(SolutionType.Default);
    for (int i = 0; i < idxs.length; ++i)
      buf[i+destIdx] = xx[(int)(this.first_slack + idxs[i])];
  }
  
  // Level: Range values
  protected void level_values(long offset,
                              int[] dims,
                              long[] stride,
                              int destIdx,
                              double buf[]) throws SolutionError {
    // The rank is taken from stride.length, and levels is the product of that many dims. The
    // IndexCounter yields successive element indices of the strided box, and each one is read at
    // first_slack plus that index.
    long levels = 1;
    int rank = stride.length;
    IndexCounter idxc = new IndexCounter(offset,dims,stride);
    double[] xx = model.getSolution_xx(SolutionType.Default);

    for (int i = 0; i < rank; ++i) levels *= dims[i];
    
    for (long k = 0; k < levels; ++k) {
      buf[(int)(k + destIdx)] = xx[(int)(this.first_slack + idxc.get())]; 
      idxc.inc();
    }
  }
  
  // Dual values
  protected void dual_values(long idxs[],
                              int destIdx,
                              double buf[]) throws SolutionError {
    // Same indexing as the flat level_values, but reading the dual array snx.
    double [] sn = model.getSolution_snx(SolutionType.Default);
    for (int i = 0; i < idxs.length; ++i)
      buf[i+destIdx] = sn[(int)(this.first_slack + idxs[i])];
  }
  
  // Dual: Range values
  protected void dual_values(long offset,
                             int[] dims,
                             long[] stride,
                             int destIdx,
                             double buf[]) throws SolutionError {
    // Same strided walk as the ranged level_values, but reading snx.
    long levels = 1;
    int rank = stride.length;
    IndexCounter idxc = new IndexCounter(offset,dims,stride);
    double[] sn = model.getSolution_snx(SolutionType.Default);

    for (int i = 0; i < rank; ++i) levels *= dims[i];
    
    for (long k = 0; k < levels; ++k) {
      buf[(int)(k+destIdx)] = sn[(int)(this.first_slack + idxc.get())]; 
      idxc.inc();
    }
  }
}
