// Stands in for the optimizer that privelix.fusion drives (a small working replacement written for
// this project): the dense linear algebra the interior-point method needs.
package privelix;

/** Dense linear algebra on small square matrices stored as double[row][col]. */
final class Linalg {
    private Linalg() {}

    /**
     * LU factorization with partial pivoting, in place; returns the pivot rows, or null if an entry
     * is not finite. A pivot below 1e-14 of the largest entry is replaced by that size, so a
     * singular matrix still gives a usable approximate inverse.
     */
    static int[] lu(double[][] a) {
        int n = a.length;
        double big = 0;
        for (double[] row : a)
            for (double e : row) big = Math.max(big, Math.abs(e));
        if (!Double.isFinite(big)) return null;
        double tiny = Math.max(1e-14 * big, Double.MIN_NORMAL);
        int[] piv = new int[n];
        for (int k = 0; k < n; k++) {
            int p = k;
            for (int i = k + 1; i < n; i++)
                if (Math.abs(a[i][k]) > Math.abs(a[p][k])) p = i;
            if (!Double.isFinite(a[p][k])) return null;
            if (Math.abs(a[p][k]) < tiny) a[p][k] = a[p][k] < 0 ? -tiny : tiny;
            piv[k] = p;
            double[] t = a[p]; a[p] = a[k]; a[k] = t;
            double[] ak = a[k];
            for (int i = k + 1; i < n; i++) {
                double[] ai = a[i];
                double f = ai[k] / ak[k];
                ai[k] = f;
                if (f != 0)
                    for (int j = k + 1; j < n; j++) ai[j] -= f * ak[j];
            }
        }
        return piv;
    }

    /** Solves with a factorization from lu, overwriting b with the solution. */
    static void luSolve(double[][] lu, int[] piv, double[] b) {
        int n = lu.length;
        for (int k = 0; k < n; k++) {
            double t = b[piv[k]]; b[piv[k]] = b[k]; b[k] = t;
        }
        for (int i = 0; i < n; i++) {
            double s = b[i];
            double[] li = lu[i];
            for (int j = 0; j < i; j++) s -= li[j] * b[j];
            b[i] = s;
        }
        for (int i = n - 1; i >= 0; i--) {
            double s = b[i];
            double[] li = lu[i];
            for (int j = i + 1; j < n; j++) s -= li[j] * b[j];
            b[i] = s / li[i];
        }
    }

    /** Lower Cholesky factor of a symmetric matrix, or null if it is not positive definite. */
    static double[][] chol(double[][] a) {
        int n = a.length;
        double[][] l = new double[n][n];
        for (int j = 0; j < n; j++) {
            double d = a[j][j];
            for (int k = 0; k < j; k++) d -= l[j][k] * l[j][k];
            if (!(d > 0)) return null;
            l[j][j] = Math.sqrt(d);
            for (int i = j + 1; i < n; i++) {
                double s = a[i][j];
                for (int k = 0; k < j; k++) s -= l[i][k] * l[j][k];
                l[i][j] = s / l[j][j];
            }
        }
        return l;
    }

    /**
     * Smallest eigenvalue of a symmetric matrix (+infinity for an empty one): the matrix is shifted
     * to be positive definite, where eigenvalues and singular values agree.
     */
    static double minEigenvalue(double[][] a) {
        int n = a.length;
        double shift = 0;
        for (double[] row : a)
            for (double e : row) shift += e * e;
        shift = 2 * Math.sqrt(shift) + Double.MIN_NORMAL;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i++) {
            m[i] = a[i].clone();
            m[i][i] += shift;
        }
        double min = Double.POSITIVE_INFINITY;
        for (double sv : svd(m, new double[n][n])) min = Math.min(min, sv - shift);
        return min;
    }

    /**
     * One-sided Jacobi SVD of a square matrix m = U diag(sigma) V'. On return m holds U, v holds V,
     * and the singular values are returned.
     */
    static double[] svd(double[][] m, double[][] v) {
        int n = m.length;
        for (int i = 0; i < n; i++) {
            java.util.Arrays.fill(v[i], 0);
            v[i][i] = 1;
        }
        for (int sweep = 0; sweep < 80; sweep++) {
            boolean rotated = false;
            for (int i = 0; i < n; i++)
                for (int j = i + 1; j < n; j++) {
                    double al = 0, be = 0, ga = 0;
                    for (int k = 0; k < n; k++) {
                        al += m[k][i] * m[k][i];
                        be += m[k][j] * m[k][j];
                        ga += m[k][i] * m[k][j];
                    }
                    if (Math.abs(ga) <= 1e-15 * Math.sqrt(al * be)) continue;
                    rotated = true;
                    double zeta = (be - al) / (2 * ga);
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    if (zeta == 0) t = 1;
                    double cs = 1 / Math.sqrt(1 + t * t), sn = cs * t;
                    rotate(m, i, j, cs, sn);
                    rotate(v, i, j, cs, sn);
                }
            if (!rotated) break;
        }
        double[] sigma = new double[n];
        for (int j = 0; j < n; j++) {
            double s = 0;
            for (int k = 0; k < n; k++) s += m[k][j] * m[k][j];
            sigma[j] = Math.sqrt(s);
            if (sigma[j] > 0)
                for (int k = 0; k < n; k++) m[k][j] /= sigma[j];
        }
        return sigma;
    }

    private static void rotate(double[][] m, int i, int j, double cs, double sn) {
        for (double[] row : m) {
            double a = row[i], b = row[j];
            row[i] = cs * a - sn * b;
            row[j] = sn * a + cs * b;
        }
    }

    /** The product a * b, with a transposed first when ta is set and b when tb is set. */
    static double[][] mul(double[][] a, boolean ta, double[][] b, boolean tb) {
        int n = a.length;
        double[][] r = new double[n][n];
        for (int i = 0; i < n; i++)
            for (int k = 0; k < n; k++) {
                double aik = ta ? a[k][i] : a[i][k];
                if (aik == 0) continue;
                for (int j = 0; j < n; j++) r[i][j] += aik * (tb ? b[j][k] : b[k][j]);
            }
        return r;
    }

    /** Symmetric matrix from its svec form (lower triangle by columns, off-diagonals times sqrt 2). */
    static double[][] smat(double[] v, int off, int d) {
        double[][] x = new double[d][d];
        for (int j = 0, k = off; j < d; j++)
            for (int i = j; i < d; i++, k++) {
                double e = i == j ? v[k] : v[k] / Math.sqrt(2);
                x[i][j] = e;
                x[j][i] = e;
            }
        return x;
    }

    /** Writes the svec form of the symmetric matrix x into v from offset off. */
    static void svec(double[][] x, double[] v, int off) {
        int d = x.length;
        for (int j = 0, k = off; j < d; j++)
            for (int i = j; i < d; i++, k++)
                v[k] = i == j ? x[i][i] : (x[i][j] + x[j][i]) / Math.sqrt(2);
    }
}
