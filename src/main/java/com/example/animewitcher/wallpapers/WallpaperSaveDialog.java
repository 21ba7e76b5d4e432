/*
 * Full-screen dialog that loads one wallpaper URL with Glide and saves the shown image to the
 * device. Its arguments (image URI and Firestore document path) travel in a Bundle set by show().
 * Pressing the save button checks the write-storage permission and, when needed, asks for it
 * through a launcher registered in onViewCreated. Once granted, saveImage() passes the bitmap to
 * SaveImage and increments the document's save_count. A SaveImage failure falls back to
 * saveImage2(), which saves the view's drawing cache through SaveAndShare2.
 */
package com.example.animewitcher.wallpapers;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.example.animewitcher.SaveImage;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Objects;

public class WallpaperSaveDialog extends DialogFragment {
    /**
     * Used as the fragment-manager tag in show().
     */
    public static final String TAG = WallpaperSaveDialog.class.getSimpleName();
    private Bitmap bitmapImage;
    private ImageView image;
    /**
     * Assigned in onViewCreated, so the save button, which is also wired there, can only reach
     * checkAppPermissions after this is set.
     */
    private ActivityResultLauncher<String> mPermissionResult;
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    /**
     * A plain ProgressBar, hidden once Glide delivers the image.
     */
    private ProgressBar lottieAnimationView;
    private SaveImage saveImage;
    /**
     * Firestore document path read from the arguments. Both save paths use it to increment that
     * document's save_count.
     */
    public String wallpaperDocRef;

    /**
     * 0 is PackageManager.PERMISSION_GRANTED. When the permission is already held, saving starts
     * at once. Otherwise the launcher asks for it, and its callback calls saveImage() only when
     * the permission is granted.
     */
    private void checkAppPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            this.mPermissionResult.launch("android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            saveImage();
        }
    }

    private void saveImage() {
        // A null drawable means Glide has not finished loading yet, so nothing is saved and the
        // user gets the "please wait" toast.
        if (this.image.getDrawable() != null) {
            this.bitmapImage = ((BitmapDrawable) this.image.getDrawable()).getBitmap();
            this.saveImage.saveImage(true, this.bitmapImage);
            // FieldValue.increment adds one on the server side, so saves from several devices add
            // up instead of overwriting each other. The empty Object array fills the varargs for
            // extra field/value pairs, and there are none here.
            FirebaseFirestore.getInstance().document(this.wallpaperDocRef).update("save_count", FieldValue.increment(1L), new Object[0]);
            return;
        }
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(getContext(), "الرجاء الانتظار حتي يتم تحميل الصورة", 0).show();
    }

    // Fallback save using the image view's drawing cache
    private void saveImage2() {
        if (this.image.getDrawable() != null) {
            // buildDrawingCache renders the view into the bitmap that getDrawingCache returns. The
            // file name joins the current milliseconds with a fixed suffix, so saves made at
            // different milliseconds get distinct names.
            this.image.buildDrawingCache();
            SaveAndShare2.save(getActivity(), this.image.getDrawingCache(), System.currentTimeMillis() + "_anime_witcher", "تم الحفظ", null);
            FirebaseFirestore.getInstance().document(this.wallpaperDocRef).update("save_count", FieldValue.increment(1L), new Object[0]);
            return;
        }
        Toast.makeText(getContext(), "الرجاء الانتظار حتي يتم تحميل الصورة", 0).show();
    }

    /**
     * Storing the values as fragment arguments rather than fields lets them survive the fragment
     * being recreated. onViewCreated reads them back under the same two keys.
     */
    public static WallpaperSaveDialog show(AppCompatActivity activity, String originalUri, String docRef) {
        WallpaperSaveDialog wallpaperSaveDialog = new WallpaperSaveDialog();
        Bundle bundle = new Bundle();
        bundle.putString("original_uri", originalUri);
        bundle.putString("wallpaper_doc_ref", docRef);
        wallpaperSaveDialog.setArguments(bundle);
        wallpaperSaveDialog.show(activity.getSupportFragmentManager(), TAG);
        return wallpaperSaveDialog;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return layoutInflater.inflate(com.example.animewitcher.R.layout.wallpaper_save_dialog, viewGroup, false);
    }

    /**
     * The dialog window exists by onStart. -1 is MATCH_PARENT for both width and height, and
     * ColorDrawable(0) is fully transparent, so the layout fills the screen with its own
     * background.
     */
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(-1, -1);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // SaveImage is created here, before its listener is set, and the launcher is registered
        // last. Every handler below depends on these fields being set.
        this.image = (ImageView) view.findViewById(com.example.animewitcher.R.id.wallpaper_dialog_image);
        this.lottieAnimationView = (ProgressBar) view.findViewById(com.example.animewitcher.R.id.lottie_animation_view);
        AppCompatButton appCompatButton = (AppCompatButton) view.findViewById(com.example.animewitcher.R.id.save_wallpaper_btn);
        this.saveImage = new SaveImage(getContext());
        // With no arguments or no context nothing is loaded. The image stays empty, so pressing
        // save only shows the wait toast.
        if (!(getArguments() == null || getContext() == null)) {
            String string = getArguments().getString("original_uri");
            this.wallpaperDocRef = getArguments().getString("wallpaper_doc_ref");
            // DiskCacheStrategy.ALL caches both the source and the transformed image, so reopening
            // the same wallpaper can come from disk. fitCenter scales the image to fit inside the
            // view.
            Glide.with(getContext()).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(string).listener(new RequestListener<Drawable>() {
                // Returning false lets Glide carry on with its normal failure handling. The
                // progress bar stays visible in that case.
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                // Returning false still lets Glide place the drawable into the ImageView. The
                // listener only hides the spinner.
                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    WallpaperSaveDialog.this.lottieAnimationView.setVisibility(View.GONE);
                    return false;
                }
            }).into(this.image);
        }
        this.saveImage.setOnImageSavedListener(new SaveImage.onImageSavedListener() {
            // A null context means the fragment is no longer attached, so the fallback is skipped.
            public void onFailure() {
                if (WallpaperSaveDialog.this.getContext() != null) {
                    WallpaperSaveDialog.this.saveImage2();
                }
            }

            public void onSuccess(Uri uri) {
                if (WallpaperSaveDialog.this.getContext() != null) {
                    Toast.makeText(WallpaperSaveDialog.this.getContext(), "تم الحفظ", 0).show();
                }
            }
        });
        appCompatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WallpaperSaveDialog.this.checkAppPermissions();
            }
        });
        this.mPermissionResult = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            // The Boolean is true when the user granted the permission.
            public void onActivityResult(Boolean bool) {
                if (bool.booleanValue()) {
                    WallpaperSaveDialog.this.saveImage();
                } else {
                    Toast.makeText(WallpaperSaveDialog.this.getContext(), "يجب السماح باذن حفظ الصور في الهاتف!", 0).show();
                }
            }
        });
    }
}
