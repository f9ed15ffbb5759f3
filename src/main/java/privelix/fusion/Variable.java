package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

/**
 * Base of every variable: a shape of elements in a model. inst maps an element to its task column,
 * or, for an element of a matrix variable, to -(1 + matrix variable index) and its lower-triangle
 * row and column.
 */
public abstract class Variable {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  protected Model model;
  protected Set shape;

  protected Variable(Model model_, Set shape_) {
    model = model_;
    shape = shape_;
  }

  // Values of the listed elements, written to target from ofs on.
  abstract protected void level_values(long[] idxs, int ofs, double[] target) throws SolutionError;
  abstract protected void dual_values(long[] idxs, int ofs, double[] target) throws SolutionError;
  // Values of the block of dims elements from first, with one stride per dimension.
  abstract protected void level_values(long first, int[] dims, long[] strides, int ofs, double[] target) throws SolutionError;
  abstract protected void dual_values(long first, int[] dims, long[] strides, int ofs, double[] target) throws SolutionError;

  /**
   * Writes element i's task column into nidx[pos]; for a matrix-variable element it writes a
   * negative code, with the triangle position in barsubi and barsubj.
   */
  abstract protected void inst(long i, long pos, int[] nidx, int[] barsubi, int[] barsubj);

  /**
   * Element i of [st, en) reads idxs at i - idx_start and goes to slot pos + (i - st).
   */
  protected void inst(long[] idxs, int st, int en, long idx_start, long pos, int[] nidx, int[] barsubi, int[] barsubj) {
    // With st=2, en=4, idx_start=2 and pos=10, idxs[0] and idxs[1] go to slots 10 and 11.
    for (int i = st; i < en; ++i)
      inst(idxs[(int)(i - idx_start)], pos + i - st, nidx, barsubi, barsubj);
  }

  abstract protected void elementName(long idx, StringBuffer sb);

  /** Positions first..last-1 (1-based) of a one-dimensional variable. */
  abstract public Variable slice(int first, int last);
  /** The block from first to last (exclusive), 1-based in every dimension. */
  abstract public Variable slice(int[] first, int[] last);

  /** The identity expression: element i of the expression is element i of the variable. */
  public Expression asExpr() {
    // Pointers 0..size give one unit term per row: row i spans [i, i+1) of subj.
    long[] ptrb = Tools.range(0, shape.size+1);
    long[] subj = Tools.range(0, shape.size);
    double[] val = Tools.ones((int) shape.size);
    return new Expr(ptrb, this, subj, val, null, shape, null, 1);
  }

  /** The primal values of every element in row-major order. */
  public double[] level() throws SolutionError {
    // The result is an int-sized array, so shape.size must fit in an int.
    double[] res = new double[(int)shape.size];
    // A single dimension of size elements with stride 1 from element 0 covers the whole variable
    // in row-major order.
    level_values(0, new int[] {(int)shape.size}, new long[] {1}, 0, res);
    return res;
  }

  /** The dual values of every element in row-major order. */
  public double[] dual() throws SolutionError {
    double[] res = new double[(int)shape.size];
    dual_values(0, new int[] {(int)shape.size}, new long[] {1}, 0, res);
    return res;
  }

  /** The variables stacked along the first dimension. */
  public static Variable vstack(Variable... vs) { return new CompoundVariable(vs, 0); }
  /** The variables stacked along the second dimension. */
  public static Variable hstack(Variable... vs) { return new CompoundVariable(vs, 1); }
}
