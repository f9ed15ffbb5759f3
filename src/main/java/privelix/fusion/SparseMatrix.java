/*
 * Holds a matrix as parallel 0-based triplet arrays. It gives them out shifted to 1-based
 * subscripts, and counts every listed entry, explicit zeros included, as a nonzero.
 */
package privelix.fusion;

/** A matrix storing listed entries only; subi and subj are 0-based. */
public class SparseMatrix extends Matrix {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  protected int[] subi;
  protected int[] subj;
  protected double[] val;

  protected SparseMatrix(int dimi_, int dimj_, int[] subi_, int[] subj_, double[] val_) {
    super(dimi_, dimj_);
    subi = subi_;
    subj = subj_;
    val = val_;
  }

  public long numNonzeros() { return val.length; }

  public void getDataAsTriplets(int[] subi_, int[] subj_, double[] val_) {
    for (int k = 0; k < val.length; ++k) {
      // A stored (0, 1) entry comes out as (1, 2); the caller's three arrays need at least
      // numNonzeros slots each.
      subi_[k] = subi[k] + 1;
      subj_[k] = subj[k] + 1;
      val_[k] = val[k];
    }
  }
}
