// Stand-in for OpenCV's Android Utils, whose native half exists only in the Android build:
// matToBitmap, the one member called, copies an RGBA Mat into a Bitmap of the same size.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols(), height = mat.rows();
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(rgba[4 * i + 3] & 0xFF, rgba[4 * i] & 0xFF,
                    rgba[4 * i + 1] & 0xFF, rgba[4 * i + 2] & 0xFF);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
