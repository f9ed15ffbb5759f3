// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the optimization task, its data, parameters, solutions and file output.
package privelix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An optimization task: minimize or maximize c'x + sum_j <barC_j, X_j> + cfix subject to bounds on
 * the rows a_i'x + sum_j <barA_ij, X_j> and on the columns x, quadratic cones over columns, and
 * positive semidefinite matrix variables X_j. The inner product of a stored sparse symmetric
 * matrix with X counts each listed lower-triangle entry once.
 */
public class Task {
    static final double INF = 1e30;

    /** Bounds and name shared by rows and columns; an unused side holds an infinite value. */
    static class Bounded {
        Env.boundkey bk = Env.boundkey.fr;
        double bl = Double.NEGATIVE_INFINITY, bu = Double.POSITIVE_INFINITY;
        String name = "";

        double lower() {
            return (bk == Env.boundkey.lo || bk == Env.boundkey.fx || bk == Env.boundkey.ra) && bl > -INF
                   ? bl : Double.NEGATIVE_INFINITY;
        }

        double upper() {
            return (bk == Env.boundkey.up || bk == Env.boundkey.fx || bk == Env.boundkey.ra) && bu < INF
                   ? bu : Double.POSITIVE_INFINITY;
        }
    }

    static final class Col extends Bounded {
        double c;
        boolean integer;
    }

    static final class Row extends Bounded {
        TreeMap<Integer, Double> a = new TreeMap<>();   // column -> coefficient
        TreeMap<Integer, Term> bar = new TreeMap<>();   // matrix variable -> coefficient matrix
    }

    static final class Cone {
        Env.conetype type;
        int[] mem;
        String name = "";
    }

    static final class BarVar {
        int dim;
        String name = "";
        Term c;
    }

    /** A stored sparse symmetric matrix: lower-triangle triplets. */
    static final class SymMat {
        int dim;
        int[] i, j;
        double[] v;
    }

    /** A weighted sum of stored matrices. */
    static final class Term {
        long[] sub;
        double[] w;
    }

    /** A solution as the task reports it (values in the user's objective sense). */
    static final class Solution {
        Env.prosta prosta = Env.prosta.unknown;
        Env.solsta solsta = Env.solsta.unknown;
        double[] xx, xc, y, slc, suc, slx, sux, snx;
        double[][] barx, bars;
        double pobj, dobj;
    }

    final List<Col> cols = new ArrayList<>();
    final List<Row> rows = new ArrayList<>();
    final List<Cone> cones = new ArrayList<>();
    final List<BarVar> barvars = new ArrayList<>();
    final List<SymMat> mats = new ArrayList<>();
    String taskName = "", objName = "";
    Env.objsense sense = Env.objsense.minimize;
    double cfix;

    final Map<Env.iparam, Integer> iparams = new EnumMap<>(Env.iparam.class);
    final Map<String, Integer> intParams = new TreeMap<>(Map.of(
        "intpntMaxIterations", 400,
        "mioMaxNumBranches", -1));
    final Map<String, Double> douParams = new TreeMap<>(Map.of(
        "intpntTolRelGap", 1e-8,
        "intpntTolPfeas", 1e-8,
        "intpntTolDfeas", 1e-8,
        "mioTolAbsRelaxInt", 1e-5,
        "mioTolRelGap", 1e-6));

    Stream log;
    Solution itr, itg;
    final Map<Env.dinfitem, Double> dinf = new EnumMap<>(Env.dinfitem.class);
    final Map<Env.iinfitem, Integer> iinf = new EnumMap<>(Env.iinfitem.class);
    final Map<Env.liinfitem, Long> liinf = new EnumMap<>(Env.liinfitem.class);

    public Task(Env env, int maxnumcon, int maxnumvar) {
        ((ArrayList<Col>) cols).ensureCapacity(Math.max(0, maxnumvar));
        ((ArrayList<Row>) rows).ensureCapacity(Math.max(0, maxnumcon));
    }

    // ---- sizes

    public int getnumvar() { return cols.size(); }

    public int getnumcon() { return rows.size(); }

    public int getnumcone() { return cones.size(); }

    public int getnumbarvar() { return barvars.size(); }

    public int getdimbarvarj(int j) {
        return barvar(j).dim;
    }

    // ---- structure

    public void appendvars(int num) {
        for (int k = 0; k < count(num); k++) cols.add(new Col());
        changed();
    }

    public void appendcons(int num) {
        for (int k = 0; k < count(num); k++) rows.add(new Row());
        changed();
    }

    public void appendbarvars(int[] dims) {
        for (int d : dims)
            if (d < 1) throw new Error("matrix variable dimension must be positive: " + d);
        for (int d : dims) {
            BarVar b = new BarVar();
            b.dim = d;
            barvars.add(b);
        }
        changed();
    }

    public void appendconesseq(Env.conetype[] ct, double[] conepar, int[] nummem, int j) {
        if (ct.length != nummem.length) throw new Error("cone types and member counts differ in length");
        boolean[] used = new boolean[cols.size()];
        for (Cone k : cones)
            for (int m : k.mem) used[m] = true;
        List<Cone> add = new ArrayList<>();
        int first = j;
        for (int k = 0; k < ct.length; k++) {
            if (nummem[k] < (ct[k] == Env.conetype.rquad ? 2 : 1))
                throw new Error("cone " + k + " has too few members: " + nummem[k]);
            Cone cone = new Cone();
            cone.type = ct[k];
            cone.mem = new int[nummem[k]];
            for (int t = 0; t < nummem[k]; t++) {
                int col = check(first + t, cols.size(), "variable");
                if (used[col]) throw new Error("variable " + col + " is already in a cone");
                used[col] = true;
                cone.mem[t] = col;
            }
            first += nummem[k];
            add.add(cone);
        }
        cones.addAll(add);
        changed();
    }

    public void removevars(int[] sub) {
        boolean[] del = mark(sub, cols.size(), "variable");
        for (Cone k : cones)
            for (int m : k.mem)
                if (del[m]) throw new Error("variable " + m + " is a member of a cone");
        int[] map = renumber(del);
        for (Row r : rows) r.a = remap(r.a, map);
        for (Cone k : cones)
            for (int t = 0; t < k.mem.length; t++) k.mem[t] = map[k.mem[t]];
        compact(cols, del);
        changed();
    }

    public void removecons(int[] sub) {
        compact(rows, mark(sub, rows.size(), "constraint"));
        changed();
    }

    public void removecones(int[] sub) {
        compact(cones, mark(sub, cones.size(), "cone"));
        changed();
    }

    public void removebarvars(int[] sub) {
        boolean[] del = mark(sub, barvars.size(), "matrix variable");
        int[] map = renumber(del);
        for (Row r : rows) r.bar = remap(r.bar, map);
        compact(barvars, del);
        changed();
    }

    // ---- bounds

    public void putbound(Env.accmode acc, int i, Env.boundkey bk, double bl, double bu) {
        setBound(item(acc, i), bk, bl, bu);
        changed();
    }

    public void putboundslice(Env.accmode acc, int first, int last, Env.boundkey[] bk, double[] bl, double[] bu) {
        int num = last - first;
        if (num < 0) throw new Error("bad slice " + first + ".." + last);
        checkLength(num, bk, bl, bu);
        for (int k = 0; k < num; k++) item(acc, first + k);
        for (int k = 0; k < num; k++) setBound(item(acc, first + k), bk[k], bl[k], bu[k]);
        changed();
    }

    public void putboundlist(Env.accmode acc, int[] sub, Env.boundkey[] bk, double[] bl, double[] bu) {
        checkLength(sub.length, bk, bl, bu);
        for (int i : sub) item(acc, i);
        for (int k = 0; k < sub.length; k++) setBound(item(acc, sub[k]), bk[k], bl[k], bu[k]);
        changed();
    }

    // ---- coefficients

    public void putarowlist(int[] sub, int[] ptrb, int[] ptre, int[] asub, double[] aval) {
        if (ptrb.length < sub.length || ptre.length < sub.length) throw new Error("row pointer arrays too short");
        List<TreeMap<Integer, Double>> maps = new ArrayList<>();
        for (int k = 0; k < sub.length; k++) {
            check(sub[k], rows.size(), "constraint");
            if (ptrb[k] < 0 || ptrb[k] > ptre[k] || ptre[k] > Math.min(asub.length, aval.length))
                throw new Error("bad row pointers for row " + sub[k]);
            TreeMap<Integer, Double> a = new TreeMap<>();
            for (int e = ptrb[k]; e < ptre[k]; e++)
                a.merge(check(asub[e], cols.size(), "variable"), finite(aval[e]), Double::sum);
            a.values().removeIf(v -> v == 0);
            maps.add(a);
        }
        for (int k = 0; k < sub.length; k++) rows.get(sub[k]).a = maps.get(k);
        changed();
    }

    public void putaijlist(int[] subi, int[] subj, double[] val) {
        if (subj.length < subi.length || val.length < subi.length) throw new Error("array lengths differ");
        for (int k = 0; k < subi.length; k++) {
            check(subi[k], rows.size(), "constraint");
            check(subj[k], cols.size(), "variable");
            finite(val[k]);
        }
        for (int k = 0; k < subi.length; k++) {
            if (val[k] == 0) rows.get(subi[k]).a.remove(subj[k]);
            else rows.get(subi[k]).a.put(subj[k], val[k]);
        }
        changed();
    }

    public long appendsparsesymmat(int dim, int[] subi, int[] subj, double[] val) {
        if (dim < 1) throw new Error("matrix dimension must be positive: " + dim);
        if (subj.length != subi.length || val.length != subi.length) throw new Error("array lengths differ");
        for (int k = 0; k < subi.length; k++) {
            check(subi[k], dim, "matrix row");
            check(subj[k], dim, "matrix column");
            if (subi[k] < subj[k])
                throw new Error("entry (" + subi[k] + "," + subj[k] + ") is above the diagonal");
            finite(val[k]);
        }
        SymMat s = new SymMat();
        s.dim = dim;
        s.i = subi.clone();
        s.j = subj.clone();
        s.v = val.clone();
        mats.add(s);
        return mats.size() - 1;
    }

    public void putbaraij(int i, int j, long[] sub, double[] weights) {
        Row r = row(i);
        Term t = term(j, sub, weights);
        if (t == null) r.bar.remove(j);
        else r.bar.put(j, t);
        changed();
    }

    public void putbarcj(int j, long[] sub, double[] weights) {
        barvar(j).c = term(j, sub, weights);
        changed();
    }

    public void putclist(int[] subj, double[] val) {
        if (val.length < subj.length) throw new Error("array lengths differ");
        for (int k = 0; k < subj.length; k++) {
            check(subj[k], cols.size(), "variable");
            finite(val[k]);
        }
        for (int k = 0; k < subj.length; k++) cols.get(subj[k]).c = val[k];
        changed();
    }

    public void putcfix(double cfix) {
        this.cfix = finite(cfix);
        changed();
    }

    public void putobjsense(Env.objsense sense) {
        this.sense = sense;
        changed();
    }

    public void putvartypelist(int[] subj, Env.variabletype[] types) {
        if (types.length < subj.length) throw new Error("array lengths differ");
        for (int j : subj) check(j, cols.size(), "variable");
        for (int k = 0; k < subj.length; k++) cols.get(subj[k]).integer = types[k] == Env.variabletype.type_int;
        changed();
    }

    // ---- names

    public void putobjname(String name) { objName = name(name); }

    public void puttaskname(String name) { taskName = name(name); }

    public void putvarname(int j, String name) { col(j).name = name(name); }

    public void putconname(int i, String name) { row(i).name = name(name); }

    public void putconename(int k, String name) { cones.get(check(k, cones.size(), "cone")).name = name(name); }

    public void putbarvarname(int j, String name) { barvar(j).name = name(name); }

    // ---- parameters

    public void putintparam(Env.iparam p, int v) {
        iparams.put(p, v);
    }

    public void putnaintparam(String name, int v) {
        paramType(name, true);
        if (name.equals("intpntMaxIterations") && v < 0) throw new Error(name + " must not be negative");
        intParams.put(name, v);
    }

    public void putnadouparam(String name, double v) {
        paramType(name, false);
        if (!(v > 0) || Double.isInfinite(v)) throw new Error(name + " must be a positive number");
        douParams.put(name, v);
    }

    public void putnastrparam(String name, String v) {
        if (v == null) throw new Error("no value for parameter " + name);
        try {
            if (paramType(name, null)) putnaintparam(name, Integer.parseInt(v.trim()));
            else putnadouparam(name, Double.parseDouble(v.trim()));
        } catch (NumberFormatException e) {
            throw new Error("bad value for parameter " + name + ": " + v);
        }
    }

    /** True for an integer parameter; raises Error for an unknown name or a type other than wantInt. */
    private boolean paramType(String name, Boolean wantInt) {
        boolean isInt = intParams.containsKey(name);
        if (!isInt && !douParams.containsKey(name)) throw new Error("unknown parameter: " + name);
        if (wantInt != null && wantInt != isInt)
            throw new Error("parameter " + name + " takes " + (isInt ? "an integer" : "a double"));
        return isInt;
    }

    // ---- solving

    public void set_Stream(Env.streamtype st, Stream s) {
        log = s;
    }

    public void optimize() {
        new Optimizer(this).run();
    }

    public void solutionsummary(Env.streamtype st) {
        if (log == null) return;
        StringBuilder sb = new StringBuilder();
        for (Env.soltype t : new Env.soltype[] {Env.soltype.itr, Env.soltype.itg}) {
            Solution s = t == Env.soltype.itr ? itr : itg;
            if (s == null) continue;
            sb.append(t == Env.soltype.itr ? "Interior-point" : "Integer").append(" solution summary\n");
            sb.append("  Problem status  : ").append(s.prosta).append('\n');
            sb.append("  Solution status : ").append(s.solsta).append('\n');
            sb.append(String.format(Locale.ROOT, "  Primal.  obj: %.10e%n", s.pobj));
            if (t == Env.soltype.itr) sb.append(String.format(Locale.ROOT, "  Dual.    obj: %.10e%n", s.dobj));
        }
        if (itr == null && itg == null) sb.append("No solution is defined\n");
        log.stream(sb.toString());
    }

    public boolean solutiondef(Env.soltype st) {
        return solution(st, false) != null;
    }

    public void getsolution(Env.soltype st, Env.prosta[] prosta, Env.solsta[] solsta, Env.stakey[] skc,
                            Env.stakey[] skx, Env.stakey[] skn, double[] xc, double[] xx, double[] y,
                            double[] slc, double[] suc, double[] slx, double[] sux, double[] snx) {
        Solution s = solution(st, true);
        if (prosta != null && prosta.length > 0) prosta[0] = s.prosta;
        if (solsta != null && solsta.length > 0) solsta[0] = s.solsta;
        for (Env.stakey[] sk : new Env.stakey[][] {skc, skx, skn})
            if (sk != null) Arrays.fill(sk, Env.stakey.unk);
        double[][] from = {s.xc, s.xx, s.y, s.slc, s.suc, s.slx, s.sux, s.snx};
        double[][] to = {xc, xx, y, slc, suc, slx, sux, snx};
        for (int k = 0; k < from.length; k++) copy(from[k], to[k]);
    }

    public void getbarxj(Env.soltype st, int j, double[] out) {
        copy(solution(st, true).barx[check(j, barvars.size(), "matrix variable")], out);
    }

    public void getbarsj(Env.soltype st, int j, double[] out) {
        copy(solution(st, true).bars[check(j, barvars.size(), "matrix variable")], out);
    }

    public void getprimalobj(Env.soltype st, double[] out) {
        out[0] = solution(st, true).pobj;
    }

    public void getdualobj(Env.soltype st, double[] out) {
        out[0] = solution(st, true).dobj;
    }

    public double getdouinf(Env.dinfitem item) { return dinf.getOrDefault(item, 0.0); }

    public int getintinf(Env.iinfitem item) { return iinf.getOrDefault(item, 0); }

    public long getlintinf(Env.liinfitem item) { return liinf.getOrDefault(item, 0L); }

    public void dispose() {
        itr = itg = null;
        log = null;
    }

    // ---- file output

    /**
     * Writes the task as plain text, one item per line, fields separated by spaces. Names are in
     * double quotes (backslash escapes), numbers are Java's shortest exact form of a double, and
     * unused bound sides read -Infinity / Infinity. The lines, in this order:
     *   task "NAME"
     *   objective minimize|maximize "OBJNAME" cfix V
     *   sizes vars N cons M cones K barvars B symmats S
     *   symmat K dim D entries I J V ...        (stored matrix K: lower-triangle triplets)
     *   var J "NAME" cont|int BK BL BU c CJ
     *   barvar J "NAME" dim D c MAT W ...       (barC_j as stored matrices MAT with weights W)
     *   con I "NAME" BK BL BU a J V ...
     *   bara I J MAT W ...                      (barA_ij, after the con line of row I)
     *   cone K "NAME" quad|rquad J ...
     * then, if iparam opf_write_solutions is 1, for each defined solution (itr, then itg):
     *   solution itr|itg prosta P solsta S pobj V dobj V
     *   solvar J xx V slx V sux V snx V
     *   solcon I xc V y V slc V suc V
     *   solbarx J V ...  and  solbars J V ...   (packed lower triangles, column by column)
     * and finally the line "end".
     */
    public void writedata(String filename) {
        StringBuilder o = new StringBuilder("# privelix task\n");
        line(o, "task", q(taskName));
        line(o, "objective", sense, q(objName), "cfix", cfix);
        line(o, "sizes", "vars", cols.size(), "cons", rows.size(), "cones", cones.size(),
             "barvars", barvars.size(), "symmats", mats.size());
        for (int k = 0; k < mats.size(); k++) {
            SymMat s = mats.get(k);
            StringBuilder e = new StringBuilder();
            for (int t = 0; t < s.v.length; t++) e.append(' ').append(s.i[t]).append(' ').append(s.j[t])
                                                    .append(' ').append(s.v[t]);
            line(o, "symmat", k, "dim", s.dim, "entries" + e);
        }
        for (int j = 0; j < cols.size(); j++) {
            Col c = cols.get(j);
            line(o, "var", j, q(c.name), c.integer ? "int" : "cont", c.bk, c.bl, c.bu, "c", c.c);
        }
        for (int j = 0; j < barvars.size(); j++) {
            BarVar b = barvars.get(j);
            line(o, "barvar", j, q(b.name), "dim", b.dim, "c" + terms(b.c));
        }
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            StringBuilder e = new StringBuilder();
            r.a.forEach((j, v) -> e.append(' ').append(j).append(' ').append(v));
            line(o, "con", i, q(r.name), r.bk, r.bl, r.bu, "a" + e);
            for (Map.Entry<Integer, Term> t : r.bar.entrySet())
                line(o, "bara", i, t.getKey(), terms(t.getValue()).trim());
        }
        for (int k = 0; k < cones.size(); k++) {
            Cone c = cones.get(k);
            StringBuilder e = new StringBuilder();
            for (int m : c.mem) e.append(' ').append(m);
            line(o, "cone", k, q(c.name), c.type + e.toString());
        }
        if (iparams.getOrDefault(Env.iparam.opf_write_solutions, 0) == 1) {
            writeSolution(o, "itr", itr);
            writeSolution(o, "itg", itg);
        }
        o.append("end\n");
        try {
            Files.writeString(Paths.get(filename), o.toString());
        } catch (IOException | RuntimeException e) {
            throw new Error("cannot write " + filename + ": " + e.getMessage());
        }
    }

    private void writeSolution(StringBuilder o, String name, Solution s) {
        if (s == null) return;
        line(o, "solution", name, "prosta", s.prosta, "solsta", s.solsta, "pobj", s.pobj, "dobj", s.dobj);
        for (int j = 0; j < cols.size(); j++)
            line(o, "solvar", j, "xx", s.xx[j], "slx", s.slx[j], "sux", s.sux[j], "snx", s.snx[j]);
        for (int i = 0; i < rows.size(); i++)
            line(o, "solcon", i, "xc", s.xc[i], "y", s.y[i], "slc", s.slc[i], "suc", s.suc[i]);
        for (int j = 0; j < barvars.size(); j++) {
            line(o, "solbarx", j, Arrays.toString(s.barx[j]).replaceAll("[\\[\\],]", ""));
            line(o, "solbars", j, Arrays.toString(s.bars[j]).replaceAll("[\\[\\],]", ""));
        }
    }

    private static void line(StringBuilder o, Object... items) {
        for (int k = 0; k < items.length; k++) o.append(k == 0 ? "" : " ").append(items[k]);
        o.append('\n');
    }

    private static String terms(Term t) {
        StringBuilder e = new StringBuilder();
        if (t != null)
            for (int k = 0; k < t.sub.length; k++) e.append(' ').append(t.sub[k]).append(' ').append(t.w[k]);
        return e.toString();
    }

    private static String q(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
    }

    // ---- helpers

    /** Forgets the solutions: they no longer describe the task. */
    private void changed() {
        itr = itg = null;
    }

    private Solution solution(Env.soltype st, boolean require) {
        Solution s = st == Env.soltype.itr ? itr : st == Env.soltype.itg ? itg : null;
        if (s == null && require) throw new Error("solution " + st + " is not defined");
        return s;
    }

    private static void copy(double[] from, double[] to) {
        if (to == null) return;
        if (to.length < from.length) throw new Error("output array too short: " + to.length + " < " + from.length);
        System.arraycopy(from, 0, to, 0, from.length);
    }

    private static int count(int num) {
        if (num < 0) throw new Error("negative count: " + num);
        return num;
    }

    private Col col(int j) { return cols.get(check(j, cols.size(), "variable")); }

    private Row row(int i) { return rows.get(check(i, rows.size(), "constraint")); }

    private BarVar barvar(int j) { return barvars.get(check(j, barvars.size(), "matrix variable")); }

    private static int check(int i, int size, String what) {
        if (i < 0 || i >= size) throw new Error(what + " index " + i + " out of range [0," + size + ")");
        return i;
    }

    private static double finite(double v) {
        if (!Double.isFinite(v)) throw new Error("value must be finite: " + v);
        return v;
    }

    private static String name(String s) {
        return s == null ? "" : s;
    }

    private Bounded item(Env.accmode acc, int i) {
        return acc == Env.accmode.var ? col(i) : row(i);
    }

    private static void checkLength(int num, Env.boundkey[] bk, double[] bl, double[] bu) {
        if (bk == null || bl == null || bu == null || bk.length < num || bl.length < num || bu.length < num)
            throw new Error("bound arrays missing or too short");
    }

    private static void setBound(Bounded b, Env.boundkey bk, double bl, double bu) {
        boolean lo = bk == Env.boundkey.lo || bk == Env.boundkey.fx || bk == Env.boundkey.ra;
        boolean up = bk == Env.boundkey.up || bk == Env.boundkey.ra;
        if (lo && Double.isNaN(bl) || up && Double.isNaN(bu) || bk == Env.boundkey.fx && !Double.isFinite(bl))
            throw new Error("bad bound value for key " + bk);
        b.bk = bk;
        b.bl = lo ? bl : Double.NEGATIVE_INFINITY;
        b.bu = bk == Env.boundkey.fx ? bl : up ? bu : Double.POSITIVE_INFINITY;
    }

    private Term term(int j, long[] sub, double[] w) {
        int dim = barvar(j).dim;
        if (w.length != sub.length) throw new Error("array lengths differ");
        for (int k = 0; k < sub.length; k++) {
            if (sub[k] < 0 || sub[k] >= mats.size())
                throw new Error("symmetric matrix index " + sub[k] + " out of range");
            if (mats.get((int) sub[k]).dim != dim)
                throw new Error("matrix " + sub[k] + " does not match dimension " + dim);
            finite(w[k]);
        }
        if (sub.length == 0) return null;
        Term t = new Term();
        t.sub = sub.clone();
        t.w = w.clone();
        return t;
    }

    private static boolean[] mark(int[] sub, int size, String what) {
        boolean[] del = new boolean[size];
        for (int i : sub) del[check(i, size, what)] = true;
        return del;
    }

    private static int[] renumber(boolean[] del) {
        int[] map = new int[del.length];
        for (int i = 0, k = 0; i < del.length; i++) map[i] = del[i] ? -1 : k++;
        return map;
    }

    private static <V> TreeMap<Integer, V> remap(TreeMap<Integer, V> m, int[] map) {
        TreeMap<Integer, V> r = new TreeMap<>();
        m.forEach((k, v) -> {
            if (map[k] >= 0) r.put(map[k], v);
        });
        return r;
    }

    private static <T> void compact(List<T> list, boolean[] del) {
        for (int i = del.length - 1; i >= 0; i--)
            if (del[i]) list.remove(i);
    }
}
