/*
 * A conic variable whose elements are registered as integer with the model's task. The constructor
 * runs ConicVariable first, then passes any given indexes to task_var_putintlist. Both dual_values
 * overloads always throw, since no dual solution exists for integers.
 */
package privelix.fusion;

public class IntegerConicVariable extends ConicVariable {
  

  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  protected IntegerConicVariable(Model model_, String name,Set shape_, int[] inst_, int conesize, int coneidx, int numcone, long sp) {
    super(model_,name,shape_,inst_,conesize,coneidx,numcone,sp);
    if (inst_ != null)
      model_.task_var_putintlist(inst_); 
  }
  
  protected void dual_values(long[] inst_,int ptr,double[] obj) throws SolutionError
  { throw new SolutionError("No dual solution available for integer variables"); }
  protected void dual_values(long size,int[] declvals,long[] pos,int ptr,double[] obj) throws SolutionError
  { throw new SolutionError("No dual solution available for integer variables"); }
}
