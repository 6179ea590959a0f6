/*
 * Provides dense linear algebra on row-major double[rows][cols] arrays: products, a transpose,
 * copies and an in-place inverse. toMatrix turns calibration records into an n x 3 matrix. Column
 * counts come from the arrays themselves (a[0].length or b[0].length), so no matrix argument may
 * have zero rows.
 */
package com.welnemex.framework.util;

import com.welnemex.framework.web.chroma.CalibrationItem;

import java.util.List;

/**
 * Small dense matrix helpers on double[rows][cols].
 */
public class Matrix {

    public static double[][] multiply(double[][] a, double[][] b) {
        // An m x p matrix times a p x q matrix gives an m x q result. For example, 2x3 times 3x1
        // gives 2x1, and each entry is a sum of three products.
        double[][] result = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b[0].length; j++) {
                for (int k = 0; k < b.length; k++) {
                    result[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return result;
    }

    public static double[] multiply(double[][] a, double[] v) {
        double[] result = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            // Each result entry is row i of a dotted with v, using the first v.length columns of
            // a.
            for (int k = 0; k < v.length; k++) {
                result[i] += a[i][k] * v[k];
            }
        }
        return result;
    }

    public static double[][] transpose(double[][] a) {
        double[][] result = new double[a[0].length][a.length];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[0].length; j++) {
                result[j][i] = a[i][j];
            }
        }
        return result;
    }

    /**
     * Inverts the square matrix a in place (Gauss-Jordan with partial pivoting).
     */
    public static void invert(double[][] a) {
        int n = a.length;
        double[][] inverse = new double[n][n];
        for (int i = 0; i < n; i++) {
            inverse[i][i] = 1;
        }
        // Row swaps and elimination work on a copy, so a is untouched until the finished inverse
        // is copied into it at the end.
        double[][] work = copy(a);
        for (int col = 0; col < n; col++) {
            // Partial pivoting picks the row with the largest absolute value in this column. For
            // column 0 with entries 1, -4 and 2, it picks row 1, which keeps rounding error small.
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(work[row][col]) > Math.abs(work[pivot][col])) {
                    pivot = row;
                }
            }
            double[] temp = work[col]; work[col] = work[pivot]; work[pivot] = temp;
            // The identity's rows are swapped the same way, so it records every row operation
            // applied to work.
            temp = inverse[col]; inverse[col] = inverse[pivot]; inverse[pivot] = temp;
            double divisor = work[col][col];
            for (int j = 0; j < n; j++) {
                work[col][j] /= divisor;
                inverse[col][j] /= divisor;
            }
            // Clears this column in every other row, above and below, so work ends as the identity
            // and inverse ends as a's inverse.
            for (int row = 0; row < n; row++) {
                double factor = work[row][col];
                // Rows that are already zero in this column are skipped.
                if (row != col && factor != 0) {
                    for (int j = 0; j < n; j++) {
                        work[row][j] -= factor * work[col][j];
                        inverse[row][j] -= factor * inverse[col][j];
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // Writes into a's existing row arrays, so any caller holding a or its rows sees the
            // result.
            System.arraycopy(inverse[i], 0, a[i], 0, n);
        }
    }

    public static double[][] copy(double[][] a) {
        return copy(a, a.length, a[0].length);
    }

    /**
     * Copies the top-left rows x cols block of a.
     */
    public static double[][] copy(double[][] a, int rows, int cols) {
        double[][] result = new double[rows][cols];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(a[i], 0, result[i], 0, cols);
        }
        return result;
    }

    /**
     * The first n items as n rows of red, green, blue.
     */
    public static double[][] toMatrix(List<CalibrationItem> items, int n) {
        // Each row is a fresh array from toArray. Items beyond n are ignored, and a list with
        // fewer than n items throws.
        double[][] result = new double[n][];
        for (int i = 0; i < n; i++) {
            result[i] = items.get(i).toArray();
        }
        return result;
    }
}
