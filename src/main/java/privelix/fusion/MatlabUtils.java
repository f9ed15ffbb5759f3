package privelix.fusion;

/**
 * Static helpers that shift indexes between Java's 0-based and MATLAB's 1-based convention.
 */
public class MatlabUtils {
    /**
     * Converts a zero-based index to a MATLAB index by adding 1.
     *
     * @param index The index
     * @return 1 + index
     */
    public static int toMatlabIndex(int index) {
        // Integer.MAX_VALUE wraps to Integer.MIN_VALUE under Java int arithmetic.
        return index + 1;
    }

    /**
     * Converts a zero-based index to a MATLAB index by adding 1.
     *
     * @param index The index
     * @return 1 + index
     */
    public static long toMatlabIndex(long index) {
        return index + 1;
    }

    /**
     * If you plan to use the returned indexes in MATLAB, then you can
     * immediately add 1 to each entry
     *
     * @param indexes The indexes
     * @return A new array with each index increased by 1
     */
    public static int[] toMatlabIndex(int[] indexes) {

        // The result is always a new array, so the caller's array is left unchanged; an empty
        // input gives an empty output.
        int[] res = new int[indexes.length];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = indexes[i] + 1;
        }

        return res;
    }

    /**
     * If you plan to use the returned indexes in MATLAB, then you can
     * immediately add 1 to each entry
     *
     * @param indexes The indexes
     * @return A new array with each index increased by 1
     */
    public static long[] toMatlabIndex(long[] indexes) {

        long[] res = new long[indexes.length];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = indexes[i] + 1;
        }

        return res;
    }

    /**
     * If you plan to use the returned indexes in MATLAB, then you can
     * immediately add 1 to each entry
     *
     * @param indexes The indexes
     * @return A new array with each index increased by 1
     */
    public static int[][] toMatlabIndex(int[][] indexes) {

        // Each row is copied separately, so ragged rows keep their own lengths; a null row throws
        // NullPointerException.
        int[][] res = new int[indexes.length][];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = new int[indexes[i].length];
            for (int j = 0; j < indexes[i].length; j++) {
                res[i][j] = indexes[i][j] + 1;
            }
        }

        return res;
    }

/**
     * If you plan to use the returned indexes in MATLAB, then you can
     * immediately add 1 to each entry
     *
     * @param indexes The indexes
     * @return A new array with each index increased by 1
     */
    public static long[][] toMatlabIndex(long[][] indexes) {

        // Like the int version, this shifts every entry by one and keeps ragged row lengths.
        long[][] res = new long[indexes.length][];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = new long[indexes[i].length];
            for (int j = 0; j < indexes[i].length; j++) {
                res[i][j] = indexes[i][j] + 1;
            }
        }

        return res;
    }

    /**
     * If you index came from MATLAB, you can convert it by subtracting
     * 1 immediately.
     *
     * @param index A MATLAB index. May result in negative result.
     * @return The JAVA index
     */
    public static int fromMatlabIndex(int index) {
        // A MATLAB index of 0 gives -1, which is not a valid Java index; no check is made here.
        return index - 1;
    }

    /**
     * If you index came from MATLAB, you can convert it by subtracting
     * 1 immediately.
     *
     * @param index A MATLAB index. May result in negative result.
     * @return The JAVA index
     */
    public static long fromMatlabIndex(long index) {
        return index - 1;
    }

    /**
     * If you indexes came from MATLAB, you can convert them by subtracting
     * 1 immediately from each index in the array. Result is a newly allocated array.
     *
     * @param indexes MATLAB indexes. May result in negative results.
     * @return The JAVA indexes
     */
    public static int[] fromMatlabIndex(int[] indexes) {

        // A new array is always returned; for example, {1,2,3} gives {0,1,2}.
        int[] res = new int[indexes.length];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = indexes[i] - 1;
        }

        return res;
    }

    /**
     * If you indexes came from MATLAB, you can convert them by subtracting
     * 1 immediately from each index in the array. Result is a newly allocated array.
     *
     * @param indexes MATLAB indexes. May result in negative results.
     * @return The JAVA indexes
     */
    public static long[] fromMatlabIndex(long[] indexes) {

        long[] res = new long[indexes.length];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = indexes[i] - 1;
        }

        return res;
    }

    /**
     * If you indexes came from MATLAB, you can convert them by subtracting
     * 1 immediately from each index in the array. Result is a newly allocated array.
     *
     * @param indexes MATLAB indexes. May result in negative results.
     * @return The JAVA indexes
     */
    public static int[][] fromMatlabIndex(int[][] indexes) {

        // Rows are rebuilt one by one, so rows of different lengths stay as they are.
        int[][] res = new int[indexes.length][];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = new int[indexes[i].length];
            for (int j = 0; j < indexes[i].length; j++) {
                res[i][j] = indexes[i][j] - 1;
            }
        }

        return res;
    }

    /**
     * If you indexes came from MATLAB, you can convert them by subtracting
     * 1 immediately from each index in the array. Result is a newly allocated array.
     *
     * @param indexes MATLAB indexes. May result in negative results.
     * @return The JAVA indexes
     */
    public static long[][] fromMatlabIndex(long[][] indexes) {

        // This works the same as the int[][] version but on long entries.
        long[][] res = new long[indexes.length][];

        for (int i = 0; i < indexes.length; i++) {
            res[i] = new long[indexes[i].length];
            for (int j = 0; j < indexes[i].length; j++) {
                res[i][j] = indexes[i][j] - 1;
            }
        }

        return res;
    }



}
