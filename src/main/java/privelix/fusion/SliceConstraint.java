/*
 * Presents a rectangular view of a model constraint. The view shape splits each view index into a
 * key, and the origin index is first plus the sum of key[d]*strides[d]. Name, level and dual
 * queries, and additions of fixed terms and linear rows, are translated into origin indices and
 * forwarded to origin, which holds the data. Slicing a view builds a new view on the same origin
 * with a shifted offset, so views never wrap other views.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class SliceConstraint extends Constraint
{
  protected ModelConstraint origin;
  /**
   * Origin index of the view's element with key (0,...,0).
   */
  protected long first;
  /**
   * One entry per view dimension, in origin index units; shared unchanged by every slice taken
   * from this view.
   */
  protected long[] strides;

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  protected SliceConstraint(ModelConstraint o, Set s, long first_, long[] strides_)
  {
    super(o.model, s);
    origin = o;
    first = first_;
    strides = strides_;
  }

  /**
   * Builds the new view on origin rather than on this, so every lookup needs only one translation
   * step.
   */
  protected SliceConstraint slice_(Set s, long first_, long[] strides_)
  {
    return new SliceConstraint(origin, s, first_, strides_);
  }

  /**
   * Takes zero-based bounds. The start is added to first without scaling, and the new shape comes
   * from the view shape's own slice.
   */
  private static Constraint sliceRange(SliceConstraint c, int first, int last)
  {
    return c.slice_(c.shape.slice(first, last),
                    c.first + first,
                    c.strides);
  }

  // The public slice methods take one-based indices and shift them to zero-based
  public Constraint slice(int first, int last)
  {
    return sliceRange(this, first - 1, last - 1);
  }

  /**
   * Moves the offset by each start coordinate times its stride; with strides (10,1) and start
   * (1,2), the offset grows by 12.
   */
  private static Constraint sliceArrays(SliceConstraint c, int[] first, int[] last)
  {
    Set s = c.shape.slice(first, last);
    long f = c.first;
    for (int i = 0; i < first.length; ++i)
      f += first[i] * c.strides[i];
    return c.slice_(s, f, c.strides);
  }

  /**
   * Null bound arrays stay null; otherwise each entry is shifted down by one.
   */
  public Constraint slice(int[] first, int[] last)
  {
    int[] first0 = null;
    if (first != null)
    {
      first0 = new int[first.length];
      for (int i = 0; i < first.length; ++i)
        first0[i] = first[i] - 1;
    }
    int[] last0 = null;
    if (last != null)
    {
      last0 = new int[last.length];
      for (int i = 0; i < last.length; ++i)
        last0[i] = last[i] - 1;
    }
    return sliceArrays(this, first0, last0);
  }

  public long size() { return shape.size; }

  /**
   * Converts each view index to its origin index, then lets origin fill res from position start.
   */
  protected void toStringArray(long[] idxs, long start, String[] res)
  {
    long[] jdxs = new long[idxs.length];
    for (int i = 0, c = idxs.length; i < c; ++i)
    {
      int[] idx = shape.idxtokey(idxs[i]);
      long j = first;
      for (int d = 0, nd_ = shape.nd; d < nd_; ++d)
        j += idx[d] * strides[d];
      jdxs[i] = j;
    }
    origin.toStringArray(jdxs, start, res);
  }

  protected void level_values(long[] idxs, int place, double[] vals) throws SolutionError
  {
    long[] jdxs = new long[idxs.length];
    for (int i = 0, c = idxs.length; i < c; ++i)
    {
      int[] idx = shape.idxtokey(idxs[i]);
      long j = first;
      for (int d = 0, nd_ = shape.nd; d < nd_; ++d)
        j += idx[d] * strides[d];
      jdxs[i] = j;
    }
    origin.level_values(jdxs, place, vals);
  }

  /**
   * Takes one of three paths: the whole view in order, a request laid out like the view, or an
   * index-by-index fallback.
   */
  protected void level_values(long first_, int[] shape_, long[] strides_,
                              int place, double[] vals) throws SolutionError
  {
    // The whole view is requested in order: from 0, one dimension, all shape.size elements, step
    // 1. Origin can then read it with the view's own extents and strides.
    if (first_ == 0 &&
        shape_.length == 1 &&
        shape_[0] == shape.size &&
        strides_[0] == 1)
    {
      int[] shp = new int[shape.nd];
      for (int i = 0, c = shape.nd; i < c; ++i)
        shp[i] = (int)shape.dim(i);
      origin.level_values(first, shp, strides, place, vals);
    }
    else
    {
      // check if strides_ is a "compatible" sub-array
      boolean sub = (shape_.length == shape.nd);
      for (int i = 0, c = shape_.length; i < c && sub; ++i)
        sub = sub && strides_[i] == shape.stride(i);
      if (sub)
      {
        // Each coordinate of first_ except the last is found by dividing by strides_[i], then
        // scaled by shape.stride(i) and added to f; with strides_ (3,1) and first_ 4, f becomes
        // first+3.
        long f = first;
        long rem = first_;
        // this is OK since shape.stride(i) is always positive
        for (int i = 0, c = shape.nd - 1; i < c; ++i)
        {
          long idx = rem / strides_[i];
          rem -= idx * strides_[i];
          f += idx * shape.stride(i);
        }

        origin.level_values(f, shape_, strides, place, vals);
      }
      else
      {
        // determine number of elements in the view
        long sz = 1;
        // The product of the requested extents, e.g. (2,3) gives 6; it is cast to int to size the
        // array.
        for (int i : shape_)
          sz *= i;
        long[] idxs = new long[(int)sz];
        // compute indices
        int[] counter = new int[shape_.length];
        long[] idx = new long[shape_.length];
        for (int i = 0, c = shape_.length; i < c; ++i)
          idx[i] = 0;
        for (long i = 0; i < sz; ++i)
        {
          {
            // Adding first_ to the running offset gives the view index of the current element.
            long vidx = first_ + idx[0];
            long j = first;
            for (int d = 0, nd_ = shape.nd; d < nd_; ++d)
            {
              // Dividing by shape.stride(d) yields one coordinate per dimension; with dims (2,3),
              // vidx 4 gives (1,1), so j is first+strides[0]+strides[1].
              long dd = vidx / shape.stride(d);
              j += strides[d] * dd;
              vidx -= dd * shape.stride(d);
            }
            idxs[(int)i] = j;
          }

          // Step along the innermost requested dimension using its stride.
          ++counter[0];
          idx[0] += strides_[shape_.length - 1];

          int j = 0;
          // Carry: when a level reaches its extent it resets and the next outer level advances by
          // its own stride. With shape_ (2,3) and strides_ (3,1), the third step moves idx[1] to
          // 3.
          while (j < shape_.length - 1 && counter[j] >= shape_[shape_.length - j - 1])
          {
            idx[j + 1] += strides_[shape_.length - j - 2];
            counter[j] = 0;
            ++counter[j + 1];
            ++j;
          }
          // The inner offsets restart from the new outer position, so the next element starts at
          // idx[j].
          for (int k = 0; k < j; ++k)
          {
            idx[k] = idx[j];
          }
        }
        origin.level_values(idxs, place, vals);
      }
    }
  }

  /**
   * Same mapping as the index-list level_values, forwarded to origin.dual_values.
   */
  protected void dual_values(long[] idxs, int place, double[] vals) throws SolutionError
  {
    long[] jdxs = new long[idxs.length];
    for (int i = 0, c = idxs.length; i < c; ++i)
    {
      int[] idx = shape.idxtokey(idxs[i]);
      long j = first;
      for (int d = 0, nd_ = shape.nd; d < nd_; ++d)
        j += idx[d] * strides[d];
      jdxs[i] = j;
    }
    origin.dual_values(jdxs, place, vals);
  }

  /**
   * Mirrors the three paths of the range form of level_values, forwarding dual values instead.
   */
  protected void dual_values(long first_, int[] shape_, long[] strides_,
                             int place, double[] vals) throws SolutionError
  {
    if (first_ == 0 &&
        shape_.length == 1 &&
        shape_[0] == shape.size &&
        strides_[0] == 1)
    {
      int[] shp = new int[shape.nd];
      for (int i = 0, c = shape.nd; i < c; ++i)
        shp[i] = (int)shape.dim(i);
      origin.dual_values(first, shp, strides, place, vals);
    }
    else
    {
      // check if strides_ is a "compatible" sub-array
      boolean sub = (shape_.length == shape.nd);
      for (int i = 0, c = shape_.length; i < c && sub; ++i)
        sub = sub && strides_[i] == shape.stride(i);
      if (sub)
      {
        long f = first;
        long rem = first_;
        // this is OK since shape.stride(i) is always positive
        for (int i = 0, c = shape.nd - 1; i < c; ++i)
        {
          long idx = rem / strides_[i];
          rem -= idx * strides_[i];
          f += idx * shape.stride(i);
        }

        origin.dual_values(f, shape_, strides, place, vals);
      }
      else
      {
        // determine number of elements in the view
        long sz = 1;
        for (int i : shape_)
          sz *= i;
        long[] idxs = new long[(int)sz];
        // compute indices
        int[] counter = new int[shape_.length];
        long[] idx = new long[shape_.length];
        for (int i = 0, c = shape_.length; i < c; ++i)
          idx[i] = 0;
        for (long i = 0; i < sz; ++i)
        {
          {
            long vidx = first_ + idx[0];
            long j = first;
            for (int d = 0, nd_ = shape.nd; d < nd_; ++d)
            {
              long dd = vidx / shape.stride(d);
              j += strides[d] * dd;
              vidx -= dd * shape.stride(d);
            }
            idxs[(int)i] = j;
          }

          ++counter[0];
          idx[0] += strides_[shape_.length - 1];

          int j = 0;
          while (j < shape_.length - 1 && counter[j] >= shape_[shape_.length - j - 1])
          {
            idx[j + 1] += strides_[shape_.length - j - 2];
            counter[j] = 0;
            ++counter[j + 1];
            ++j;
          }
          for (int k = 0; k < j; ++k)
          {
            idx[k] = idx[j];
          }
        }
        origin.dual_values(idxs, place, vals);
      }
    }
  }

  protected void add_fx(long[] indexes, double[] fx,
                        long dbase,
                        int fx_offset, int nfx)
  {
    // ndx collects the origin index of each value.
    long[] ndx = new long[nfx];
    double[] zfx = new double[(int)origin.shape.size];
    // origin reads each value at its own row, so the nfx values from fx_offset are placed at the
    // origin rows, and zero offsets are passed on.

    for (int i = 0, c = nfx; i < c; ++i)
    {
      // Subtracting dbase turns the caller's index into a view index, which is then mapped into
      // origin index space.
      int[] idx = shape.idxtokey(indexes[fx_offset + i] - dbase);
      long j = first;
      for (int d = 0, d2 = idx.length; d < d2; ++d)
        j += idx[d] * strides[d];
      ndx[i] = j;
      // The value goes to the origin row j, which origin reads at that row.
      zfx[(int)j] = fx[fx_offset + i];
    }

    origin.add_fx(ndx, zfx, 0, 0, nfx);
  }

  protected void add_l(long[] indexes,
                       long[] ptr,
                       int[] sub,
                       int[] barsubi,
                       int[] barsubj,
                       double[] cof,
                       double[] bfix,
                       long dbase,
                       int l_offset,
                       int nl)
  {
    long nz = ptr[l_offset + nl] - ptr[l_offset];

    long[] ndx = new long[nl];
    // ptr must hold l_offset+nl+1 entries. The pointers are copied unshifted, so they still index
    // into the caller's sub, barsubi, barsubj and cof.
    long[] nptr = new long[nl + 1];
    double[] nbfix = null;
    // nbfix exists only when bfix is given; otherwise origin receives null.
    if (bfix != null)
      nbfix = new double[nl];

    for (int i = 0, c = nl + 1; i < c; ++i)
    {
      nptr[i] = ptr[l_offset +i];
    }

    // For a one-dimensional view, the origin index is the view index plus first, with no stride
    // applied.
    if (shape.nd == 1)
    {
      for (int i = 0, c = nl; i < c; ++i)
        ndx[i] = indexes[i + l_offset] - dbase + first;
    }
    else
    {
      // Otherwise the view index is split into a key and mapped through the strides.
      for (int i = 0, c = nl; i < c; ++i)
      {
        int[] idx = shape.idxtokey(indexes[l_offset + i] - dbase);
        long j = first;
        for (int d = 0, d2 = idx.length; d < d2; ++d)
          j += idx[d] * strides[d];
        ndx[i] = j;
      }
    }

    if (bfix != null)
    {
      // Takes the nl fixed terms that belong to the forwarded rows, starting at l_offset.
      Tools.arraycopy(bfix, l_offset, nbfix, 0, nl);
    }

    // ndx, nptr and nbfix are already rebased, so dbase and offset are 0. sub, barsubi, barsubj
    // and cof go through as given because nptr still points into them.
    origin.add_l(ndx, nptr, sub, barsubi, barsubj, cof, nbfix,
                 0, 0, nl);
  }
}
