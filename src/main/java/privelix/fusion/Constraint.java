package privelix.fusion;

import privelix.fusion.Utils.Tools;

/**
 * Base of every constraint: a shape of elements in a model, each element one row of terms plus a
 * constant, in a domain.
 */
public abstract class Constraint {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  protected Model model;
  protected Set shape;

  protected Constraint(Model model_, Set shape_) {
    model = model_;
    shape = shape_;
  }

  /**
   * Adds to the rows asub[ptr..ptr+tnz) (relative to ofs) the terms aptr[k]..aptr[k+1]-1 of each:
   * task column sub, or a matrix variable -(1+j) with entry (barsubi, barsubj), times cof; and the
   * constants bfix[ptr+k] (null: none).
   */
  abstract protected void add_l(long[] asub, long[] aptr, int[] sub, int[] barsubi, int[] barsubj,
                                double[] cof, double[] bfix, long ofs, int ptr, int tnz);

  abstract protected void toStringArray(long[] idxs, long ofs, String[] strings);

  abstract protected void level_values(long[] idxs, int ofs, double[] target) throws SolutionError;
  abstract protected void dual_values(long[] idxs, int ofs, double[] target) throws SolutionError;
  abstract protected void level_values(long first, int[] dims, long[] strides, int ofs, double[] target) throws SolutionError;
  abstract protected void dual_values(long first, int[] dims, long[] strides, int ofs, double[] target) throws SolutionError;

  /** Positions first..last-1 (1-based) of a one-dimensional constraint. */
  abstract public Constraint slice(int first, int last);
  /** The block from first to last (exclusive), 1-based in every dimension. */
  abstract public Constraint slice(int[] first, int[] last);

  /** The value of the expression of every element in row-major order. */
  public double[] level() throws SolutionError {
    double[] res = new double[(int)shape.size];
    // One dimension of size elements with stride 1 reads every element, in order, from position 0.
    level_values(0, new int[] {(int)shape.size}, new long[] {1}, 0, res);
    return res;
  }

  /** The dual values of every element in row-major order. */
  public double[] dual() throws SolutionError {
    double[] res = new double[(int)shape.size];
    dual_values(0, new int[] {(int)shape.size}, new long[] {1}, 0, res);
    return res;
  }

  /**
   * Adds the terms and the constant of each element of expr to the same element of this
   * constraint; the next solve sees the changed rows.
   */
  public void add(Expression expr) {
    // Shapes are compared before flattening, so a mismatch changes nothing.
    if (!shape.compare(expr.getShape()))
      throw new DimensionError("Mismatching expression and constraint shapes");
    FlatExpr f = Expr.flat(expr);
    // Row r of the flat expression goes to element r; no row is skipped.
    add(f, Tools.range((long)f.size()));
  }

  /**
   * Adds row r of f to element rows[r] of this constraint; rows is increasing, -1 skips a row.
   */
  protected void add(FlatExpr f, long[] rows) {
    // A first pass counts the kept rows and their terms so every array is sized exactly.
    int nr = 0, nz = 0;
    for (int r = 0; r < rows.length; ++r)
      if (rows[r] >= 0) {
        ++nr;
        nz += f.ptrb[r+1] - f.ptrb[r];
      }
    long[] asub = new long[nr], aptr = new long[nr+1];
    int[] sub = new int[nz], barsubi = new int[nz], barsubj = new int[nz];
    double[] cof = new double[nz], bfix = new double[nr];
    for (int r = 0, k = 0, p = 0; r < rows.length; ++r)
      if (rows[r] >= 0) {
        asub[k] = rows[r];
        // Without constants in f, bfix stays all zero.
        if (f.bfix != null)
          bfix[k] = f.bfix[r];
        for (long t = f.ptrb[r]; t < f.ptrb[r+1]; ++t, ++p) {
          // inst fills slot p of sub, barsubi and barsubj for element subj of x.
          f.x.inst(f.subj[(int)t], p, sub, barsubi, barsubj);
          cof[p] = f.cof[(int)t];
        }
        // aptr[k+1] closes row k, so row k holds the terms aptr[k]..aptr[k+1]-1.
        aptr[++k] = p;
      }
    // Offset 0 and start 0 because the arrays hold exactly the nr kept rows.
    add_l(asub, aptr, sub, barsubi, barsubj, cof, bfix, 0, 0, nr);
  }

  /**
   * One line per element.
   */
  public String toString() {
    String[] strs = new String[(int)shape.size];
    toStringArray(Tools.range(shape.size), 0, strs);
    return Tools.join('\n', strs);
  }
}
