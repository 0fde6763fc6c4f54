/*
 * A small working replacement for the image-cropper library's CropImageView, which no registry
 * here serves. Written from AdjustActivity's calls, with only the members it uses: the view shows
 * the image it is given, and the crop window is the largest centred rectangle of the set aspect
 * ratio inside that image. Guidelines and the progress bar are not drawn.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Guidelines { ON_TOUCH }

    public enum CropShape { RECTANGLE }

    public interface OnGetCroppedImageCompleteListener {
        void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error);
    }

    private int aspectRatioX = 1, aspectRatioY = 1;
    private CropShape cropShape = CropShape.RECTANGLE;
    private Bitmap bitmap;
    private OnGetCroppedImageCompleteListener listener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public void setGuidelines(Guidelines guidelines) {
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setShowProgressBar(boolean show) {
    }

    public void setOnGetCroppedImageCompleteListener(OnGetCroppedImageCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Cuts the crop window out now and hands it to the listener registered now, later on the main
     * thread. reqWidth and reqHeight 0 keep the crop's own size. With no image the listener gets a
     * null bitmap and an Exception.
     */
    public void getCroppedImageAsync(CropShape cropShape, int reqWidth, int reqHeight) {
        final OnGetCroppedImageCompleteListener target = listener;
        final Bitmap cropped = bitmap == null ? null : crop(reqWidth, reqHeight);
        final Exception error = bitmap == null ? new IllegalStateException("no image to crop") : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onGetCroppedImageComplete(CropImageView.this, cropped, error);
                }
            }
        });
    }

    private Bitmap crop(int reqWidth, int reqHeight) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int cropWidth = Math.min(width, height * aspectRatioX / aspectRatioY);
        int cropHeight = Math.min(height, width * aspectRatioY / aspectRatioX);
        Bitmap window = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        return reqWidth > 0 && reqHeight > 0 ? Bitmap.createScaledBitmap(window, reqWidth, reqHeight, true) : window;
    }
}
