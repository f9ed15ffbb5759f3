/*
 * Checks that expression builders flatten to the expected row pointers, columns, coefficients and
 * constants, and that shape and length mismatches are refused. It also checks that matrix-valued
 * bounds read back element by element and that inconsistent sparse arrays raise errors. Each test
 * gets a fresh model with two unbounded two-element variables, x and y, and disposes it
 * afterwards.
 */
package privelix.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import privelix.fusion.Utils.Tools;

/** Expressions and matrices. */
class ExprTest {
  private Model M;
  private Variable x, y;

  /**
   * Runs before every test, so x always holds task columns 0 and 1 and y holds 2 and 3.
   */
  @BeforeEach
  void model() {
    M = new Model("expr");
    x = M.variable("x", Set.make(2), Domain.unbounded());   // columns 0, 1
    y = M.variable("y", Set.make(2), Domain.unbounded());   // columns 2, 3
  }

  @AfterEach
  void dispose() { M.dispose(); }

  /**
   * A null expected bfix passes only when the flat expression has no constant part.
   */
  private static void assertFlat(FlatExpr f, long[] ptrb, long[] subj, double[] cof, double[] bfix) {
    assertArrayEquals(ptrb, f.ptrb);
    assertArrayEquals(subj, f.subj);
    assertArrayEquals(cof, f.cof);
    assertArrayEquals(bfix, f.bfix);
  }

  @Test
  void buildersEvaluateToTheirFlatExpr() {
    // 2*x + [1, -1] gives one entry per row: ptrb [0,1,2] puts entry 0 in row 0 and entry 1 in row
    // 1, each with coefficient 2, and the constants land in bfix.
    FlatExpr f = Expr.add(Expr.mul(2.0, x.asExpr()), Expr.constTerm(new double[] {1.0, -1.0})).eval();
    assertFlat(f, new long[] {0, 1, 2}, new long[] {0, 1}, new double[] {2, 2}, new double[] {1, -1});
    assertSame(x, f.x);

    // The matrix holds (1,2)=3 and (2,1)=4 in 1-based subscripts, so row 0 is 3*x1 and row 1 is
    // 4*x0, giving subj [1, 0].
    f = Expr.mul(Matrix.sparse(2, 2, new int[] {1, 2}, new int[] {2, 1}, new double[] {3, 4}), x.asExpr()).eval();
    assertFlat(f, new long[] {0, 1, 2}, new long[] {1, 0}, new double[] {3, 4}, null);
    // The dot product folds the negated x into a single row, -1*x0 - 2*x1, so ptrb is [0, 2].
    f = Expr.dot(new double[] {1, 2}, Expr.neg(x.asExpr())).eval();
    assertFlat(f, new long[] {0, 2}, new long[] {0, 1}, new double[] {-1, -2}, null);

    // Two variables meet in one stacked variable; y's elements follow x's.
    f = Expr.sub(x.asExpr(), y.asExpr()).eval();
    // Each row has two entries: for row 0, stacked columns 0 and 2 are x0 and y0 with coefficients
    // 1 and -1.
    assertFlat(f, new long[] {0, 2, 4}, new long[] {0, 2, 1, 3}, new double[] {1, -1, 1, -1}, null);
    int[] col = new int[1];
    // Stacked element 3 is y1, which resolves to task column 3.
    f.x.inst(3, 0, col, new int[1], new int[1]);
    assertEquals(3, col[0]);

    Expression s = Expr.vstack(x.asExpr(), Expr.constTerm(new double[] {5.0}));
    // The constant row adds no entries, so ptrb repeats 2; bfix is 0 for x's two rows and 5 for
    // the third.
    assertFlat(s.eval(), new long[] {0, 1, 2, 2}, new long[] {0, 1}, new double[] {1, 1}, new double[] {0, 0, 5});
    assertEquals("Expression(size=3)", s.toString());
    assertTrue(s.eval().toString().contains("| ptrb[4] = [0,1,2,2]"));
  }

  @Test
  void mismatchedShapesAndLengthsAreRefused() {
    Variable z = M.variable("z", Set.make(3), Domain.unbounded());
    // x has two elements and z has three, so they cannot be added.
    assertThrows(ExpressionError.class, () -> Expr.add(x.asExpr(), z.asExpr()));
    // A two-element vector cannot be stacked on a 2x2 variable.
    assertThrows(ExpressionError.class, () -> Expr.vstack(x.asExpr(), M.variable(null, Set.make(2, 2), Domain.unbounded()).asExpr()));
    // A 1x3 matrix needs three rows in the expression, but x has two.
    assertThrows(ExpressionError.class, () -> Expr.mul(Matrix.dense(1, 3, new double[] {1, 1, 1}), x.asExpr()));
    // Three weights against two elements raise a LengthError, not an ExpressionError.
    assertThrows(LengthError.class, () -> Expr.dot(new double[] {1, 2, 3}, x.asExpr()));
    // A dense 2x2 matrix needs exactly four values.
    assertThrows(LengthError.class, () -> Matrix.dense(2, 2, new double[] {1, 2, 3}));
  }

  @Test
  void matrixBoundsReadBackElementByElement() {
    Domain dense = Domain.lessThan(Matrix.dense(2, 2, new double[] {1, 2, 3, 4}));
    // Dense values are row-major, so flat index 2 is row 1, column 0, which holds 3.
    assertEquals(3.0, dense.get_rhs_item(2));
    Domain sparse = Domain.lessThan(Matrix.sparse(2, 2, new int[] {2}, new int[] {1}, new double[] {7}));
    // The 1-based entry (2,1) is flat index 2; entries that are not listed, such as index 1, read
    // as 0.
    assertEquals(7.0, sparse.get_rhs_item(2));
    assertEquals(0.0, sparse.get_rhs_item(1));
    // The matrix has 10^10 elements, more than an int can hold, so the last flat index is computed
    // and passed as a long.
    Domain large = Domain.lessThan(Matrix.sparse(100000, 100000, new int[] {100000}, new int[] {100000}, new double[] {7}));
    assertEquals(7.0, large.get_rhs_item(100000L * 100000 - 1));

    RangeDomain r = Domain.inRange(Matrix.sparse(2, 2, new int[] {1}, new int[] {2}, new double[] {-1}),
                                   Matrix.dense(2, 2, new double[] {1, 2, 3, 4}));
    // The lower bound comes from the sparse matrix, whose only entry (1,2) is flat index 1; the
    // upper bound comes from the dense one.
    assertEquals(-1.0, r.get_lb_item(1));
    assertEquals(0.0, r.get_lb_item(0));
    assertEquals(4.0, r.get_ub_item(3));
    // The lower bound 5 exceeds the second upper bound 4, so the range is refused.
    assertThrows(DomainError.class, () -> Domain.inRange(5.0, Matrix.dense(1, 2, new double[] {6, 4})));
  }

  @Test
  void inconsistentSparseArraysAreRefused() {
    assertThrows(SparseFormatError.class,
                 () -> new FlatExpr(new double[] {1}, new long[] {0, 1, 2}, new long[] {0, 1}, x, new double[] {1, 1}, null, null));
    assertThrows(SparseFormatError.class,
                 () -> new Expr(new long[] {0, 1}, x, new long[] {0, 1}, new double[] {1}, null, Set.make(1), null, 1));
    // Column 2 lies outside the two elements of x, which is an index error rather than a format
    // error.
    assertThrows(IndexError.class,
                 () -> new Expr(new long[] {0, 1}, x, new long[] {2}, new double[] {1}, null, Set.make(1), null, 1));
    // An empty last row, and no nonzeros at all, are well formed.
    Tools.__checksparseformat(new int[] {0, 1, 1}, new int[] {0}, new double[] {1});
    // A single empty row, with ptrb [0, 0] and no entries, is accepted.
    Tools.__checksparseformat(new int[] {0, 0}, new int[0], new double[0]);
  }
}
