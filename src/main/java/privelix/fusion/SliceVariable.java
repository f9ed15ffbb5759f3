/*
 * Presents a rectangular view of another variable. It keeps the origin variable, an origin offset
 * for the view's first element, and one stride per view dimension. Level and dual reads, element
 * names and instantiation calls turn view indices into origin indices and delegate to origin.
 * Slicing builds a new view on the same origin, so lookups always take a single step.
 */
package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

public class SliceVariable extends Variable
{
  private Variable origin;
  /**
   * Origin index of the view's element with key (0,...,0).
   */
  private long     first;
  /**
   * Origin index step per view dimension, shared with every slice taken from this view.
   */
  private long[]   strides;

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  protected SliceVariable(Variable o, Set s, long f, long[] st)
  {
    super(o.model, s);
    origin = o;
    first = f;
    strides = st;
  }

  /**
   * Each view index becomes first plus key[d]*strides[d] summed over dimensions.
   */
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
   * Same three-way dispatch as the constraint view: the whole view in order, a request laid out
   * like the view, or an index-by-index fallback.
   */
  protected void level_values(long first_, int[] shape_, long[] strides_,
                              int place, double[] vals) throws SolutionError
  {
    // The whole view in order is forwarded with the view's extents and strides, so origin can read
    // it in one range call.
    if (first_ == 0 &&
        shape_.length == 1 &&
        shape_[0] == shape.size &&
        strides_[0] == 1)
    {
      int[] shp = new int[shape.nd];
      for (int i = 0, c = shape.nd; i < c; ++i)
        shp[i] = (int)shape.dim(i);
      origin.level_values(this.first, shp, strides, place, vals);
    }
    else
    {
      // check if strides_ is a "compatible" sub-array
      boolean sub = (shape_.length == shape.nd);
      for (int i = 0, c = shape_.length; i < c && sub; ++i)
        sub = sub && strides_[i] == shape.stride(i);
      if (sub)
      {
        // Coordinates of first_ except the last are scaled by shape.stride(i) into f; with
        // strides_ (3,1) and first_ 4, f becomes first+3.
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
        for (int i : shape_)
          sz *= i;
        // One slot per requested element, filled in odometer order.
        long[] idxs = new long[(int)sz];
        // compute indices
        int[] counter = new int[shape_.length];
        long[] idx = new long[shape_.length];
        for (long i = 0, c = sz; i < c; ++i)
        {
          // The view key is combined in row-major order using origin's extents, then first is
          // added. With origin dims (4,5) and key (1,2), this gives first+7.
          idxs[(int)i] = origin.shape.linearidx(shape.idxtokey(first_ + idx[0])) + first;

          ++counter[0];
          idx[0] += strides_[shape_.length - 1];

          int j = 0;
          // When an inner level reaches its extent, it resets and the next outer level advances by
          // its stride.
          while (j < shape_.length - 1 && counter[j] >= shape_[shape_.length - j - 1])
          {
            idx[j + 1] += strides_[shape_.length - j - 2];
            counter[j] = 0;
            ++counter[j + 1];
            ++j;
          }
          // Inner offsets restart at the new outer offset.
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
   * Same index mapping as level_values, forwarded to origin.dual_values.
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
   * Same dispatch as the range level_values, forwarded to origin.dual_values.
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
      origin.dual_values(this.first, shp, strides, place, vals);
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
        for (long i = 0, c = sz; i < c; ++i)
        {
          // Row-major with origin extents plus first, as in the level_values fallback.
          idxs[(int)i] = origin.shape.linearidx(shape.idxtokey(first_ + idx[0])) + first;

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

  private static Variable sliceRange(SliceVariable v, int first, int last)
  {
    // Zero-based bounds; the start is added to first without scaling, and the strides are reused.
    return new SliceVariable(v.origin, v.shape.slice(first, last), v.first + first, v.strides);
  }

  // The public slice methods take one-based indices and shift them to zero-based
  public Variable slice(int first, int last)
  {
    return sliceRange(this, first - 1, last - 1);
  }

  private static Variable sliceArrays(SliceVariable v, int[] first, int[] last)
  {
    // The offset grows by each start coordinate times its stride; with strides (5,1) and start
    // (1,2), by 7.
    Set s = v.shape.slice(first, last);
    long f = v.first;
    for (int i = 0; i < first.length; ++i)
      f += v.strides[i] * first[i];
    return new SliceVariable(v.origin, s, f, v.strides);
  }

  /**
   * Null bound arrays stay null; otherwise each entry is shifted to zero-based.
   */
  public Variable slice(int[] first, int[] last)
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

  protected void elementName(long idx, StringBuffer res)
  {
    // Indices outside [0, shape.size) raise IndexError before any mapping.
    if (idx < 0 || idx >= shape.size)
      throw new IndexError("Index out of bounds");
    else
    {
      long j = first;
      long rem = idx;
      for (int i = 0, c = shape.nd; i < c; ++i)
      {
        // di is coordinate i of idx; it is added to j scaled by strides[i]. With shape strides
        // (3,1) and idx 4, the key is (1,1).
        long di = rem / shape.stride(i);
        rem -= di * shape.stride(i);
        j += strides[i] * di;
      }
      origin.elementName(j, res);
    }
  }

  /**
   * Applies the same bounds check and mapping as elementName; pos and the output arrays go to
   * origin unchanged.
   */
  protected void inst(long idx, long pos, int[] nidx, int[] barsubi, int[] barsubj)
  {
    if (idx < 0 || idx >= shape.size)
      throw new IndexError("Index out of bounds");
    else
    {
      long j = first;
      long rem = idx;
      for (int i = 0, c = shape.nd; i < c; ++i)
      {
        long di = rem / shape.stride(i);
        rem -= di * shape.stride(i);
        j += strides[i] * di;
      }
      origin.inst(j, pos, nidx, barsubi, barsubj);
    }
  }
}
