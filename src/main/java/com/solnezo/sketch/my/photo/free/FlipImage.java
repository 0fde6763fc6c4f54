package com.solnezo.sketch.my.photo.free;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class FlipImage {

    /**
     * Returns a new, mirrored bitmap: type 2 mirrors it left-right (Flip horizontal), type 1
     * upside down (Flip vertical).
     */
    public static Bitmap flip(Bitmap src, int type) {
        Matrix m = new Matrix();
        if (type == 2) {
            m.preScale(-1, 1);
        } else if (type == 1) {
            m.preScale(1, -1);
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }
}
