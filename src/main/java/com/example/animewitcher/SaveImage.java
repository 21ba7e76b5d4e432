/*
 * Writes a bitmap as a full-quality JPEG into a folder named after the app under the public
 * Pictures directory, optionally asks the media scanner to index it, and reports the outcome to a
 * registered listener. createImageFile stores the new file's path in a static field, which
 * getImageUri and deleteImageFromGallery then read. Because that field is static, it holds the
 * path of the file most recently created by any instance. Register the listener before calling
 * saveImage, or no callback fires.
 */
package com.example.animewitcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveImage {
    private Context mContext;
    /**
     * Null until the first file is created, and while it is null getImageUri returns null.
     */
    private static String mCurrentImagePath;

    private onImageSavedListener mListener;

    public SaveImage(Context context) {
        this.mContext = context;
    }

    private void addFileToGalleryAsImage() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(getImageUri());
        mContext.sendBroadcast(mediaScanIntent);
    }

    private File createImageFile(boolean isAddedToGallery) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy MMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"
                + mContext.getResources().getString(R.string.app_name));
        storageDir.mkdirs();
        // createTempFile inserts a unique part between prefix and suffix, so two saves within the
        // same second still get distinct names.
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );
        mCurrentImagePath = image.getAbsolutePath();
        if (isAddedToGallery) {
            addFileToGalleryAsImage();
        }

        return image;
    }

    private void deleteImageFromGallery() {
        final File fdelete = new File(mCurrentImagePath);

        if (fdelete.delete()) {
            Log.e("delete image", "Success");
        } else {
            Log.e("delete image", "error in deleting");
        }
    }

    private Uri getImageUri() {
        if (mCurrentImagePath != null) {
            File file = new File(mCurrentImagePath);
            return Uri.fromFile(file);
        }
        return null;
    }

    public void saveImage(boolean isAddedToGallery, Bitmap mBitmap) {
        Log.e("save image", "Saving.....");
        // Save a file
        try {
            // Passing false avoids scanning an empty file; the scan, if requested, runs only after
            // the bytes are written and the stream closed.
            File f = new File(createImageFile(false).getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(f, false);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            if (isAddedToGallery) {
                addFileToGalleryAsImage();
            }

            if (mListener != null)
                mListener.onSuccess(getImageUri());

        } catch (Exception e) {
            // A failure after createImageFile succeeded leaves the empty or partly written file on
            // disk.
            Log.e("save image", e.getMessage() + "");
            if (mListener != null)
                mListener.onFailure();
        }
    }

    public interface onImageSavedListener {
        void onSuccess(Uri uri);
        void onFailure();
    }

    public void setOnImageSavedListener(onImageSavedListener listener) {
        this.mListener = listener;
    }
}
