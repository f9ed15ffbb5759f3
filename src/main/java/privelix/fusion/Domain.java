/*
 * Builds descriptions of where an expression's values may lie. Relation domains (equal, less,
 * greater, free) keep a key, an optional shape and a right-hand side held as one scalar, a dense
 * array or a matrix. Cone forms keep only a shape, while PSD and range forms are handed to
 * PSDDomain and RangeDomain. Each static factory picks one private constructor. get_rhs_item then
 * reads the bound for any linear index, match_shape tests an expression's shape against the
 * domain, and domainToString renders one element using the key, the bound and the shape.
 */
package privelix.fusion;

import privelix.fusion.Utils.IntMap;
import privelix.fusion.Utils.Tools;

/** Specify the domain of a linear or conic expression.
    All constructor of this class are static and the class itself serves more as a namespace. */
public class Domain {
  
  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }
  
  /**
   * A null shape matches any expression shape in match_shape and makes get_rhs_item return bnd[0]
   * for every index.
   */
  protected Set shape;
  /**
   * Bound values: in index order for dense bounds, or the stored nonzeros addressed through idxmap
   * for sparse ones; null for free and cone domains.
   */
  private double[] bnd;
  /**
   * Selects the relation or cone and which branch domainToString takes.
   */
  protected RelationKey key;
  
  // Maps linear indexes to positions in bnd for sparse bounds
  private IntMap idxmap;
    
  /**
   * Size zero leaves the shape null so the cone fits any shape; inQCone(3) instead gets an IntSet
   * of 3.
   */
  private Domain(RelationKey key,int size) {
    this.key      = key;
    if (size == 0)
        this.shape = null;
    else
        this.shape  = new IntSet(size);
    this.idxmap   = null;
    this.bnd      = null;
  }
  
  private Domain(RelationKey key,int d1,int d2) {
    this.key      = key;
    this.shape    = new NDSet(d1,d2);
    this.idxmap   = null;
    this.bnd      = null;
  }
  
  /**
   * A one-element rhs leaves shape null so its value applies at every index; {1,2,3} gives
   * IntSet(3). bnd refers to the caller's array itself.
   */
  private Domain(RelationKey key,double[] rhs,boolean uniform) {
    this.idxmap = null;
    this.key = key;
    if (rhs != null)
      if (rhs.length > 1)
        this.shape = new IntSet(rhs.length);
      else
        this.shape = null;
    else
        this.shape = null;
    this.bnd = rhs;
  }
  
  private Domain(RelationKey key,Matrix m) {
    this.key      = key;
    this.shape    = new NDSet(m.dimi,m.dimj);
    this.idxmap   = null;
    // Dense data is read directly by linear index, so its order must agree with shape.linearidx.
    if (m instanceof DenseMatrix) { 
      this.bnd = ((DenseMatrix) m).data; 
    }
    else if (m instanceof SparseMatrix) {
      SparseMatrix sm = (SparseMatrix)m;
      // A sparse matrix with no values is treated as having no nonzeros, so every lookup yields
      // 0.0.
      if (sm.val == null)
          bnd = new double[0];
      else
          bnd = sm.val;
      
      // Maps the linear index of each stored (subi, subj) entry to its position in bnd; indexes
      // not in the map read as 0.0.
      idxmap = new IntMap();
      for (int i = 0; i < bnd.length; ++i)
          idxmap.setItem(shape.linearidx(sm.subi[i],sm.subj[i]),i);
    }
    else throw new UnimplementedError("Unknown matrix type.");
  }
  
  protected double get_rhs_item(int i) { return get_rhs_item((long)i); }
  /**
   * The tests run in order: sparse map, then scalar broadcast, then dense position.
   * lessThan(5.0).get_rhs_item(7) gives 5.0, lessThan({1,2,3}).get_rhs_item(2) gives 3.0, and
   * unbounded() gives 0.0.
   */
  protected double get_rhs_item(long i) { 
      if (idxmap != null)
      {
          if (idxmap.hasItem(i))
              return bnd[idxmap.getItem(i)];
          else
              return 0.0;
      }
      else if (shape == null && bnd != null)
          return bnd[0];
       else if (bnd != null)
           return bnd[(int)i];
       else
           return 0.0;
   }
  
  protected boolean match_shape(Set otherShape) { 
      if (this.shape == null)
          return true;
    
    return shape.compare(otherShape); 
  }  
  
  // public methods
  public static Domain unbounded() { return new Domain(RelationKey.IsFree,null,true); }
  public static Domain equalsTo(double rhs) {
    return new Domain(RelationKey.EqualsTo,new double[] {rhs},true);
  }
  public static Domain equalsTo(double[] rhs) {
    return new Domain(RelationKey.EqualsTo,rhs,false);
  }
  public static Domain equalsTo(Matrix rhs) {
    return new Domain(RelationKey.EqualsTo,rhs);
  }
  
  public static Domain lessThan(double rhs) {
    return new Domain(RelationKey.LessThan,new double[] {rhs},true);
  }
  public static Domain lessThan(double[] rhs) {
    return new Domain(RelationKey.LessThan,rhs,false);
  }
  public static Domain lessThan(Matrix rhs) {
    return new Domain(RelationKey.LessThan,rhs);
  }  
  
  public static Domain greaterThan(double rhs) {
    return new Domain(RelationKey.GreaterThan,new double[] {rhs},true);
  }
  public static Domain greaterThan(double[] rhs) {
    return new Domain(RelationKey.GreaterThan,rhs,false);
  }
  public static Domain greaterThan(Matrix rhs) {
    return new Domain(RelationKey.GreaterThan,rhs);
  }
  
  public static PSDDomain inPSDCone() { return new PSDDomain(PSDKey.IsSymPSD,null); }
  /**
   * The third dimension counts stacked n-by-n matrices: one here, num in the next overload.
   */
  public static PSDDomain inPSDCone(int n) {
    return new PSDDomain(PSDKey.IsSymPSD,new NDSet(n,n,1));
  }
  public static PSDDomain inPSDCone(int n,int num) {
    return new PSDDomain(PSDKey.IsSymPSD,new NDSet(n,n,num));
  }
  
  public static PSDDomain isTrilPSD() { return new PSDDomain(PSDKey.IsTrilPSD,null); }
  public static PSDDomain isTrilPSD(int n) {
    return new PSDDomain(PSDKey.IsTrilPSD,new NDSet(n,n,1));
  }
  public static PSDDomain isTrilPSD(int n,int num) {
    return new PSDDomain(PSDKey.IsTrilPSD,new NDSet(n,n,num));
  }
  
  public static PSDDomain isLinPSD() { return new PSDDomain(PSDKey.IsLinPSD,null); }
  public static PSDDomain isLinPSD(int n) {
    // The shape has one entry per lower-triangle element: n=3 gives 3*4/2 = 6.
    return new PSDDomain(PSDKey.IsLinPSD,new IntSet((n*(n+1))/2));
  }
  public static PSDDomain isLinPSD(int n,int num) {
    return new PSDDomain(PSDKey.IsLinPSD,new NDSet((n*(n+1))/2,num));
  }
  
  public static Domain inQCone() { return new Domain(RelationKey.InQCone,0); }
  public static Domain inQCone(int n) {
    return new Domain(RelationKey.InQCone,n);
  }
  public static Domain inQCone(int n,int num) {
    return new Domain(RelationKey.InQCone,n,num);
  }
  
  public static Domain inRotatedQCone() { return new Domain(RelationKey.InRotatedQCone,0); }
  public static Domain inRotatedQCone(int n) {
    return new Domain(RelationKey.InRotatedQCone,n);
  }
  public static Domain inRotatedQCone(int n,int num) {
    return new Domain(RelationKey.InRotatedQCone,n,num);
  }

  /**
   * Equal bounds are allowed; only lo greater than up is rejected.
   */
  public static RangeDomain inRange(double lo, double up) {
      if (lo > up)
          throw new DomainError("Invalid range specified");
      return new RangeDomain(Tools.makevector(lo, 1), Tools.makevector(up,1), true);
  }
  /**
   * Every upper value is checked against lo, which is then repeated to the same length: lo=0 with
   * up {1,2} gives lo {0,0}.
   */
  public static RangeDomain inRange(double lo, double[] up) {
      for (double v : up)
          if (lo > v)
              throw new DomainError("Invalid range specified");
      return new RangeDomain(Tools.makevector(lo, up.length), Tools.arraycopy(up), false);
  }
  public static RangeDomain inRange(double[] lo, double up) {
      for (double v : lo)
          if (v > up)
              throw new DomainError("Invalid range specified");
      return new RangeDomain(Tools.arraycopy(lo), Tools.makevector(up,lo.length), false);
  }
  /**
   * Lengths must agree before the element-wise check.
   */
  public static RangeDomain inRange(double[] lo, double[] up) {
      if (lo.length != up.length)
          throw new LengthError("Mismatching lengths of upper and lower bounds.");

      for (int i = 0, n = up.length; i < n; ++i)
          if (lo[i] > up[i])
              throw new DomainError("Invalid range specified");
      return new RangeDomain(Tools.arraycopy(lo), Tools.arraycopy(up), false);
  }
  /**
   * Only the stored nonzeros of up are compared with lo; entries absent from the matrix are not
   * checked.
   */
  public static RangeDomain inRange(double lo, Matrix up) throws LengthError {
      int subi[] = new int[(int) up.numNonzeros()];
      int subj[] = new int[(int) up.numNonzeros()];
      double[] val = new double[(int) up.numNonzeros()];
      getZeroBasedTriplets(up, subi, subj, val);
      
      for (double v : val)
          if (lo > v)
              throw new DomainError("Invalid range specified");
      return new RangeDomain(lo,null, 0, up);
  }
  public static RangeDomain inRange(Matrix lo, double up) throws LengthError {
      int subi[] = new int[(int) lo.numNonzeros()];
      int subj[] = new int[(int) lo.numNonzeros()];
      double[] val = new double[(int) lo.numNonzeros()];
      getZeroBasedTriplets(lo, subi, subj, val);
      
      for (double v : val)
          if (v > up)
              throw new DomainError("Invalid range specified");
      return new RangeDomain(0,lo,up,null);
  }
  /**
   * Only dimensions are compared here; the bound values are not checked against each other.
   */
  public static RangeDomain inRange(Matrix lo, Matrix up) {
      if (lo.dimi != up.dimi || lo.dimj != up.dimj)
          throw new LengthError("Mismatching dimensions of upper and lower bounds.");
      return new RangeDomain(0,lo,0,up);
  }

  public static IntegerDomain isInteger() { return new IntegerDomain(); }

  // Protected functions
  
  protected String domainToString(long idx,privelix.fusion.Utils.StringBuffer sb) {
    // Appends the relation and the bound of element idx, then returns the whole buffer text. Keys
    // without a branch append nothing.
    if (key == RelationKey.EqualsTo)
    {
        sb.a(" = ").a(get_rhs_item(idx));
    }
    else if (key == RelationKey.LessThan)
    {
        sb.a(" < ").a(get_rhs_item(idx));
    }
    else if (key == RelationKey.GreaterThan)    
    {
        sb.a(" > ").a(get_rhs_item(idx));
    }
    else if (key == RelationKey.IsFree)        
    {
        sb.a(" : unbounded");
    }
    else if (key == RelationKey.InQCone)       
    {
        if (shape != null)
        {
            // idx becomes one subscript per dimension; that many dimension sizes are printed after
            // it.
            int[] k = shape.idxtokey(idx);
            sb.a(" : element (").a(k[0]);
            for (int i = 1, n = k.length; i < n; ++i)
                sb.a(",").a(k[i]);
            sb.a(") in a quadratic cone of size (").a(shape.dim(0));
            for (int i = 1, n = k.length; i < n; ++i)
                sb.a(",").a(shape.dim(i));
            sb.a(")");
        }
        else {
            sb.a(" : part of a quadratic cone");
        }
    }
    else if (key == RelationKey.InRotatedQCone) 
        if (shape != null)
        {
            int[] k = shape.idxtokey(idx);
            sb.a(" : element (").a(k[0]);
            for (int i = 1, n = k.length; i < n; ++i)
                sb.a(",").a(k[i]);
            sb.a(") in a rotated quadratic cone of size (").a(shape.dim(0));
            for (int i = 1, n = k.length; i < n; ++i)
                sb.a(",").a(shape.dim(i));
            sb.a(")");
        }
        else 
            sb.a(" : part of a rotated quadratic cone");
    
    return sb.toString();
  }


  /**
   * Subtracts one from each row and column subscript returned by getDataAsTriplets, so 1 becomes
   * 0. The caller sizes all three arrays to numNonzeros.
   */
  private static void getZeroBasedTriplets(Matrix A, int[] subi, 
                                   int[] subj, 
                                   double[] val) throws LengthError
  {
      int[] subi_tmp = new int[subi.length];
      int[] subj_tmp = new int[subj.length];
      
      A.getDataAsTriplets(subi_tmp, subj_tmp, val);
      
      for (int i = 0; i < subi_tmp.length; ++i)
          subi[i] = (subi_tmp[i]-1);
      
      for (int i = 0; i < subj_tmp.length; ++i)
          subj[i] = (subj_tmp[i]-1);
   
  }
}
