/*
 * Solves small models and checks levels and duals read through variable and constraint slices,
 * stacked variables and strided block reads. It then changes constraints by adding expressions and
 * re-solves, and checks the printed forms of variables, constraints and sets. Finally it checks
 * the errors raised for bad slices and stacks.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Levels and duals, changing constraints, printing. */
class VariableConstraintTest {
  private static final double TOL = 1e-6;
  private Model M;

  @BeforeEach
  void model() { M = new Model("vc"); }

  @AfterEach
  void dispose() { M.dispose(); }

  @Test
  void levelsAndDualsOfSlicesAndStacks() throws SolutionError {
    Variable x = M.variable("x", Set.make(3), Domain.greaterThan(0.0));
    Constraint c = M.constraint("c", x.asExpr(), Domain.lessThan(new double[] {1, 2, 3}));
    Variable y = M.variable("y", Set.make(2, 1), Domain.equalsTo(Matrix.dense(2, 1, new double[] {1, 2})));
    Variable z = M.variable("z", Set.make(2, 2), Domain.unbounded());
    Constraint cz = M.constraint("cz", z.asExpr(), Domain.equalsTo(Matrix.dense(2, 2, new double[] {3, 4, 5, 6})));
    M.objective(null, ObjectiveSense.Maximize,
                Expr.add(Expr.dot(new double[] {1, 1, 1}, x.asExpr()), Expr.dot(new double[] {1, 2}, y.asExpr())));
    M.solve();

    // Maximizing the sum pushes each element of x to its bound, so each row of c binds with dual
    // 1, and x's own lower bounds carry dual 0.
    assertArrayEquals(new double[] {1, 2, 3}, x.level(), TOL);
    assertArrayEquals(new double[] {0, 0, 0}, x.dual(), TOL);
    assertArrayEquals(new double[] {1, 1, 1}, c.dual(), TOL);
    // Slices are 1-based with an exclusive end, so (2, 4) keeps elements 1 and 2.
    assertArrayEquals(new double[] {2, 3}, x.slice(2, 4).level(), TOL);
    assertArrayEquals(new double[] {2, 3}, c.slice(2, 4).level(), TOL);
    assertArrayEquals(new double[] {1}, c.slice(2, 3).dual(), TOL);
    // The block from (2,2) to (3,3) is the single element z(1,1) = 6.
    assertArrayEquals(new double[] {6}, z.slice(new int[] {2, 2}, new int[] {3, 3}).level(), TOL);
    assertArrayEquals(new double[] {5, 6}, cz.slice(new int[] {2, 1}, new int[] {3, 3}).level(), TOL);

    assertArrayEquals(new double[] {1, 3}, Variable.vstack(x.slice(1, 2), x.slice(3, 4)).level(), TOL);
    // y is 2x1 and z is 2x2, so the stack is [[1,3,4],[2,5,6]], read row by row.
    assertArrayEquals(new double[] {1, 3, 4, 2, 5, 6}, Variable.hstack(y, z).level(), TOL);
    assertArrayEquals(new double[] {2, 5, 6}, Variable.hstack(y, z).slice(new int[] {2, 1}, new int[] {3, 4}).level(), TOL);
    // Blocks of more than one row: each row starts one stride after the last.
    double[] t = new double[4];
    // Starting at flat index 1, rows step by 3 and columns by 1, which reads elements 1, 2, 4 and
    // 5: 3, 4, 5, 6.
    Variable.hstack(y, z).level_values(1, new int[] {2, 2}, new long[] {3, 1}, 0, t);
    assertArrayEquals(new double[] {3, 4, 5, 6}, t, TOL);
    // Elements 0 and 3 are y0 and y1, which are fixed and carry objective weights 1 and 2.
    Variable.hstack(y, z).dual_values(0, new int[] {2, 1}, new long[] {3, 1}, 0, t);
    assertArrayEquals(new double[] {1, 2}, new double[] {t[0], t[1]}, TOL);
    // Strides of 1 across rows and 2 across columns read the 2x2 block column by column: 3, 5, 4,
    // 6.
    cz.slice(new int[] {1, 1}, new int[] {3, 3}).level_values(0, new int[] {2, 2}, new long[] {1, 2}, 0, t);
    assertArrayEquals(new double[] {3, 5, 4, 6}, t, TOL);
    // Index 1 within the row slice is z(1,1), which is 6.
    cz.slice(new int[] {2, 1}, new int[] {3, 3}).level_values(new long[] {1}, 0, t);
    assertEquals(6.0, t[0], TOL);

    cz.slice(new int[] {2, 1}, new int[] {3, 3}).add(z.slice(new int[] {2, 1}, new int[] {3, 3}).asExpr());
    M.solve();
    // Row 2 now reads 2*z10 = 5 and 2*z11 = 6, so those elements become 2.5 and 3, while row 1
    // keeps 3 and 4.
    assertArrayEquals(new double[] {3, 4, 2.5, 3}, z.level(), TOL);
  }

  @Test
  void addingToAConstraintAndASliceMovesTheOptimum() throws SolutionError {
    Variable x = M.variable("x", Set.make(2), Domain.greaterThan(0.0));
    Constraint c = M.constraint("c", x.asExpr(), Domain.lessThan(new double[] {1, 2}));
    M.objective(null, ObjectiveSense.Maximize, Expr.dot(new double[] {1, 1}, x.asExpr()));
    M.solve();
    assertEquals(3.0, M.primalObjValue(), TOL);

    // Adding x to itself doubles each row, which halves the optimum to 0.5 + 1.
    c.add(x.asExpr());                                    // 2 x0 <= 1, 2 x1 <= 2
    M.solve();
    assertEquals(1.5, M.primalObjValue(), TOL);

    c.slice(2, 3).add(Expr.constTerm(new double[] {1}));  // 2 x1 + 1 <= 2
    M.solve();
    assertEquals(1.0, M.primalObjValue(), TOL);
    // Both rows now bind at x0 = 0.5 and x1 = 0.5.
    assertArrayEquals(new double[] {0.5, 0.5}, x.level(), TOL);
    // The levels include the added constant: row 0 is 2*0.5 = 1 and row 1 is 2*0.5 + 1 = 2.
    assertArrayEquals(new double[] {1, 2}, c.level(), TOL);

    // The rows from ptr = 1 on: row 1 gains x1 (column 1), 3 x1 + 1 <= 2.
    c.add_l(new long[] {0, 1}, new long[] {0, 1, 2}, new int[] {0, 1}, new int[2], new int[2],
            new double[] {1, 1}, null, 0, 1, 1);
    M.solve();
    // 3*x1 + 1 <= 2 gives x1 = 1/3.
    assertEquals(1.0 / 3, x.level()[1], TOL);
    // Row 1 through the slice, as index 7 rebased by 7: its bound becomes 2 - 1.5.
    ((SliceConstraint)c.slice(2, 3)).add_fx(new long[] {7}, new double[] {1.5}, 7, 0, 1);
    M.solve();
    // 3*x1 <= 2 - 1.5 gives x1 = 0.5/3.
    assertEquals(0.5 / 3, x.level()[1], TOL);
  }

  @Test
  void variablesConstraintsAndSlicesPrint() {
    Variable x = M.variable("x", Set.make(2), Domain.unbounded());
    Constraint c = M.constraint("c", Expr.add(Expr.mul(2.0, x.asExpr()), Expr.constTerm(new double[] {1, 0})),
                                Domain.lessThan(new double[] {3, 4}));
    assertEquals("Variable(name='x'; dimensions=2; size=2)", x.toString());
    // Row 0 prints its constant 1, while row 1 has a constant of 0 and prints none.
    assertEquals("c[0] :  + 2.0 x[0] + 1.0  < 3.0\nc[1] :  + 2.0 x[1]  < 4.0", c.toString());
    assertEquals("c[1] :  + 2.0 x[1]  < 4.0", c.slice(2, 3).toString());
    assertEquals("Set(dimensions={2,3})", Set.make(2, 3).toString());
    Variable v = M.variable("v", Set.make(2, 2), Domain.unbounded());
    String[] psd = M.constraint("p", v.asExpr(), Domain.inPSDCone(2)).toString().split("\n");
    // A PSD constraint on a 2x2 expression prints one row per element; in row-major order the
    // third row is element [1,0].
    assertEquals(4, psd.length);
    assertTrue(psd[2].startsWith("p[1,0] :  + 1.0 v[1,0]"), psd[2]);
  }

  @Test
  void slicesOutOfBoundsAndMismatchedStacksAreRefused() {
    Variable x = M.variable("x", Set.make(3), Domain.unbounded());
    Constraint c = M.constraint("c", x.asExpr(), Domain.lessThan(1.0));
    // Slices are 1-based, so a start of 0 is out of range; in the next line, end 5 lies past the
    // three elements.
    assertThrows(SliceError.class, () -> x.slice(0, 2));
    assertThrows(SliceError.class, () -> x.slice(2, 5));
    assertThrows(SliceError.class, () -> c.slice(3, 2));
    // c has three rows, but the added expression has two.
    assertThrows(DimensionError.class, () -> c.add(M.variable(null, Set.make(2), Domain.unbounded()).asExpr()));
    Variable a = M.variable("a", Set.make(2, 1), Domain.unbounded());
    Variable b = M.variable("b", Set.make(2, 2), Domain.unbounded());
    // a has one column and b has two, so they cannot be stacked row-wise.
    assertThrows(DimensionError.class, () -> Variable.vstack(a, b));
  }
}
