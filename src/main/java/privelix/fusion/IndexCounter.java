/*
 * Walks an n-dimensional block and yields the linear offset of each element. ii holds the
 * counters, with ii[0] the fastest, bounded by the last dimension, and st holds the running offset
 * at each level. With dims {2,3}, strides {3,1} and start 0, get() yields 0 through 5.
 */
package privelix.fusion;

public class IndexCounter {


  protected class UNIQUE_IDENT
  {
      public UNIQUE_IDENT() 
      { 
      }
  }

  private int n;
	private int[] ii;
	private long[] st;
	private long[] strides;
	private int[] dims;
	
	public IndexCounter(long start,int[] dims_,long[] strides_) {
	  n   = dims_.length;
	  ii  = new int[n];
	  st  = new long[n];
	  for (int i = 0; i < n; ++i) st[i] = start;
	  strides  = strides_;
	  dims   = dims_;
	}
	
	public IndexCounter(Set shape) {
	  n   = shape.nd;
	  ii  = new int[n];
	  st  = new long[n];
	  strides  = new long[n];
	  for (int i = 0; i < n; ++i) strides[i] = shape.stride(i);
	  dims = new int[n]; 
	  for (int i = 0; i < n; ++i)  dims[i] = (int)shape.dim(i);
	}
	
	/**
	 * Carry: when a counter reaches its limit it resets, the next one advances by its stride, and
	 * all faster levels copy that new offset. At 0,3 the counter becomes ii {0,1} with offset 3.
	 */
	public void inc() { 
	  ++ii[0]; st[0] += strides[n-1];
	  
	  int i;
	  for(i = 0; i < n-1 && ii[i] == dims[n-i-1]; ++i) {
	    ii[i] = 0;
	    ++ii[i+1]; st[i+1] += strides[n-i-2];
	  }
	  for(int k = 0; k < i; ++k)
	    st[k] = st[i];
	}
	
	public long get() { return st[0]; }
	public int[] getIndex() { return ii; } 
	/**
	 * The counter is exhausted once the slowest counter reaches dims[0].
	 */
	public boolean atEnd() { return ii[n-1] >= dims[0]; }
}
