/*
 * Builds small models through Model, solves them and checks objective values, levels, duals and
 * solution statuses. The cases cover linear, ranged, integer, conic and semidefinite variables and
 * constraints, objective replacement and the sign of duals under each sense. They also cover
 * infeasibility certificates, solver parameters and information items, task output and lookup by
 * name. Each test gets a fresh model that is disposed after it, and floating results are compared
 * within TOL.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Building models through Model, solving them and reading results. */
class ModelTest {
  private static final double TOL = 1e-6;
  private static final double SQRT2 = Math.sqrt(2.0);
  private Model M;

  @BeforeEach
  void model() { M = new Model("test"); }

  @AfterEach
  void dispose() { M.dispose(); }

  private static Expression e(Variable v) { return v.asExpr(); }
  /**
   * Gives one row, the sum of c[k] * v[k] over the variable's elements in row-major order, so c
   * must have one weight per element.
   */
  private static Expression dot(Variable v, double... c) { return Expr.dot(c, v.asExpr()); }

  @Test
  void linearVariablesLieInTheirDomains() throws SolutionError {
    Variable x = M.variable("x", Set.make(2), Domain.greaterThan(new double[] {1, 2}));
    Variable y = M.variable(null, Set.make(2, 2), Domain.lessThan(Matrix.dense(2, 2, new double[] {1, 2, 3, 4})));
    Variable z = M.variable("z", Set.make(1), Domain.equalsTo(3.0));
    Variable w = M.variable("w", Set.make(1), Domain.unbounded());
    // The constraint w - x0 = 0 ties w to x0, which is why w's level is 1.
    M.constraint(null, Expr.sub(e(w), dot(x, 1, 0)), Domain.equalsTo(0.0));
    M.objective(null, ObjectiveSense.Minimize, Expr.add(Expr.add(dot(x, 1, 1), dot(y, -1, -1, -1, -1)), e(z)));
    M.solve();
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    // With x at its lower bounds (adding 1 + 2), y at its upper bounds (subtracting 1 + 2 + 3 + 4)
    // and z fixed at 3, the objective is 3 - 10 + 3 = -4.
    assertEquals(-4.0, M.primalObjValue(), TOL);
    assertArrayEquals(new double[] {1, 2}, x.level(), TOL);
    assertArrayEquals(new double[] {1, 2, 3, 4}, y.level(), TOL);
    assertArrayEquals(new double[] {3}, z.level(), TOL);
    assertArrayEquals(new double[] {1}, w.level(), TOL);
  }

  @Test
  void rangedVariablesStayInTheirRange() throws SolutionError {
    Variable r = M.variable("r", Set.make(2), Domain.inRange(new double[] {-1, 0}, new double[] {1, 5}));
    M.objective(null, ObjectiveSense.Maximize, dot(r, 1, -1));
    M.solve();
    // Maximizing r0 - r1 puts r0 at its upper bound 1 and r1 at its lower bound 0.
    assertEquals(1.0, M.primalObjValue(), TOL);
    assertArrayEquals(new double[] {1, 0}, r.level(), TOL);
    // Each element's dual equals its objective weight, because each rests on an active bound.
    assertArrayEquals(new double[] {1, -1}, r.dual(), TOL);
  }

  @Test
  void integerVariablesGiveTheIntegerOptimum() throws SolutionError {
    Variable x = M.variable("x", Set.make(2), Domain.greaterThan(0.0), Domain.isInteger());
    Variable r = M.variable("r", Set.make(1), Domain.inRange(0.0, 2.5), Domain.isInteger());
    Variable v = M.variable("v", Set.make(3), Domain.inQCone(), Domain.isInteger());
    M.constraint(null, dot(x, 2, 2), Domain.lessThan(5.0));
    M.constraint(null, dot(v, 0, 1, 1), Domain.equalsTo(3.0));
    // 2x0 + 2x1 <= 5 with integers allows x0 + x1 = 2, and r rounds down to 2. With v1 + v2 = 3,
    // v0 >= 3 at (0,3) and v0 >= sqrt(5) at (1,2), so the least integer v0 is 3, and the objective
    // is 2 + 2 - 3 = 1.
    M.objective(null, ObjectiveSense.Maximize, Expr.sub(Expr.add(dot(x, 1, 1), e(r)), dot(v, 1, 0, 0)));
    M.solve();
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    assertEquals(1.0, M.primalObjValue(), TOL);
    assertEquals(2.0, x.level()[0] + x.level()[1], TOL);
    assertArrayEquals(new double[] {2}, r.level(), TOL);
    assertEquals(3.0, v.level()[0], TOL);
    // After an integer solve the test expects no dual values, so both dual reads raise
    // SolutionError.
    assertThrows(SolutionError.class, () -> x.dual());
    assertThrows(SolutionError.class, () -> M.dualObjValue());
  }

  @Test
  void conicVariablesHoldOneConePerRow() throws SolutionError {
    // q1 + q2 = 2 makes q0 >= sqrt(q1^2 + q2^2) smallest at q1 = q2 = 1, which gives sqrt(2).
    Variable q = M.variable("q", Set.make(3), Domain.inQCone());
    M.constraint(null, dot(q, 0, 1, 1), Domain.equalsTo(2.0));
    // With r2 = 2 the rotated cone needs 2*r0*r1 >= 4, so r0 + r1 is least at r0 = r1 = sqrt(2).
    Variable r = M.variable("r", Set.make(3), Domain.inRotatedQCone());
    M.constraint(null, dot(r, 0, 0, 1), Domain.equalsTo(2.0));
    // A 2x3 variable in the cone holds one cone per row. Row 0 fixes p01 = 3 and p02 = 4, so p00 =
    // 5; row 1 fixes p11 = 1, so p10 is least at 1 with p12 = 0.
    Variable p = M.variable("p", Set.make(2, 3), Domain.inQCone());
    M.constraint(null, Expr.vstack(dot(p, 0, 1, 0, 0, 0, 0), dot(p, 0, 0, 1, 0, 0, 0), dot(p, 0, 0, 0, 0, 1, 0)),
                 Domain.equalsTo(new double[] {3, 4, 1}));
    M.objective(null, ObjectiveSense.Minimize,
                Expr.add(Expr.add(dot(q, 1, 0, 0), dot(r, 1, 1, 0)), dot(p, 1, 0, 0, 1, 0, 0)));
    M.solve();
    assertArrayEquals(new double[] {SQRT2, 1, 1}, q.level(), TOL);
    assertArrayEquals(new double[] {SQRT2, SQRT2, 2}, r.level(), TOL);
    assertEquals(5.0, p.level()[0], TOL);
    assertEquals(1.0, p.level()[3], TOL);
    // The terms are q0 = sqrt(2), r0 + r1 = 2*sqrt(2), and p00 + p10 = 5 + 1 = 6.
    assertEquals(SQRT2 + 2 * SQRT2 + 6, M.primalObjValue(), TOL);
  }

  @Test
  void psdVariableIsOneSemidefiniteBlock() throws SolutionError {
    // A PSD domain with no set gives a 2x2 matrix variable, read as four elements in row-major
    // order.
    Variable X = M.variable("X", Domain.inPSDCone(2));
    M.constraint(null, dot(X, 1, 0, 0, 0), Domain.lessThan(10.0));
    // X(0,1) = 1, beside an empty row 0 = 0.
    M.constraint(null, Expr.vstack(Expr.dot(new double[] {1}, X.slice(new int[] {1, 2}, new int[] {2, 3}).asExpr()),
                             Expr.constTerm(new double[] {0})),
                 Domain.equalsTo(new double[] {1, 0}));
    M.objective("trace", ObjectiveSense.Minimize, dot(X, 1, 0, 0, 1));
    M.solve();
    // An off-diagonal entry of 1 forces X00*X11 >= 1, so the trace X00 + X11 is least at 1 + 1 =
    // 2.
    assertEquals(2.0, M.primalObjValue(), TOL);
    assertArrayEquals(new double[] {1, 1, 1, 1}, X.level(), TOL);
    // Stacking X on itself reads its four elements twice.
    assertArrayEquals(new double[] {1, 1, 1, 1, 1, 1, 1, 1}, Variable.vstack(X, X).level(), TOL);
  }

  @Test
  void linearConstraintsHoldWithScalarVectorAndMatrixBounds() throws SolutionError {
    Variable x = M.variable("x", Set.make(2), Domain.greaterThan(0.0));
    Constraint sum = M.constraint("sum", dot(x, 1, 1), Domain.lessThan(4.0));
    Constraint cap = M.constraint("cap", e(x), Domain.lessThan(new double[] {3, 10}));
    Variable y = M.variable("y", Set.make(2, 2), Domain.unbounded());
    M.constraint("fix", e(y), Domain.equalsTo(Matrix.dense(2, 2, new double[] {1, 2, 3, 4})));
    M.objective(null, ObjectiveSense.Maximize, dot(x, 1, 2));
    M.solve();
    // Maximizing x0 + 2x1 under x0 + x1 <= 4 puts all of the budget on x1, since x1's cap of 10
    // leaves room, giving 8.
    assertEquals(8.0, M.primalObjValue(), TOL);
    assertEquals(8.0, M.dualObjValue(), TOL);
    assertArrayEquals(new double[] {0, 4}, x.level(), TOL);
    // The sum row is active, so its dual is x1's weight, 2; neither cap row binds, so both their
    // duals are 0.
    assertArrayEquals(new double[] {2}, sum.dual(), TOL);
    assertArrayEquals(new double[] {0, 0}, cap.dual(), TOL);
    assertArrayEquals(new double[] {1, 2, 3, 4}, y.level(), TOL);
  }

  @Test
  void greaterThanRowHoldsAsGreaterThan() throws SolutionError {
    Variable x = M.variable("x", Set.make(1), Domain.unbounded());
    Constraint c = M.constraint("c", e(x), Domain.greaterThan(2.0));
    M.objective(null, ObjectiveSense.Minimize, e(x));
    M.solve();
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    // The constraint's level is the expression's value at the optimum, x = 2.
    assertArrayEquals(new double[] {2}, c.level(), TOL);
  }

  @Test
  void rangedConstraintsKeepTheExpressionInRange() throws SolutionError {
    Variable x = M.variable("x", Set.make(2), Domain.unbounded());
    Constraint c = M.constraint("c", Expr.add(e(x), Expr.constTerm(new double[] {1, 1})),
                                Domain.inRange(new double[] {1, -2}, new double[] {3, 5}));
    M.objective(null, ObjectiveSense.Minimize, dot(x, 1, -1));
    M.solve();
    assertEquals(-4.0, M.primalObjValue(), TOL);
    // x0 + 1 >= 1 gives x0 = 0, and x1 + 1 <= 5 gives x1 = 4, so x0 - x1 = -4.
    assertArrayEquals(new double[] {0, 4}, x.level(), TOL);
    // Constraint levels include the constant term: x + 1 = (1, 5).
    assertArrayEquals(new double[] {1, 5}, c.level(), TOL);
  }

  @Test
  void conicConstraintsKeepTheExpressionInTheCone() throws SolutionError {
    Variable t = M.variable("t", Set.make(1), Domain.unbounded());
    Variable x = M.variable("x", Set.make(2), Domain.unbounded());
    M.constraint(null, dot(x, 1, 1), Domain.equalsTo(2.0));
    Constraint q = M.constraint("q", Expr.vstack(e(t), e(x)), Domain.inQCone());
    Variable ab = M.variable("ab", Set.make(2), Domain.unbounded());
    Constraint r = M.constraint("r", Expr.vstack(e(ab), Expr.constTerm(new double[] {2})), Domain.inRotatedQCone());
    M.objective(null, ObjectiveSense.Minimize, Expr.add(e(t), dot(ab, 1, 1)));
    M.solve();
    // t = norm(x) is least at x = (1,1), which gives sqrt(2); ab0 * ab1 >= 2 gives ab0 + ab1 =
    // 2*sqrt(2); the total is 3*sqrt(2).
    assertEquals(3 * SQRT2, M.primalObjValue(), TOL);
    assertArrayEquals(new double[] {1, 1}, x.level(), TOL);
    assertArrayEquals(new double[] {SQRT2, 1, 1}, q.level(), TOL);
    assertArrayEquals(new double[] {SQRT2, SQRT2, 2}, r.level(), TOL);
    // sn receives the duals of rows 0, 1 and 2 through the per-row read, which must agree with
    // dual().
    double[] sn = new double[3];
    ((ConicConstraint)q).dual(new int[] {0, 1, 2}, 0, 3, 0, sn);
    assertArrayEquals(q.dual(), sn, TOL);
  }

  @Test
  void psdConstraintsKeepTheMatrixSemidefinite() throws SolutionError {
    Variable v = M.variable("v", Set.make(2, 2), Domain.unbounded());
    Constraint c = M.constraint("c", e(v), Domain.inPSDCone(2));
    // This row and the next force v01 = v10 = 1, and PSD then needs v00*v11 >= 1, so the trace is
    // least at 2.
    M.constraint(null, dot(v, 0, 1, 1, 0), Domain.equalsTo(2.0));
    M.constraint(null, dot(v, 0, 1, -1, 0), Domain.equalsTo(0.0));
    Variable x = M.variable("x", Set.make(3), Domain.unbounded());
    // x has three elements for isLinPSD(2); with x1 fixed at 1 the least x0 + x2 is 2, and the
    // expected levels are (1, 1, 1).
    M.constraint("lin", e(x), Domain.isLinPSD(2));
    M.constraint(null, dot(x, 0, 1, 0), Domain.equalsTo(1.0));
    Variable w = M.variable("w", Set.make(3, 3), Domain.unbounded());
    Constraint cw = M.constraint("cw", e(w), Domain.inPSDCone(3));
    M.constraint(null, e(w), Domain.equalsTo(Matrix.dense(3, 3, new double[] {4, 1, 2, 1, 5, 3, 2, 3, 6})));
    M.objective(null, ObjectiveSense.Minimize, Expr.add(dot(v, 1, 0, 0, 1), dot(x, 1, 0, 1)));
    M.solve();
    // The objective is the 2 from v's trace plus the 2 from x, giving 4.
    assertEquals(4.0, M.primalObjValue(), TOL);
    assertArrayEquals(new double[] {1, 1, 1, 1}, v.level(), TOL);
    assertArrayEquals(new double[] {1, 1, 1, 1}, c.level(), TOL);
    assertArrayEquals(new double[] {1, 1, 1}, x.level(), TOL);
    // The 1-based slice from (1,1) to (3,4) keeps rows 1 and 2 and all three columns of the fixed
    // matrix: 4, 1, 2, 1, 5, 3.
    assertArrayEquals(new double[] {4, 1, 2, 1, 5, 3}, cw.slice(new int[] {1, 1}, new int[] {3, 4}).level(), TOL);
  }

  @Test
  void objectiveIsReplacedWithItsLinearAndMatrixTerms() throws SolutionError {
    Variable X = M.variable("X", Domain.inPSDCone(1));
    Variable x = M.variable("x", Set.make(1), Domain.inRange(0.0, 1.0));
    M.objective("first", ObjectiveSense.Minimize, Expr.add(Expr.add(e(X), e(x)), Expr.constTerm(new double[] {5})));
    M.solve();
    // X >= 0 and x >= 0 are both least at 0, leaving only the constant 5.
    assertEquals(5.0, M.primalObjValue(), TOL);
    M.objective(null, ObjectiveSense.Maximize, e(x));
    M.solve();
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    // The new objective replaces the whole earlier one, constant and matrix term included, so
    // maximizing x gives 1, not 6.
    assertEquals(1.0, M.primalObjValue(), TOL);
  }

  @Test
  void dualSignsFollowTheObjectiveSense() throws SolutionError {
    Variable x = M.variable("x", Set.make(2), Domain.greaterThan(0.0));
    Constraint c = M.constraint("c", dot(x, 1, 1), Domain.greaterThan(1.0));
    M.objective(null, ObjectiveSense.Minimize, dot(x, 1, 2));
    M.solve();
    // The optimum x = (1, 0) costs 1; the row's dual is 1, and x1's dual is its cost 2 less the
    // row's 1.
    assertEquals(1.0, M.dualObjValue(), TOL);
    assertArrayEquals(new double[] {1}, c.dual(), TOL);
    assertArrayEquals(new double[] {0, 1}, x.dual(), TOL);

    M.objective(null, ObjectiveSense.Maximize, dot(x, -1, -2));
    M.solve();
    assertEquals(-1.0, M.primalObjValue(), TOL);
    assertEquals(-1.0, M.dualObjValue(), TOL);
    // Stating the same problem as maximizing -x0 - 2x1 flips the sign of every dual.
    assertArrayEquals(new double[] {-1}, c.dual(), TOL);
    assertArrayEquals(new double[] {0, -1}, x.dual(), TOL);
  }

  @Test
  void infeasibleModelReportsACertificate() throws SolutionError {
    Variable x = M.variable("x", Set.make(1), Domain.lessThan(0.0));
    Constraint c = M.constraint("c", e(x), Domain.greaterThan(1.0));
    M.objective(null, ObjectiveSense.Minimize, e(x));
    M.solve();
    // x <= 0 and x >= 1 cannot both hold, so no optimal primal is found and the dual side holds a
    // certificate.
    assertNotEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    assertEquals(SolutionStatus.Certificate, M.getDualSolutionStatus());
    // Levels and duals are refused until the certificate status is accepted.
    assertThrows(SolutionError.class, () -> x.level());
    assertThrows(SolutionError.class, () -> c.dual());
    M.acceptedSolutionStatus(AccSolutionStatus.Certificate);
    assertTrue(c.dual()[0] > 0);
    // The certificate gives a positive dual to the x >= 1 row and the opposite value to x's bound.
    assertEquals(c.dual()[0], -x.dual()[0], TOL);
  }

  @Test
  void solutionStoreGrowsFromEmpty() {
    SolutionStruct s = new SolutionStruct(0, 0, 0, 0);
    s.resize(2, 3, 1, 1);
    // The -1 arguments must leave earlier capacities in place: y still holds at least 3 and barx
    // at least 1.
    s.resize(200, -1, 150, -1);
    assertTrue(s.xx.length >= 200 && s.y.length >= 3 && s.snx.length >= 150 && s.barx.length >= 1);
  }

  @Test
  void shapeMismatchesAreRefused() {
    Variable x = M.variable("x", Set.make(2), Domain.unbounded());
    assertThrows(DomainError.class, () -> M.variable("y", Set.make(2), Domain.lessThan(new double[] {1, 2, 3})));
    assertThrows(DomainError.class, () -> M.constraint("c", e(x), Domain.lessThan(new double[] {1, 2, 3})));
    // The lower bound has three elements but the expression has two.
    assertThrows(DomainError.class, () -> M.constraint("r", e(x), Domain.inRange(new double[] {0, 0, 0}, 1.0)));
    assertThrows(DomainError.class, () -> M.constraint("p", e(x), Domain.inPSDCone(2)));
    // An objective must be a single element; a two-element expression is refused.
    assertThrows(DimensionError.class, () -> M.objective(null, ObjectiveSense.Minimize, e(x)));
  }

  @Test
  void solverParametersInformationItemsAndLog() throws SolutionError {
    Variable x = M.variable("x", Set.make(2), Domain.greaterThan(0.0));
    M.constraint("c", dot(x, 1, 1), Domain.greaterThan(1.0));
    M.objective(null, ObjectiveSense.Minimize, dot(x, 1, 2));
    StringWriter log = new StringWriter();
    M.setLogHandler(log);
    M.setSolverParam("intpntMaxIterations", 1);
    // A limit of one interior-point iteration stops the solve before it reaches an optimum.
    M.solve();
    assertNotEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());

    // Parameters accept values given as strings as well as numbers.
    M.setSolverParam("intpntMaxIterations", "400");
    M.setSolverParam("intpntTolRelGap", 1e-10);
    M.solve();
    assertEquals(SolutionStatus.Optimal, M.getPrimalSolutionStatus());
    assertTrue(M.getSolverIntInfo("intpntIter") > 1);
    assertEquals(M.primalObjValue(), M.getSolverDoubleInfo("solItrPrimalObj"), TOL);
    // The one constraint row, x0 + x1, has two nonzeros.
    assertEquals(2L, M.getSolverLIntInfo("rdNumanz"));
    assertFalse(log.toString().isEmpty());
    assertThrows(NameError.class, () -> M.getSolverDoubleInfo("noSuchItem"));
    // An unknown information name raises NameError, while an unknown parameter raises the more
    // general error.
    assertThrows(privelix.Error.class, () -> M.setSolverParam("noSuchParameter", 1));
  }

  @Test
  void writeTaskWritesTheModelAndItsSolution(@TempDir Path dir) throws Exception {
    Variable x = M.variable("x", Set.make(2), Domain.greaterThan(0.0));
    M.constraint("c", dot(x, 1, 1), Domain.greaterThan(1.0));
    M.objective("cost", ObjectiveSense.Minimize, dot(x, 1, 2));
    M.solve();
    Path file = dir.resolve("task.txt");
    M.writeTask(file.toString());
    String text = Files.readString(file);
    // The written task names each variable element and constraint row, names the objective and
    // reports the optimal status.
    for (String part : new String[] {"x[0]", "x[1]", "c[0]", "cost", "optimal"})
      assertTrue(text.contains(part), part + " in " + text);
  }

  @Test
  void variablesAndConstraintsAreFoundByName() {
    Variable x = M.variable("x", Set.make(2), Domain.unbounded());
    Constraint c = M.constraint("c", x.asExpr(), Domain.lessThan(1.0));
    // This unnamed variable is not registered under any name.
    M.variable(null, Set.make(1), Domain.unbounded());
    assertSame(x, M.getVariable("x"));
    assertSame(c, M.getConstraint("c"));
    assertTrue(M.hasVariable("x"));
    assertFalse(M.hasVariable(null));
    // Variables and constraints are looked up separately, so "x" is not found as a constraint.
    assertFalse(M.hasConstraint("x"));
  }
}
