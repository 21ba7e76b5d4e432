/*
 * Writes a bitmap into shared Pictures storage with one static call, asks the media scanner to
 * index it, and reports the outcome in a toast.
 */
package com.dravinor.witcher.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.dravinor.witcher.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a bitmap as a JPEG named fileName under Pictures/folder (Pictures/<app name> when folder
 * is null), adds it to the gallery and shows savedMessage, or an error message when writing fails.
 */
public class SaveAndShare2 {

    public static void save(Context context, Bitmap bitmap, String fileName, String savedMessage, String folder) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folder == null ? context.getString(R.string.app_name) : folder);
        File file = new File(dir, fileName + ".jpg");
        try {
            // The result of mkdirs is not checked; a missing directory shows up as an exception
            // from the stream and ends in the error toast.
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 is the JPEG maximum; an existing file with the same name is
                // overwritten.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            // The scan is sent only after try-with-resources has closed the stream, so the indexed
            // file is complete.
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan.setData(Uri.fromFile(file));
            context.sendBroadcast(scan);
            Toast.makeText(context, savedMessage, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "خطأ في حفظ الصورة", Toast.LENGTH_SHORT).show();
        }
    }
}
