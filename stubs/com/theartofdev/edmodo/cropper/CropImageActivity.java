// Stand-in for the Android Image Cropper library's crop screen: shows nothing, returns the
// image it was given uncropped (or an error when it was given none) and finishes.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra(CropImage.EXTRA_URI);
        Intent data = new Intent().putExtra(CropImage.EXTRA_URI, uri);
        if (uri == null) {
            data.putExtra(CropImage.EXTRA_ERROR, new IllegalArgumentException("No image to crop"));
        }
        // Never RESULT_CANCELED here, unlike the library's screen when the user backs out.
        setResult(uri != null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }
}
