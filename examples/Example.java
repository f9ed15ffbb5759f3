/*
 * Builds, solves and prints a small conic model: two nonnegative x on the line, and t minimized
 * above the norm of x. The finally block disposes the model even when solving or reading the
 * solution throws.
 */
import java.util.Arrays;

import privelix.fusion.*;

/** The point of the line x0 + 2 x1 = 2, x >= 0, nearest to the origin: t >= ||x|| is minimized. */
public class Example {
  public static void main(String[] args) throws SolutionError {
    Model M = new Model("example");
    try {
      Variable x = M.variable("x", Set.make(2), Domain.greaterThan(0.0));
      Variable t = M.variable("t", Set.make(1), Domain.unbounded());
      M.constraint("line", Expr.dot(new double[] {1.0, 2.0}, x.asExpr()), Domain.equalsTo(2.0));
      // Stacking t before x makes t the cone's first element, so the cone holds t >= ||x||.
      M.constraint("norm", Expr.vstack(t.asExpr(), x.asExpr()), Domain.inQCone());
      M.objective("distance", ObjectiveSense.Minimize, t.asExpr());
      M.solve();

      System.out.println("status:    " + M.getPrimalSolutionStatus());
      System.out.println("objective: " + M.primalObjValue());
      System.out.println("x:         " + Arrays.toString(x.level()));
    } finally {
      M.dispose();
    }
  }
}
