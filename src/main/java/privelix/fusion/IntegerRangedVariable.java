/*
 * A ranged variable whose task indexes are registered as integer, at construction when inst_ is
 * given and on each inst call. Both dual_values overloads always throw SolutionError.
 */
package privelix.fusion;

public class IntegerRangedVariable extends RangedVariable {


  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  protected IntegerRangedVariable(Model model_,String name,Set shape_,RangeDomain slb,int[] inst_,long sp) {
    super(model_,name,shape_,slb,inst_,sp);
    if (inst_ != null)
      model_.task_var_putintlist(inst_);
  }
    
  protected void dual_values(long[] inst_,int ptr,double[] obj) throws SolutionError 
  { throw new SolutionError("No dual solution available for integer variables"); }
  protected void dual_values(long size,int[] declvals,long[] pos,int ptr,double[] obj) throws SolutionError
  { throw new SolutionError("No dual solution available for integer variables"); }
  
  
  /**
   * After the base step, only the index at inst_[offset] is marked integer; offset is narrowed to
   * int here.
   */
  protected void inst(long i,long offset,int[] inst_,int[] barsubi,int[] barsubj) {
    super.inst(i, offset, inst_, barsubi, barsubj);
    model.task_var_putintlist(new int[] {inst_[(int)offset]});
  }
}
