// Stand-in for a Firebase Storage object path: uploads copy the bytes into the object's file, and
// the download URL is that file's file: URI.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        // Slashes in childPath are kept as given, unlike Firebase, which drops leading, trailing
        // and doubled ones.
        return new StorageReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(later(() -> {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            File file = file();
            file.getParentFile().mkdirs();
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask.TaskSnapshot();
        }));
    }

    public Task<Uri> getDownloadUrl() {
        return later(() -> {
            File file = file();
            if (!file.isFile()) {
                // Fails with a plain FirebaseException, not Firebase's StorageException, so
                // callers cannot read an error code.
                throw new FirebaseException("Object does not exist at location.");
            }
            return Uri.fromFile(file);
        });
    }

    private File file() {
        File root = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(),
                "firebase_storage");
        return new File(root, path);
    }

    /** Runs work on the main looper and completes the task with its result or failure. */
    private static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
