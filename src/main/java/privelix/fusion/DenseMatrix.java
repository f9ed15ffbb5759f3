/*
 * Keeps a row-major copy of a dense matrix's entries and reports each entry, zero or not, as a
 * stored triplet.
 */
package privelix.fusion;

/** A matrix storing every entry; data is in row-major order. */
public class DenseMatrix extends Matrix {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  protected double[] data;

  protected DenseMatrix(int dimi_, int dimj_, double[] data_) {
    super(dimi_, dimj_);
    if (data_.length != dimi_ * dimj_)
      throw new LengthError("Mismatching matrix dimensions and data length");
    data = privelix.fusion.Utils.Tools.arraycopy(data_);
  }

  public long numNonzeros() { return data.length; }

  public void getDataAsTriplets(int[] subi, int[] subj, double[] val) {
    for (int k = 0; k < data.length; ++k) {
      // Entry k lies in row k / dimj and column k % dimj, both shifted to 1-based; for dimj 3, k 4
      // gives (2, 2).
      subi[k] = k / dimj + 1;
      subj[k] = k % dimj + 1;
      val[k] = data[k];
    }
  }
}
