/*
 * Static array helpers: building index ranges and filled vectors, copying, slicing, resizing and
 * concatenating, element-wise arithmetic, gathering and scattering by index arrays, joining values
 * into text, and checking a row-pointer sparse layout. Most methods allocate and return a new
 * array and leave their inputs alone; the arraycopy, putvalues, take-into-out and argsort variants
 * write into an array the caller supplies. The argsort methods reorder an index array by the keys
 * it points into, through a private quicksort. The one piece of shared state is a fixed-seed
 * random generator behind randInt.
 */
package privelix.fusion.Utils;

import java.util.Arrays;
import java.util.Random;

import privelix.fusion.LengthError;
import privelix.fusion.Matrix;
import privelix.fusion.SliceError;
import privelix.fusion.SparseFormatError;
import privelix.fusion.UnexpectedError;

public class Tools
{

  /**
   * True when both are null or both hold equal text; s1 == s2 covers the same-reference and
   * both-null cases, and s1 != null guards the equals call.
   */
  public static boolean equals(String s1, String s2)
  {
    return (s1 == s2) || (s1 != null && s1.equals(s2));
  }


  /**
   * These overloads wrap System.arraycopy and return dest so a call can feed straight into an
   * expression; overlapping src and dest are handled by System.arraycopy.
   */
  public static int[] arraycopy(int[] src, int src_off, int[] dest, int dest_off, int len)
  {
    System.arraycopy(src, src_off, dest, dest_off, len);
    return dest;
  }

  public static long[] arraycopy(long[] src, int src_off, long[] dest, int dest_off, int len)
  {
    System.arraycopy(src, src_off, dest, dest_off, len);
    return dest;
  }

  public static double[] arraycopy(double[] src, int src_off, double[] dest, int dest_off, int len)
  {
    System.arraycopy(src, src_off, dest, dest_off, len);
    return dest;
  }

  /**
   * The long overloads narrow offsets and length to int before copying, so all three must fit in
   * int range for the copy to match the request.
   */
  public static int[] arraycopy(int[] src, long src_off, int[] dest, long dest_off, long len)
  {
    System.arraycopy(src, (int)src_off, dest, (int)dest_off, (int)len);
    return dest;
  }

  public static long[] arraycopy(long[] src, long src_off, long[] dest, long dest_off, long len)
  {
    System.arraycopy(src, (int)src_off, dest, (int)dest_off, (int)len);
    return dest;
  }

  public static double[] arraycopy(double[] src, long src_off, double[] dest, long dest_off, long len)
  {
    System.arraycopy(src, (int)src_off, dest, (int)dest_off, (int)len);
    return dest;
  }

  /**
   * Single-argument overloads return a fresh array of the same length and contents; a null src
   * throws NullPointerException from src.length.
   */
  public static double[] arraycopy(double[] src)
  {
    double[] dest = new double[src.length];
    System.arraycopy(src, 0, dest, 0, src.length);
    return dest;
  }

  public static int[] arraycopy(int[] src)
  {
    int[] dest = new int[src.length];
    System.arraycopy(src, 0, dest, 0, src.length);
    return dest;
  }

  public static long[] arraycopy(long[] src)
  {
    long[] dest = new long[src.length];
    System.arraycopy(src, 0, dest, 0, src.length);
    return dest;
  }

  public static String[] arraycopy(String[] src)
  {
    String[] dest = new String[src.length];
    System.arraycopy(src, 0, dest, 0, src.length);
    return dest;
  }

  /**
   * Width reads row 0 only, so the array needs at least one row and every row is taken to have
   * that length.
   */
  public static int matrixwidth(double[][] m)
  {
    return m[0].length;
  }

  public static int matrixheight(double[][] m)
  {
    return m.length;
  }

  public static int matrixwidth(Matrix[][] m)
  {
    return m[0].length;
  }

  public static int matrixheight(Matrix[][] m)
  {
    return m.length;
  }

  /** Create a range array from `fr` to `to` */
  public static int[] range(int fr, int to)
  {
    // Counts up from fr to to-1 when fr <= to, otherwise down from fr to to+1; to itself is never
    // included. Example: range(2,5) is [2,3,4], range(5,2) is [5,4,3], range(3,3) is empty.
    if( fr <= to)
    {
      int[] r = new int[to - fr];
      int p = 0;
      for(int i = fr; i < to; ++i, ++p)
        r[p] = i;
      return r;
    }
    else
    {
      int[] r = new int[fr - to];
      int p = 0;
      for(int i = fr; i > to; --i, ++p)
        r[p] = i;
      return r;
    }
  }

  /** Create an array with values from 0 (incl) to `to` (excl) */
  public static int[] range(int to)
  {
    return range(0,to);
  }


  /** Create a range array from `fr` to `to` with steps `step` */
  public static int[] range(int fr, int to, int step)
  {
    // The length (span-1)/|step|+1 counts the values strictly before to. Example: range(0,10,3)
    // sizes (10-0-1)/3+1 = 4 and gives [0,3,6,9]; range(10,0,-3) gives [10,7,4,1]. A zero step, or
    // a step pointing away from to, reaches the throw unless fr == to.
    if (fr < to && step > 0)
    {
      int[] r = new int[(to-fr-1)/step + 1];
      int p = 0;
      for(int i = fr; i < to; i += step, ++p)
        r[p] = i;
      return r;
    }
    else if (fr > to && step < 0)
    {
      int[] r = new int[(fr-to-1)/(-step) + 1];
      int p = 0;
      for(int i = fr; i > to; i += step, ++p)
        r[p] = i;
      return r;
    }
    else if (fr == to)
    {
      int[] r = new int[0];
      return r;
    }
    throw new UnexpectedError("invalid integer range specified");
  }

  /** Create a range array from `fr` to `to` */
  public static long[] range(long fr, long to)
  {
    // Same as the int version, but the length is narrowed to int, so the span must fit in an
    // int-sized array.
    if( fr <= to)
    {
      long[] r = new long[(int)(to - fr)];
      int p = 0;
      for(long i = fr; i < to; ++i, ++p)
        r[p] = i;
      return r;
    }
    else
    {
      long[] r = new long[(int)(fr - to)];
      int p = 0;
      for(long i = fr; i > to; --i, ++p)
        r[p] = i;
      return r;
    }
  }

  /** Create an array with values from 0 (incl) to `to` (excl) */
  public static long[] range(long to)
  {
    return range((long)0,to);
  }


  /** Create a range array from `fr` to `to` with steps `step` */
  public static long[] range(long fr, long to, long step)
  {
    // Same sizing rule as the int step version, with the computed count narrowed to int.
    if (fr < to && step > 0)
    {
      long[] r = new long[(int)((to-fr-1)/step) + 1];
      int p = 0;
      for(long i = fr; i < to; i += step, ++p)
        r[p] = i;
      return r;
    }
    else if (fr > to && step < 0)
    {
      long[] r = new long[(int)((fr-to-1)/(-step)) + 1];
      int p = 0;
      for(long i = fr; i > to; i += step, ++p)
        r[p] = i;
      return r;
    }
    else if (fr == to)
    {
      long[] r = new long[0];
      return r;
    }
    throw new UnexpectedError("invalid integer range specified");
  }

  public static int[] repeatrange(int fr, int to, int times)
  {
    // The range must be non-empty; the result holds fr..to-1 repeated times times, for example
    // repeatrange(1,3,2) is [1,2,1,2].
    if (fr >= to)
      throw new UnexpectedError("invalid integer range specified");
    else
    {
      int[] r = new int[(to - fr) * times];
      int p = 0;
      for(int j = 0; j < times; ++j)
      {
        for(int i = fr, k = 0; i < to; ++i, ++k, ++p)
          r[p] = i;
      }
      return r;
    }
  }

  public static long[] repeatrange(long fr, long to, long times)
  {
    if (fr >= to)
      throw new UnexpectedError("invalid integer range specified");
    else
    {
      // The size (to-fr)*times is computed in long and then narrowed, so the product must fit in
      // an int.
      long[] r = new long[(int)((to - fr) * times)];
      int p = 0;
      for(long j = 0; j < times; ++j)
      {
        for(long i = fr, k = 0; i < to; ++i, ++k, ++p)
          r[p] = i;
      }
      return r;
    }
  }

  /**
   * Lays times copies of v end to end, p stepping by v.length each round; times 0 yields an empty
   * array. Example: repeat([1,2],3) is [1,2,1,2,1,2].
   */
  public static int[] repeat(int[] v, int times)
  {
    int[] r = new int[v.length * times];
    for(int i=0,p=0; i < times; ++i, p += v.length)
      System.arraycopy(v, 0, r, p, v.length);
    return r;
  }

  public static double[] repeat(double[] v, int times)
  {
    double[] r = new double[v.length* times];
    for(int i=0,p=0; i < times; ++i, p += v.length)
      System.arraycopy(v, 0, r, p, v.length);
    return r;
  }

  /**
   * Null in, null out; otherwise a new array holding the same string references.
   */
  public static String[] copy(String[] a)
  {
    if (a != null)
    {
      String[] b = new String[a.length];
      System.arraycopy(a, 0, b, 0, a.length);
      return b;
    }
    else
      return null;
  }

  
  public static int[] vector(int N, int v)
  {
    int[] r = new int[N];
    Arrays.fill(r,v);
    return r;
  }

  public static double[] vector(int N, double v)
  {
    double[] r = new double[N];
    Arrays.fill(r,v);
    return r;
  }

  /**
   * Every slot holds the same reference v.
   */
  public static privelix.Env.boundkey[] vector(int N, privelix.Env.boundkey v)
  {
    privelix.Env.boundkey[] r = new privelix.Env.boundkey[N];
    Arrays.fill(r,v);
    return r;
  }

  public static privelix.Env.variabletype[] vector(int N, privelix.Env.variabletype v)
  {
    privelix.Env.variabletype[] r = new privelix.Env.variabletype[N];
    Arrays.fill(r,v);
    return r;
  }

  /**
   * Null in, null out; otherwise a new array with each sign flipped, leaving a unchanged.
   */
  public static double[] neg(double[] a)
  {
    if (a != null)
    {
      double[] b = new double[a.length];
      System.arraycopy(a, 0, b, 0, a.length);
      for (int i = 0; i < a.length; ++i)
        b[i] = -b[i];
      return b;
    }
    else
      return null;
  }

  /**
   * Throws LengthError before allocating when lengths differ, unlike vectoradd and vectorsub,
   * which take their length from a alone.
   */
  public static double[] plus(double[] a, double[] b) throws LengthError
  {
    if (a.length != b.length)
      throw new LengthError("Mismathcing lengths of lhs and lhs");

    double r[] = new double[a.length];
    for (int i = 0; i < a.length; ++i)
      r[i] = a[i] + b[i];
    return r;
  }

  public static double[] minus(double[] a, double[] b) throws LengthError
  {
    if (a.length != b.length)
      throw new LengthError("Mismathcing lengths of lhs and lhs");

    double r[] = new double[a.length];
    for (int i = 0; i < a.length; ++i)
      r[i] = a[i] - b[i];
    return r;
  }

  public static double[] ones(int n)
  {
    double[] r = new double[n];
    Arrays.fill(r,1.0);
    return r;
  }

  /**
   * Row-major copy: row i lands at offset p, the sum of earlier row lengths. The result is sized
   * from row 0, so every row must have d[0].length entries.
   */
  public static double[] unfold(double[][] d)
  {
    double[] r = new double[d.length * d[0].length];
    for (int i = 0, p = 0; i < d.length; p += d[i].length,++i)
      System.arraycopy(d[i], 0, r, p, d[i].length);
    return r;
  }

  public static double[] zeros(int n)
  {
    return new double[n];
  }


  /**
   * Create a vector of length `length` with `value` as each entry
   */
  public static double[] makevector(double value, int length)
  {
    // Same result as vector(length, value), with the arguments in the other order.
    double[] array = new double[length];
    for (int i = 0; i < length; ++i)
      array[i] = value;
    return array;
  }

  /**
   * Create a vector of length `length` with `value` as each entry
   */
  public static long[] makevector(long value, int length)
  {
    long[] array = new long[length];
    for (int i = 0; i < length; ++i)
      array[i] = value;
    return array;
  }

  /**
   * Create a vector of length `length` with `value` as each entry
   */
  public static int[] makevector(int value, int length)
  {
    int[] array = new int[length];
    for (int i = 0; i < length; ++i)
      array[i] = value;
    return array;
  }

  /**
   * Give back the string value of the argument
   * @return String value of the argument
   */
  public static String stringvalue(int v)
  {
    return Integer.valueOf(v).toString();
  }

  /**
   * Give back the string value of the argument
   * @return String value of the argument
   */
  public static String stringvalue(long v)
  {
    return Long.valueOf(v).toString();
  }

  /**
   * Join given values with comma. Given array must not be null.
   * @return Comma separated list of values
   */
  public static String joinvals(int[] vals)
  {
    // vals[0] is read before the loop, so an empty array throws ArrayIndexOutOfBoundsException; a
    // single element gives its text with no comma.
    StringBuilder sb = new StringBuilder();
    sb.append(vals[0]);
    for (int i = 1; i < vals.length; ++i)
    {
      sb.append(',');
      sb.append(vals[i]);
    }
    return sb.toString();
  }

  /**
   * Join given strings with comma. Given array must not be null.
   * @return Comma separated list of values
   */
  public static String joinvals(String[] vals)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(vals[0]);
    for (int i = 1; i < vals.length; ++i)
    {
      sb.append(',');
      sb.append(vals[i]);
    }
    return sb.toString();
  }

  /**
   * Vector element-wise addition.
   * @param a: Left hand side
   * @param b: Right hand side
   * @return Result of `a+b`
   */
  public static double[] vectoradd(double[] a, double[] b)
  {
    // The result takes a's length; b must have at least that many entries, and any extra entries
    // of b are ignored.
    double[] c = new double[a.length];
    for (int i = 0; i < a.length; ++i)
      c[i] = a[i] + b[i];
    return c;
  }

  /**
   * Vector element-wise subtraction.
   * @param a: Left hand side
   * @param b: Right hand side
   * @return Result of `a-b`
   */
  public static double[] vectorsub(double[] a, double[] b)
  {
    double[] c = new double[a.length];
    for (int i = 0; i < a.length; ++i)
      c[i] = a[i] - b[i];
    return c;
  }

  /**
   * Vector element-wise negation. 
   * Return a negation of an input vector
   * @param a: Argument
   * @return Result of `-a`
   */
  public static double[] vectorneg(double[] a)
  {
    double[] c = new double[a.length];
    for (int i = 0; i < a.length; ++i)
      c[i] = -a[i];
    return c;
  }

  public static int[] nzindexes(double[] v)
  {
    // Two passes: the first counts nonzero entries so the second can fill an array of exact size.
    // Example: [0,2,0,5] gives [1,3]. NaN compares unequal to 0.0 and is kept, while -0.0 compares
    // equal and is skipped.
    int count = 0;
    for (int i = 0; i < v.length; ++i)
      if (v[i] != 0.0)
        ++count;
    int[] indexes = new int[count];
    for (int i = 0, k = 0; i < v.length; ++i)
      if (v[i] != 0.0)
        indexes[k++] = i;
    return indexes;
  }

  public static double[] take(int[] indexes, double[] data)
  {
    // Gathers data at the given positions in index order; a repeated index repeats its value.
    // Example: take([2,0],[7,8,9]) is [9,7].
    double[] data_ = new double[indexes.length];
    for (int i = 0; i < indexes.length; ++i)
      data_[i] = data[indexes[i]];
    return data_;
  }

  public static int[] take(int[] indexes, int[] data)
  {
    int[] data_ = new int[indexes.length];
    for (int i = 0; i < indexes.length; ++i)
      data_[i] = data[indexes[i]];
    return data_;
  }

  public static double[][] zeros(int n, int m)
  {
    return new double[n][m];
  }

  public static void take(int[] indexes, double[] data, double[] out, int offset)
  {
    // Writes the gathered values into out starting at offset instead of allocating, so out needs
    // offset+indexes.length slots.
    for (int i = 0; i < indexes.length; ++i)
      out[offset+i] = data[indexes[i]];
  }

  public static privelix.Env.stakey[] take(int[] indexes, privelix.Env.stakey[] data)
  {
    privelix.Env.stakey[] data_ = new privelix.Env.stakey[indexes.length];
    for (int i = 0; i < indexes.length; ++i)
      data_[i] = data[indexes[i]];
    return data_;
  }

  public static void take(int[] indexes, privelix.Env.stakey[] data, privelix.Env.stakey[] out, int offset)
  {
    for (int i = 0; i < indexes.length; ++i)
      out[offset+i] = data[indexes[i]];
  }

  public static void putvalues(double[] dest, double[] data, int[] indexes)
  {
    // Scatter, the reverse of take: data[i] goes to dest[indexes[i]]. The loop runs over
    // data.length, so indexes needs at least that many entries, and a repeated index keeps the
    // last value written.
    for (int i = 0; i < data.length; ++i)
      dest[indexes[i]] = data[i];
  }

  public static void putvalues(int[] dest, int[] data, int[] indexes)
  {
    for (int i = 0; i < data.length; ++i)
      dest[indexes[i]] = data[i];
  }

  public static int max(int[] v)
  {
    // Starts from v[0], so v must be non-empty.
    int m = v[0];
    for (int i = 1; i < v.length; ++i)
      if (v[i] > m)
        m = v[i];
    return m;
  }

  public static double max(double[] v)
  {
    // Comparisons with NaN are false: a NaN at v[0] is returned as is, and a later NaN is passed
    // over.
    double m = v[0];
    for (int i = 1; i < v.length; ++i)
      if (v[i] > m)
        m = v[i];
    return m;
  }

  public static int min(int[] v)
  {
    int m = v[0];
    for (int i = 1; i < v.length; ++i)
      if (v[i] < m)
        m = v[i];
    return m;
  }

  public static double min(double[] v)
  {
    double m = v[0];
    for (int i = 1; i < v.length; ++i)
      if (v[i] < m)
        m = v[i];
    return m;
  }

  private static void arg_qsort(int[] indexes, int[] d1, int[] d2, int begin, int end)
  {
    // Orders indexes[begin..end) by the pair (d1[i], d2[i]), comparing d2 only when d1 ties; only
    // the index array moves, d1 and d2 are read.
    if (begin < (end-1))
    {
      int tmp, p, l, r;
      // The pivot is the lower-middle entry; its two keys are copied into tmp and tmp2 because the
      // swaps below can move that entry.
      p = indexes[(begin+end-1)/2];
      tmp = d1[p];
      int tmp2 = d2[p];
      l = begin-1;
      r = end;
      while (true)
      {
        // The scan loops have no bound; each stops at an entry whose keys are not beyond the
        // pivot's, which stays inside [begin, end).
        do ++l; while ((d1[indexes[l]] <  tmp) || 
                       (d1[indexes[l]] == tmp) && (d2[indexes[l]] < tmp2));
        do --r; while ((d1[indexes[r]] >  tmp) || 
                       (d1[indexes[r]] == tmp) && (d2[indexes[r]] > tmp2));
        // Once the scans cross, entries in [begin, r] are not above the pivot and those in [r+1,
        // end) are not below it.
        if (l >= r)
          break;
        {
          int swap = indexes[l];
          indexes[l] = indexes[r];
          indexes[r] = swap;
        }
      }
      // Both halves recurse on the split at r; with the lower-middle pivot r stays below end-1, so
      // each call gets a shorter range and the recursion ends.
      arg_qsort(indexes, d1, d2, begin,   r+1);
      arg_qsort(indexes, d1, d2, r+1, end);
    }
  }

  /**
   * Sorts indexes[begin..end) in place by d[index], with the middle entry as pivot; equal keys are
   * not kept in their original order.
   */
  private static void arg_qsort(int[] indexes, int[] d, int begin, int end)
  {
    if (begin < (end-1))
    {
      int tmp, p, l, r;
      // p is the pivot's key value rather than its position, so swapping the pivot's entry does
      // not change what the scans compare against.
      p = d[indexes[(begin+end-1)/2]];
      l = begin-1;
      r = end;
      while (true)
      {
        do ++l; while (d[indexes[l]] < p);
        do --r; while (d[indexes[r]] > p);
        if (l >= r)
          break;
        {
          tmp = indexes[l];
          indexes[l] = indexes[r];
          indexes[r] = tmp;
        }
      }
      arg_qsort(indexes, d, begin,   r+1);
      arg_qsort(indexes, d, r+1, end);
    }
  }

  public static void argsort(long[] indexes, int[] d, int begin,int end) throws SliceError
  {
    // Copies indexes into an int array for arg_qsort and back, so entries must fit in int and be
    // valid positions in d; only [begin,end) is reordered, the rest comes back unchanged. A range
    // with begin >= end-1 passes the check and leaves the order as is.
    if (begin < 0 || end > indexes.length)
      throw new SliceError("Invalid range");
    {
      int[] indexes_ = new int[indexes.length];
      for(int i = 0; i < indexes.length; ++i)
        indexes_[i] = (int)indexes[i];
      arg_qsort(indexes_,d,begin,end);
      for (int i = 0; i < indexes.length; ++i)
        indexes[i] = indexes_[i];
    }
  }

  public static void argsort(long[] indexes, int[] d1, int[] d2, int begin,int end) throws SliceError
  {
    // Two-key form of the method above: order by d1, then by d2 on ties.
    if (begin < 0 || end > indexes.length)
      throw new SliceError("Invalid range");
    {
      int[] indexes_ = new int[indexes.length];
      for(int i = 0; i < indexes.length; ++i)
        indexes_[i] = (int)indexes[i];
      arg_qsort(indexes_,d1,d2,begin,end);
      for (int i = 0; i < indexes.length; ++i)
        indexes[i] = indexes_[i];
    }
  }

  public static void argsort(int[] indexes, int[] d)
  {
    // Sorts the whole index array by d; entries need not be 0..n-1, but each must be a valid
    // position in d. Example: indexes [0,1,2] with d [3,1,2] become [1,2,0].
    arg_qsort(indexes,d,0,indexes.length);
  }


  public static void argsort(int[] indexes, int[] d1, int[] d2)
  {
    arg_qsort(indexes,d1,d2,0,indexes.length);
  }

  public static void sort(int[] indexes, int begin, int end)
  {
    java.util.Arrays.sort(indexes, begin, end);
  }

  public static void sort(long[] indexes, int begin, int end)
  {
    java.util.Arrays.sort(indexes, begin, end);
  }

  /**
   * Fixed seed, so randInt yields the same sequence on every run; every caller draws from and
   * advances this one shared generator.
   */
  private static Random randgen = new Random(12);

  /** Random integer from 0 (incl) to `val` (excl) */
  public static int randInt(int val)
  {
    // val must be positive; Random.nextInt throws IllegalArgumentException otherwise.
    return randgen.nextInt(val);
  }

  /** Create slice of givn array between `begin` and `end` */
  public static double[] slice(double[] data, int begin, int end) throws SliceError
  {
    // The slice must be non-empty: begin == end is rejected along with out-of-range bounds.
    // Example: slice(d,1,3) copies d[1] and d[2].
    if (begin < 0 || begin >= end || end > data.length)
      throw new SliceError();

    double[] data_ = new double[end-begin];
    System.arraycopy(data, begin, data_, 0, end-begin);
    return data_;
  }

  public static int[] slice(int[] data, int begin, int end) throws SliceError
  {
    if (begin < 0 || begin >= end || end > data.length)
      throw new SliceError();

    int[] data_ = new int[end-begin];
    System.arraycopy(data, begin, data_, 0, end-begin);
    return data_;
  }

  public static double[] flatten(double[][] data)
  {
    // Same row-major layout as unfold, with every row assumed to hold data[0].length entries and
    // at least one row present.
    int rows = data.length;
    int cols = data[0].length;
    double[] data_ = new double[rows*cols];

    for (int i = 0, p = 0; i < rows; p += cols, ++i)
      System.arraycopy(data[i], 0, data_, p, cols);

    return data_;
  }

  /** Re-allocates `data` to length `newsize`. */
  public static double[] realloc(double[] data, int newsize)
  {
    double[] newarr = new double[newsize];
    if (data != null)
      System.arraycopy(data, 0, newarr, 0, data.length < newsize ? data.length : newsize);
    return newarr;
  }

  /** Re-allocates `data` to length `newsize`. */
  public static int[] realloc(int[] data, int newsize)
  {
    int newarr[] = new int[newsize];
    if (data != null)
      System.arraycopy(data, 0, newarr, 0, data.length < newsize ? data.length : newsize);
    return newarr;
  }

  /** Join string elements 
   * @param sep    Separator to use
   * @param elems  Array of elements
   */
  public static String join(char sep, String[] elems)
  {
    StringBuilder sb = new StringBuilder();
    // elems[0] is appended before the loop, so the array must be non-empty; separators go only
    // between elements.
    sb.append(elems[0]);
    for (int i = 1; i < elems.length; ++i)
    {
      sb.append(sep);
      sb.append(elems[i]);
    }
    return sb.toString();
  }

  public static String join(String[] elems)
  {
    return join(',', elems);
  }
  
  /** Join `double` elements 
   * @param sep    Separator to use
   * @param elems  Array of elements
   */
  public static String join(char sep, double[] elems)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(elems[0]);
    for (int i = 1; i < elems.length; ++i)
    {
      sb.append(sep);
      sb.append(elems[i]);
    }
    return sb.toString();
  }

  public static String join(double[] elems)
  {
    return join(',', elems);
  }

  /** Join `int` elements 
   * @param sep    Separator to use
   * @param elems  Array of elements
   */
  public static String join(char sep, int[] elems)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(elems[0]);
    for (int i = 1; i < elems.length; ++i)
    {
      sb.append(sep);
      sb.append(elems[i]);
    }
    return sb.toString();
  }

  public static String join(int[] elems)
  {
    return join(',', elems);
  }
  
  /** 
   * Concatenate two arrays
   */
  public static int[] concatenate(int[] a, int[] b)
  { 
    // The result holds a's entries, then b's starting at offset a.length.
    int[] r = new int[b.length + a.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /** 
   * Concatenate two arrays of doubles
   */
  public static double[] concatenate(double[] a, double[] b)
  {
    double[] r = new double[b.length + a.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  
  /**
   * Check arrays `ptrb`, `sub`, and `cof` and throw if 
   * inconsistent
   */
  public static void __checksparseformat(int[] ptrb, int[] sub, double[] cof) throws SparseFormatError
  {
    // Layout rule: row k's entries sit at sub and cof positions ptrb[k] through ptrb[k+1]-1, so
    // ptrb needs at least one entry and its last one must equal the total count.
    if (sub == null || cof == null)
      throw new SparseFormatError("sub or cof is zero");

    if (sub.length != cof.length)
      throw new SparseFormatError("sub/cof lengths mismatch");

    if (ptrb[ptrb.length-1] != cof.length)
      throw new SparseFormatError("invalid last index "+ptrb[ptrb.length-1]+ " in ptrb");

    for (int i = 1; i < ptrb.length; ++i)
    {
      // A row start may equal cof.length when that row and the ones after it are empty.
      if (ptrb[i-1] > cof.length)
        throw new SparseFormatError("invalid index in ptrb");
      // Row starts must not decrease; equal neighbours mark an empty row.
      if (ptrb[i-1] > ptrb[i])
        throw new SparseFormatError("ptrb not sorted");

      // Within a row, sub must be non-decreasing, so equal column indexes pass; the message
      // reports i, one past the zero-based row. Example: ptrb [0,2,3] with sub [1,4,0] passes,
      // since only row 0 has two entries and 1 <= 4.
      for (int j = ptrb[i-1]+1; j < ptrb[i]; ++j)
        if (sub[j-1] > sub[j])
          throw new SparseFormatError("sub not sorted in row "+i);
    }
  }

  public static int toInt(String s)
  {
    return Integer.parseInt(s);
  }  

  public static double toDouble(String s)
  {
    return Double.parseDouble(s);
  }

}
