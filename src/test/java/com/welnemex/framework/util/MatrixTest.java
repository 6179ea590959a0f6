/*
 * Checks that Matrix.invert copes with a zero first pivot by multiplying its result against the
 * original matrix and against a known vector.
 */
package com.welnemex.framework.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class MatrixTest {

    @Test
    public void invertsInPlaceWhenThePivotIsZero() {
        double[][] a = {{0, 2, 1}, {1, 1, 0}, {3, 0, 1}};
        // invert works in place, so it gets a copy and a stays intact for the checks.
        double[][] inverse = Matrix.copy(a);
        Matrix.invert(inverse);
        double[][] identity = Matrix.multiply(a, inverse);
        for (int i = 0; i < 3; i++) {
            double[] row = new double[3];
            row[i] = 1;
            assertArrayEquals(row, identity[i], 1e-12);
        }
        // Worked: a times (1, 1, 1) is (0+2+1, 1+1+0, 3+0+1) = (3, 2, 4), so the inverse must map
        // (3, 2, 4) back to (1, 1, 1).
        assertArrayEquals(new double[]{1, 1, 1}, Matrix.multiply(inverse, new double[]{3, 2, 4}), 1e-12);
    }
}
