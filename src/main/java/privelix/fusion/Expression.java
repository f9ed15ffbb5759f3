/*
 * Abstract base of expressions. It holds the model and shape that subclasses share, and subclasses
 * supply eval to a FlatExpr, size and nonzero count; toString shows only the size.
 */
package privelix.fusion;

public abstract class Expression {
  
  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

	protected Model model;
	protected Set shape;
	
	public Expression(Model model_, Set shape_) {
	  model = model_;
	  shape = shape_;
	}
	
	/**
	 * A null variable leaves the model null.
	 */
	public Expression(Variable v,Set shape_) {
	  if (v == null)		
	    model = null;
	  else 
	    model   = v.model;
	  shape = shape_;
	}
	
	public Set getShape() { return shape; }
	public Model getModel() { return model; }
	public abstract FlatExpr eval();
	public abstract long size();
	public abstract long numNonzeros();
	public String toString() {
	  privelix.fusion.Utils.StringBuffer buf = new privelix.fusion.Utils.StringBuffer();
    buf.a("Expression(size=");
    buf.a(size());
    buf.a(")");
    return buf.toString();
	}
}
