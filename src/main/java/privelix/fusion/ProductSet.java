package privelix.fusion;

import privelix.fusion.Utils.StringBuffer;

/** Multidimensional product set.
 */
public class ProductSet extends NDSet
{
    private Set[] sets;

  /**
   * Used internally.
   */
  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }


    /** Compute dimension pattern for a set of dimension pattern vectors.
     *  Expands the dims vectors to a sequence of dimensions.
     @param dims Input shape patterns.
     @return Shape pattern.
     */
    private static int[] computedims(Set[] dims)
    {
        // The product's number of dimensions is the sum of the factors' dimensions. Its dims are
        // the factor dims concatenated in order.
        int totalNd = 0;
        for (Set l : dims)
            totalNd = totalNd + l.nd;
        int chunk = 0;
        final int[] pattern = new int[totalNd];

        for (int i = 0, iend = dims.length; i < iend; ++i)
        {
            final int ilen = dims[i].nd;
            for (int j = 0; j < ilen; ++j)
            {
                pattern[chunk] = dims[i].dim(j);
                ++chunk;
            }
        }

        return pattern;
    }


  /** Constructor.
      @param sets The factor sets.
  */
  public ProductSet(Set[] sets)
  {
      super(computedims(sets));
      // The array is copied, so later changes to the caller's array don't affect this set. The
      // element Sets themselves are shared.
      this.sets = new Set[sets.length];
      for (int i=0,iend=sets.length; i<iend; ++i)
          this.sets[i] = sets[i];
  }

  /** Convert index to string.
   * @param i Index.
   * @return String representation.
   */
  @Override
  public String indexToString(long i)
  {
        int[] tuple = this.idxtokey(i);
        // Each factor takes the next nd entries of the full key tuple. Its part is turned back
        // into that factor's linear index so the factor's own formatting is used.
        int lastDim = sets[0].nd;
        StringBuffer b = new StringBuffer();
        int[] slice = new int[lastDim];
        for (int i2=0,i2end=slice.length; i2<i2end; ++i2)
            slice[i2] = tuple[i2];
        b.a(sets[0].indexToString(sets[0].linearidx(slice)));

        for (int i2=1,i2end=sets.length; i2<i2end; ++i2)
        {
            int startDim = lastDim;
            lastDim += sets[i2].nd;
            slice = new int[lastDim-startDim];
            for (int i3=0,i3end=slice.length; i3<i3end; ++i3)
                slice[i3] = tuple[i3+startDim];
            // Parts are joined with commas, and there is none before the first factor.
            b.a(",").a(sets[i2].indexToString(sets[i2].linearidx(slice)));
        }

        return b.toString();
  }
}
