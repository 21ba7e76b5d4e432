/*
 * Writes a bitmap as a full-quality JPEG to a new, uniquely named file in an app-named folder
 * under the public Pictures directory. It can then ask the media scanner to index the file, and it
 * reports the file URI or a failure to an optional listener. The newest file's path is kept in a
 * static field shared by all instances, and getImageUri, the scan broadcast and the delete helper
 * all act on that path.
 */
package com.dravinor.witcher;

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
    private static String mCurrentImagePath;

    private Context mContext;

    private onImageSavedListener mListener;

    public SaveImage(Context context) {
        this.mContext = context;
    }

    private File createImageFile(boolean saveImageInGallery) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyy MMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/" + mContext.getResources().getString(R.string.app_name));
        storageDir.mkdirs();

        // createTempFile inserts random digits between prefix and suffix, so two saves in the same
        // second still get different files; if mkdirs above failed, this throws IOException.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCurrentImagePath = image.getAbsolutePath();

        if (saveImageInGallery) {
            addFileToGalleryAsImage();
        }

        return image;
    }

    private Uri getImageUri() {
        if (mCurrentImagePath != null) {
            File f = new File(mCurrentImagePath);
            return Uri.fromFile(f);
        }
        return null;
    }

    public void saveImage(boolean saveImageInGallery, Bitmap bitmap) {
        Log.e("save image", "Saving.....");

        File myImageFile;
        try {
            // Passing false defers the scan until the bytes are written, so the scanner does not
            // index an empty file.
            myImageFile = createImageFile(false);
            // open a new file and if that file exists then will be replace for new
            File file = new File(myImageFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(file, false);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.close();
            if (saveImageInGallery) {
                addFileToGalleryAsImage();
            }
            if (mListener != null) {
                mListener.onSuccess(getImageUri());
            }
        } catch (Exception e1) {
            // Any exception, including I/O errors and an unwritable directory, ends in onFailure
            // when a listener is set.
            Log.e("save image", e1.getMessage());
            if (mListener != null) {
                mListener.onFailure();
            }
        }
    }

    private void addFileToGalleryAsImage() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(getImageUri());
        mContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Deletes whichever file was saved last by any instance, since the path is static.
     */
    private void deleteImageFromGallery() {
        File f = new File(mCurrentImagePath);
        if (f.delete())
            Log.e("delete image", "Success");
        else
            Log.e("delete image", "error in deleting");
    }

    // ------------------------------------------- LISTENER ---------------------------------------

    public void setOnImageSavedListener(onImageSavedListener listener) {
        this.mListener = listener;
    }

    public interface onImageSavedListener {
        void onSuccess(Uri image);

        void onFailure();
    }
}
