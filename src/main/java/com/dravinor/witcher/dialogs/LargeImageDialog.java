/*
 * Full-screen dialog that shows one image from a URI in a TouchImageView, which allows zooming.
 * The static show method packs the URI into the fragment arguments and shows the dialog.
 * onCreateView then inflates the layout, onViewCreated wires dismissal on taps and loads the image
 * with Glide, and onStart stretches the window to fill the screen over a translucent background.
 * Passing the URI through arguments rather than a field lets it survive the fragment being
 * recreated.
 */
package com.dravinor.witcher.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dravinor.witcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ortiz.touchview.TouchImageView;

import java.util.Objects;

public class LargeImageDialog extends DialogFragment {

    public static final String TAG = LargeImageDialog.class.getSimpleName();

    public LargeImageDialog() {
    }

    /**
     * The key "image_uri" must match the one read back in onViewCreated, and the instance returned
     * is already showing.
     */
    public static LargeImageDialog show(AppCompatActivity activity, String imageUri) {
        LargeImageDialog largeImageDialog = new LargeImageDialog();

        Bundle bundle = new Bundle();
        bundle.putString("image_uri", imageUri);

        largeImageDialog.setArguments(bundle);

        largeImageDialog.show(activity.getSupportFragmentManager(), TAG);

        return largeImageDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.black_transparent)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.large_image_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TouchImageView imageView = view.findViewById(R.id.full_size_image);

        // Tapping either the background layout or the image itself closes the dialog.
        RelativeLayout layout = view.findViewById(R.id.layout1);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Loading is skipped when the fragment has no arguments or no context.
        // DiskCacheStrategy.ALL caches both the source and the transformed image, and fitCenter
        // scales the image to fit inside the view without cropping.
        if (getArguments() != null && getContext() != null) {
            String imageUri = getArguments().getString("image_uri");
            Glide.with(this)
                    .setDefaultRequestOptions(new RequestOptions()
                            .placeholder(R.drawable.color_transparent_background)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter())
                    .load(imageUri)
                    .into(imageView);
        }
    }
}
