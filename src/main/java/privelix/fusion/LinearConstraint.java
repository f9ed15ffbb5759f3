/*
 * Reads primal levels and duals of a linear constraint block from the model's default solution,
 * and pushes its right-hand sides to the task as bounds. Each element has a local index. The
 * nativeindexes array inherited from the base constraint turns that index into a task row, and the
 * row selects the entry of the xc or y solution vector. Levels add the cached bfix term for the
 * same element, while duals take y unchanged. The Domain held in dom supplies both the relation
 * kind and the per-element right-hand side that add_fx uses.
 */
package privelix.fusion;

public class LinearConstraint extends ModelConstraint {
  
  protected class UNIQUE_IDENT { public UNIQUE_IDENT() {} }
  
  /**
   * Holds the relation key and the per-element right-hand sides, shared by domainToString and
   * add_fx.
   */
  private Domain dom;

  private privelix.fusion.Utils.IntMap idxmap;

  protected LinearConstraint(Model _M,
                             String _name,
                             Domain _dom,
                             Set _shape, 
                             int[]    nativeidxs,
                             long[]   ptr,
                             int[]    subj ,
                             double[] cof,
                             double[] bfix, 
                             int[]    barsubi,
                             int[]    barsubj,
                             int[][]  barsymmatidx) {
    super(_M,_name,_shape,nativeidxs,ptr,subj,cof,bfix,barsubi,barsubj,barsymmatidx);
    dom = _dom;
    idxmap = null;
  }

  @Override
  protected void domainToString(long i, privelix.fusion.Utils.StringBuffer warr) { dom.domainToString(i,warr); }

  @Override
  protected void level_values(long[] idxs, int ofs, double[] target) throws SolutionError {
    double[] xc = model.getSolution_xc(SolutionType.Default);

    // Example: idxs[k]=3 with nativeindexes[3]=17 gives xc[17] + cache_bfix[3]. The bfix term is
    // indexed by the local index, not by the task row.
    if (nativeindexes != null) {
      for (int k = 0, len = idxs.length; k<len; ++k) 
        target[ofs+k] = xc[nativeindexes[(int)idxs[k]]]+cache_bfix[(int)idxs[k]];
    }
    else {
      for (int k = 0, len = idxs.length; k<len; ++k) 
        if (idxmap.hasItem(idxs[k]))
          target[ofs+k] = xc[idxmap.getItem(idxs[k])]+cache_bfix[(int)idxs[k]];
        else
          target[ofs+k] = dom.get_rhs_item(idxs[k]);
    }
  }

  @Override
  protected void level_values(long  first,
                              int[] shape,
                              long[] idxs,
                              int   ofs,
                              double[] target) throws SolutionError {
    // ll is the element count of the block, the product of the first nd shape sizes. For shape
    // {2,3} it is 6, so six consecutive target slots from ofs are written.
    long ll = 1;
    int nd         = idxs.length;
    // The counter yields the local index of each element in turn, starting from first. get() must
    // be read before inc() advances it.
    IndexCounter cnt = new IndexCounter(first,shape,idxs);
    double[] xc = model.getSolution_xc(SolutionType.Default);

    for (int i = 0; i < nd; ++i)
      ll *= shape[i];

    if (nativeindexes != null) {
      for (long l = 0; l < ll; ++l) {
        target[(int)l+ofs] = xc[nativeindexes[(int)cnt.get()]]+cache_bfix[(int)cnt.get()];
        cnt.inc();
      }
    }
    else {
      for (long l = 0; l < ll; ++l) {
        if (idxmap.hasItem(cnt.get()))
          target[(int)l+ofs] = xc[idxmap.getItem(cnt.get())]+cache_bfix[(int)cnt.get()];
        else
          target[(int)l+ofs] = dom.get_rhs_item(cnt.get());
        cnt.inc();
      }
    }
  }

  @Override
  protected void dual_values(long[] idxs, int ofs, double[] target) throws SolutionError {
    double[] y = model.getSolution_y(SolutionType.Default);

    // Duals come straight from y at the task row, with no bfix term added.
    if (nativeindexes != null) {
      for (int k = 0, len = idxs.length; k<len; ++k) 
        target[ofs+k] = y[nativeindexes[(int)idxs[k]]];
    }
    else {
      for (int k = 0, len = idxs.length; k<len; ++k) 
        if (idxmap.hasItem(idxs[k]))
          target[ofs+k] = y[idxmap.getItem(idxs[k])];
        else
          target[ofs+k] = dom.get_rhs_item(idxs[k]);
    }
  }

  @Override
  protected void dual_values(long  first,
                             int[] shape,
                             long[] idxs,
                             int   ofs,
                             double[] target) throws SolutionError {
    long ll = 1;
    int nd         = idxs.length;
    IndexCounter cnt = new IndexCounter(first,shape,idxs);
    double[] y = model.getSolution_y(SolutionType.Default);

    for (int i = 0; i < nd; ++i)
      ll *= shape[i];

    if (nativeindexes != null) {
      for (long l = 0; l < ll; ++l) {
        target[(int)l+ofs] = y[nativeindexes[(int)cnt.get()]];
        cnt.inc();
      }
    }
    else {
      for (long l = 0; l < ll; ++l) {
        if (idxmap.hasItem(cnt.get()))
          target[(int)l+ofs] = y[idxmap.getItem(cnt.get())];
        else
          target[(int)l+ofs] = dom.get_rhs_item(cnt.get());
        cnt.inc();
      }
    }
  }
  
  

  @Override
  protected void add_fx(long[] idxs,double[] idp,long idxp,int ofs,int len) { 
    // A free domain has no bound, so nothing is sent to the task.
    if (dom.key != RelationKey.IsFree) {
      double[] tmp_bfix = new double[len];
      int[] tmp_idxs    = new int[len];
      
      // Entries ofs to ofs+len-1 of idxs are offset by idxp. Subtracting idxp gives the local
      // index into nativeindexes, idp and the domain.
      for (int k = 0, llen = len; k < llen; ++k) 
        tmp_idxs[k] = nativeindexes[(int)(idxs[ofs+k]-idxp)];

      // Each bound is the right-hand side minus the idp entry for the same local index, e.g. rhs 5
      // and idp 2 give 3.
      for (int k = 0, llen = tmp_bfix.length; k < llen; ++k) 
        tmp_bfix[k] = dom.get_rhs_item(idxs[ofs+k]-idxp) - idp[(int)(idxs[ofs+k]-idxp)];

      // The relation key picks which bound list is written: fixed, upper only or lower only. Any
      // other key writes nothing.
      if (dom.key == RelationKey.EqualsTo) { 
        model.task_con_putboundlist_fx(tmp_idxs, tmp_bfix); 
      }
      else if (dom.key == RelationKey.LessThan) { 
        model.task_con_putboundlist_up(tmp_idxs, tmp_bfix); 
      } 
      else if (dom.key == RelationKey.GreaterThan) { 
        model.task_con_putboundlist_lo(tmp_idxs, tmp_bfix); 
      }
    }
  }
}
