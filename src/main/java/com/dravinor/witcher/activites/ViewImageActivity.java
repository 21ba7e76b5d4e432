/*
 * Shows one image, loaded with Glide from the "image_uri" string extra into a zoomable
 * TouchImageView, and lets the user save it. The back icon closes the activity. The more icon
 * opens a popup menu whose save item passes the bitmap currently shown in the view to
 * SaveAndShare2.save. Saving depends on Glide having finished, because it reads the view's
 * drawable at click time instead of keeping its own copy of the image.
 */
package com.dravinor.witcher.activites;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dravinor.witcher.R;
import com.dravinor.witcher.wallpapers.SaveAndShare2;
import com.ortiz.touchview.TouchImageView;

public class ViewImageActivity extends AppCompatActivity {
    private ImageView back;
    private TouchImageView image;
    private ImageView moreImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        image = findViewById(R.id.view_image);
        back = findViewById(R.id.back_icon);
        moreImage = findViewById(R.id.view_image_more);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initMoreMenu(view);
            }
        });

        // Without the extra nothing is loaded, so the view stays empty and any later save attempt
        // falls to the wait message below.
        if (getIntent().getStringExtra("image_uri")!=null){
            // The transparent placeholder fills the view while loading, and caching every variant
            // on disk lets a reopened image come back without refetching it.
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.color_transparent_background).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter();
            Glide.with(this).setDefaultRequestOptions(requestOptions).load(getIntent().getStringExtra("image_uri")).into(image);
        }

    }
    private void initMoreMenu(View view){
        PopupMenu popupMenu = new PopupMenu(this,view);
        popupMenu.inflate(R.menu.view_image_more_menu);
        popupMenu.show();
        // The listener is attached after show(), which still works because it is only consulted
        // when an item is tapped.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId()==R.id.view_image_menu_save){
                    popupMenu.dismiss();
                    saveImage();
                    return true;
                }
                // Returning false for any other item leaves it unhandled here.
                return false;
            }
        });
    }
    private void saveImage(){
        // A drawable that is not a loaded bitmap means nothing has loaded yet, so the user is
        // asked to wait instead of saving.
        if (image.getDrawable() instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The file name starts with the current time in milliseconds, so saves made at
            // different milliseconds get different names.
            SaveAndShare2.save(this,bitmap,System.currentTimeMillis()+"_anime_witcher" ,"تم الحفظ" ,null);
        }else {
            Toast.makeText(this,"الرجاء الانتظار حتي يتم تحميل الصورة",Toast.LENGTH_SHORT).show();
        }
    }
}
