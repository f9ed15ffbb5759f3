/*
 * Holds one solver solution: primal and dual statuses, objective values, and arrays for variables,
 * constraints, cones and bar variables, whose logical sizes are kept in the sol_num counters. The
 * constructor allocates arrays only for counts above zero and leaves the others null. resize later
 * changes each counter, reusing spare capacity where it can and reallocating with headroom
 * otherwise. isPrimalAcceptable and isDualAcceptable test the stored statuses against a requested
 * acceptance level.
 */
package privelix.fusion;

import privelix.fusion.Utils.Tools;

public class SolutionStruct {
	public int sol_numcon;
	public int sol_numvar;
	public int sol_numcone;
	public int sol_numbarvar;
	
	public SolutionStatus pstatus, dstatus;
	
	public double pobj=0.0, dobj=0.0;
	
	public double[] xc, xx, slc, suc, y;
	/**
	 * The constructor allocates only the outer array with one slot per bar variable; each row
	 * stays null until it is assigned elsewhere.
	 */
	public double[/*sol_numbarvar*/][] barx, bars;
	public double[] slx, sux, snx;
	
	
	protected class UNIQUE_IDENT { public UNIQUE_IDENT() {} }
	public SolutionStruct(int sol_numvar, int sol_numcon, int sol_numcone, int sol_numbarvar) {
		pstatus = SolutionStatus.Unknown;
		dstatus = SolutionStatus.Unknown;
		
		this.sol_numvar = sol_numvar;
		this.sol_numcon = sol_numcon;
		this.sol_numcone = sol_numcone;
		this.sol_numbarvar = sol_numbarvar;
		
		// Every array starts null, so a count of zero or less leaves its group unallocated; resize
		// replaces null with an empty array before it grows the group.
		slx = sux = xx = 
		slc = suc = y = 
		xc = snx = null;
		barx = bars = null;
		
		if (sol_numvar > 0) {
			slx = new double[sol_numvar];
			sux = new double[sol_numvar];
			xx = new double[sol_numvar];
		}
		if (sol_numbarvar > 0) {
			barx = new double[sol_numbarvar][];
			bars = new double[sol_numbarvar][];
		}
		if (sol_numcon > 0) {
			slc = new double[sol_numcon];
			suc = new double[sol_numcon];
			y = new double[sol_numcon];
			xc = new double[sol_numcon];
		}
		if (sol_numcone > 0) {
			snx = new double[sol_numvar];
		}
	}
	
	/**
	 * Optimal, NearOptimal and Feasible nest: for example, acc Feasible with p NearOptimal gives
	 * true. Certificate matches only itself, and any other level gives false.
	 */
	private boolean isAcceptable(SolutionStatus p, AccSolutionStatus acc) {
		if (acc == AccSolutionStatus.Anything) return true;
		if (acc == AccSolutionStatus.Optimal) 
			return (p == SolutionStatus.Optimal);
		if (acc == AccSolutionStatus.NearOptimal) 
			return (p == SolutionStatus.Optimal) || (p == SolutionStatus.NearOptimal);
		if (acc == AccSolutionStatus.Feasible) 
			return (p == SolutionStatus.Optimal) || (p == SolutionStatus.NearOptimal) || (p == SolutionStatus.Feasible);
		if (acc == AccSolutionStatus.Certificate) 
			return (p == SolutionStatus.Certificate);
		return false;
	}
	
	public boolean isPrimalAcceptable(AccSolutionStatus accept) {
		return isAcceptable(pstatus, accept);
	}
	public boolean isDualAcceptable(AccSolutionStatus accept) {
		return isAcceptable(dstatus, accept);
	}
	
	/**
	 * A negative argument leaves that group untouched. Lowering a count keeps the data and only
	 * moves the counter. Growing within capacity zeroes the newly exposed slots, and growing past
	 * capacity reallocates.
	 */
	public void resize(int n_var, int n_con, int n_cone, int n_barvar) {
		double[][] _barx, _bars;
		double[] _slx,_sux,_xx,_slc,_suc,_y,_xc,_snx;
		
		if (n_barvar>=0) {
			// bars shares this empty array with barx, which is harmless because it has length zero
			// and the grow branch gives each its own array.
			if (barx == null) barx = bars = new double[0][];
			if (n_barvar <= sol_numbarvar) {
				sol_numbarvar = n_barvar;
			}
			else if (n_barvar <= barx.length) {				
				// The rows between the old and new counts are cleared so that matrices left from
				// an earlier, larger size are not exposed again.
				for (int i=sol_numbarvar,e=n_barvar; i<e; ++i)
					barx[i] = bars[i] = null;
				sol_numbarvar = n_barvar;
			}
			else {
				// The new capacity is max(2*old, requested+100). With an old count of 10 and a
				// request of 30, that is max(20,130)=130. With 200 and 250, it is 400.
				int sz = 2*sol_numbarvar > n_barvar+100 ? 2*sol_numbarvar : n_barvar+100;
				
				_barx = new double[sz][];
				// Only row references are copied, so the new and old arrays share the rows.
				for (int i=0, e=barx.length; i<e; ++i)
					_barx[i] = barx[i];
				barx = _barx;
	
				_bars = new double[sz][];
				for (int i=0, e=bars.length; i<e; ++i)
					_bars[i] = bars[i];
				bars = _bars;
				
				sol_numbarvar = n_barvar;				
			}
		}
				
		if (n_var>=0) {
			if (xx == null) slx = sux = xx = new double[0];
			if (n_var <= sol_numvar) {
				sol_numvar = n_var;
			}
			else if (n_var <= xx.length) {
				for (int i=sol_numvar, end=n_var; i<end; ++i) {
					slx[i] = 0.0;
					sux[i] = 0.0;
					xx[i] = 0.0;
				}
				sol_numvar = n_var;				
			}
			else {
				int sz = 2*sol_numvar > n_var+100 ? 2*sol_numvar : n_var+100;
				
				_slx = new double[sz];
				// This copies the whole old capacity, not just the counter, so slots past the old
				// count may still hold stale values.
				Tools.arraycopy(slx, 0, _slx, 0, slx.length);
				slx = _slx;
	
				_sux = new double[sz];
				Tools.arraycopy(sux, 0, _sux, 0, sux.length);
				sux = _sux;
	
				_xx = new double[sz];
				Tools.arraycopy(xx, 0, _xx, 0, xx.length);
				xx = _xx;
				
				// The stale values in the slots from the old count up to the new count are reset
				// to zero here.
				for (int i=sol_numvar, end=n_var; i<end; ++i) {
					slx[i] = 0.0;
					sux[i] = 0.0;
					xx[i] = 0.0;
				}
				sol_numvar = n_var;
			}
		}
		
		if (n_con>=0) {
			// The four constraint arrays share one empty array until the grow branch gives each
			// its own array.
			if (slc == null) slc = suc = xc = y = new double[0];
			if (n_con <= sol_numcon) {
				sol_numcon = n_con;
			}
			else if (n_con <= slc.length) {
				for (int i=sol_numcon, end=n_con; i<end; ++i) {
					slc[i] = 0.0;
					suc[i] = 0.0;
					xc[i] = 0.0;
					y[i] = 0.0;
				}
				sol_numcon = n_con;				
			}
			else {
				// The same growth rule as for variables applies here, for example with old 0 and
				// request 5 the capacity is 105.
				int sz = 2*sol_numcon > n_con+100 ? 2*sol_numcon : n_con+100;
				
				_slc = new double[sz];
				Tools.arraycopy(slc, 0, _slc, 0, slc.length);
				slc = _slc;
																
				_suc = new double[sz];
				Tools.arraycopy(suc, 0, _suc, 0, suc.length);
				suc = _suc;
				
				_xc = new double[sz];
				Tools.arraycopy(xc, 0, _xc, 0, xc.length);
				xc = _xc;
				
				_y = new double[sz];
				Tools.arraycopy(y, 0, _y, 0, y.length);
				y = _y;
				
				for (int i=sol_numcon, end=n_con; i<end; ++i) {
					slc[i] = 0.0;
					suc[i] = 0.0;
					xc[i] = 0.0;
					y[i] = 0.0;
				}
				sol_numcon = n_con;
			}
		};

		if (n_cone>=0) {
			// The cone group follows the same three-way scheme, using the single snx array.
			if (snx == null) snx = new double[0];
			if (n_cone <= sol_numcone) {
				sol_numcone = n_cone;
			}
			else if (n_cone <= snx.length) {
				for (int i=sol_numcone,end=n_cone; i<end; ++i)
					snx[i] = 0.0;				
				sol_numcone = n_cone;				
			}
			else {
				int sz = 2*sol_numcone > n_cone+100 ? 2*sol_numcone : n_cone+100;
				
				_snx = new double[sz];
				Tools.arraycopy(snx, 0, _snx, 0, snx.length);
				snx = _snx;
												
				for (int i=sol_numcone,end=n_cone; i<end; ++i)
					snx[i] = 0.0;				
				sol_numcone = n_cone;				
			}
		}

	}

}
