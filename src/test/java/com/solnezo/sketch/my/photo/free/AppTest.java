/*
 * Drives the app under Robolectric, starting each test with Constant's bitmap cleared and
 * MainActivity launched from the package's own launcher intent. The photos are one generated
 * 360x480 image in four colours, written to a file, so that rotation, mirroring and cropping can
 * be checked by sampling the centres of its quarters. openGallery and the camera test feed
 * MainActivity an activity result. adjust() then turns the Intent that MainActivity started into a
 * live AdjustActivity and pumps the main looper until the image has loaded, and the editing tests
 * work on that screen.
 */
package com.solnezo.sketch.my.photo.free;

import static android.graphics.Color.BLUE;
import static android.graphics.Color.GREEN;
import static android.graphics.Color.RED;
import static android.graphics.Color.YELLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Runs each feature as a user would: from the launcher intent, then by taps. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * A fresh MainActivity for each test; tap, adjust and receiveResult all act on it.
     */
    private MainActivity main;

    @Before
    public void launch() {
        // Constant's bitmap is static and outlives a test, so without this reset start() would see
        // the image that donePassesImageOn stored.
        Constant.insertBitmap(null);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnezo.sketch.my.photo.free");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so the views exist before any test taps them.
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** 360x480: red top left, blue top right, green bottom left, yellow bottom right. */
    private static Bitmap photo() {
        Bitmap bmp = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888);
        int[] colours = {RED, BLUE, GREEN, YELLOW};
        for (int i = 0; i < 4; i++) {
            Paint paint = new Paint();
            paint.setColor(colours[i]);
            // Each i picks one quarter: for i = 1, i % 2 = 1 and i / 2 = 0 give the rectangle
            // 180..360 by 0..240, blue at the top right; for i = 2 it is 0..180 by 240..480, green
            // at the bottom left.
            new Canvas(bmp).drawRect(i % 2 * 180, i / 2 * 240, i % 2 * 180 + 180, i / 2 * 240 + 240, paint);
        }
        return bmp;
    }

    private static void save(Bitmap.CompressFormat format, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 95 only affects JPEG, since PNG is lossless and ignores it.
            photo().compress(format, 95, out);
        }
    }

    /** Checks the colours at the middle of three quarters, allowing for JPEG's loss. */
    private static void assertQuadrants(Bitmap bmp, int topLeft, int topRight, int bottomLeft) {
        // Quarter coordinates: on a 360x480 image they sample (90,120), (270,120) and (90,360),
        // with the expected colour third.
        int[][] points = {{1, 1, topLeft}, {3, 1, topRight}, {1, 3, bottomLeft}};
        for (int[] p : points) {
            int actual = bmp.getPixel(p[0] * bmp.getWidth() / 4, p[1] * bmp.getHeight() / 4);
            // Shifts of 0, 8 and 16 compare blue, green and red in turn, and alpha is not checked;
            // for RED against 0xFFF80A05 the differences are 5, 10 and 7, all under 48, so it
            // passes.
            for (int shift = 0; shift <= 16; shift += 8) {
                assertTrue(Integer.toHexString(actual), Math.abs((p[2] >> shift & 255) - (actual >> shift & 255)) < 48);
            }
        }
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void idle() {
        // This runs every task due within one second of the paused main looper's clock, such as a
        // posted crop result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the AdjustActivity that the main screen asked for, and waits for Picasso's load. */
    private AdjustActivity adjust(String cam) throws Exception {
        // MainActivity opens the adjust screen with a plain startActivity, not for a result.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AdjustActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(cam, next.getStringExtra("STRING_CAM"));
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class, next).setup().get();
        // Picasso decodes off the main thread, so this sleeps in real time and lets looper time
        // advance in turns. The loop gives up after 500 rounds (about five seconds), and Original
        // stays null until the load arrives.
        for (int i = 0; i < 500 && activity.Original == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The loaded image must keep the photo's layout, so loading neither turns nor mirrors it.
        assertQuadrants(activity.BmpIn, RED, BLUE, GREEN);
        return activity;
    }

    private Intent tap(int id) {
        // performClick runs MainActivity.onClick, and the next line pops the request that it
        // recorded.
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private AdjustActivity openGallery() throws Exception {
        // The picked Uri points at this temporary PNG, which the decoder can read back exactly.
        File file = File.createTempFile("gallery", ".png");
        save(Bitmap.CompressFormat.PNG, file);
        Intent pick = tap(R.id.gallery);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult matches the pick Intent to its request code and calls onActivityResult.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Uri.fromFile(file), Constant.getUri());
        return adjust("getgallery");
    }

    @Test
    public void start() {
        assertEquals(View.VISIBLE, main.Gallery.getVisibility());
        assertEquals(View.VISIBLE, main.Camera.getVisibility());
        assertNull(shown(main.Preview));
    }

    @Test
    public void openGalleryImage() throws Exception {
        AdjustActivity activity = openGallery();
        // 360x480 is loaded as 720x960, halved, then fitted to the 320 pixels wide screen.
        assertEquals(320, activity.BmpIn.getWidth());
        // 320 / 360 scales 480 to 426.67, which rounds to 427.
        assertEquals(427, activity.BmpIn.getHeight());
        // Nothing has been adjusted yet, so the original and the working bitmap are one object.
        assertSame(activity.Original, activity.BmpIn);
        // The main view keeps the 720-pixel-wide image as loaded, not the fitted 320-pixel one.
        assertEquals(720, shown(activity.MainView).getWidth());
        // A picked image that cannot be read closes the screen with a message.
        shadowOf(main).receiveResult(tap(R.id.gallery), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///missing.png")));
        AdjustActivity failed = Robolectric.buildActivity(AdjustActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The failure comes from the background load, so the looper is pumped until the screen
        // finishes.
        for (int i = 0; i < 500 && !failed.isFinishing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(failed.isFinishing());
        assertEquals("Image load failed", ShadowToast.getTextOfLatestToast());
    }

    /** Android asks the media store for the camera file's Uri; Robolectric has none. */
    public static class MediaStoreProvider extends SearchRecentSuggestionsProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // For any method it returns, under EXTRA_STREAM, the file Uri of the path passed as
            // arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Test
    public void openCameraImage() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the media store's calls reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent capture = tap(R.id.camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Constant.getUris(), output);
        // The JPEG is written to the path the camera was given, so it arrives lossy, which
        // assertQuadrants allows for.
        save(Bitmap.CompressFormat.JPEG, new File(output.getPath()));
        // The camera result carries no Intent, so this passes only if onActivityResult leaves data
        // alone on that path.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(427, adjust("getcamera").BmpIn.getHeight());
    }

    @Test
    public void cancelledPickLeavesMainScreen() {
        Uri before = Constant.getUri();
        shadowOf(main).receiveResult(tap(R.id.gallery), Activity.RESULT_CANCELED, null);
        // The oldest started Intent is still the pick itself, and the gallery Uri is untouched.
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(before, Constant.getUri());
    }

    @Test
    public void adjustPanelOpensAndDoneClosesIt() throws Exception {
        AdjustActivity activity = openGallery();
        activity.Adjust.performClick();
        assertEquals(View.VISIBLE, activity.AdjustLay.getVisibility());
        assertEquals(View.GONE, activity.MainLay.getVisibility());
        assertEquals(View.VISIBLE, activity.cancel.getVisibility());
        activity.Done.performClick();
        assertEquals(View.GONE, activity.AdjustLay.getVisibility());
        assertEquals(View.VISIBLE, activity.MainLay.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rotateTurnsAQuarterEachWay() throws Exception {
        AdjustActivity activity = openGallery();
        activity.Adjust.performClick();
        activity.Rotater.performClick();
        // A right turn swaps the sides from 320x427 to 427x320, and the former bottom left (green)
        // becomes the top left.
        assertEquals(427, activity.BmpIn.getWidth());
        assertEquals(320, activity.BmpIn.getHeight());
        assertQuadrants(activity.BmpIn, GREEN, RED, YELLOW);
        assertSame(activity.BmpIn, shown(activity.MainView));
        // Two left turns after one right turn leave the photo turned a quarter left from the
        // start, so blue comes to the top left.
        activity.Rotatel.performClick();
        activity.Rotatel.performClick();
        assertQuadrants(activity.BmpIn, BLUE, YELLOW, RED);
    }

    @Test
    public void flipMirrorsEachWay() throws Exception {
        AdjustActivity activity = openGallery();
        activity.Adjust.performClick();
        activity.Fliph.performClick();
        // The button stays disabled until the looper runs again, and the next mirror waits the
        // same way.
        assertFalse(activity.Fliph.isEnabled());
        idle();
        assertTrue(activity.Fliph.isEnabled());
        // Mirroring left to right swaps blue and red above, and puts yellow at the bottom left.
        assertQuadrants(activity.BmpIn, BLUE, RED, YELLOW);
        assertSame(activity.BmpIn, shown(activity.MainView));
        activity.Flipv.performClick();
        assertFalse(activity.Flipv.isEnabled());
        idle();
        assertTrue(activity.Flipv.isEnabled());
        // Turning (blue red / yellow green) upside down gives yellow and green on top and blue at
        // the bottom left.
        assertQuadrants(activity.BmpIn, YELLOW, GREEN, BLUE);
    }

    @Test
    public void cancelRestoresOriginal() throws Exception {
        AdjustActivity activity = openGallery();
        activity.Adjust.performClick();
        activity.Rotatel.performClick();
        activity.cancel.performClick();
        assertEquals(View.GONE, activity.AdjustLay.getVisibility());
        assertEquals(View.GONE, activity.cancel.getVisibility());
        // Cancel drops the rotation and shows the untouched original again.
        assertSame(activity.Original, shown(activity.MainView));
        assertSame(activity.Original, activity.BmpIn);
    }

    @Test
    public void cropCutsTheMiddleSquare() throws Exception {
        AdjustActivity activity = openGallery();
        activity.Crop.performClick();
        View cropView = activity.findViewById(R.id.CropImageView);
        assertEquals(View.VISIBLE, cropView.getVisibility());
        activity.Done.performClick();
        idle();
        assertEquals(View.GONE, cropView.getVisibility());
        // The square window of 320x427 spans rows 53..372. The crop's (80,180) comes from row 233,
        // below the middle at 213.5, so it is green.
        assertEquals(320, activity.BmpIn.getWidth());
        assertEquals(320, activity.BmpIn.getHeight());
        assertQuadrants(activity.BmpIn, RED, BLUE, GREEN);
        assertEquals(GREEN, activity.BmpIn.getPixel(80, 180)); // the window is centred on 320x427
        assertSame(activity.BmpIn, shown(activity.MainView));
    }

    @Test
    public void cropWithoutImageFails() {
        // Built without an Intent, the screen loads no image, so the crop reports an error through
        // a toast.
        AdjustActivity activity = Robolectric.buildActivity(AdjustActivity.class).setup().get();
        activity.Crop.performClick();
        activity.Done.performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image crop failed: "));
    }

    @Test
    public void donePassesImageOn() throws Exception {
        AdjustActivity activity = openGallery();
        activity.Done.performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next MainActivity shows the bitmap that Done stored in Constant, the same object,
        // not a copy.
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertSame(activity.BmpIn, shown(shown.Preview));
    }

    @Test
    public void backClosesScreen() throws Exception {
        AdjustActivity activity = openGallery();
        activity.back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createScaledBitmapFitsAndCrops() {
        // FIT uses min(1080/360, 1920/480) = 3, which gives 1080x1440.
        Bitmap fit = Constant.createScaledBitmap(photo(), ScalingUtilities.ScalingLogic.FIT, 1080, 1920);
        assertEquals(1440, fit.getHeight());
        // 360x480 into 300x100 keeps the middle 360x120, across the line between top and bottom.
        Bitmap crop = Constant.createScaledBitmap(photo(), ScalingUtilities.ScalingLogic.CROP, 300, 100);
        assertEquals(300, crop.getWidth());
        assertEquals(100, crop.getHeight());
        assertQuadrants(crop, RED, BLUE, GREEN);
    }
}
