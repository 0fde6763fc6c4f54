/*
 * Lets the user rotate, flip and crop a photo, then passes the result to Constant.insertBitmap and
 * opens MainActivity. Picasso loads the photo from a URI into a Target. handleLoadedBitmap halves
 * it and fits it to the screen, and keeps the result both as the working bitmap BmpIn and as the
 * Original restore point. Each toolbar button replaces BmpIn and redraws MainView. Flips run as
 * two-stage animations whose listener callbacks do the flipping. The integer state field (0 adjust
 * panel, 1 main toolbar, 2 crop view) decides what Done does, either at once or after an
 * interstitial ad is closed.
 */
package com.solnezo.sketch.my.photo.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImageView;

public class AdjustActivity extends Activity implements View.OnClickListener, CropImageView.OnGetCroppedImageCompleteListener,
        Animation.AnimationListener {

    /**
     * URI taken from Constant, chosen by the STRING_CAM intent extra.
     */
    Uri source;
    private InterstitialAd interstitialAd;
    /**
     * Filled from a string resource in onCreate before the interstitial is configured.
     */
    private static String AD_UNIT_ID = "";
    /**
     * All four animations report to this activity, and onAnimationStart and onAnimationEnd tell
     * them apart by reference identity.
     */
    private Animation toMiddleX;
    private Animation fromMiddleX;
    private Animation toMiddleY;
    private Animation fromMiddleY;
    /**
     * Full display size in pixels, passed as the bounds when fitting the loaded photo.
     */
    int screenHeight;
    int screenWidth;
    ImageView MainView, Adjust, Crop, Rotatel, Rotater, Fliph, Flipv, Done, cancel, back;
    LinearLayout AdjustLay, MainLay;
    /**
     * BmpIn is the working image that each edit replaces; Original is the fitted load result that
     * Cancel restores.
     */
    Bitmap BmpIn, Original;
    String sourceType = null;
    /**
     * Degrees for Matrix.postRotate; with Android's y-down coordinates, negative turns
     * counter-clockwise on screen and positive turns clockwise.
     */
    float angleL = -90, angleR = 90;
    /**
     * Toggled in onAnimationEnd whenever an animation other than toMiddleX ends.
     */
    private boolean isBackOfCardShowing = true;
    private boolean isBackOfCardShowing2 = true;
    /**
     * Last results of FlipImage.flip; Bmpfh is shown when isBackOfCardShowing is false.
     */
    Bitmap Bmpfh = null;
    Bitmap Bmpfv = null;
    /**
     * Kept in a field so it stays reachable during the load, because Picasso holds its Target only
     * weakly.
     */
    private Target loadtarget;
    /**
     * Used as both terms of the crop aspect ratio, so the ratio is 1:1.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 20;
    private CropImageView mCropImageView;
    /**
     * Set to 0 by Adjust, to 2 by Crop, and back to 1 by Cancel or by Done in those states.
     */
    int state = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AD_UNIT_ID = getResources().getString(R.string.interst_adv);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        // After an ad closes, the next one is requested so a later Done tap can show it.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        setContentView(R.layout.activity_adjust);

        requestNewInterstitial();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        toMiddleX = AnimationUtils.loadAnimation(AdjustActivity.this,
                R.anim.to_middlex);
        toMiddleX.setAnimationListener(this);
        fromMiddleX = AnimationUtils.loadAnimation(AdjustActivity.this,
                R.anim.from_middlex);
        fromMiddleX.setAnimationListener(this);
        toMiddleY = AnimationUtils.loadAnimation(AdjustActivity.this,
                R.anim.to_middley);
        toMiddleY.setAnimationListener(this);
        fromMiddleY = AnimationUtils.loadAnimation(AdjustActivity.this,
                R.anim.from_middley);
        fromMiddleY.setAnimationListener(this);

        // Set Cropping Parts
        mCropImageView = findViewById(R.id.CropImageView);
        mCropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        mCropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
        mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        mCropImageView.setShowProgressBar(true);

        MainView = findViewById(R.id.main);
        Crop = findViewById(R.id.crop);
        Done = findViewById(R.id.done);
        back = findViewById(R.id.back);
        cancel = findViewById(R.id.cancel);

        Adjust = findViewById(R.id.adjust);
        Rotatel = findViewById(R.id.rotatel);
        Rotater = findViewById(R.id.rotater);
        Fliph = findViewById(R.id.fliph);
        Flipv = findViewById(R.id.flipv);

        AdjustLay = findViewById(R.id.adjustlay);
        MainLay = findViewById(R.id.mainlay);

        // With no extras, or an extra naming neither source, nothing is loaded and BmpIn stays
        // null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceType = extras.getString("STRING_CAM");

            if (sourceType.equalsIgnoreCase("getgallery")) {
                source = Constant.getUri();

                loadBitmap(source);

            } else if (sourceType.equalsIgnoreCase("getcamera")) {
                source = Constant.getUris();

                loadBitmap(source);
            }
        }

        // BmpIn is still null here unless Picasso served the load synchronously from its memory
        // cache; otherwise handleLoadedBitmap sets the image later.
        MainView.setImageBitmap(BmpIn);
        Adjust.setOnClickListener(this);
        Crop.setOnClickListener(this);
        Rotatel.setOnClickListener(this);
        Rotater.setOnClickListener(this);
        Fliph.setOnClickListener(this);
        Flipv.setOnClickListener(this);
        Done.setOnClickListener(this);
        back.setOnClickListener(this);
        cancel.setOnClickListener(this);

    }

    /**
     * Starts an asynchronous Picasso load; the result goes to handleLoadedBitmap on success.
     */
    public void loadBitmap(Uri url) {

        // The Target is built on the first call only, so later calls reuse the same callbacks.
        if (loadtarget == null)
            loadtarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    handleLoadedBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // Without an image there is nothing to adjust, so the screen closes.
                    Toast.makeText(AdjustActivity.this, "Image load failed", Toast.LENGTH_SHORT).show();
                    finish();
                }
            };

        // centerInside keeps the aspect ratio inside 720x1280, so a 3000x4000 photo becomes
        // 720x960. If the load fails, onBitmapFailed closes the screen.
        Picasso.with(this).load(url).resize(720, 1280).centerInside()
                .into(loadtarget);

    }

    /**
     * Runs when Picasso delivers the bitmap. A 720x960 load is halved to 360x480 by resizeBitmap,
     * and then Constant.createScaledBitmap fits it with FIT logic to the screen size.
     */
    public void handleLoadedBitmap(Bitmap bitmap) {


        BmpIn = resizeBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2);


        // The view briefly shows the unhalved bitmap, while BmpIn holds the halved copy.
        MainView.setImageBitmap(bitmap);

        try {
            //resize Image to fit ImageView
            BmpIn = Constant.createScaledBitmap(BmpIn, ScalingUtilities.ScalingLogic.FIT, screenWidth, screenHeight);

            //Save Original Bitmap
            Original = BmpIn;

        } catch (OutOfMemoryError ex) {

            showLowMemToast();

        }
    }

    private void showLowMemToast() {
        Toast.makeText(this, "Low Memory", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back:
                onBackPressed();
                super.finish();
                break;

            // Discards edits by putting Original back into BmpIn and returning to the main
            // toolbar.
            case R.id.cancel:

                AdjustLay.setVisibility(View.GONE);
                MainLay.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                BmpIn = Original;
                MainView.setImageBitmap(BmpIn);
                state = 1;

                break;

            // If an ad is loaded it is shown, and the state action runs later in onAdClosed;
            // otherwise the action runs now and a new ad is requested.
            case R.id.done:

                if (interstitialAd.isLoaded()) {

                    interstitialAd.show();

                } else {

                    requestNewInterstitial();

                    // State 0 only closes the adjust panel.
                    if (state == 0) {

                        AdjustLay.setVisibility(View.GONE);
                        MainLay.setVisibility(View.VISIBLE);
                        state = 1;

                    } else if (state == 1) {

                        // State 1 finishes editing: BmpIn, if present, is handed on and
                        // MainActivity replaces this screen.
                        if (BmpIn != null) {
                            Constant.insertBitmap(BmpIn);
                        }

                        startActivity(new Intent(AdjustActivity.this, MainActivity.class));
                        finish();

                    } else if (state == 2) {
                        mCropImageView.setVisibility(View.GONE);
                        MainView.setVisibility(View.VISIBLE);
                        mCropImageView.getCroppedImageAsync(mCropImageView.getCropShape(), 0, 0);
                        BmpIn = getBitmapFromView(MainView);
                        state = 1;
                    }

                }

                // Installed on every Done tap, replacing the onCreate listener; it reads state
                // when the ad closes, not when Done was tapped.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        requestNewInterstitial();

                        if (state == 0) {

                            AdjustLay.setVisibility(View.GONE);
                            MainLay.setVisibility(View.VISIBLE);
                            state = 1;

                        } else if (state == 1) {

                            if (BmpIn != null) {
                                Constant.insertBitmap(BmpIn);
                            }

                            startActivity(new Intent(AdjustActivity.this, MainActivity.class));
                            finish();

                        } else if (state == 2) {

                            mCropImageView.setVisibility(View.GONE);
                            MainView.setVisibility(View.VISIBLE);
                            mCropImageView.getCroppedImageAsync(mCropImageView.getCropShape(), 0, 0);
                            BmpIn = getBitmapFromView(MainView);
                            state = 1;
                        }

                        super.onAdClosed();
                    }

                });

                break;

            // Rotating by -90 swaps dimensions, so a 360x480 image becomes 480x360.
            case R.id.rotatel:

                BmpIn = rotate(BmpIn, angleL);
                MainView.setImageBitmap(BmpIn);
                break;

            case R.id.rotater:

                BmpIn = rotate(BmpIn, angleR);
                MainView.setImageBitmap(BmpIn);
                break;

            case R.id.fliph:

                // The button stays disabled until onAnimationEnd re-enables it, which keeps flips
                // from overlapping.
                v.setEnabled(false);
                MainView.clearAnimation();
                MainView.setAnimation(toMiddleX);
                MainView.startAnimation(toMiddleX);
                break;

            case R.id.flipv:

                v.setEnabled(false);
                MainView.clearAnimation();
                MainView.setAnimation(toMiddleY);
                MainView.startAnimation(toMiddleY);


                break;

            case R.id.adjust:

                MainLay.setVisibility(View.GONE);
                AdjustLay.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
                state = 0;
                break;

            // The crop view gets the current BmpIn, so earlier rotations and flips are kept.
            case R.id.crop:

                mCropImageView.setImageBitmap(BmpIn);
                MainView.setVisibility(View.GONE);
                mCropImageView.setVisibility(View.VISIBLE);
                state = 2;
                break;

            default:
                break;

        }

    }

    // Render the view into a new bitmap
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        // Background or black is painted first so that transparent parts of the view come out
        // opaque.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Returns a new bitmap sized to the rotated bounds, with filtering on for smoother edges.
     */
    public Bitmap rotate(Bitmap btmp, float angle) {
        Matrix m = new Matrix();
        m.postRotate(angle);
        return Bitmap.createBitmap(btmp, 0, 0,
                btmp.getWidth(), btmp.getHeight(), m, true);
    }

    /**
     * Registered while visible and cleared in onStop, so crop results arrive only between these
     * calls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mCropImageView.setOnGetCroppedImageCompleteListener(this);


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Release the crop listener while stopped
        mCropImageView.setOnGetCroppedImageCompleteListener(null);


    }

    /**
     * On success the crop replaces BmpIn and the view; on error BmpIn stays as it was and the
     * message is shown.
     */
    @Override
    public void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error) {
        if (error == null) {
            BmpIn = bitmap;
            MainView.setImageBitmap(BmpIn);
        } else {
            Log.e("AIC", "Failed to crop image", error);
            Toast.makeText(AdjustActivity.this, "Image crop failed: " + error.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Scales about the target's centre. For 720x960 to 360x480, the ratios are 0.5, the middle is
     * (180,240) and the draw origin is (-180,-240), which maps to (0,0); the far corner (540,720)
     * maps to (360,480).
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = (float) newWidth / bitmap.getWidth();
        float ratioY = (float) newHeight / bitmap.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // Integer halving of the source size shifts odd-sized sources by half a pixel.
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        return scaledBitmap;

    }

    /**
     * The flip happens as the first half starts, so the flipped BmpIn is ready when that half
     * ends.
     */
    @Override
    public void onAnimationStart(Animation animation) {

        if (animation == toMiddleX) {
            Bmpfh = FlipImage.flip(BmpIn, 2);
            BmpIn = Bmpfh;
        } else if (animation == toMiddleY) {
            Bmpfv = FlipImage.flip(BmpIn, 1);
            BmpIn = Bmpfv;
        }

    }

    /**
     * When a to-middle half ends, the flipped image is set and the matching from-middle half
     * starts. Each other animation that ends toggles a flag and re-enables its button.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

        if (animation == toMiddleX) {
            if (isBackOfCardShowing) {

                MainView.setImageBitmap(BmpIn);
            } else {

                MainView.setImageBitmap(Bmpfh);
            }
            MainView.clearAnimation();

            MainView.setAnimation(fromMiddleX);
            MainView.startAnimation(fromMiddleX);
        } else {
            isBackOfCardShowing = !isBackOfCardShowing;

            Fliph.setEnabled(true);
        }

        if (animation == toMiddleY) {
            if (isBackOfCardShowing2) {

                MainView.setImageBitmap(BmpIn);
            } else {

                MainView.setImageBitmap(BmpIn);
            }
            MainView.clearAnimation();

            MainView.setAnimation(fromMiddleY);
            MainView.startAnimation(fromMiddleY);
        } else {
            isBackOfCardShowing2 = !isBackOfCardShowing2;

            Flipv.setEnabled(true);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Each call builds a fresh default AdRequest and starts loading into the same InterstitialAd.
     */
    private void requestNewInterstitial() {

        interstitialAd.loadAd(new AdRequest.Builder().build());

    }

}
