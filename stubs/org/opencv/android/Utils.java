/*
 * Stand-in for OpenCV's org.opencv.android.Utils, whose matToBitmap is native code built for
 * Android only: the Linux natives lack it. This plain-Java copy of that one call converts a
 * CV_8UC4 (RGBA) or CV_8UC1 Mat into the bitmap's pixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {
    /**
     * Unlike OpenCV's call, this does not check that the Mat's size and type match the bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int channels = mat.channels();
        byte[] data = new byte[(int) mat.total() * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[(int) mat.total()];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * channels;
            int r = data[p] & 0xff;
            int g = channels > 1 ? data[p + 1] & 0xff : r;
            int b = channels > 2 ? data[p + 2] & 0xff : r;
            int a = channels > 3 ? data[p + 3] & 0xff : 0xff;
            pixels[i] = Color.argb(a, r, g, b);
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
