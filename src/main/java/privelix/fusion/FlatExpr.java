/*
 * Holds an expression flattened into compressed sparse rows. Row i uses entries ptrb[i] to
 * ptrb[i+1] of subj and cof, plus the constant bfix[i] when bfix is present. The constructor
 * checks the array lengths against each other, and the copy constructor duplicates the number
 * arrays while sharing x, shape and inst.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class FlatExpr {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  public double[] bfix;
	public Variable x;
	public long nnz;
	public long[] ptrb;
	public double[] cof;
	public long[] subj;
	public Set shape;
	public long[] inst;
	
	public FlatExpr(double[] bfix_,long[] ptrb_,long[] subj_,
	                Variable x_,double[] cof_,Set shape_,long[] inst_) {
	  // ptrb has one more entry than there are rows, so bfix needs exactly rows entries.
	  if (bfix_ != null && bfix_.length != ptrb_.length-1)
	    throw new SparseFormatError("Mismatching lengths of bfix and ptrb");
	  if (cof_ == null || subj_ == null || subj_.length != cof_.length)
	    throw new SparseFormatError("Mismatching lengths of x and cof");
	  // When inst is given, it holds one entry per row and replaces the shape size check. With no
	  // inst, a shape of size 4 needs ptrb of length 5.
	  if (shape_ != null) {
	    if (inst_ != null) {
	      if (inst_.length != ptrb_.length-1)
	        throw new SparseFormatError("Mismatching lengths of inst and ptrb");
	    }
	    else {
	      if (shape_.size != ptrb_.length-1)
	        throw new SparseFormatError("Mismatching shape and ptrb");
	    }
	  }
	  bfix     = bfix_;
	  ptrb  = ptrb_;
	  subj  = subj_;
	  x   = x_;
	  cof     = cof_;
	  // The last row pointer is the total term count, so ptrb must have at least one entry.
	  nnz    = ptrb[ptrb.length-1];
	  shape   = shape_;
	  inst    = inst_;
	}

	public FlatExpr(FlatExpr orig) {
	  bfix    = (orig.bfix != null) ? Tools.arraycopy(orig.bfix) : null;
	  ptrb = Tools.arraycopy(orig.ptrb);
	  subj = Tools.arraycopy(orig.subj);
	  x  = orig.x; // shallow copy
	  cof    = Tools.arraycopy(orig.cof);
	  nnz    = orig.nnz;
	  shape  = orig.shape; // shallow copy
	  inst   = orig.inst;
	}
	
	public int size() { return ptrb.length - 1; }
	
	public String toString() {
    privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();
    
    buf.a("FlatExpr:").lf()
       .a("+-----------------").lf()
       .a("| ptrb[").a(ptrb.length).a("] = ").a(ptrb).lf()
       .a("| subj[").a(subj.length).a("] = ").a(subj).lf()
       .a("| cof [").a(cof.length).a("] = ").a(cof).lf()
       .a("| bfix[");
    if (bfix != null) 
      buf.a(bfix.length); 
    buf.a("] = ").a(bfix).lf()
       .a("| inst[");
    if (inst != null) 
      buf.a(inst.length); 
    buf.a("] = ").a(inst).lf()
       .a("+-----------------");
    return buf.toString();
  }
}
