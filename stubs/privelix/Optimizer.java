// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): turns a task into standard conic form, solves it, maps the result back, and runs
// branch and bound for integer columns.
package privelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeMap;

import static privelix.Env.dinfitem.*;
import static privelix.Env.iinfitem.*;

/**
 * One optimize call. The standard form has the variables v = (x, svec(X_0), svec(X_1), ...), the
 * objective sign * (c, barC) (minimization form), equality rows for fixed rows and columns, and
 * G v + s = h rows for the other bounds (orthant), the cones (rotated ones through the orthogonal
 * map (x1, x2) -> ((x1 + x2)/sqrt 2, (x1 - x2)/sqrt 2)) and the matrix variables (PSD blocks).
 */
final class Optimizer {
    private static final double R2 = Math.sqrt(2);

    private final Task t;
    private final int n, m, nvar;
    private final int[] boff;        // first standard variable of each matrix variable
    private final int[][] rowIdx;    // each row's activity over the standard variables
    private final double[][] rowVal;
    private final double[] cobj;     // objective over the standard variables, minimization form
    private final double sign;       // 1 to minimize, -1 to maximize
    private long iterations;

    Optimizer(Task t) {
        this.t = t;
        n = t.cols.size();
        m = t.rows.size();
        sign = t.sense == Env.objsense.maximize ? -1 : 1;
        boff = new int[t.barvars.size()];
        int k = n;
        for (int j = 0; j < boff.length; j++) {
            boff[j] = k;
            k += svecLen(t.barvars.get(j).dim);
        }
        nvar = k;
        rowIdx = new int[m][];
        rowVal = new double[m][];
        for (int i = 0; i < m; i++) {
            Task.Row row = t.rows.get(i);
            TreeMap<Integer, Double> acc = new TreeMap<>(row.a);
            row.bar.forEach((j, term) -> addTerm(acc, j, term));
            acc.values().removeIf(v -> v == 0);
            rowIdx[i] = acc.keySet().stream().mapToInt(Integer::intValue).toArray();
            rowVal[i] = acc.values().stream().mapToDouble(Double::doubleValue).toArray();
        }
        TreeMap<Integer, Double> acc = new TreeMap<>();
        for (int j = 0; j < boff.length; j++)
            if (t.barvars.get(j).c != null) addTerm(acc, j, t.barvars.get(j).c);
        cobj = new double[nvar];
        for (int j = 0; j < n; j++) cobj[j] = sign * t.cols.get(j).c;
        acc.forEach((j, v) -> cobj[j] = sign * v);
    }

    private static int svecLen(int d) {
        return d * (d + 1) / 2;
    }

    /** Adds the svec coefficients of a matrix term: <M, X> counts each listed entry once. */
    private void addTerm(TreeMap<Integer, Double> acc, int j, Task.Term term) {
        int d = t.barvars.get(j).dim;
        for (int k = 0; k < term.sub.length; k++) {
            Task.SymMat s = t.mats.get((int) term.sub[k]);
            for (int e = 0; e < s.v.length; e++) {
                int i = s.i[e], jj = s.j[e];
                double v = term.w[k] * s.v[e] * (i == jj ? 1 : 1 / R2);
                acc.merge(boff[j] + jj * d + i - jj * (jj + 1) / 2, v, Double::sum);
            }
        }
    }

    void run() {
        long t0 = System.nanoTime();
        t.itr = t.itg = null;
        t.dinf.clear();
        t.iinf.clear();
        t.liinf.clear();
        double[] lo = new double[n], up = new double[n];
        int nint = 0;
        for (int j = 0; j < n; j++) {
            lo[j] = t.cols.get(j).lower();
            up[j] = t.cols.get(j).upper();
            if (t.cols.get(j).integer) nint++;
        }
        describe(nint);
        say(String.format(Locale.ROOT, "Problem \"%s\": %s, %d variables, %d constraints, %d cones, "
                          + "%d matrix variables, %d integer variables%n", t.taskName, t.sense, n, m,
                          t.cones.size(), boff.length, nint));
        if (nint == 0) {
            Relax r = relax(lo, up, true);
            t.itr = itrSolution(r);
            measure(t.itr, false);
            if (r.solver != null)
                put(new Env.dinfitem[] {intpnt_primal_obj, intpnt_dual_obj, intpnt_primal_feas, intpnt_dual_feas},
                    sign * r.solver.pobj + t.cfix, sign * r.solver.dobj + t.cfix, r.solver.pfeas, r.solver.dfeas);
        } else {
            t.itg = branchAndBound(lo, up, nint);
            measure(t.itg, true);
        }
        double time = (System.nanoTime() - t0) * 1e-9;
        put(new Env.dinfitem[] {optimizer_time, nint == 0 ? intpnt_time : mio_time}, time, time);
        t.iinf.put(intpnt_iter, (int) iterations);
        say(String.format(Locale.ROOT, "Optimizer terminated. Time: %.3f s%n", time));
    }

    private void say(String msg) {
        if (t.log != null) t.log.stream(msg);
    }

    /** Fills the items that describe the problem as read. */
    private void describe(int nint) {
        // counts by bound key, in the order of Env.boundkey: fr, lo, up, fx, ra
        Env.iinfitem[] con = {ana_pro_num_con_fr, ana_pro_num_con_lo, ana_pro_num_con_up, ana_pro_num_con_eq,
                              ana_pro_num_con_ra};
        Env.iinfitem[] var = {ana_pro_num_var_fr, ana_pro_num_var_lo, ana_pro_num_var_up, ana_pro_num_var_eq,
                              ana_pro_num_var_ra};
        long anz = 0;
        int bin = 0;
        for (Task.Row r : t.rows) {
            t.iinf.merge(con[r.bk.ordinal()], 1, Integer::sum);
            anz += r.a.size();
        }
        for (Task.Col c : t.cols) {
            t.iinf.merge(var[c.bk.ordinal()], 1, Integer::sum);
            if (c.integer && c.lower() >= 0 && c.upper() <= 1) bin++;
        }
        t.liinf.put(Env.liinfitem.rd_numanz, anz);
        put(new Env.iinfitem[] {rd_numvar, rd_numcon, rd_numcone, rd_numbarvar, rd_numintvar, ana_pro_num_con,
                                ana_pro_num_var, ana_pro_num_var_int, ana_pro_num_var_bin, ana_pro_num_var_cont},
            n, m, t.cones.size(), boff.length, nint, m, n, nint, bin, n - nint);
    }

    private void put(Env.dinfitem[] items, double... v) {
        for (int k = 0; k < items.length; k++) t.dinf.put(items[k], v[k]);
    }

    private void put(Env.iinfitem[] items, int... v) {
        for (int k = 0; k < items.length; k++) t.iinf.put(items[k], v[k]);
    }

    // ---- one continuous relaxation

    /** Row lists of a sparse matrix with right-hand side, built one row at a time. */
    private static final class Rows {
        final List<int[]> idx = new ArrayList<>();
        final List<double[]> val = new ArrayList<>();
        final List<Double> rhs = new ArrayList<>();

        int add(int[] ix, double[] v, double f, double r) {
            double[] fv = v.clone();
            for (int k = 0; k < fv.length; k++) fv[k] *= f;
            idx.add(ix);
            val.add(fv);
            rhs.add(r);
            return rhs.size() - 1;
        }

        int[][] idx() { return idx.toArray(new int[0][]); }

        double[][] val() { return val.toArray(new double[0][]); }

        double[] rhs() { return rhs.stream().mapToDouble(Double::doubleValue).toArray(); }
    }

    /** A relaxation with the given column bounds: its standard form maps and its solver result. */
    private final class Relax {
        final double[] lo, up;
        final int[] rEq = filled(m), rLo = filled(m), rUp = filled(m);   // standard row of each side
        final int[] cEq = filled(n), cLo = filled(n), cUp = filled(n);
        final int[] coneRow = new int[t.cones.size()], psdRow = new int[boff.length];
        int emptyRow = -1;   // a row without entries whose bounds exclude zero
        Solver.Status status;
        Solver solver;
        double[] v, yEq, z;
        double obj;          // minimization-form objective of v

        Relax(double[] lo, double[] up) {
            this.lo = lo;
            this.up = up;
        }
    }

    private static int[] filled(int len) {
        int[] a = new int[len];
        Arrays.fill(a, -1);
        return a;
    }

    private Relax relax(double[] lo, double[] up, boolean logIt) {
        Relax r = new Relax(lo, up);
        double tolP = t.douParams.get("intpntTolPfeas");
        Rows eq = new Rows(), g = new Rows();
        for (int i = 0; i < m; i++) {
            Task.Row row = t.rows.get(i);
            if (rowIdx[i].length > 0)
                bound(i, rowIdx[i], rowVal[i], row.lower(), row.upper(), r.rEq, r.rLo, r.rUp, eq, g);
            else if (row.lower() > tolP || row.upper() < -tolP) {
                r.emptyRow = i;
                r.status = Solver.Status.PRIMAL_INFEASIBLE;
                return r;
            }
        }
        for (int j = 0; j < n; j++)
            bound(j, new int[] {j}, new double[] {1}, lo[j], up[j], r.cEq, r.cLo, r.cUp, eq, g);
        int nl = g.rhs.size();
        int[] soc = new int[t.cones.size()], psd = new int[boff.length];
        for (int k = 0; k < soc.length; k++) {
            Task.Cone cone = t.cones.get(k);
            int[] mem = cone.mem;
            soc[k] = mem.length;
            r.coneRow[k] = g.rhs.size();
            int first = 0;
            if (cone.type == Env.conetype.rquad) {
                int[] two = {mem[0], mem[1]};
                g.add(two, new double[] {-1 / R2, -1 / R2}, 1, 0);
                g.add(two, new double[] {-1 / R2, 1 / R2}, 1, 0);
                first = 2;
            }
            for (int e = first; e < mem.length; e++) g.add(new int[] {mem[e]}, new double[] {-1}, 1, 0);
        }
        for (int j = 0; j < boff.length; j++) {
            psd[j] = t.barvars.get(j).dim;
            r.psdRow[j] = g.rhs.size();
            for (int e = 0; e < svecLen(psd[j]); e++) g.add(new int[] {boff[j] + e}, new double[] {-1}, 1, 0);
        }
        Solver sv = new Solver(cobj, eq.idx(), eq.val(), eq.rhs(), g.idx(), g.val(), g.rhs(), nl, soc, psd);
        put(new Env.iinfitem[] {opt_numvar, opt_numcon}, nvar, eq.rhs.size() + g.rhs.size());
        sv.maxIter = t.intParams.get("intpntMaxIterations");
        sv.tolPfeas = tolP;
        sv.tolDfeas = t.douParams.get("intpntTolDfeas");
        sv.tolRelGap = t.douParams.get("intpntTolRelGap");
        if (logIt) sv.log = t.log;
        r.status = sv.solve();
        iterations += sv.iter;
        r.solver = sv;
        r.v = sv.x;
        r.yEq = sv.y;
        r.z = sv.z;
        for (int k = 0; k < nvar; k++) r.obj += cobj[k] * r.v[k];
        return r;
    }

    /** Adds the standard rows for l <= a'v <= u: one equality if l == u, else one row per finite side. */
    private static void bound(int i, int[] idx, double[] val, double l, double u, int[] eqMap, int[] loMap,
                              int[] upMap, Rows eq, Rows g) {
        if (l == u) {
            eqMap[i] = eq.add(idx, val, 1, l);
            return;
        }
        if (l > Double.NEGATIVE_INFINITY) loMap[i] = g.add(idx, val, -1, -l);
        if (u < Double.POSITIVE_INFINITY) upMap[i] = g.add(idx, val, 1, u);
    }

    // ---- mapping results back to the task

    private Task.Solution itrSolution(Relax r) {
        boolean opt = r.status == Solver.Status.OPTIMAL, pinf = r.status == Solver.Status.PRIMAL_INFEASIBLE;
        boolean dinf = r.status == Solver.Status.DUAL_INFEASIBLE;
        Task.Solution s = solution(r, !pinf, !dinf, !pinf && !dinf);
        s.prosta = opt ? Env.prosta.prim_and_dual_feas : pinf ? Env.prosta.prim_infeas
                   : dinf ? Env.prosta.dual_infeas : Env.prosta.unknown;
        s.solsta = opt ? Env.solsta.optimal : pinf ? Env.solsta.prim_infeas_cer
                   : dinf ? Env.solsta.dual_infeas_cer : Env.solsta.unknown;
        return s;
    }

    /**
     * Builds a task solution from a relaxation: the primal part, the dual part (else zero), and the
     * objective constant unless the solution is a certificate.
     */
    private Task.Solution solution(Relax r, boolean primal, boolean dual, boolean withFix) {
        Task.Solution s = new Task.Solution();
        s.xx = new double[n]; s.slx = new double[n]; s.sux = new double[n]; s.snx = new double[n];
        s.xc = new double[m]; s.y = new double[m]; s.slc = new double[m]; s.suc = new double[m];
        s.barx = new double[boff.length][];
        s.bars = new double[boff.length][];
        for (int j = 0; j < boff.length; j++) {
            s.barx[j] = new double[svecLen(t.barvars.get(j).dim)];
            s.bars[j] = new double[s.barx[j].length];
        }
        if (primal) {
            System.arraycopy(r.v, 0, s.xx, 0, n);
            for (int j = 0; j < boff.length; j++) unsvec(r.v, boff[j], t.barvars.get(j).dim, s.barx[j]);
            for (int i = 0; i < m; i++) s.xc[i] = activity(i, r.v);
            for (int k = 0; k < nvar; k++) s.pobj += sign * cobj[k] * r.v[k];
        }
        if (dual && r.emptyRow >= 0) {
            if (t.rows.get(r.emptyRow).lower() > 0) s.slc[r.emptyRow] = sign;
            else s.suc[r.emptyRow] = sign;
        } else if (dual) {
            sides(r.rEq, r.rLo, r.rUp, r, s.slc, s.suc);
            sides(r.cEq, r.cLo, r.cUp, r, s.slx, s.sux);
            for (int k = 0; k < r.coneRow.length; k++) {
                Task.Cone cone = t.cones.get(k);
                int o = r.coneRow[k];
                for (int e = 0; e < cone.mem.length; e++) s.snx[cone.mem[e]] = sign * r.z[o + e];
                if (cone.type == Env.conetype.rquad) {
                    s.snx[cone.mem[0]] = sign * (r.z[o] + r.z[o + 1]) / R2;
                    s.snx[cone.mem[1]] = sign * (r.z[o] - r.z[o + 1]) / R2;
                }
            }
            for (int j = 0; j < boff.length; j++) {
                unsvec(r.z, r.psdRow[j], t.barvars.get(j).dim, s.bars[j]);
                for (int e = 0; e < s.bars[j].length; e++) s.bars[j][e] *= sign;
            }
        }
        for (int i = 0; i < m; i++) {
            s.y[i] = s.slc[i] - s.suc[i];
            s.dobj += side(t.rows.get(i).lower(), s.slc[i]) - side(t.rows.get(i).upper(), s.suc[i]);
        }
        for (int j = 0; j < n; j++) s.dobj += side(r.lo[j], s.slx[j]) - side(r.up[j], s.sux[j]);
        if (withFix) {
            s.pobj += t.cfix;
            s.dobj += t.cfix;
        }
        return s;
    }

    /** Fills the lower/upper multipliers (user sense) of rows or columns from the standard duals. */
    private void sides(int[] eqMap, int[] loMap, int[] upMap, Relax r, double[] sl, double[] su) {
        for (int i = 0; i < sl.length; i++) {
            if (eqMap[i] >= 0) {
                double yv = -r.yEq[eqMap[i]];
                sl[i] = Math.max(yv, 0);
                su[i] = Math.max(-yv, 0);
            }
            if (loMap[i] >= 0) sl[i] = r.z[loMap[i]];
            if (upMap[i] >= 0) su[i] = r.z[upMap[i]];
            sl[i] *= sign;
            su[i] *= sign;
        }
    }

    private static double side(double bound, double mult) {
        return mult == 0 ? 0 : bound * mult;
    }

    private double activity(int i, double[] v) {
        double a = 0;
        for (int e = 0; e < rowIdx[i].length; e++) a += rowVal[i][e] * v[rowIdx[i][e]];
        return a;
    }

    /** The packed lower triangle of the matrix whose svec starts at v[off]. */
    private static void unsvec(double[] v, int off, int d, double[] out) {
        for (int j = 0, k = 0; j < d; j++)
            for (int i = j; i < d; i++, k++) out[k] = i == j ? v[off + k] : v[off + k] / R2;
    }

    // ---- branch and bound

    private static final class Node {
        final double[] lo, up;
        final double bound;
        final int depth;

        Node(double[] lo, double[] up, double bound, int depth) {
            this.lo = lo;
            this.up = up;
            this.bound = bound;
            this.depth = depth;
        }
    }

    /**
     * Best-first branch and bound on the integer columns (ties go deeper first). Each node solves
     * the continuous relaxation with tightened column bounds and branches on the most fractional
     * integer column.
     */
    private Task.Solution branchAndBound(double[] lo0, double[] up0, int nint) {
        double tolInt = t.douParams.get("mioTolAbsRelaxInt"), relGap = t.douParams.get("mioTolRelGap");
        int maxBranch = t.intParams.get("mioMaxNumBranches");
        double[] lo = lo0.clone(), up = up0.clone();
        for (int j = 0; j < n; j++)
            if (t.cols.get(j).integer) {
                lo[j] = Math.ceil(lo[j] - tolInt);
                up[j] = Math.floor(up[j] + tolInt);
            }
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) ->
            a.bound != b.bound ? Double.compare(a.bound, b.bound) : Integer.compare(b.depth, a.depth));
        open.add(new Node(lo, up, Double.NEGATIVE_INFINITY, 0));
        Relax best = null;
        Solver.Status rootStatus = null;
        double bestObj = Double.POSITIVE_INFINITY;
        boolean exact = true;
        int relaxations = 0, branches = 0, found = 0;
        while (!open.isEmpty()) {
            Node nd = open.peek();
            if (nd.bound >= bestObj - relGap * Math.max(1, Math.abs(bestObj))) {
                open.poll();
                continue;
            }
            if (maxBranch >= 0 && branches >= maxBranch) break;
            open.poll();
            if (infeasibleBounds(nd)) continue;
            Relax r = relax(nd.lo, nd.up, relaxations == 0);
            relaxations++;
            if (rootStatus == null) {
                rootStatus = r.status;
                say(String.format(Locale.ROOT, "Branch and bound over %d integer variables%n", nint));
                if (r.status == Solver.Status.DUAL_INFEASIBLE) break;
            }
            if (r.status != Solver.Status.OPTIMAL) {
                exact &= r.status == Solver.Status.PRIMAL_INFEASIBLE;
                continue;
            }
            int bj = -1;
            double frac = tolInt;
            for (int j = 0; j < n; j++) {
                double f = Math.abs(r.v[j] - Math.rint(r.v[j]));
                if (t.cols.get(j).integer && f > frac) {
                    frac = f;
                    bj = j;
                }
            }
            say(String.format(Locale.ROOT, "node %d depth %d relaxation %.10e%s%n", relaxations, nd.depth,
                              sign * r.obj + t.cfix, bj < 0 ? " integer" : " branch on " + bj));
            if (bj < 0) {
                if (r.obj < bestObj) {
                    best = r;
                    bestObj = r.obj;
                    found++;
                }
                continue;
            }
            if (r.obj >= bestObj - relGap * Math.max(1, Math.abs(bestObj))) continue;
            branches++;
            double[] up1 = nd.up.clone(), lo2 = nd.lo.clone();
            up1[bj] = Math.floor(r.v[bj]);
            lo2[bj] = Math.ceil(r.v[bj]);
            open.add(new Node(nd.lo, up1, r.obj, nd.depth + 1));
            open.add(new Node(lo2, nd.up, r.obj, nd.depth + 1));
        }
        double bound = bestObj;
        for (Node nd : open) bound = Math.min(bound, nd.bound);
        boolean done = open.isEmpty() && exact && rootStatus != Solver.Status.DUAL_INFEASIBLE;
        Task.Solution s;
        if (best != null) {
            s = solution(best, true, false, true);
            for (int j = 0; j < n; j++)
                if (t.cols.get(j).integer) s.xx[j] = Math.rint(s.xx[j]);
            double[] v = best.v.clone();
            System.arraycopy(s.xx, 0, v, 0, n);
            s.pobj = t.cfix;
            for (int i = 0; i < m; i++) s.xc[i] = activity(i, v);
            for (int k = 0; k < nvar; k++) s.pobj += sign * cobj[k] * v[k];
            s.prosta = Env.prosta.prim_feas;
            s.solsta = done ? Env.solsta.integer_optimal : Env.solsta.prim_feas;
        } else {
            s = solution(new Relax(lo0, up0), false, false, true);
            s.prosta = rootStatus == Solver.Status.DUAL_INFEASIBLE ? Env.prosta.dual_infeas
                       : done ? Env.prosta.prim_infeas : Env.prosta.unknown;
        }
        s.dobj = Double.isFinite(bound) ? sign * bound + t.cfix : s.pobj;
        double gap = Math.abs(s.pobj - s.dobj);
        if (best != null) put(new Env.dinfitem[] {mio_obj_int, mio_obj_abs_gap, mio_obj_rel_gap}, s.pobj, gap,
                              gap / Math.max(1, Math.abs(s.pobj)));
        if (Double.isFinite(bound)) {
            t.dinf.put(mio_obj_bound, s.dobj);
            t.iinf.put(mio_obj_bound_defined, 1);
        }
        put(new Env.iinfitem[] {mio_num_relax, mio_num_branch, mio_num_int_solutions, mio_num_active_nodes,
                                mio_numint, mio_numvar, mio_numcon},
            relaxations, branches, found, open.size(), nint, n, m);
        t.liinf.put(Env.liinfitem.mio_intpnt_iter, iterations);
        return s;
    }

    private boolean infeasibleBounds(Node nd) {
        for (int j = 0; j < n; j++)
            if (nd.lo[j] > nd.up[j]) return true;
        return false;
    }

    // ---- solution measures

    /** Fills the objective and violation items of a solution. */
    private void measure(Task.Solution s, boolean integer) {
        double pcon = 0, pvar = 0, pcone = 0, pbar = 0, pint = 0;
        for (int i = 0; i < m; i++) pcon = Math.max(pcon, outside(s.xc[i], t.rows.get(i)));
        for (int j = 0; j < n; j++) {
            pvar = Math.max(pvar, outside(s.xx[j], t.cols.get(j)));
            if (t.cols.get(j).integer) pint = Math.max(pint, Math.abs(s.xx[j] - Math.rint(s.xx[j])));
        }
        for (Task.Cone cone : t.cones) pcone = Math.max(pcone, coneViolation(cone, s.xx, 1));
        for (int j = 0; j < boff.length; j++)
            pbar = Math.max(pbar, psdViolation(s.barx[j], t.barvars.get(j).dim, 1));
        if (integer) {
            put(new Env.iinfitem[] {sol_itg_solsta, sol_itg_prosta}, s.solsta.ordinal(), s.prosta.ordinal());
            put(new Env.dinfitem[] {sol_itg_primal_obj, sol_itg_pviolcon, sol_itg_pviolvar, sol_itg_pviolcones,
                                    sol_itg_pviolbarvar, sol_itg_pviolitg}, s.pobj, pcon, pvar, pcone, pbar, pint);
            return;
        }
        // dual measures in minimization form; certificates have c = 0
        double withC = s.solsta == Env.solsta.prim_infeas_cer || s.solsta == Env.solsta.dual_infeas_cer ? 0 : 1;
        double dcon = 0, dvar = 0, dcone = 0, dbar = 0;
        double[] aty = new double[n];
        for (int i = 0; i < m; i++) {
            dcon = Math.max(dcon, Math.max(-sign * s.slc[i], -sign * s.suc[i]));
            for (var e : t.rows.get(i).a.entrySet()) aty[e.getKey()] += e.getValue() * s.y[i];
        }
        for (int j = 0; j < n; j++) {
            double res = withC * t.cols.get(j).c - aty[j] - s.slx[j] + s.sux[j] - s.snx[j];
            dvar = Math.max(dvar, Math.max(Math.abs(res), Math.max(-sign * s.slx[j], -sign * s.sux[j])));
        }
        for (Task.Cone cone : t.cones) dcone = Math.max(dcone, coneViolation(cone, s.snx, sign));
        for (int j = 0; j < boff.length; j++)
            dbar = Math.max(dbar, psdViolation(s.bars[j], t.barvars.get(j).dim, sign));
        put(new Env.iinfitem[] {sol_itr_solsta, sol_itr_prosta}, s.solsta.ordinal(), s.prosta.ordinal());
        put(new Env.dinfitem[] {sol_itr_primal_obj, sol_itr_dual_obj, sol_itr_pviolcon, sol_itr_pviolvar,
                                sol_itr_pviolcones, sol_itr_pviolbarvar, sol_itr_dviolcon, sol_itr_dviolvar,
                                sol_itr_dviolcones, sol_itr_dviolbarvar},
            s.pobj, s.dobj, pcon, pvar, pcone, pbar, dcon, dvar, dcone, dbar);
    }

    private static double outside(double v, Task.Bounded b) {
        return Math.max(0, Math.max(b.lower() - v, v - b.upper()));
    }

    /** How far f * (the cone members of v) lies outside the cone. */
    private static double coneViolation(Task.Cone cone, double[] v, double f) {
        int[] mem = cone.mem;
        double head = f * v[mem[0]], tail = 0;
        int first = 1;
        if (cone.type == Env.conetype.rquad) {
            head = f * (v[mem[0]] + v[mem[1]]) / R2;
            tail = Math.pow((v[mem[0]] - v[mem[1]]) / R2, 2);
            first = 2;
        }
        for (int e = first; e < mem.length; e++) tail += v[mem[e]] * v[mem[e]];
        return Math.max(0, Math.sqrt(tail) - head);
    }

    /** How far f times a packed symmetric matrix is from positive semidefinite. */
    private static double psdViolation(double[] packed, int d, double f) {
        double[][] a = new double[d][d];
        for (int j = 0, k = 0; j < d; j++)
            for (int i = j; i < d; i++, k++) a[i][j] = a[j][i] = f * packed[k];
        return Math.max(0, -Linalg.minEigenvalue(a));
    }
}
