/*
 * Lets the user pick a photo from the gallery or take one with the camera, and records its Uri in
 * Constant. It then starts AdjustActivity with a STRING_CAM extra that names the source. On
 * creation it shows whatever bitmap Constant holds.
 */
package com.solnezo.sketch.my.photo.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

/**
 * The launcher screen: Gallery and Camera pick a photo and open it in AdjustActivity, and the
 * image that AdjustActivity passes on through Constant is shown here.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the two sources apart.
     */
    private static final int PICK_GALLERY = 1;
    private static final int PICK_CAMERA = 2;
    ImageView Preview;
    Button Gallery, Camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Preview = findViewById(R.id.preview);
        Gallery = findViewById(R.id.gallery);
        Camera = findViewById(R.id.camera);

        // This is null until an image has been stored with insertBitmap, so a first launch shows
        // an empty preview.
        Preview.setImageBitmap(Constant.getBitmap());
        Gallery.setOnClickListener(this);
        Camera.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.gallery:
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_GALLERY);
                break;

            case R.id.camera:
                // A new file each time, so that Picasso's cache never serves an earlier photo.
                File photo = new File(getExternalFilesDir(null), "IMG_" + System.currentTimeMillis() + ".jpg");
                // The Uri is stored before the camera starts, because onActivityResult reads
                // nothing from the camera's result Intent and the next screen reads the Uri back
                // from Constant.
                Constant.setUris(Uri.fromFile(photo));
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, Constant.getUris()), PICK_CAMERA);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture starts nothing and leaves the stored Uris as they were.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == PICK_GALLERY) {
            Constant.setUri(data.getData());
        }
        // Any request code other than PICK_GALLERY is taken as the camera.
        startActivity(new Intent(this, AdjustActivity.class)
                .putExtra("STRING_CAM", requestCode == PICK_GALLERY ? "getgallery" : "getcamera"));
    }
}
