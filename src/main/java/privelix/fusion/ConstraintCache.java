package privelix.fusion;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import privelix.fusion.Utils.Tools;

/**
 * The terms of a constraint's nrows rows: subi/subj/cof hold them sorted by row, then column, with
 * duplicates summed, and bfix the rows' summed constants. Entries that add changes stay pending
 * until flush writes their new totals.
 */
public class ConstraintCache {

  protected class UNIQUE_IDENT
  {
    public UNIQUE_IDENT() {}
  }

  public int nrows;
  public int[] subi;
  public int[] subj;
  public double[] cof;
  public double[] bfix;

  // Term totals keyed by row << 32 | column, and the keys changed since the last flush.
  private final TreeMap<Long,Double> terms = new TreeMap<Long,Double>();
  private final TreeSet<Long> pending = new TreeSet<Long>();

  /**
   * Row i holds the terms ptr[i]..ptr[i+1]-1; they count as already written.
   */
  public ConstraintCache(long[] ptr, double[] cof_, int[] subj_, double[] bfix_) {
    nrows = ptr.length - 1;
    // The constants are copied, so later changes to bfix_ do not reach the cache.
    bfix = (bfix_ != null) ? Tools.arraycopy(bfix_) : new double[nrows];
    add(ptr, subj_, cof_, null);
    // The constructor's terms count as written, so the first flush returns only later changes.
    pending.clear();
  }

  /**
   * Adds row i's terms ptr[i]..ptr[i+1]-1 and, unless bfix_ is null, the constants bfix_[i].
   */
  public void add(long[] ptr, int[] subj_, double[] cof_, double[] bfix_) {
    for (int i = 0; i < nrows; ++i)
      for (long k = ptr[i]; k < ptr[i+1]; ++k) {
        // Row 2, column 5 gives key 2*2^32 + 5, so key order is row, then column. Columns must be
        // nonnegative, since the int is sign-extended before the OR.
        long key = ((long)i << 32) | subj_[(int)k];
        terms.merge(key, cof_[(int)k], Double::sum);
        pending.add(key);
      }
    if (bfix_ != null)
      for (int i = 0; i < nrows; ++i)
        bfix[i] += bfix_[i];

    // All totals are rebuilt on every add, so the cost grows with the total term count.
    subi = new int[terms.size()];
    subj = new int[terms.size()];
    cof = new double[terms.size()];
    int p = 0;
    for (Map.Entry<Long,Double> e : terms.entrySet()) {
      subi[p] = (int)(e.getKey() >>> 32);
      // The cast to int keeps the low 32 bits, the column.
      subj[p] = (int)(long)e.getKey();
      cof[p++] = e.getValue();
    }
  }

  /** The number of entries changed since the last flush. */
  public long numUnsorted() { return pending.size(); }

  /**
   * Writes each changed entry with its total (and, unless bfix_ is null, the row constants) and
   * returns how many entries it wrote.
   */
  public long flush(int[] subi_, int[] subj_, double[] val, double[] bfix_) {
    int p = 0;
    // pending iterates in key order, so the output is sorted by row, then column. Each target
    // needs room for numUnsorted() entries.
    for (long key : pending) {
      subi_[p] = (int)(key >>> 32);
      subj_[p] = (int)key;
      // The written value is the running total, not the last increment.
      val[p++] = terms.get(key);
    }
    if (bfix_ != null)
      Tools.arraycopy(bfix, 0, bfix_, 0, nrows);
    pending.clear();
    return p;
  }
}
