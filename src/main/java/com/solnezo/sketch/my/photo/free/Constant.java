package com.solnezo.sketch.my.photo.free;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * The screens hand data to each other through these static members: MainActivity sets the Uri
 * picked in the gallery (getUri) or given to the camera (getUris), and AdjustActivity's Done
 * passes the adjusted image back with insertBitmap.
 */
public class Constant {

    private static Uri uri, uris;
    private static Bitmap bitmap;

    public static Uri getUri() {
        return uri;
    }

    public static void setUri(Uri galleryUri) {
        uri = galleryUri;
    }

    public static Uri getUris() {
        return uris;
    }

    public static void setUris(Uri cameraUri) {
        uris = cameraUri;
    }

    public static void insertBitmap(Bitmap bmp) {
        bitmap = bmp;
    }

    public static Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Both kinds keep the aspect ratio. FIT makes the whole image as large as fits inside
     * dstWidth x dstHeight (360x480 into 1080x1920 gives 1080x1440). CROP fills dstWidth x
     * dstHeight and cuts the overflow evenly from both sides (360x480 into 300x300 gives the
     * middle 360x360, scaled to 300x300).
     */
    public static Bitmap createScaledBitmap(Bitmap src, ScalingUtilities.ScalingLogic logic, int dstWidth, int dstHeight) {
        float scaleX = (float) dstWidth / src.getWidth();
        float scaleY = (float) dstHeight / src.getHeight();

        if (logic == ScalingUtilities.ScalingLogic.FIT) {
            float scale = Math.min(scaleX, scaleY);
            return Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale),
                    Math.round(src.getHeight() * scale), true);
        }

        float scale = Math.max(scaleX, scaleY);
        int width = Math.round(dstWidth / scale);
        int height = Math.round(dstHeight / scale);
        Bitmap middle = Bitmap.createBitmap(src, (src.getWidth() - width) / 2,
                (src.getHeight() - height) / 2, width, height);
        return Bitmap.createScaledBitmap(middle, dstWidth, dstHeight, true);
    }
}
