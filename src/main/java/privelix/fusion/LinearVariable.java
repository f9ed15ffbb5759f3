/*
 * Maps each element of a linear variable block to a column of the optimizer task and reads primal
 * levels and duals for it from the model's default solution. When an index array is given at
 * construction, every local index maps through nativeidxs. Otherwise inst creates columns lazily,
 * appending one task variable per unseen local index and recording it in idxmap. Later reads and
 * repeated inst calls then reuse the same column. Elements never instantiated have no column and
 * report either 0 or the domain's right-hand side, depending on the primal solution status.
 */
package privelix.fusion;

public class LinearVariable extends ModelVariable {

  protected class UNIQUE_IDENT { public UNIQUE_IDENT() {} }
  
  // mapping from local index to task index
  private int[]    nativeidxs;
  /**
   * Created empty exactly when nativeidxs is null, and filled by inst. The read methods treat a
   * missing key as an element with no task column.
   */
  private privelix.fusion.Utils.IntMap idxmap;
  
  /**
   * Supplies the relation key and the right-hand side passed to append_linearvar when a column is
   * created.
   */
  private Domain dom;

  protected LinearVariable(Model _M,String _name,Domain _dom,Set _shape,int[] nativeidxs_,long offset) {
    super(_M,_name,_shape,offset);
    nativeidxs = nativeidxs_;
    if (nativeidxs_ == null)
      idxmap = new privelix.fusion.Utils.IntMap();
    else
      idxmap = null;
    dom = _dom;
  }

  @Override
  protected void level_values(long[] idxs, int ofs, double[] target) throws SolutionError { 
    double[] xx = model.getSolution_xx(SolutionType.Default);
    
    if (nativeidxs != null) {
      for (int k = 0, len = idxs.length; k<len; ++k) 
        target[ofs+k] = xx[nativeidxs[(int)idxs[k]]];
    }
    else {
      // The status is read once. An unmapped element gets 0 unless the status is Optimal,
      // NearOptimal, Feasible or NearFeasible, in which case it gets the domain's right-hand side.
      SolutionStatus solsta = model.getPrimalSolutionStatus();
      for (int k = 0, len = idxs.length; k<len; ++k) 
        if (idxmap.hasItem(idxs[k]))
          target[ofs+k] = xx[idxmap.getItem(idxs[k])];
        else 
          if (solsta != SolutionStatus.Optimal       && 
              solsta != SolutionStatus.NearOptimal   && 
              solsta != SolutionStatus.Feasible      && 
              solsta != SolutionStatus.NearFeasible)
            target[ofs+k] = 0;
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
    long ll = 1;
    int nd         = idxs.length;
    IndexCounter cnt = new IndexCounter(first,shape,idxs);
    double[] xx = model.getSolution_xx(SolutionType.Default);

    // ll is the product of the first nd shape sizes. Shape {2,3} gives 6 values written from ofs,
    // with the counter advancing after each one.
    for (int i = 0; i < nd; ++i)
      ll *= shape[i];

    if (nativeidxs != null)
      for (long l = 0; l < ll; ++l, cnt.inc()) 
        target[(int)l+ofs] = xx[nativeidxs[(int)cnt.get()]];
    else {
      SolutionStatus solsta = model.getPrimalSolutionStatus();
      for (int k = 0, len = (int)ll; k<len; ++k, cnt.inc()) 
        if (idxmap.hasItem(cnt.get()))
          target[ofs+k] = xx[idxmap.getItem(cnt.get())];
        else 
          if (solsta != SolutionStatus.Optimal       && 
              solsta != SolutionStatus.NearOptimal   && 
              solsta != SolutionStatus.Feasible      && 
              solsta != SolutionStatus.NearFeasible)
            target[ofs+k] = 0;
          else
            target[ofs+k] = dom.get_rhs_item(cnt.get());
    }
  }

  @Override
  protected void dual_values(long[] idxs, int ofs, double[] target) throws SolutionError {
    double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);

    // The dual is slx minus sux at the element's column, e.g. 0.4 and 0.1 give 0.3.
    if (nativeidxs != null) {
      for (int k = 0, len = idxs.length; k<len; ++k) {
        int ix = nativeidxs[(int)idxs[k]];
        target[ofs+k] = slx[ix]-sux[ix];
      }
    }
    else {
      SolutionStatus solsta = model.getPrimalSolutionStatus();
      for (int k = 0, len = idxs.length; k<len; ++k) 
        if (idxmap.hasItem(idxs[k])) {
          int ix = idxmap.getItem(idxs[k]);
          target[ofs+k] = slx[ix] - sux[ix];
        }
        else 
          if (solsta != SolutionStatus.Optimal       && 
              solsta != SolutionStatus.NearOptimal   && 
              solsta != SolutionStatus.Feasible      && 
              solsta != SolutionStatus.NearFeasible)
            target[ofs+k] = 0;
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
    double[] slx = model.getSolution_slx(SolutionType.Default);
    double[] sux = model.getSolution_sux(SolutionType.Default);

    for (int i = 0; i < nd; ++i)
      ll *= shape[i];

    if (nativeidxs != null) {
      for (long l = 0; l < ll; ++l, cnt.inc()) {
        int ix = nativeidxs[(int)cnt.get()];
        target[(int)l+ofs] = slx[ix]-sux[ix];
      }
    }
    else {
      SolutionStatus solsta = model.getPrimalSolutionStatus();
      for (int k = 0, len = (int)ll; k<len; ++k, cnt.inc()) 
        if (idxmap.hasItem(cnt.get())) {
          int ix = idxmap.getItem(cnt.get());
          target[ofs+k] = slx[ix] - sux[ix];
        }
        else 
          if (solsta != SolutionStatus.Optimal       && 
              solsta != SolutionStatus.NearOptimal   && 
              solsta != SolutionStatus.Feasible      && 
              solsta != SolutionStatus.NearFeasible)
            target[ofs+k] = 0;
          else
            target[ofs+k] = dom.get_rhs_item(cnt.get());
    }
  }
  
 

  /**
   * Writes into idxs[ofs] the task column for local index i, first creating that column when no
   * index array was given.
   */
  @Override
  protected void inst(long i,
                      long ofs,
                      int[] idxs,
                      int[] barsubi,
                      int[] barsubj) {
    if (nativeidxs != null) {
      idxs[(int)ofs] = nativeidxs[(int)i];
    }
    else {
      // A local index is appended at most once. Storing the new column in idxmap sends the next
      // call for i to the lookup branch.
      if (!idxmap.hasItem(i)) {
        String vname = null;
        // A named variable names the column name[...] using the shape's name for i. An unnamed
        // variable passes null.
        if (name != null)
          vname = new privelix.fusion.Utils.StringBuffer().a(name).a("[").a(shape.getname(i)).a("]").toString();
        int idx = model.append_linearvar(this,i,vname,dom.key,dom.get_rhs_item(i));
        idxmap.setItem(i, idx);
        idxs[(int)ofs] = idx;
      } 
      else {
        idxs[(int)ofs] = idxmap.getItem(i);
      }
    }
  }

  /**
   * Instantiates range positions st to en-1. Each idx entry is read at i-msh_ofs, and the results
   * are packed into idxs from ofs. Example: st=4, en=6, msh_ofs=4 and ofs=10 read idx[0] and
   * idx[1] and write idxs[10] and idxs[11].
   */
  @Override
  protected void inst(long[] idx,
                      int st,
                      int en,
                      long msh_ofs,
                      long ofs,
                      int[] idxs,
                      int[] barsubi,
                      int[] barsubj) {
    if (nativeidxs != null) {
      for (int i = st; i < en; ++i)
        idxs[(int)(ofs+i-st)] = nativeidxs[(int)idx[(int)(i-msh_ofs)]];
    }
    else {
      // Each element follows the single-index rule: it is appended and recorded in idxmap the
      // first time it is seen, and its stored column is reused after that.
      for (int i = st; i < en; ++i)
      if (!idxmap.hasItem(idx[(int)(i-msh_ofs)])) {
        String vname = null;
        if (name != null)
          vname = new privelix.fusion.Utils.StringBuffer().a(name).a("[").a(shape.getname(idx[(int)(i-msh_ofs)])).a("]").toString();
        int index = model.append_linearvar(this,idx[(int)(i-msh_ofs)],vname,dom.key,dom.get_rhs_item(idx[(int)(i-msh_ofs)]));
        idxmap.setItem(idx[(int)(i-msh_ofs)], index);
        idxs[(int)(ofs+i-st)] = index; 
      }
      else {
        idxs[(int)(ofs+i-st)] = idxmap.getItem(idx[(int)(i-msh_ofs)]); 
      }
    }
  }
}
