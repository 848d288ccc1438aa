/*
 * Checks Matrix feature normalisation and its best-two index search on small hand-worked inputs.
 */
package com.norrilor.lp1.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixTest {

    @Test
    public void normalisationGivesMeanZeroAndDeviationOne() {
        float[][] norm = new Matrix(new float[][]{{1, 2}, {3, 4}}).getNormFeatures();
        Matrix normalised = new Matrix(norm);
        assertEquals(0, normalised.meanNumber(), 1e-6);
        assertEquals(1, normalised.stdNumber(), 1e-6);
        // The four values are taken together: mean 2.5 and variance 1.25, so 1 becomes -1.5 /
        // sqrt(1.25), about -1.342.
        assertEquals(-1.5 / Math.sqrt(1.25), norm[0][0], 1e-6);
    }

    @Test
    public void argMax2GivesTheLargestThenTheSecond() {
        // Rows may differ in length; in the tie of two 7s the lower index comes first, and a
        // one-column row gives 0 for both.
        int[][] indexes = new Matrix(new float[][]{{5, 1, 9}, {3, 7, 7, 1}}).argMax2();
        assertArrayEquals(new int[]{2, 0}, indexes[0]);
        assertArrayEquals(new int[]{1, 2}, indexes[1]);
        assertArrayEquals(new int[]{0, 0}, new Matrix(new float[][]{{4}}).argMax2()[0]);
    }
}
