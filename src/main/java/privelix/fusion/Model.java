package privelix.fusion;

import java.io.Writer;
import java.util.HashMap;

import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

/**
 * An optimization model: its variables, constraints and objective live in the task that BaseModel
 * drives; solve() optimizes it, and the variables and constraints read their values from the
 * solution through the getSolution_ members.
 */
public class Model extends BaseModel {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  /**
   * Solution reads accept only Optimal until acceptedSolutionStatus changes this.
   */
  private AccSolutionStatus acceptable = AccSolutionStatus.Optimal;

  // The variable and element that own each task column, for nativeVarToStr.
  private final HashMap<Integer,Variable> colvar = new HashMap<Integer,Variable>();
  private final HashMap<Integer,Long> colelem = new HashMap<Integer,Long>();

  public Model(String name) {
    super(name, null);
  }

  /** "name[element name]", or null for an unnamed item. */
  static String elementName(String name, Set shape, long i) {
    if (name == null)
      return null;
    // Element names come from shape.getname.
    return new StringBuffer().a(name).a("[").a(shape.getname(i)).a("]").toString();
  }

  private void own(Variable v, int[] idxs) {
    for (int i = 0; i < idxs.length; ++i) {
      colvar.put(idxs[i], v);
      // The element index is the position in idxs.
      colelem.put(idxs[i], (long)i);
    }
  }

  private Variable add(String name, ModelVariable v, int[] idxs) {
    own(v, idxs);
    addVariable(name, v);
    return v;
  }

  /** Appends a column for element i of v with the given relation and bound; returns its index. */
  protected int append_linearvar(Variable v, long i, String name, RelationKey key, double bound) {
    int idx = alloc_linearvar(name, key, bound);
    colvar.put(idx, v);
    colelem.put(idx, i);
    return idx;
  }

  /** Appends the name of the element that owns task column j. */
  protected void nativeVarToStr(int j, StringBuffer sb) {
    Variable v = colvar.get(j);
    // Columns no variable owns, such as conic constraint slacks, print as "_".
    if (v != null)
      v.elementName(colelem.get(j), sb);
    else
      sb.a("_");
  }

  //--------------------------------
  // Variables
  //--------------------------------

  /** A variable of the given shape in a linear or conic domain. */
  public Variable variable(String name, Set shape, Domain dom) {
    return variable(name, shape, dom, null);
  }

  /**
   * A variable in a linear domain (LinearVariable) or in quadratic cones (ConicVariable, one cone
   * per row of the last dimension); integer when intdom is given.
   */
  public Variable variable(String name, Set shape, Domain dom, IntegerDomain intdom) {
    if (!dom.match_shape(shape))
      throw new DomainError("Mismatching domain and variable shapes");
    int n = (int)shape.size;
    if (dom.key == RelationKey.InQCone || dom.key == RelationKey.InRotatedQCone) {
      int first = task_append_var(n);
      int[] idxs = Tools.range(first, first + n);
      task_var_putboundslice_fr(first, first + n);
      // An unnamed variable leaves its columns unnamed.
      for (int i = 0; i < n && name != null; ++i)
        task_var_name(first + i, elementName(name, shape, i));
      // Cones run along the last dimension: shape (3, 4) gives 3 cones of 4 consecutive columns.
      int conesize = shape.dim(shape.nd - 1), num = n / conesize;
      int coneidx = (dom.key == RelationKey.InQCone) ? task_append_quadcone(conesize, first, num)
                                                     : task_append_rquadcone(conesize, first, num);
      if (intdom == null)
        return add(name, new ConicVariable(this, name, shape, idxs, conesize, coneidx, num, first), idxs);
      return add(name, new IntegerConicVariable(this, name, shape, idxs, conesize, coneidx, num, first), idxs);
    }
    int[] idxs = new int[n];
    // first is read before any column is allocated, so it is the variable's first column.
    long first = task_numvar();
    for (int i = 0; i < n; ++i)
      idxs[i] = alloc_linearvar(elementName(name, shape, i), dom.key, dom.get_rhs_item(i));
    if (intdom == null)
      return add(name, new LinearVariable(this, name, dom, shape, idxs, first), idxs);
    return add(name, new IntegerLinearVariable(this, name, dom, shape, idxs, first), idxs);
  }

  /** A variable of the given shape with ranged bounds. */
  public Variable variable(String name, Set shape, RangeDomain dom) {
    return variable(name, shape, dom, null);
  }

  /** A variable with ranged bounds (RangedVariable); integer when intdom is given. */
  public Variable variable(String name, Set shape, RangeDomain dom, IntegerDomain intdom) {
    if (!dom.match_shape(shape))
      throw new DomainError("Mismatching domain and variable shapes");
    // Here idxs is only allocated; this method appends no column.
    int[] idxs = new int[(int)shape.size];
    long first = task_numvar();
    if (intdom == null)
      return add(name, new RangedVariable(this, name, shape, dom, idxs, first), idxs);
    return add(name, new IntegerRangedVariable(this, name, shape, dom, idxs, first), idxs);
  }

  /** A symmetric positive semidefinite n x n matrix variable. */
  public Variable variable(String name, PSDDomain dom) {
    // A matrix variable needs a domain with a shape and not IsLinPSD.
    if (dom.shape == null || dom.key == PSDKey.IsLinPSD)
      throw new DomainError("A matrix variable needs a domain of given size");
    // Dimension 0 gives the order n and dimension 2 the number of matrices.
    int n = dom.shape.dim(0), num = dom.shape.dim(2);
    int j = task_append_barvar(n, num);
    // Every matrix of the variable gets the same name.
    for (int k = 0; k < num && name != null; ++k)
      task_barvar_name(j + k, name);
    PSDVariable v = new PSDVariable(this, name, n, j, num, j);
    addVariable(name, v);
    return v;
  }

  //--------------------------------
  // Constraints
  //--------------------------------

  private int[] append_rows(String name, Set shape, int n) {
    int first = task_append_con(n);
    // A null name leaves the rows unnamed.
    for (int i = 0; i < n && name != null; ++i)
      task_con_name(first + i, elementName(name, shape, i));
    return Tools.range(first, first + n);
  }

  private Constraint add(String name, ModelConstraint c, Expression expr) {
    // Terms are added before registration, so a failing add does not register the constraint.
    c.add(expr);
    addConstraint(name, c);
    return c;
  }

  /**
   * The expression in a linear domain (LinearConstraint) or in quadratic cones (ConicConstraint:
   * expression - slack = 0 with the slacks in the cones, one cone per row of the last dimension).
   */
  public Constraint constraint(String name, Expression expr, Domain dom) {
    Set shape = expr.getShape();
    if (!dom.match_shape(shape))
      throw new DomainError("Mismatching domain and expression shapes");
    int n = (int)shape.size;
    int[] rows = append_rows(name, shape, n);
    if (dom.key == RelationKey.InQCone || dom.key == RelationKey.InRotatedQCone) {
      // One slack column per element; the cones constrain the slacks, not the rows.
      int slack = task_append_var(n);
      task_var_putboundslice_fr(slack, slack + n);
      int conesize = shape.dim(shape.nd - 1), num = n / conesize;
      int coneidx = (dom.key == RelationKey.InQCone) ? task_append_quadcone(conesize, slack, num)
                                                     : task_append_rquadcone(conesize, slack, num);
      // Row i gets -1 on slack i, so it reads expression_i - slack_i. In Example, norm has 3 rows
      // and 3 slacks in one cone.
      task_putaijlist(rows, Tools.range(slack, slack + n), Tools.makevector(-1.0, n), n);
      return add(name, new ConicConstraint(this, name, dom, shape, rows, slack, slack + n, conesize, coneidx, num,
                                           new long[n+1], new int[0], new double[0], null, null, null, null), expr);
    }
    return add(name, new LinearConstraint(this, name, dom, shape, rows, new long[n+1], new int[0], new double[0],
                                          null, null, null, null), expr);
  }

  /** The expression in a range (RangedConstraint). */
  public Constraint constraint(String name, Expression expr, RangeDomain dom) {
    Set shape = expr.getShape();
    if (!dom.match_shape(shape))
      throw new DomainError("Mismatching domain and expression shapes");
    int[] rows = append_rows(name, shape, (int)shape.size);
    return add(name, new RangedConstraint(this, name, dom, shape, rows), expr);
  }

  /**
   * A symmetric positive semidefinite n x n matrix given by the lower triangle of an n x n
   * expression, or for isLinPSD by its n(n+1)/2 elements in row order: one task row per lower
   * triangle element (i,j), i*(i+1)/2 + j, holding the element minus the entry (i,j) of a new matrix
   * variable.
   */
  public Constraint constraint(String name, Expression expr, PSDDomain dom) {
    Set shape = expr.getShape();
    FlatExpr f = Expr.flat(expr);
    if (dom.shape != null && !dom.shape.compare(shape))
      throw new DomainError("Mismatching domain and expression shapes");
    long size = shape.size;
    long[] rows = Tools.range(size);
    int n;
    if (dom.key == PSDKey.IsLinPSD) {
      // Solves size = n(n+1)/2: size 6 gives (sqrt(49) - 1) / 2 = 3. The check rejects sizes such
      // as 5.
      n = (int)Math.round((Math.sqrt(8.0 * size + 1) - 1) / 2);
      if (n * (n+1) / 2 != size)
        throw new DomainError("The expression length is not n(n+1)/2");
    }
    else {
      n = shape.dim(0);
      if (shape.realnd() > 2 || shape.dim(1) != n)
        throw new DomainError("The expression is not square");
      for (int e = 0; e < size; ++e)
        rows[e] = (e / n >= e % n) ? (e / n) * (e / n + 1) / 2 + e % n : -1;
    }
    int nr = n * (n+1) / 2;
    // These rows are unnamed, whatever name is.
    int[] nidx = append_rows(null, null, nr);
    int bar = task_append_barvar(n, 1);
    for (int i = 0, k = 0; i < n; ++i)
      for (int j = 0; j <= i; ++j, ++k)
        task_putbaraij(nidx[k], bar, task_append_barmatrix(n, new int[] {i}, new int[] {j}, new double[] {-1.0}));
    PSDConstraint c = new PSDConstraint(this, name, new NDSet(n, n), nidx, n, bar, 1,
                                        new long[nr+1], new int[0], new double[0], null, null, null, null, null);
    // Uses the rows mapping directly, since for IsLinPSD the expression shape differs from the n x
    // n constraint.
    c.add(f, rows);
    addConstraint(name, c);
    return c;
  }

  //--------------------------------
  // Objective and solution
  //--------------------------------

  /**
   * Minimizes or maximizes a scalar expression; it replaces any earlier objective.
   */
  public void objective(String name, ObjectiveSense sense, Expression expr) {
    FlatExpr f = Expr.flat(expr);
    if (f.size() != 1)
      throw new DimensionError("The objective must be a scalar expression");
    int nz = (int)f.nnz, nlin = 0;
    int[] sub = new int[nz], barsubi = new int[nz], barsubj = new int[nz];
    for (int t = 0; t < nz; ++t) {
      // sub gets a task column (>= 0) or -(1+j) for matrix variable j. A constant objective has no
      // terms, so a null f.x is never used.
      f.x.inst(f.subj[t], t, sub, barsubi, barsubj);
      if (sub[t] >= 0)
        ++nlin;
    }
    int[] lsub = new int[nlin];
    double[] lcof = new double[nlin];
    for (int t = 0, k = 0; t < nz; ++t)
      if (sub[t] >= 0) {
        lsub[k] = sub[t];
        lcof[k++] = f.cof[t];
      }
    // A constant term of 0 is used when the expression has none.
    task_putobjective(sense == ObjectiveSense.Maximize, lsub, lcof, (f.bfix != null) ? f.bfix[0] : 0.0);

    // One symmetric matrix per matrix variable; variables without terms get none.
    for (int j = 0, numbar = task_numbarvar(); j < numbar; ++j) {
      int cnt = 0;
      for (int t = 0; t < nz; ++t)
        if (sub[t] == -(1 + j))
          ++cnt;
      int[] mi = new int[cnt], mj = new int[cnt];
      double[] mv = new double[cnt];
      for (int t = 0, k = 0; t < nz; ++t)
        if (sub[t] == -(1 + j)) {
          mi[k] = barsubi[t];
          mj[k] = barsubj[t];
          mv[k++] = f.cof[t];
        }
      // An empty list leaves matrix variable j out of the objective.
      task_putbarcj(j, (cnt > 0) ? new int[] {task_append_barmatrix(task_barvardim(j), mi, mj, mv)} : new int[0]);
    }
    task_putobjectivename(name);
  }

  public void solve() {
    task_solve();
  }

  /** Which solution statuses reading a solution accepts; Optimal unless set. */
  public void acceptedSolutionStatus(AccSolutionStatus what) {
    acceptable = what;
  }

  /**
   * Default takes the integer solution if defined, else the basic, else the interior one; null
   * when that is not defined.
   */
  private SolutionStruct find(SolutionType which) {
    switch (which) {
    case Interior: return sol_itr;
    case Basic:    return sol_bas;
    case Integer:  return sol_itg;
    // Integer first, then basic, then interior.
    default:       return (sol_itg != null) ? sol_itg : (sol_bas != null) ? sol_bas : sol_itr;
    }
  }

  private SolutionStruct primal(SolutionType which) throws SolutionError {
    SolutionStruct s = find(which);
    // No solution of that type gives a SolutionError without a message.
    if (s == null)
      throw new SolutionError();
    if (!s.isPrimalAcceptable(acceptable))
      throw new SolutionError("The primal solution status " + s.pstatus + " is not acceptable");
    return s;
  }

  private SolutionStruct dual(SolutionType which) throws SolutionError {
    SolutionStruct s = find(which);
    if (s == null)
      throw new SolutionError();
    if (!s.isDualAcceptable(acceptable))
      throw new SolutionError("The dual solution status " + s.dstatus + " is not acceptable");
    return s;
  }

  public SolutionStatus getPrimalSolutionStatus() {
    SolutionStruct s = find(SolutionType.Default);
    // Status reads skip the acceptance check and never throw.
    return (s == null) ? SolutionStatus.Undefined : s.pstatus;
  }

  public SolutionStatus getDualSolutionStatus() {
    SolutionStruct s = find(SolutionType.Default);
    return (s == null) ? SolutionStatus.Undefined : s.dstatus;
  }

  public double primalObjValue() throws SolutionError { return primal(SolutionType.Default).pobj; }
  public double dualObjValue() throws SolutionError { return dual(SolutionType.Default).dobj; }

  /**
   * Every solution array read passes the acceptance check for its primal or dual status.
   */
  protected double[] getSolution_xx(SolutionType which) throws SolutionError { return primal(which).xx; }
  protected double[] getSolution_xc(SolutionType which) throws SolutionError { return primal(which).xc; }
  protected double[][] getSolution_barx(SolutionType which) throws SolutionError { return primal(which).barx; }
  protected double[] getSolution_y(SolutionType which) throws SolutionError { return dual(which).y; }
  protected double[] getSolution_slx(SolutionType which) throws SolutionError { return dual(which).slx; }
  protected double[] getSolution_sux(SolutionType which) throws SolutionError { return dual(which).sux; }
  protected double[] getSolution_snx(SolutionType which) throws SolutionError { return dual(which).snx; }
  protected double[][] getSolution_bars(SolutionType which) throws SolutionError { return dual(which).bars; }

  //--------------------------------
  // Solver settings, information, output and lookup
  //--------------------------------

  public void setSolverParam(String name, String value) { task_put_param(name, value); }
  public void setSolverParam(String name, double value) { task_put_param(name, value); }
  public void setSolverParam(String name, int value) { task_put_param(name, value); }

  public double getSolverDoubleInfo(String name) { return task_get_dinf(name); }
  public int getSolverIntInfo(String name) { return task_get_iinf(name); }
  public long getSolverLIntInfo(String name) { return task_get_liinf(name); }

  /** The optimizer's log goes to w; null silences it. */
  public void setLogHandler(Writer w) { task_setLogHandler(w); }

  /** Writes the task, and its solutions if any, as plain text. */
  public void writeTask(String filename) { task_write(filename); }

  public Variable getVariable(String name) { return get_variable(name); }
  public Constraint getConstraint(String name) { return get_constraint(name); }
  public boolean hasVariable(String name) { return super.hasVariable(name); }
  public boolean hasConstraint(String name) { return super.hasConstraint(name); }
}
