/*
 * Stores per-element lower and upper bounds and answers bound lookups by linear index. Each side
 * is held as a full array read by index, as a one-element array shared by every index, or as
 * sparse values reached through an IntMap from linear index to array position. The first
 * constructor takes raw arrays; the second takes a scalar or a dense or sparse matrix per side,
 * and a matrix also fixes the shape.
 */
package privelix.fusion;

import privelix.fusion.Utils.IntMap;
import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

/**
 * Domain given by elementwise lower and upper bounds.
 */

public class RangeDomain
{
    protected Set shape;
    /**
     * Non-null only when that side came from a SparseMatrix; maps a linear index to its position
     * in lb or ub.
     */
    private IntMap idxmap_lb,idxmap_ub;
    private double[] lb,ub;

  /** Used internally. */
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

    protected RangeDomain(double[] lb,double ub[],boolean uniform)
    {
        // A uniform domain keeps shape null, which match_shape treats as fitting any set.
        if (uniform)
            this.shape = null;
        else
            this.shape = new IntSet(lb.length);
        this.idxmap_lb = null;
        this.idxmap_ub = null;
        this.ub = ub;
        this.lb = lb;
    }

    protected RangeDomain(double lb,Matrix mlb,double ub,Matrix mub)
    {
    this.shape = null;
        if (mlb != null)
        {
    	SparseMatrix sp = null;
        DenseMatrix  dn = null;
            if (mlb instanceof DenseMatrix)
            {
                dn = (DenseMatrix)mlb;
            }
            else if (mlb instanceof SparseMatrix)
            {
                sp = (SparseMatrix)mlb;
            }
            else
            {
                throw new UnimplementedError("Unknown matrix type.");
            }

    	if (dn != null)
    	{
	    this.shape = new NDSet(dn.dimi,dn.dimj);
	    this.lb = dn.data;
	    this.idxmap_lb = null;
    	}
    	else {
	    this.shape = new NDSet(sp.dimi,sp.dimj);
	    this.lb = sp.val;
	    this.idxmap_lb = new IntMap();
	    for (int i=0; i < this.lb.length; ++i)
	    {
                // Key each stored sparse value by the linear index of its (row, column) in the
                // shape, so lookups can tell stored entries from absent ones.
                this.idxmap_lb.setItem(this.shape.linearidx(sp.subi[i],sp.subj[i]),i);
          }

        }
    }
    else
    {
	    this.lb = Tools.makevector(lb,1);
	    this.idxmap_lb = null;
    }


        if (mub != null)
        {
    	SparseMatrix sp = null;
        DenseMatrix  dn = null;
            if (mub instanceof DenseMatrix)
            {
                dn = (DenseMatrix)mub;
            }
            else if (mub instanceof SparseMatrix)
            {
                sp = (SparseMatrix)mub;
            }
            else
            {
                throw new UnimplementedError("Unknown matrix type.");
            }

    	if (dn != null)
    	{
            // Shape comes from the first matrix seen, lower side first; an upper matrix does not
            // replace a shape already taken from the lower one.
            if (this.shape == null)
	            this.shape = new NDSet(dn.dimi,dn.dimj);
    	    this.ub = dn.data;
	    this.idxmap_ub = null;
    	}
    	else
    	{
	        if (this.shape == null)
	            this.shape = new NDSet(sp.dimi,sp.dimj);
    	    this.ub = sp.val;
	    this.idxmap_ub = new IntMap();
	    for (int k=0; k < this.ub.length; ++k)
	    {
                this.idxmap_ub.setItem(this.shape.linearidx(sp.subi[k],sp.subj[k]),k);
	    }
        }
        }
        else {
	    this.ub = Tools.makevector(ub,1);
	    this.idxmap_ub = null;
        }
    }

    protected double get_lb_item(long i)
    {
        if (idxmap_lb != null)
      {
          if (lb == null)
              return 0.0;
          // Indexes with no stored sparse entry read as 0, e.g. if only (0,0) is stored, every
          // other element has bound 0.
          if (idxmap_lb.hasItem(i))
              return lb[idxmap_lb.getItem(i)];
          else
              return 0;
      }
      else
      {
          // A one-element array is a single bound broadcast to every index; for lb = {2.5}, index
          // 7 yields 2.5.
          if (lb.length == 1)
              return lb[0];
          else
              if (lb != null)
                  return lb[(int)i];
          else
              return 0.0;
      }
    }


    protected double get_ub_item(long i)
    {
        if (idxmap_ub != null)
      {
          if (ub == null)
              return 0.0;
          if (idxmap_ub.hasItem(i))
              return ub[idxmap_ub.getItem(i)];
          else
              return 0;
      }
      else
      {
          if (ub.length == 1)
              return ub[0];
          else if (ub != null)
              return ub[(int)i];
          else
              return 0.0;
      }
    }


    protected boolean match_shape(Set s)
    {
        // Null shape means no fixed shape, so any set matches; otherwise the dimension count and
        // every dimension must agree.
        if (this.shape == null)
            return true;
        if (this.shape.nd == s.nd)
        {
            for (int i=0; i < shape.nd; ++i)
                if (s.dim(i) != this.shape.dim(i))
                    return false;
            return true;
        }
        else
            return false;
    }

    protected String domainToString(long i, StringBuffer b)
    {
        return b.a(" : in range [ ")
          .a(this.get_lb_item(i))
          .a(",").a(this.get_ub_item(i)).toString();
    }


}
