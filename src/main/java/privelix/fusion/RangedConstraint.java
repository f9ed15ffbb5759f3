package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/**
 * A linear constraint whose rows lie in a RangeDomain: row i with its constant bfix lies between
 * the domain's bounds, so the task row gets the range [lb - bfix, ub - bfix].
 */
public class RangedConstraint extends LinearConstraint {

  protected class UNIQUE_IDENT { public UNIQUE_IDENT() {} }

  private RangeDomain dom;

  protected RangedConstraint(Model model_, String name, RangeDomain dom_, Set shape_, int[] nativeidxs) {
    // The zeroed pointer array has one slot more than there are rows, and the term arrays are
    // empty, so every row starts with no terms.
    super(model_, name, null, shape_, nativeidxs, new long[nativeidxs.length+1], new int[0], new double[0], null, null, null, null);
    dom = dom_;
  }

  @Override
  protected void domainToString(long i, StringBuffer sb) { dom.domainToString(i, sb); }

  @Override
  protected void add_fx(long[] idxs, double[] bfix, long idxp, int ofs, int len) {
    int[] rows = new int[len];
    double[] lb = new double[len], ub = new double[len];
    for (int k = 0; k < len; ++k) {
      // idxs hold absolute indexes; subtracting idxp rebases them to this constraint's rows, so
      // index 7 with idxp 7 is row 0.
      long i = idxs[ofs+k] - idxp;
      rows[k] = nativeindexes[(int)i];
      // bfix is read at the rebased row, not at k. For example, a constant 1 with range [1, 3]
      // gives the task row [0, 2].
      lb[k] = dom.get_lb_item(i) - bfix[(int)i];
      ub[k] = dom.get_ub_item(i) - bfix[(int)i];
    }
    model.task_con_putboundlist_ra(rows, lb, ub);
  }
}
