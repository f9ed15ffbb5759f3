/*
 * Ties a shaped block of native solver rows to the expressions added to it. add_l splits each
 * incoming row into two kinds of term. Linear terms pass through the ConstraintCache and are
 * flushed to the task as (row, column, value) triplets. Matrix-variable terms become symmetric
 * matrices appended to the task and recorded per (row, matrix variable) pair. The cache and
 * cache_bfix also back toStringArray, while nativeindexes translates cache-local row numbers into
 * native row indices in both add_l paths; subclasses supply add_fx for fixed terms and
 * domainToString for the printed domain.
 */
package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;
import privelix.fusion.Utils.Tools;

/** Any Constraint involving model variables. */
abstract public class ModelConstraint extends Constraint {
  // The cache stores the constraints which have been added.
  protected ConstraintCache cache;
  // Cache for the fixed additions.
  protected double[] cache_bfix;

  protected String  name;

  /**
   * Maps a cache-local row number (0 to cache.nrows-1) to the row index in the task; used when
   * flushing linear triplets and when keying matrix terms.
   */
  protected int[] nativeindexes;
  
  /**
   * Parallel arrays with one entry per (native row, matrix variable) pair that has matrix terms:
   * barsubi holds the row, barsubj the matrix variable and barsymmatidx the indices of every
   * matrix appended for that pair; add_l merges new pairs into them.
   */
  private int[] barsubi;
  private int[] barsubj;
  private int[][] barsymmatidx;

  protected class UNIQUE_IDENT {
    public UNIQUE_IDENT() {}
  }

  protected ModelConstraint(Model     _M,
                            String           _name,
                            Set           _shape,
                            int[]         nativeidxs,
                            long[]        _pi,
                            int[]         _psubj,
                            double[]      _pval,
                            double[]      _bfix,
                            // Initial barsub[ij] and barsymmatidxs must either be
                            // all nulls (in which case they are set as empties) or
                            // must be all non-null.
                            int[]         _barsubi,
                            int[]         _barsubj,
                            int[][] _barsymmatidx) {
    super(_M, _shape);

    this.cache = new ConstraintCache(_pi, _pval, _psubj, _bfix);
    this.nativeindexes = nativeidxs;
    this.name = _name;

    // The caller's array is copied so later cache updates don't write into it; without fixed terms
    // every row starts at zero.
    if (_bfix != null)
      this.cache_bfix = Tools.arraycopy(_bfix);
    else
      this.cache_bfix  = new double[nativeidxs.length];
    
    if (_barsubi != null && _barsubj != null && _barsymmatidx != null) {
      this.barsubi = _barsubi;
      this.barsubj = _barsubj;
      this.barsymmatidx = _barsymmatidx;
    }
    else {
      this.barsubi = new int[0];
      this.barsubj = new int[0];
      this.barsymmatidx = new int[0][];
    }
  }

  @Override public Constraint slice(int i,int j) {
    // Both bounds are shifted down by one before slicing; the slice starts at offset i with unit
    // stride in this constraint's element order.
    return sliceRange(this,i-1,j-1);
  }
  private final static Constraint sliceRange(ModelConstraint c,int i,int j) {
    long[] tstrides = new long[1];
    tstrides[0] = 1;
    return new SliceConstraint(c,c.shape.slice(i,j),i,tstrides);
  }

  @Override public Constraint slice(int [] i,int [] j) { 
    int [] _i = null, _j = null; 
    if (i != null) {
      _i = new int[i.length]; 
      for (int _k = 0; _k < i.length; ++_k) _i[_k] = i[_k]-1;
    }
    if (j != null) {
      _j = new int[j.length]; 
      for (int _k = 0; _k < j.length; ++_k) _j[_k] = j[_k]-1;
    }
    return sliceArrays(this, _i, _j); 
  }
  
  /**
   * Computes row-major strides for the shape and the linear offset of the start corner; for a 3x4
   * shape the strides are {4,1}, so start {1,2} gives offset 4*1+2 = 6.
   */
  private final static Constraint sliceArrays(ModelConstraint c,int[] i,int[] j) {
    if ( i.length != j.length ) throw new LengthError("Mismatching array lengths");

    Set tshp = c.shape.slice(i,j); 

    long[] tstr = new long[c.shape.nd];
    tstr[c.shape.nd-1] = 1;
    for ( int k = c.shape.nd-1; k > 0; --k)
      tstr[k-1] = tstr[k] * c.shape.dim(k);

    long tptr = 0;
    for ( int k = 0; k < tstr.length; ++k ) tptr += tstr[k]*i[k];

    return new SliceConstraint(c,tshp,tptr,tstr);
  }

  /**
   * Called by add_l after the linear terms are flushed, and only when fixed terms were given, with
   * the updated cache.bfix covering all cache rows.
   */
  abstract protected void add_fx(
      long[] idxs, 
      double[] bfix, 
      long offset, 
      int ptr, 
      int tnz);

  // Add constraint in standard form
  @Override protected void add_l(long[] asub,
                                 long[] aptr,
                                 int[]  sub,
                                 int[]  barsubi, 
                                 int[]  barsubj,
                                 double[] cof,
                                 double[] bfix,
                                 long   ofs,
                                 int    ptr,
                                 int    tnz)
  {
    // Only strictly increasing row indexes are supported
    for (int i=1;i<asub.length;++i) if (asub[i-1] >= asub[i])
      throw new UnimplementedError("Not supported: Non-contiguous index ranges in ModelConstraint.add_l");

    // toidx lists the absolute positions into sub, cof, barsubi and barsubj for the entries of
    // rows ptr to ptr+tnz-1; later passes read those entries through it in sorted order.
    long[] toidx = new long[(int)(aptr[ptr+tnz]-aptr[ptr])];
    for(long i = 0; i < aptr[ptr+tnz]-aptr[ptr]; ++i) toidx[(int)i] = aptr[ptr]+i;

    // Each row's segment of toidx is ordered by sub, which puts the negative (matrix-variable)
    // entries at the front of the row, as the domain pass below relies on.
    for(int i = 0; i < tnz; ++i) 
      Tools.argsort(toidx,sub,(int)(aptr[ptr+i]-aptr[ptr]),(int)(aptr[ptr+i+1]-aptr[ptr]));

    int tnvars = 0, tndomain = 0;

    int ned = (int)aptr[ptr+tnz];
    int stt = (int)aptr[ptr];
    // Nonnegative sub values are linear variable indices; negative ones encode a matrix variable
    // as -sub-1.
    for(int i = stt; i < ned; ++i) if (sub[i] >= 0) ++tnvars; else ++tndomain;

    if (tnvars > 0 || bfix != null) {
      // The block covers every cache row, not just the touched ones, so untouched rows get empty
      // ranges; with 3 cache rows, asub = {ofs, ofs+2}, 2 linear entries in the first row and 1 in
      // the second, loc_ptr becomes {0,2,2,3}.
      long[] loc_ptr = new long[cache.nrows+1]; // This is the amount of allocation that we'll need.
      int[] loc_sub = new int[tnvars];          // At most.
      double[] loc_cof = new double[tnvars];

      double[] loc_bfix = null;
      if (bfix != null)  {      
        loc_bfix = new double[cache.nrows];
        // asub holds absolute row numbers; subtracting ofs gives the cache-local row.
        for(int i = 0; i < tnz; ++i) loc_bfix[(int)(asub[ptr+i]-ofs)] = bfix[ptr+i];
      }

      loc_ptr[0] = 0L;
      for(int p = 0, cr = ptr; p < cache.nrows; ++p) {
        // cr walks asub in step with p, which works only because asub was checked above to
        // strictly increase.
        if ( cr < ptr+tnz && asub[cr]-ofs == p ) { 
          long toffset = loc_ptr[p];
          for(long k = aptr[cr]; k < aptr[cr+1]; ++k) if (sub[(int)k] >= 0) {
            loc_sub[(int)(toffset)] = sub[(int)k];
            loc_cof[(int)(toffset)] = cof[(int)k];
            toffset++;
          }
          loc_ptr[p+1] = toffset;            
          ++cr;
        } else loc_ptr[p+1] = loc_ptr[p];
      }
            
      cache.add(loc_ptr,loc_sub,loc_cof,loc_bfix);
      // Refreshed after the add so toStringArray prints the accumulated fixed terms.
      cache_bfix = cache.bfix;
      
      
      // Get ready to flush the cache
      final int nupdates = (int)cache.numUnsorted();
      // The flushed triplets carry cache-local rows, which the loop below translates through
      // nativeindexes before they are written to the task.
      int   loc_subi[] = new int[nupdates];
      int   loc_subj[] = new int[nupdates];
      double loc_aval[] = new double[nupdates];
      
      long   flushed = cache.flush(loc_subi,loc_subj,loc_aval,null);
      for (long _k = 0; _k < flushed; ++_k) { 
        loc_subi[(int)_k] = nativeindexes[loc_subi[(int)_k]]; 
      }
      model.task_putaijlist( loc_subi,loc_subj,loc_aval,flushed);                       
      if (bfix != null)  {     
        add_fx(asub,cache.bfix,ofs,ptr,tnz);
      }
    }
    
    // Each run of equal negative sub values within a row becomes one symmetric matrix whose task
    // index is recorded for that (row, matrix variable) pair.
    if (tndomain > 0) {
      // Handle domain
      int nelm = 0;
      { 
        long base = aptr[ptr];
        // A row is counted only if it is not empty and its first sorted entry is a matrix term.
        // Because negatives sort first, this tells whether the row has any.
        for(int k = 0; k < tnz; ++k) if (aptr[ptr+k] < aptr[ptr+k+1] && sub[(int)toidx[(int)(aptr[ptr+k]-base)]] < 0) {
          // Because equal values are adjacent after sorting, each change of negative value starts
          // a new run; nelm sums the runs over all rows.
          int cnt = 1;
          for(long i = aptr[ptr+k]-base+1; i < aptr[ptr+k+1]-base; ++i) 
            if ( (sub[(int)toidx[(int)i]] < 0) && (sub[(int)toidx[(int)i]] != sub[(int)toidx[(int)(i-1)]])) ++cnt;
          nelm += cnt;
        }
      }
      
      int[]    loc_subi = new int[nelm];
      int[]    loc_subj = new int[nelm];
      int[]    loc_acci = new int[nelm];
      {
        int _i = 0; 
        for (int _k = 0; _k < tnz; ++_k) {
          int _start = (int)(aptr[ptr+_k] - aptr[ptr]);
          int _stop  = (int)(aptr[ptr+_k+1] - aptr[ptr]);
          
          if (_start < _stop && sub[(int)toidx[_start]] < 0) {
            for(; _start < _stop && sub[(int)toidx[_start]] < 0; ++_i) {
              loc_subi[_i] = nativeindexes[(int)(asub[ptr+_k]-ofs)];
              // A sub value of -3 refers to matrix variable 2.
              loc_subj[_i] = (int)(-sub[(int)toidx[_start]]-1);
              
              int stts = _start;
              // Advances _start past every entry with the same negative sub value, so stts to
              // _start spans exactly one run.
              for(; _start < _stop && (sub[(int)toidx[_start]] < 0 && sub[(int)toidx[_start]] == sub[(int)toidx[stts]]);++_start);

              int[]  msubi,msubj;
              double[] mvalj;
              
              // Several entries in a run are ordered by (barsubi, barsubj) and equal positions are
              // merged with summed coefficients: (0,0,1.5), (1,0,2.0), (1,0,0.5) give msubi {0,1},
              // msubj {0,0}, mvalj {1.5,2.5}. Here barsubi and barsubj are the method parameters,
              // which hide the fields of the same names.
              if ( _start-stts > 1 ) {
                Tools.argsort(toidx,barsubi,barsubj,stts,_start);
                {
                  int _nuniq  = 1;
                  for(long _ii = 1; _ii < (_start-stts); ++_ii) 
                    if ( barsubi[(int)toidx[(int)(stts+_ii-1)]] != barsubi[(int)toidx[(int)(stts+_ii)]] 
                      || barsubj[(int)toidx[(int)(stts+_ii-1)]] != barsubj[(int)toidx[(int)(stts+_ii)]] )
                      ++_nuniq;
                  msubi = new int[_nuniq];
                  msubj = new int[_nuniq];
                  mvalj = new double[_nuniq]; // Sum duplicates
                }
                msubi[0]  = barsubi[(int)toidx[stts]];
                msubj[0]  = barsubj[(int)toidx[stts]];
                mvalj[0]  = cof[(int)toidx[stts]];
                {
                  int _u = 0;
                  for(long _ii = 1; _ii < ( _start-stts); ++_ii) {
                    if ( barsubi[(int)toidx[(int)(stts+_ii-1)]] != barsubi[(int)toidx[(int)(stts+_ii)]] 
                      || barsubj[(int)toidx[(int)(stts+_ii-1)]] != barsubj[(int)toidx[(int)(stts+_ii)]] ) {
                      ++_u;
                      msubi[_u] = barsubi[(int)toidx[(int)(stts+_ii)]];
                      msubj[_u] = barsubj[(int)toidx[(int)(stts+_ii)]];
                    }
                    mvalj[_u] += cof[(int)toidx[(int)(stts+_ii)]];
                  }
                }
              } else {
                msubi = new int[] { barsubi[(int)toidx[stts]] };
                msubj = new int[] { barsubj[(int)toidx[stts]] };
                mvalj = new double[] { cof[(int)toidx[stts]] };
              }
              // The matrix is sized by the matrix variable's dimension and appended to the task;
              // the returned index is kept for the merge below.
              loc_acci[_i] = model.task_append_barmatrix(model.task_barvardim(loc_subj[_i]),msubi,msubj,mvalj);
            }
          }

        }
      }
      
      // Construct combined array
      int num2add = 0;
      int cpos = 0; // old write index
      int pos = 0; // new matrix position index
      // Find out how may unique entries there will be
      while (cpos < this.barsubi.length && pos < loc_subi.length) {
        ++num2add;
        if (this.barsubi[cpos] < loc_subi[pos] || (this.barsubi[cpos]==loc_subi[pos] && this.barsubj[cpos] < loc_subj[pos]))  cpos++;
        else if ( this.barsubi[cpos] > loc_subi[pos] || (this.barsubi[cpos]==loc_subi[pos] && this.barsubj[cpos] > loc_subj[pos])) pos++;
        else { ++cpos; ++pos; }
      }

      num2add = num2add + (this.barsubi.length-cpos) + (loc_subi.length-pos);
      int old_subi[] = this.barsubi, old_subj[] = this.barsubj; int [][] old_symmat = this.barsymmatidx;
      // Fresh arrays are needed only when the union grows; otherwise every new pair matches an
      // existing one and the merge rewrites the existing arrays in place.
      if (num2add > this.barsubi.length) {
        this.barsubi = new int[num2add];
        this.barsubj = new int[num2add];
        this.barsymmatidx = new int[num2add][];
      }
      if (num2add > 0) {
        cpos=0; pos=0; int mp=0; // orig matrix pos., new mat pos. and current position in merged array
        while (cpos < old_subi.length && pos < loc_subi.length) {                    
          if (old_subi[cpos] < loc_subi[pos]
            || (old_subi[cpos]==loc_subi[pos] && old_subj[cpos] < loc_subj[pos])) {                        
            this.barsubi[mp]   = old_subi[cpos]; // Copy this matrix with no change
            this.barsubj[mp]   = old_subj[cpos]; 
            this.barsymmatidx[mp]  = old_symmat[cpos];
            ++cpos;
          }
          else if (old_subi[cpos] > loc_subi[pos] ||
            (old_subi[cpos] == loc_subi[pos] && old_subj[cpos] > loc_subj[pos])) {
            this.barsubi[mp] = loc_subi[pos];
            this.barsubj[mp] = loc_subj[pos];
            // A pair seen for the first time gets a one-element index list, and the task entry for
            // that row and matrix variable is set to it.
            this.barsymmatidx[mp] = new int[] { loc_acci[pos] };
            model.task_putbaraij(this.barsubi[mp],this.barsubj[mp],this.barsymmatidx[mp]);                                  
            ++pos;
          }
          else {
            this.barsubi[mp] = old_subi[cpos];
            this.barsubj[mp] = old_subj[cpos];
            // Append element
            this.barsymmatidx[mp] = new int[old_symmat[cpos].length+1];
            for(int i = 0; i < old_symmat[cpos].length; ++i) 
              this.barsymmatidx[mp][i] = old_symmat[cpos][i];
            this.barsymmatidx[mp][old_symmat[cpos].length] = loc_acci[pos];
            model.task_putbaraij(this.barsubi[mp],this.barsubj[mp],this.barsymmatidx[mp]);
            ++cpos; ++pos;
          }
          ++mp;
        }

        // Whatever remains of one list after the other is exhausted is copied in order; leftover
        // new pairs are also written to the task.
        for(int i = cpos; i < old_subi.length; ++i) { 
          this.barsubi[mp] = old_subi[i]; this.barsubj[mp] = old_subj[i]; this.barsymmatidx[mp] = old_symmat[i]; ++mp; 
        }
        for(int i = pos; i < loc_subi.length; ++i) { 
          this.barsubi[mp] = loc_subi[i]; 
          this.barsubj[mp] = loc_subj[i]; 
          this.barsymmatidx[mp] = new int[] { loc_acci[i] }; 
          model.task_putbaraij(this.barsubi[mp],this.barsubj[mp],this.barsymmatidx[mp]);                                  
          ++mp; 
        }
      }
    }
  }

  abstract protected void domainToString(long idx,StringBuffer sb);

  @Override protected void toStringArray(long[] idxs,long ofs,String[] strings) {
    for(int i = 0; i < idxs.length; ++i) {
      // Every index is bounds-checked before any string is built, and results are written starting
      // at strings[ofs].
      if (idxs[i] < 0 || idxs[i] >= shape.size) throw new IndexError("Constraint index out of bounds");
    }
    if ( idxs.length+ofs > strings.length ) throw new LengthError("Result array is too small to hold the result");
    StringBuffer sb = new StringBuffer();
    for(int j = 0, p = 0; j < idxs.length; ++j) {
      long idx         = idxs[j];
      // p only moves forward, past the rows before idx, so idxs must be ascending.
      for(; p < cache.subi.length && cache.subi[p] < idx; ++p) {}
      long i = p;
      for(; p < cache.subi.length && cache.subi[p] == idx; ++p) {}

      // Each line reads name[index] : followed by the signed coefficient and variable terms, the
      // fixed term from cache_bfix and the subclass's domain text.
      sb.clear().a(name).a("[").a(shape.indexToString(idx)).a("] : ");
      for(long k = i; k < p; ++k) {
        if (cache.cof[(int)k] > 0)
          sb.a(" + ").a(cache.cof[(int)k]).a(" ");
        else if (cache.cof[(int)k] < 0)
          sb.a(" - ").a(-cache.cof[(int)k]).a(" ");

        model.nativeVarToStr(cache.subj[(int)k],sb);
      }
      if (cache_bfix != null)
      {
        if (cache_bfix[(int)idx] > 0)
          sb.a(" + ").a(cache_bfix[(int)idx]);
        else if (cache_bfix[(int)idx] < 0)
          sb.a(" + ").a(cache_bfix[(int)idx]);
      }

      sb.a(" ");
      domainToString(idx,sb);

      strings[(int)(j+ofs)] = sb.toString();
    }
  }

  public String toString() {
    // Prints all rows, one per line, by running toStringArray over 0 to size-1.
    String[] strs = new String[(int)shape.size];
    toStringArray(Tools.range(shape.size),0,strs);

    StringBuffer sb = new StringBuffer();
    sb.a(strs[0]); for(int i = 1; i < strs.length; ++i) sb.a("\n").a(strs[i]);
    return sb.toString();
  }
}
