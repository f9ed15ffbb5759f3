package privelix.fusion;

/**
 * A dimi x dimj matrix. Public subscripts are 1-based; the stored fields of the subclasses are
 * 0-based.
 */
public abstract class Matrix {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  public final int dimi;
  public final int dimj;

  protected Matrix(int dimi_, int dimj_) {
    dimi = dimi_;
    dimj = dimj_;
  }

  /** Number of stored entries. */
  public abstract long numNonzeros();

  /**
   * Writes the stored entries as triplets with 1-based subscripts; each array needs room for
   * numNonzeros() entries.
   */
  public abstract void getDataAsTriplets(int[] subi, int[] subj, double[] val);

  /** A dense m x n matrix from its entries in row-major order. */
  public static Matrix dense(int m, int n, double[] rowMajor) {
    return new DenseMatrix(m, n, rowMajor);
  }

  /** A sparse m x n matrix from triplets with 1-based subscripts. */
  public static Matrix sparse(int m, int n, int[] subi, int[] subj, double[] val) {
    // The lengths are checked before any subscript is read.
    if (subi.length != subj.length || subi.length != val.length)
      throw new LengthError("Mismatching lengths of subi, subj and val");
    int[] si = new int[subi.length], sj = new int[subj.length];
    for (int k = 0; k < si.length; ++k) {
      // Stored 0-based: subscript 1 becomes 0.
      si[k] = subi[k] - 1;
      sj[k] = subj[k] - 1;
      // After the shift, valid subscripts are 1..m and 1..n.
      if (si[k] < 0 || si[k] >= m || sj[k] < 0 || sj[k] >= n)
        throw new IndexError("Matrix subscript out of bounds");
    }
    // The subscript arrays are already new; val is copied, so the caller's arrays stay unshared.
    return new SparseMatrix(m, n, si, sj, privelix.fusion.Utils.Tools.arraycopy(val));
  }
}
