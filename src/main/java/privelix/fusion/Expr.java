package privelix.fusion;

import java.util.ArrayList;

import privelix.fusion.Utils.Tools;

/**
 * A linear expression held as a FlatExpr: element r of shape is the sum of cof[k] times element
 * subj[k] of the variable x over k in ptrb[r]..ptrb[r+1]-1, plus bfix[r].
 */
public class Expr extends Expression {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  private FlatExpr expr;

  /**
   * inst lists the elements of shape the rows stand for (null: all, in order). A nonzero check
   * verifies that every subj is an element of x.
   */
  public Expr(long[] ptrb, Variable x, long[] subj, double[] cof, double[] bfix, Set shape, long[] inst, int check) {
    super(x, shape);
    // The builders in this class pass 0; their subj come from checked expressions.
    if (check != 0)
      for (long j : subj)
        if (x == null || j < 0 || j >= x.shape.size)
          throw new IndexError("Variable element index out of bounds");
    expr = new FlatExpr(bfix, ptrb, subj, x, cof, shape, inst);
  }

  public FlatExpr eval() { return expr; }
  public long size() { return shape.size; }
  public long numNonzeros() { return expr.nnz; }

  /**
   * The FlatExpr of e with one row per element of its shape, in order.
   */
  static FlatExpr flat(Expression e) {
    FlatExpr f = e.eval();
    // Already one row per element in order: f itself is returned, uncopied.
    if (f.inst == null)
      return f;
    int n = (int)f.shape.size;
    long[] ptrb = new long[n+1];
    // Elements missing from inst keep no terms and a zero constant.
    double[] bfix = (f.bfix != null) ? new double[n] : null;
    for (int r = 0; r < f.size(); ++r) {
      // Counts go to slot inst+1 and the prefix sum turns them into starts. For shape 3 with inst
      // {2, 0} holding 3 and 1 terms: {0,1,0,3} becomes {0,1,1,4}, so element 1 is empty.
      ptrb[(int)f.inst[r]+1] = f.ptrb[r+1] - f.ptrb[r];
      if (bfix != null)
        bfix[(int)f.inst[r]] = f.bfix[r];
    }
    for (int i = 0; i < n; ++i)
      ptrb[i+1] += ptrb[i];
    long[] subj = new long[(int)f.nnz];
    double[] cof = new double[(int)f.nnz];
    for (int r = 0; r < f.size(); ++r)
      for (long t = f.ptrb[r], p = ptrb[(int)f.inst[r]]; t < f.ptrb[r+1]; ++t, ++p) {
        subj[(int)p] = f.subj[(int)t];
        cof[(int)p] = f.cof[(int)t];
      }
    return new FlatExpr(bfix, ptrb, subj, f.x, cof, f.shape, null);
  }

  /**
   * The one variable that the terms of fs refer to, and in shift the amount to add to each one's
   * subj. Different variables meet in a CompoundVariable of one-dimensional views of each.
   */
  private static Variable join(FlatExpr[] fs, long[] shift) {
    ArrayList<Variable> vs = new ArrayList<Variable>();
    for (FlatExpr f : fs)
      if (f.x != null && !vs.contains(f.x))
        vs.add(f.x);
    // With no variable or a single one, shift stays zero.
    if (vs.size() < 2)
      return vs.isEmpty() ? null : vs.get(0);

    Variable[] views = new Variable[vs.size()];
    long[] base = new long[vs.size()];
    for (int k = 0; k < views.length; ++k) {
      Variable v = vs.get(k);
      // Multi-dimensional variables are viewed flat, so an element index plus a base addresses the
      // compound.
      views[k] = (v.shape.nd == 1) ? v : new SliceVariable(v, new IntSet((int)v.shape.size), 0, new long[] {1});
      if (k > 0)
        base[k] = base[k-1] + vs.get(k-1).shape.size;
    }
    for (int i = 0; i < fs.length; ++i)
      if (fs[i].x != null)
        shift[i] = base[vs.indexOf(fs[i].x)];
    // The views are in order of first appearance in fs.
    return new CompoundVariable(views, 0);
  }

  /** The product a * e. */
  public static Expression mul(double a, Expression e) {
    FlatExpr f = flat(e);
    double[] cof = new double[f.cof.length];
    for (int k = 0; k < cof.length; ++k)
      cof[k] = a * f.cof[k];
    double[] bfix = null;
    if (f.bfix != null) {
      bfix = new double[f.bfix.length];
      for (int r = 0; r < bfix.length; ++r)
        bfix[r] = a * f.bfix[r];
    }
    // ptrb and subj are shared with f, not copied.
    return new Expr(f.ptrb, f.x, f.subj, cof, bfix, f.shape, null, 0);
  }

  /** The expression -e. */
  public static Expression neg(Expression e) { return mul(-1.0, e); }

  /**
   * The product of the m x n matrix A with e, whose shape is (n) or (n, p); the result has shape
   * (m) or (m, p).
   */
  public static Expression mul(Matrix A, Expression e) {
    Set s = e.getShape();
    if (s.nd > 2 || s.dim(0) != A.dimj)
      throw new ExpressionError("Mismatching matrix and expression dimensions");
    FlatExpr f = flat(e);
    int p = (s.nd == 1) ? 1 : s.dim(1), n = A.dimi * p, nz = (int)A.numNonzeros();
    int[] ai = new int[nz], aj = new int[nz];
    double[] av = new double[nz];
    A.getDataAsTriplets(ai, aj, av);

    // Result element (i,c) sums av[k] times element (aj[k],c) of e over the entries k of row i.
    long[] ptrb = new long[n+1];
    for (int k = 0; k < nz; ++k)
      for (int c = 0; c < p; ++c) {
        // Row (aj-1)*p + c of e is element (aj, c), in row-major order with 1-based aj.
        int l = (aj[k]-1)*p + c;
        ptrb[(ai[k]-1)*p + c + 1] += f.ptrb[l+1] - f.ptrb[l];
      }
    for (int r = 0; r < n; ++r)
      ptrb[r+1] += ptrb[r];
    // pos holds the next free slot of each result row.
    long[] pos = Tools.arraycopy(ptrb);
    long[] subj = new long[(int)ptrb[n]];
    double[] cof = new double[(int)ptrb[n]];
    double[] bfix = (f.bfix != null) ? new double[n] : null;
    for (int k = 0; k < nz; ++k)
      for (int c = 0; c < p; ++c) {
        int r = (ai[k]-1)*p + c, l = (aj[k]-1)*p + c;
        for (long t = f.ptrb[l]; t < f.ptrb[l+1]; ++t, ++pos[r]) {
          subj[(int)pos[r]] = f.subj[(int)t];
          cof[(int)pos[r]] = av[k] * f.cof[(int)t];
        }
        if (bfix != null)
          bfix[r] += av[k] * f.bfix[l];
      }
    Set shape = (s.nd == 1) ? new IntSet(A.dimi) : new NDSet(A.dimi, p);
    return new Expr(ptrb, f.x, subj, cof, bfix, shape, null, 0);
  }

  /** The scalar sum of c[i] times element i of e. */
  public static Expression dot(double[] c, Expression e) {
    if (c.length != e.size())
      throw new LengthError("Mismatching lengths of vector and expression");
    FlatExpr f = flat(e);
    // Viewed as a vector of c.length, so the 1 x n product yields a single element whatever the
    // shape of e.
    Expression v = new Expr(f.ptrb, f.x, f.subj, f.cof, f.bfix, new IntSet(c.length), null, 0);
    return mul(Matrix.dense(1, c.length, c), v);
  }

  /** The element-wise sum of two expressions of the same shape. */
  public static Expression add(Expression e1, Expression e2) {
    if (!e1.getShape().compare(e2.getShape()))
      throw new ExpressionError("Mismatching expression shapes");
    FlatExpr[] fs = { flat(e1), flat(e2) };
    long[] shift = new long[2];
    Variable x = join(fs, shift);
    int n = fs[0].size();
    long[] ptrb = new long[n+1];
    long[] subj = new long[(int)(fs[0].nnz + fs[1].nnz)];
    double[] cof = new double[subj.length];
    // bfix stays null only when neither operand has constants.
    double[] bfix = (fs[0].bfix != null || fs[1].bfix != null) ? new double[n] : null;
    // Within each row, the terms of e1 precede those of e2.
    for (int r = 0, p = 0; r < n; ++r) {
      for (int i = 0; i < 2; ++i) {
        for (long t = fs[i].ptrb[r]; t < fs[i].ptrb[r+1]; ++t, ++p) {
          subj[p] = fs[i].subj[(int)t] + shift[i];
          cof[p] = fs[i].cof[(int)t];
        }
        if (fs[i].bfix != null)
          bfix[r] += fs[i].bfix[r];
      }
      ptrb[r+1] = p;
    }
    return new Expr(ptrb, x, subj, cof, bfix, e1.getShape(), null, 0);
  }

  /** The difference e1 - e2 of two expressions of the same shape. */
  public static Expression sub(Expression e1, Expression e2) { return add(e1, neg(e2)); }

  /** A constant vector. */
  public static Expression constTerm(double[] vals) {
    // An all-zero ptrb gives every row no terms.
    return new Expr(new long[vals.length+1], null, new long[0], new double[0], Tools.arraycopy(vals),
                    new IntSet(vals.length), null, 0);
  }

  /**
   * The expressions stacked along the first dimension; every other dimension must agree.
   */
  public static Expression vstack(Expression... es) {
    // es must be nonempty; es[0] sets the expected rank.
    Set s0 = es[0].getShape();
    int[] dims = new int[s0.nd];
    FlatExpr[] fs = new FlatExpr[es.length];
    boolean hasfix = false;
    for (int i = 0; i < es.length; ++i) {
      Set s = es[i].getShape();
      if (s.nd != s0.nd)
        throw new ExpressionError("Mismatching expression shapes");
      for (int d = 1; d < s0.nd; ++d)
        if (s.dim(d) != s0.dim(d))
          throw new ExpressionError("Mismatching expression shapes");
      dims[0] += s.dim(0);
      fs[i] = flat(es[i]);
      hasfix = hasfix || fs[i].bfix != null;
    }
    for (int d = 1; d < s0.nd; ++d)
      dims[d] = s0.dim(d);

    long[] shift = new long[es.length];
    Variable x = join(fs, shift);
    int n = 0, nz = 0;
    for (FlatExpr f : fs) {
      n += f.size();
      nz += f.nnz;
    }
    long[] ptrb = new long[n+1], subj = new long[nz];
    double[] cof = new double[nz];
    double[] bfix = hasfix ? new double[n] : null;
    // The rows of es[i] start at r0, the total size of the earlier expressions.
    for (int i = 0, r0 = 0, p = 0; i < fs.length; r0 += fs[i].size(), ++i)
      for (int r = 0; r < fs[i].size(); ++r) {
        for (long t = fs[i].ptrb[r]; t < fs[i].ptrb[r+1]; ++t, ++p) {
          subj[p] = fs[i].subj[(int)t] + shift[i];
          cof[p] = fs[i].cof[(int)t];
        }
        if (fs[i].bfix != null)
          bfix[r0+r] = fs[i].bfix[r];
        ptrb[r0+r+1] = p;
      }
    // A one-dimensional result is an IntSet; others keep their full dims.
    Set shape = (s0.nd == 1) ? new IntSet(dims[0]) : new NDSet(dims);
    return new Expr(ptrb, x, subj, cof, bfix, shape, null, 0);
  }
}
