package privelix.fusion;

/**
 * A variable whose elements lie in a RangeDomain; its levels and duals are read like a
 * LinearVariable's.
 */
public class RangedVariable extends LinearVariable {

  protected class UNIQUE_IDENT { public UNIQUE_IDENT() {} }

  /**
   * Appends one task column per element with the domain's bounds and writes its index into
   * nativeidxs, which the caller allocates with one slot per element.
   */
  protected RangedVariable(Model model_, String name, Set shape_, RangeDomain dom, int[] nativeidxs, long sp) {
    super(model_, name, null, shape_, nativeidxs, sp);
    // Element i takes bounds item i of the domain, so the domain needs at least one item per
    // element.
    for (int i = 0; i < nativeidxs.length; ++i)
      nativeidxs[i] = model_.alloc_rangedvar(Model.elementName(name, shape_, i), dom.get_lb_item(i), dom.get_ub_item(i));
  }
}
