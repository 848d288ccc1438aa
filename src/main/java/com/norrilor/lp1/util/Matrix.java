/*
 * Wraps a rectangular float array and computes, over all its cells, the mean and the population
 * standard deviation, which getNormFeatures uses to return a new z-scored copy. argMax2 finds the
 * two largest columns of each row, and toString prints the rows. Every loop takes its width from
 * row 0, so rows must be at least that long and there must be at least one row.
 */
package com.norrilor.lp1.util;

import android.util.Log;

public class Matrix {
    private float[][] features;
    private float mean;
    private float std;

    public Matrix(float[][] features) {
        this.features = features;
    }

    public double meanNumber() {
        if (mean != 0) {
            return mean;
        }
        double sum = 0;
        for (int i = 0; i < features.length; i++) {
            for (int j = 0; j < features[0].length; j++) {
                sum += features[i][j];
            }
        }
        int len = features.length * features[0].length;

        Log.d("Matrix", String.format("sum=%06f, len=%s", sum, len));
        return sum / len;
    }

    public double stdNumber() {
        if (std != 0) {
            return std;
        }
        double mean = meanNumber();

        double sum = 0;
        for (int i = 0; i < features.length; i++) {
            for (int j = 0; j < features[0].length; j++) {
                sum += (features[i][j] - mean) * (features[i][j] - mean);
            }
        }
        // Divides by the cell count, not count minus one: values 1 and 3 give mean 2 and std 1.
        return Math.sqrt(sum / (features.length * features[0].length));
    }

    public float[][] getNormFeatures() {
        double mean = meanNumber();
        double std = stdNumber();

        float[][] normFeatures = new float[features.length][features[0].length];

        for (int i = 0; i < features.length; i++) {
            for (int j = 0; j < features[0].length; j++) {
                // If all cells are equal, std is 0 and every result is 0/0, which is NaN.
                normFeatures[i][j] = (float) ((features[i][j] - mean) / std);
            }
        }
        return normFeatures;
    }

    /**
     * 对每一行求出最大值和次大值的下标
     * @return 每行两个下标：[最大值下标, 次大值下标]
     */
    public int[][] argMax2() {
        int[][] indexs = new int[this.features.length][2];
        for (int i = 0; i < this.features.length; i++) {
            float[] maxMem = new float[]{Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            for (int j = 0; j < this.features[0].length; j++) {
                // A value enters only if above the current second; row [2, 5, 3] gives 5 at index
                // 1 then 3 at index 2, so [1, 2]. A value equal to the top goes to the second
                // slot, and a one-column row keeps second index 0.
                if (!(this.features[i][j] <= maxMem[1])) {
                    if (this.features[i][j] > maxMem[0]) {
                        maxMem[1] = maxMem[0];
                        indexs[i][1] = indexs[i][0];

                        maxMem[0] = this.features[i][j];
                        indexs[i][0] = j;
                    } else {
                        maxMem[1] = this.features[i][j];
                        indexs[i][1] = j;
                    }
                }
            }
        }

        return indexs;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[\n");
        for (int i = 0; i < features.length; i++) {
            sb.append("[");
            for (int j = 0; j < features[0].length; j++) {
                sb.append(features[i][j] + ", ");
            }
            sb.append("]\n");
        }
        sb.append("]");
        return sb.toString();
    }
}
