// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the conic interior-point method.
package privelix;

import java.util.Arrays;
import java.util.Locale;

/**
 * Solves   minimize c'x  subject to  A x = b,  G x + s = h,  s in K,   where K is the product of a
 * nonnegative orthant (the first nl rows of G), second-order cones and PSD cones (in svec form,
 * lower triangle by columns with off-diagonals scaled by sqrt 2), in that order.
 *
 * The method is a primal-dual interior-point method on the homogeneous self-dual embedding with
 * Nesterov-Todd scaling and a Mehrotra predictor-corrector, so an infeasible or unbounded problem
 * ends with a certificate. Each step solves the Newton system of the embedding (unknowns dx, dy,
 * dz, dtau): dz is eliminated, the reduced system in (dx, dy) gets a dense LU factorization with a
 * tiny regularization, dtau follows from a Schur complement, and GMRES on the unregularized system,
 * preconditioned by that solve, removes the regularization error.
 */
final class Solver {
    enum Status { OPTIMAL, PRIMAL_INFEASIBLE, DUAL_INFEASIBLE, UNKNOWN }

    // STEP: fraction of the step to the cone boundary; SIGMA_MIN: least centering, which keeps the
    // iterates near the central path (conic solutions are only as accurate as that); REG: the
    // regularization of the reduced system.
    private static final double STEP = 0.99, SIGMA_MIN = 0.1, REG = 1e-10;
    private static final int POLISH = 4;

    private final int n, p, m, nl, nsoc;
    private final double[] c, b, h;
    private final int[][] ai, gi;
    private final double[][] av, gv;
    private final int[] off, len, dim; // non-orthant blocks: row offset, row count, cone dimension
    private final int degree;

    int maxIter = 400;
    double tolPfeas = 1e-8, tolDfeas = 1e-8, tolRelGap = 1e-8;
    Stream log;

    // After solve: the solution, a normalized certificate, or the last iterate, and its measures.
    double[] x, y, z, s;
    int iter;
    double pfeas, dfeas, pobj, dobj;

    private double tau, kappa;
    // Nesterov-Todd scaling: lam = W z = W^-T s
    private double[] lam, wl, eta;
    private double[][] socW, psdLam;
    private double[][][] psdR, psdRi;
    private double[][] kkt;
    private int[] piv;
    private double[][] u1;     // the regularized solution for the dtau column: (x1, y1, z1)
    private double den;        // the Schur complement of dtau

    /** A sparse matrix is given by rows: idx[r] and val[r] hold the column indices and values. */
    Solver(double[] c, int[][] ai, double[][] av, double[] b, int[][] gi, double[][] gv, double[] h,
           int nl, int[] soc, int[] psd) {
        this.n = c.length; this.p = b.length; this.m = h.length; this.nl = nl; this.nsoc = soc.length;
        this.c = c; this.b = b; this.h = h; this.ai = ai; this.av = av; this.gi = gi; this.gv = gv;
        int nb = soc.length + psd.length;
        off = new int[nb]; len = new int[nb]; dim = new int[nb];
        int r = nl, deg = nl;
        for (int k = 0; k < nb; k++) {
            dim[k] = k < nsoc ? soc[k] : psd[k - nsoc];
            len[k] = k < nsoc ? dim[k] : dim[k] * (dim[k] + 1) / 2;
            off[k] = r;
            r += len[k];
            deg += k < nsoc ? 1 : dim[k];
        }
        degree = deg;
        if (r != m) throw new IllegalArgumentException("cone sizes do not match the rows of G");
    }

    Status solve() {
        x = new double[n]; y = new double[p]; s = new double[m]; z = new double[m];
        addIdentity(s, 1);
        addIdentity(z, 1);
        tau = 1;
        kappa = 1;
        double bscale = 1 + Math.max(norm(b), norm(h)), cscale = 1 + norm(c);
        say(String.format(Locale.ROOT, "Interior-point: %d variables, %d equalities, %d cone rows, degree %d%n",
                          n, p, m, degree));
        say(String.format(Locale.ROOT, "%4s %9s %9s %9s %18s %18s %9s %6s%n",
                          "ITE", "PFEAS", "DFEAS", "GAP", "POBJ", "DOBJ", "MU", "STEP"));
        double alpha = 0;
        // Once the tolerances are met, up to POLISH more iterations are taken while they stay met:
        // conic iterates approach the solution more slowly than the objective does.
        double[][] best = null;
        int polished = 0;
        for (iter = 0; ; iter++) {
            double[] aty = mulT(ai, av, y, n), ax = mul(ai, av, x), gxs = mul(gi, gv, x);
            axpy(1, mulT(gi, gv, z, n), aty);
            axpy(1, s, gxs);
            double[] rx = aty.clone(), ry = ax.clone(), rz = gxs.clone();
            axpy(tau, c, rx);
            axpy(-tau, b, ry);
            axpy(-tau, h, rz);
            double cx = dot(c, x), bh = dot(b, y) + dot(h, z), sz = dot(s, z);
            double rt = kappa + cx + bh;
            double mu = (sz + tau * kappa) / (degree + 1);
            pobj = cx / tau;
            dobj = -bh / tau + 0.0;
            pfeas = Math.max(norm(ry), norm(rz)) / tau / bscale;
            dfeas = norm(rx) / tau / cscale;
            double gap = sz / (tau * tau);
            say(String.format(Locale.ROOT, "%4d %9.2e %9.2e %9.2e %18.10e %18.10e %9.2e %6.3f%n",
                              iter, pfeas, dfeas, gap, pobj, dobj, mu, alpha));
            if (pfeas <= tolPfeas && dfeas <= tolDfeas && gap <= tolRelGap * Math.max(1, Math.abs(pobj))
                && Math.abs(pobj - dobj) <= tolRelGap * Math.max(1, Math.min(Math.abs(pobj), Math.abs(dobj)))) {
                best = new double[][] {x.clone(), y.clone(), z.clone(), s.clone(),
                                       {tau, pobj, dobj, pfeas, dfeas}};
                if (polished++ == POLISH) return restore(best);
            } else if (best != null) {
                return restore(best);
            }
            if (best == null && tau < kappa && bh < 0 && norm(aty) <= -bh * tolDfeas) {
                scal(-1 / bh, y);
                scal(-1 / bh, z);
                x = new double[n];
                s = new double[m];
                return Status.PRIMAL_INFEASIBLE;
            }
            if (best == null && tau < kappa && cx < 0 && Math.max(norm(ax), norm(gxs)) <= -cx * tolPfeas) {
                scal(-1 / cx, x);
                scal(-1 / cx, s);
                y = new double[p];
                z = new double[m];
                return Status.DUAL_INFEASIBLE;
            }
            if (iter >= maxIter || !scaling() || !factor()) break;

            double[] ll = jprod(lam, lam), rc = ll.clone();
            scal(-1, rc);
            Dir aff = direction(1, rc, -tau * kappa, rx, ry, rz, rt);
            double sigma = Math.max(SIGMA_MIN, Math.pow(1 - Math.min(1, maxStep(aff)), 3));
            double[] corr = jprod(aff.dsT, aff.dzT);
            for (int i = 0; i < m; i++) rc[i] = -ll[i] - corr[i];
            addIdentity(rc, sigma * mu);
            double rk = -tau * kappa + sigma * mu - aff.dtau * aff.dkappa;
            Dir d = direction(1 - sigma, rc, rk, rx, ry, rz, rt);
            alpha = Math.min(1, STEP * maxStep(d));
            if (!(alpha > 1e-10)) break;
            axpy(alpha, d.dx, x);
            axpy(alpha, d.dy, y);
            axpy(alpha, d.dz, z);
            axpy(alpha, d.ds, s);
            tau += alpha * d.dtau;
            kappa += alpha * d.dkappa;
        }
        if (best != null) return restore(best);
        scaleAll(1 / tau);
        return Status.UNKNOWN;
    }

    /** Makes a saved iterate that met the tolerances the result. */
    private Status restore(double[][] it) {
        x = it[0]; y = it[1]; z = it[2]; s = it[3];
        tau = it[4][0]; pobj = it[4][1]; dobj = it[4][2]; pfeas = it[4][3]; dfeas = it[4][4];
        scaleAll(1 / tau);
        return Status.OPTIMAL;
    }

    private void say(String msg) {
        if (log != null) log.stream(msg);
    }

    private void scaleAll(double f) {
        scal(f, x); scal(f, y); scal(f, z); scal(f, s);
    }

    /** A search direction; dsT = W^-T ds and dzT = W dz are its scaled parts. */
    private static final class Dir {
        double[] dx, dy, dz, ds, dsT, dzT;
        double dtau, dkappa;
    }

    /**
     * Solves the linearized embedding: linear residuals reduced by the factor eta, and
     * lam o (W dz + W^-T ds) = rc,  kappa dtau + tau dkappa = rk.
     */
    private Dir direction(double eta, double[] rc, double rk, double[] rx, double[] ry, double[] rz, double rt) {
        double[] q = jdiv(rc), wq = scale(q, false, true);
        double[] bx = new double[n], by = new double[p], bz = new double[m];
        axpy(-eta, rx, bx);
        axpy(-eta, ry, by);
        axpy(-eta, rz, bz);
        axpy(-1, wq, bz);
        double[][] u = solveNewton(bx, by, bz, -eta * rt - rk / tau);
        Dir d = new Dir();
        d.dx = u[0]; d.dy = u[1]; d.dz = u[2];
        d.dtau = u[3][0];
        // ds from the linear equation G dx + ds - h dtau = -eta rz, so primal residuals shrink exactly
        d.ds = mul(gi, gv, d.dx);
        scal(-1, d.ds);
        axpy(-eta, rz, d.ds);
        axpy(d.dtau, h, d.ds);
        d.dzT = scale(d.dz, false, false);
        d.dsT = scale(d.ds, true, true);
        d.dkappa = (rk - kappa * d.dtau) / tau;
        return d;
    }

    /** The largest step keeping the iterate in the cone (may be infinite). */
    private double maxStep(Dir d) {
        double a = Math.min(coneStep(d.dsT), coneStep(d.dzT));
        if (d.dtau < 0) a = Math.min(a, -tau / d.dtau);
        if (d.dkappa < 0) a = Math.min(a, -kappa / d.dkappa);
        return a;
    }

    /** The largest alpha with lam + alpha d in K. */
    private double coneStep(double[] d) {
        double a = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nl; i++)
            if (d[i] < 0) a = Math.min(a, -lam[i] / d[i]);
        for (int k = 0; k < off.length; k++) {
            int o = off[k], l = len[k];
            if (k < nsoc) {
                double dd = d[o] * d[o], xd = lam[o] * d[o];
                for (int i = 1; i < l; i++) {
                    dd -= d[o + i] * d[o + i];
                    xd -= lam[o + i] * d[o + i];
                }
                a = Math.min(a, firstRoot(dd, xd, jnorm2(lam, o, l)));
            } else {
                double[] lk = psdLam[k - nsoc];
                double[][] e = Linalg.smat(d, o, dim[k]);
                for (int i = 0; i < dim[k]; i++)
                    for (int j = 0; j < dim[k]; j++) e[i][j] /= Math.sqrt(lk[i] * lk[j]);
                double emin = Linalg.minEigenvalue(e);
                if (emin < 0) a = Math.min(a, -1 / emin);
            }
        }
        return a;
    }

    /** The smallest positive root of qa t^2 + 2 qb t + qc (qc > 0), or infinity. */
    private static double firstRoot(double qa, double qb, double qc) {
        if (qa == 0) return qb < 0 ? -qc / (2 * qb) : Double.POSITIVE_INFINITY;
        double disc = qb * qb - qa * qc;
        if (disc < 0) return Double.POSITIVE_INFINITY;
        double q = -(qb + Math.copySign(Math.sqrt(disc), qb));
        double r = Double.POSITIVE_INFINITY;
        if (q / qa > 0) r = q / qa;
        if (q != 0 && qc / q > 0) r = Math.min(r, qc / q);
        return r;
    }

    /** x0^2 - |x1|^2 of a second-order cone block, computed as (x0 - |x1|)(x0 + |x1|). */
    private static double jnorm2(double[] v, int o, int l) {
        double t = 0;
        for (int i = 1; i < l; i++) t += v[o + i] * v[o + i];
        t = Math.sqrt(t);
        return (v[o] - t) * (v[o] + t);
    }

    /** Computes the Nesterov-Todd scaling at (s, z); false if either is not interior. */
    private boolean scaling() {
        lam = new double[m];
        wl = new double[nl];
        for (int i = 0; i < nl; i++) {
            if (!(s[i] > 0 && z[i] > 0)) return false;
            wl[i] = Math.sqrt(s[i] / z[i]);
            lam[i] = Math.sqrt(s[i] * z[i]);
        }
        eta = new double[nsoc];
        socW = new double[nsoc][];
        int npsd = off.length - nsoc;
        psdR = new double[npsd][][];
        psdRi = new double[npsd][][];
        psdLam = new double[npsd][];
        for (int k = 0; k < off.length; k++) {
            int o = off[k], l = len[k];
            if (k < nsoc) {
                double sn = Math.sqrt(jnorm2(s, o, l)), zn = Math.sqrt(jnorm2(z, o, l));
                if (!(sn > 0 && zn > 0 && s[o] > 0 && z[o] > 0)) return false;
                double sz = 0;
                for (int i = 0; i < l; i++) sz += s[o + i] * z[o + i];
                double g = Math.sqrt((1 + sz / (sn * zn)) / 2);
                double[] w = new double[l];
                w[0] = (s[o] / sn + z[o] / zn) / (2 * g);
                for (int i = 1; i < l; i++) w[i] = (s[o + i] / sn - z[o + i] / zn) / (2 * g);
                socW[k] = w;
                eta[k] = Math.sqrt(sn / zn);
            } else {
                int q = k - nsoc, d = dim[k];
                double[][] ls = Linalg.chol(Linalg.smat(s, o, d)), lz = Linalg.chol(Linalg.smat(z, o, d));
                if (ls == null || lz == null) return false;
                double[][] u = Linalg.mul(lz, true, ls, false), v = new double[d][d];
                double[] sig = Linalg.svd(u, v);
                // R = Ls V sig^-1/2 and R^-1 = sig^-1/2 U' Lz'
                double[][] r = Linalg.mul(ls, false, v, false), ri = Linalg.mul(u, true, lz, true);
                for (int j = 0; j < d; j++) {
                    if (!(sig[j] > 0)) return false;
                    for (int i = 0; i < d; i++) {
                        r[i][j] /= Math.sqrt(sig[j]);
                        ri[j][i] /= Math.sqrt(sig[j]);
                    }
                }
                psdR[q] = r;
                psdRi[q] = ri;
                psdLam[q] = sig;
            }
        }
        double[] wz = scale(z, false, false);
        System.arraycopy(wz, nl, lam, nl, m - nl);
        return true;
    }

    /** W v, W' v, W^-1 v or W^-T v. */
    private double[] scale(double[] v, boolean inv, boolean tr) {
        double[] r = new double[m];
        for (int i = 0; i < nl; i++) r[i] = inv ? v[i] / wl[i] : v[i] * wl[i];
        for (int k = 0; k < off.length; k++) scaleBlock(k, v, r, inv, tr);
        return r;
    }

    private void scaleBlock(int k, double[] v, double[] r, boolean inv, boolean tr) {
        int o = off[k], l = len[k];
        if (k < nsoc) {
            // W = eta [w0, w1'; w1, I + w1 w1'/(1+w0)],  W^-1 = (1/eta) J (W/eta) J,  J = diag(1,-1,..)
            double[] w = socW[k];
            double sg = inv ? -1 : 1, f = inv ? 1 / eta[k] : eta[k], dt = 0;
            for (int i = 1; i < l; i++) dt += w[i] * v[o + i];
            double cf = sg * v[o] + dt / (1 + w[0]);
            r[o] = f * (w[0] * v[o] + sg * dt);
            for (int i = 1; i < l; i++) r[o + i] = f * (v[o + i] + cf * w[i]);
        } else {
            // W v = svec(R' V R), W' v = svec(R V R'); the inverses use R^-1 in place of R
            double[][] pm = inv ? psdRi[k - nsoc] : psdR[k - nsoc];
            double[][] vm = Linalg.smat(v, o, dim[k]);
            double[][] res = tr ? Linalg.mul(Linalg.mul(pm, false, vm, false), false, pm, true)
                                : Linalg.mul(Linalg.mul(pm, true, vm, false), false, pm, false);
            Linalg.svec(res, r, o);
        }
    }

    /** (W'W)^-1 v. */
    private double[] wwInv(double[] v) {
        return scale(scale(v, true, true), true, false);
    }

    /** The Jordan product u o v. */
    private double[] jprod(double[] u, double[] v) {
        double[] r = new double[m];
        for (int i = 0; i < nl; i++) r[i] = u[i] * v[i];
        for (int k = 0; k < off.length; k++) {
            int o = off[k], l = len[k];
            if (k < nsoc) {
                r[o] = dot(u, v, o, l);
                for (int i = 1; i < l; i++) r[o + i] = u[o] * v[o + i] + v[o] * u[o + i];
            } else {
                double[][] um = Linalg.smat(u, o, dim[k]), vm = Linalg.smat(v, o, dim[k]);
                double[][] uv = Linalg.mul(um, false, vm, false);
                Linalg.svec(uv, r, o); // svec symmetrizes: (UV + VU)/2
            }
        }
        return r;
    }

    /** Solves lam o u = r for u. */
    private double[] jdiv(double[] r) {
        double[] u = new double[m];
        for (int i = 0; i < nl; i++) u[i] = r[i] / lam[i];
        for (int k = 0; k < off.length; k++) {
            int o = off[k], l = len[k];
            if (k < nsoc) {
                double l1r1 = dot(lam, r, o, l) - lam[o] * r[o];
                u[o] = (lam[o] * r[o] - l1r1) / jnorm2(lam, o, l);
                for (int i = 1; i < l; i++) u[o + i] = (r[o + i] - u[o] * lam[o + i]) / lam[o];
            } else {
                double[] lk = psdLam[k - nsoc];
                for (int j = 0, t = o; j < dim[k]; j++)
                    for (int i = j; i < dim[k]; i++, t++) u[t] = 2 * r[t] / (lk[i] + lk[j]);
            }
        }
        return u;
    }

    /** Adds a times the identity element of K to v. */
    private void addIdentity(double[] v, double a) {
        for (int i = 0; i < nl; i++) v[i] += a;
        for (int k = 0; k < off.length; k++) {
            if (k < nsoc) v[off[k]] += a;
            else
                for (int j = 0, t = off[k]; j < dim[k]; t += dim[k] - j, j++) v[t] += a;
        }
    }

    /**
     * Factors the regularized reduced system [G'VG + rI, A'; A, -rI] with V = (W'W)^-1, solves it for
     * the dtau column, and forms the Schur complement of dtau in a form free of cancellation.
     */
    private boolean factor() {
        int nn = n + p;
        double[][] k = new double[nn][nn];
        for (int r = 0; r < nl; r++) {
            double f = 1 / (wl[r] * wl[r]);
            int[] ix = gi[r];
            for (int a = 0; a < ix.length; a++)
                for (int e = 0; e < ix.length; e++) k[ix[a]][ix[e]] += f * gv[r][a] * gv[r][e];
        }
        double[] v = new double[m];
        for (int blk = 0; blk < off.length; blk++) {
            int o = off[blk], l = len[blk];
            int[] cols = Arrays.stream(gi, o, o + l).flatMapToInt(Arrays::stream).distinct().sorted().toArray();
            double[][] gd = new double[cols.length][l];
            for (int r = 0; r < l; r++)
                for (int e = 0; e < gi[o + r].length; e++)
                    gd[Arrays.binarySearch(cols, gi[o + r][e])][r] += gv[o + r][e];
            double[][] wg = new double[cols.length][];
            for (int a = 0; a < cols.length; a++) {
                System.arraycopy(gd[a], 0, v, o, l);
                double[] t = new double[m], u = new double[m];
                scaleBlock(blk, v, t, true, true);
                scaleBlock(blk, t, u, true, false);
                wg[a] = Arrays.copyOfRange(u, o, o + l);
            }
            for (int a = 0; a < cols.length; a++)
                for (int e = 0; e < cols.length; e++) k[cols[a]][cols[e]] += dot(gd[a], wg[e], 0, l);
        }
        for (int i = 0; i < n; i++) k[i][i] += REG;
        for (int r = 0; r < p; r++) {
            for (int e = 0; e < ai[r].length; e++) {
                k[n + r][ai[r][e]] += av[r][e];
                k[ai[r][e]][n + r] += av[r][e];
            }
            k[n + r][n + r] = -REG;
        }
        piv = Linalg.lu(k);
        kkt = k;
        if (piv == null) return false;
        double[] mc = c.clone();
        scal(-1, mc);
        u1 = reduced(mc, b, h);
        // den = c'x1 + b'y1 + h'z1 - kappa/tau, rewritten with the reduced equations
        double[] gx = mul(gi, gv, u1[0]);
        axpy(-1, h, gx);
        double[] wgx = scale(gx, true, true);
        den = -(dot(wgx, wgx) + REG * (dot(u1[0], u1[0]) + dot(u1[1], u1[1])) + kappa / tau);
        return Double.isFinite(den);
    }

    /** Solves [0, A', G'; A, 0, 0; G, 0, -W'W] (x, y, z) = (rx, ry, rz) with the regularized factors. */
    private double[][] reduced(double[] rx, double[] ry, double[] rz) {
        double[] t = wwInv(rz), r = new double[n + p];
        double[] gt = mulT(gi, gv, t, n);
        for (int i = 0; i < n; i++) r[i] = rx[i] + gt[i];
        System.arraycopy(ry, 0, r, n, p);
        Linalg.luSolve(kkt, piv, r);
        double[] x = Arrays.copyOf(r, n), z = wwInv(mul(gi, gv, x));
        axpy(-1, t, z);
        return new double[][] {x, Arrays.copyOfRange(r, n, n + p), z};
    }

    /**
     * Solves the Newton system of the embedding
     *   A'dy + G'dz + c dtau = rx,  A dx - b dtau = ry,  G dx - W'W dz - h dtau = rz,
     *   c'dx + b'dy + h'dz - (kappa/tau) dtau = rt
     * by GMRES, right-preconditioned with the regularized solve. That solve is nearly exact, so
     * this usually takes a step or two; along directions the regularization distorts (free or
     * dependent columns) the error is of low rank, which GMRES removes in a few more steps.
     * Returns {dx, dy, dz, {dtau}}.
     */
    private double[][] solveNewton(double[] rx, double[] ry, double[] rz, double rt) {
        int kmax = 30, len = n + p + m + 1;
        double[] r0 = pack(new double[][] {rx, ry, rz, {rt}});
        double beta = Math.sqrt(dot(r0, r0));
        double[][] v = new double[kmax + 1][], zs = new double[kmax][], hh = new double[kmax + 1][kmax];
        double[] cs = new double[kmax], sn = new double[kmax], g = new double[kmax + 1];
        double[] u = new double[len];
        if (beta == 0) return unpack(u);
        g[0] = beta;
        v[0] = r0;
        scal(1 / beta, v[0]);
        int k = 0;
        while (k < kmax) {
            zs[k] = pack(precondition(unpack(v[k])));
            double[] w = pack(newtonApply(unpack(zs[k])));
            for (int i = 0; i <= k; i++) {
                hh[i][k] = dot(w, v[i]);
                axpy(-hh[i][k], v[i], w);
            }
            hh[k + 1][k] = Math.sqrt(dot(w, w));
            v[k + 1] = w;
            if (hh[k + 1][k] > 0) scal(1 / hh[k + 1][k], w);
            for (int i = 0; i < k; i++) {
                double t = cs[i] * hh[i][k] + sn[i] * hh[i + 1][k];
                hh[i + 1][k] = -sn[i] * hh[i][k] + cs[i] * hh[i + 1][k];
                hh[i][k] = t;
            }
            double rr = Math.hypot(hh[k][k], hh[k + 1][k]);
            if (!(rr > 0)) break;
            cs[k] = hh[k][k] / rr;
            sn[k] = hh[k + 1][k] / rr;
            hh[k][k] = rr;
            hh[k + 1][k] = 0;
            g[k + 1] = -sn[k] * g[k];
            g[k] *= cs[k];
            k++;
            if (Math.abs(g[k]) <= 1e-15 * beta) break;
        }
        double[] yk = new double[k];
        for (int i = k - 1; i >= 0; i--) {
            double t = g[i];
            for (int j = i + 1; j < k; j++) t -= hh[i][j] * yk[j];
            yk[i] = t / hh[i][i];
        }
        for (int i = 0; i < k; i++) axpy(yk[i], zs[i], u);
        return unpack(u);
    }

    /** The regularized solve of the Newton system: the reduced system and the dtau Schur complement. */
    private double[][] precondition(double[][] r) {
        double[][] u = reduced(r[0], r[1], r[2]);
        double dt = (r[3][0] - dot(c, u[0]) - dot(b, u[1]) - dot(h, u[2])) / den;
        for (int q = 0; q < 3; q++) axpy(dt, u1[q], u[q]);
        return new double[][] {u[0], u[1], u[2], {dt}};
    }

    /** The Newton system's matrix applied to (dx, dy, dz, {dtau}). */
    private double[][] newtonApply(double[][] u) {
        double dt = u[3][0];
        double[] ex = mulT(ai, av, u[1], n), ey = mul(ai, av, u[0]), ez = mul(gi, gv, u[0]);
        axpy(1, mulT(gi, gv, u[2], n), ex);
        axpy(dt, c, ex);
        axpy(-dt, b, ey);
        axpy(-1, scale(scale(u[2], false, false), false, true), ez);
        axpy(-dt, h, ez);
        double et = dot(c, u[0]) + dot(b, u[1]) + dot(h, u[2]) - kappa / tau * dt;
        return new double[][] {ex, ey, ez, {et}};
    }

    private double[] pack(double[][] parts) {
        double[] r = new double[n + p + m + 1];
        System.arraycopy(parts[0], 0, r, 0, n);
        System.arraycopy(parts[1], 0, r, n, p);
        System.arraycopy(parts[2], 0, r, n + p, m);
        r[n + p + m] = parts[3][0];
        return r;
    }

    private double[][] unpack(double[] r) {
        return new double[][] {Arrays.copyOf(r, n), Arrays.copyOfRange(r, n, n + p),
                               Arrays.copyOfRange(r, n + p, n + p + m), {r[n + p + m]}};
    }

    private static double[] mul(int[][] ix, double[][] vx, double[] v) {
        double[] r = new double[ix.length];
        for (int i = 0; i < ix.length; i++)
            for (int e = 0; e < ix[i].length; e++) r[i] += vx[i][e] * v[ix[i][e]];
        return r;
    }

    private static double[] mulT(int[][] ix, double[][] vx, double[] v, int ncol) {
        double[] r = new double[ncol];
        for (int i = 0; i < ix.length; i++)
            for (int e = 0; e < ix[i].length; e++) r[ix[i][e]] += vx[i][e] * v[i];
        return r;
    }

    private static double dot(double[] u, double[] v) {
        return dot(u, v, 0, u.length);
    }

    private static double dot(double[] u, double[] v, int o, int l) {
        double t = 0;
        for (int i = o; i < o + l; i++) t += u[i] * v[i];
        return t;
    }

    private static double norm(double[] v) {
        double t = 0;
        for (double e : v) t = Math.max(t, Math.abs(e));
        return t;
    }

    private static void axpy(double a, double[] x, double[] y) {
        for (int i = 0; i < y.length; i++) y[i] += a * x[i];
    }

    private static void scal(double a, double[] x) {
        for (int i = 0; i < x.length; i++) x[i] *= a;
    }
}
