/*
 * Shows a full-screen dialog that loads a wallpaper by URI with Glide and saves it to the device.
 * The static show method packs the URI and the Firestore document path into the fragment
 * arguments. onViewCreated reads them back, starts the image load and wires the save button, the
 * SaveImage listener and the permission launcher. A click checks the write-storage permission and
 * either asks for it or calls saveImage at once. A failure reported by SaveImage falls back to
 * saveImage2, which saves from the view's drawing cache. Each save path that finds an image asks
 * Firestore to increment the document's save_count.
 */
package com.dravinor.witcher.wallpapers;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.dravinor.witcher.R;
import com.dravinor.witcher.SaveImage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Objects;

public class WallpaperSaveDialog extends DialogFragment {

    /**
     * Used as the fragment manager tag when show displays the dialog.
     */
    public static final String TAG = WallpaperSaveDialog.class.getSimpleName();
    private ProgressBar lottieAnimationView;
    private ImageView image;
    private SaveImage saveImage;
    private Bitmap bitmapImage;
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
    /**
     * Filled from the arguments in onViewCreated and used as the Firestore document path in both
     * save methods. It stays null if the fragment has no arguments.
     */
    public String wallpaperDocRef;
    /**
     * Registered in onViewCreated and launched from checkAppPermissions. The result comes back to
     * the callback registered with it.
     */
    private ActivityResultLauncher<String> mPermissionResult ;


    // Create the dialog with its arguments and show it
    public static WallpaperSaveDialog show(
            AppCompatActivity appCompatActivity , String original_uri, String wallpaper_doc_ref


    ){


        // create an instance of the WallpaperSaveDialog
        WallpaperSaveDialog wallpaperSaveDialog = new WallpaperSaveDialog();

        // supply the image uri and the wallpaper document reference to the dialog
        Bundle args = new Bundle();
        // These keys must match the ones read in onViewCreated. Fragment arguments are kept when
        // the system recreates the fragment, so the values survive.
        args.putString("original_uri", original_uri);
        args.putString("wallpaper_doc_ref", wallpaper_doc_ref);
        wallpaperSaveDialog.setArguments(args);


        // show the dialog
        wallpaperSaveDialog.show(appCompatActivity.getSupportFragmentManager(), TAG);

        // The instance is returned so the caller can keep a reference to the shown dialog.
        return wallpaperSaveDialog;

    }


    /**
     * The window exists only after the dialog is created, so sizing it happens here. MATCH_PARENT
     * on both axes with a transparent background lets the inflated layout fill the screen.
     * getDialog is null when the fragment is not shown as a dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.wallpaper_save_dialog , container , false) ;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


         // lottieAnimationView is a ProgressBar that stays visible until Glide delivers the image.
         image = view.findViewById(R.id.wallpaper_dialog_image);
        lottieAnimationView = view.findViewById(R.id.lottie_animation_view);
        AppCompatButton saveBtn = view.findViewById(R.id.save_wallpaper_btn);

        saveImage = new SaveImage(getContext());

        // Without arguments or a context, no image loads and wallpaperDocRef stays null.
        if(getArguments()!= null &&getContext()!= null){
            String uri  = getArguments().getString("original_uri");
             wallpaperDocRef  = getArguments().getString("wallpaper_doc_ref");

            // DiskCacheStrategy.ALL caches both the source data and the transformed result, so
            // reopening the same URI can skip the network.
            Glide.with(getContext()).setDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy. ALL)
                            .fitCenter()

                    )
                    .load(uri)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide do its normal failure handling. The
                            // progress bar is left visible.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false still lets Glide put the drawable into the image
                            // view. Only the progress bar is hidden here.
                            lottieAnimationView.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(image);
        }


        // onSuccess only shows a toast. onFailure falls back to saveImage2. Both first check that
        // the fragment is still attached.
        saveImage.setOnImageSavedListener(new SaveImage.onImageSavedListener() {
            @Override
            public void onSuccess(Uri imagePath) {
               if(getContext() != null)
                Toast.makeText(getContext(), "تم الحفظ", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure() {
               if(getContext() != null){
                   saveImage2();
               }
            }
        });

        // save btn
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAppPermissions();

            }
        });

        // registerForActivityResult must run before the fragment reaches onStart, which holds
        // here. If permission is granted, saveImage runs. If it is denied, only a toast is shown.
        mPermissionResult = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        if (result) {
                           saveImage();

                        } else {

                            Toast.makeText(getContext(), "يجب السماح باذن حفظ الصور في الهاتف!", Toast.LENGTH_SHORT).show();
                            // Explain to the user that the feature is unavailable because the
                            // feature requires a permission that the user has denied. At the
                            // same time, respect the user's decision. Don't link to system
                            // settings in an effort to convince the user to change their
                            // decision.
                        }
                    }
                });


    }

    /**
     * Fallback save. The drawing cache holds what the view draws (fit-centered at view size), not
     * the drawable's own bitmap. The file name is the current time in milliseconds plus a fixed
     * suffix.
     */
    private void saveImage2(){
        if(image.getDrawable() != null){
            image.buildDrawingCache();
            Bitmap bm = image.getDrawingCache();
            SaveAndShare2.save(getActivity(),bm,System.currentTimeMillis() +"_anime_witcher","تم الحفظ",null);
            // FieldValue.increment is applied by the server, so concurrent saves from many clients
            // all count.
            FirebaseFirestore.getInstance().document(wallpaperDocRef).update("save_count", FieldValue.increment(1));
        }else{
            // A null drawable means Glide has not finished loading, so the user is asked to wait.
            Toast.makeText(getContext(),"الرجاء الانتظار حتي يتم تحميل الصورة" , Toast.LENGTH_SHORT).show();
        }

    }

    private void saveImage(){
        if(image.getDrawable() != null){
            // Takes the decoded bitmap behind the drawable rather than the view-sized rendering.
            bitmapImage = ((BitmapDrawable) image.getDrawable()).getBitmap();
            saveImage.saveImage(true, bitmapImage);
            // The counter update is sent right after the save call, before the listener reports
            // success or failure.
            FirebaseFirestore.getInstance().document(wallpaperDocRef).update("save_count", FieldValue.increment(1));
        }else{
            Toast.makeText(getContext(),"الرجاء الانتظار حتي يتم تحميل الصورة" , Toast.LENGTH_SHORT).show();
        }

    }

    private void checkAppPermissions() {

        // If the permission is missing, the request goes through the launcher and its callback
        // resumes the save. Otherwise saveImage runs at once.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionResult.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            saveImage();
        }

    }
}
