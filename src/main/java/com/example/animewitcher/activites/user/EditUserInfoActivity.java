/*
 * Lets a user edit their profile: it shows the UserModel passed in the launching intent, lets them
 * pick and crop a new profile or cover image from the gallery, then validates the text fields and
 * saves. Saving is an asynchronous chain. saveData builds a Firestore field map, and
 * uploadImageToStorage uploads the profile image and hands off to uploadImageToStorage2 for the
 * cover. Each upload adds its download URL to that same map before uploadData writes it to the
 * user's document. imageEditType records which image the current pick is for, so the crop result
 * lands on the right view, and it is kept across recreation through the instance-state bundle. On
 * a successful write the activity returns RESULT_OK and finishes, while a failed upload or write
 * goes through onSaveFailed.
 */
package com.example.animewitcher.activites.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class EditUserInfoActivity extends AppCompatActivity {

    private MaterialButton saveDataBtn;
    private CircleImageView userImage;
    private TextInputEditText userNameEdit,bioEdit,countryEdit,birthEdit;
    private ImageView coverImage;
    private Dialog uploadDialog;

    /**
     * Set only when the intent carries "user_model"; showUserData, uploadData and both upload
     * methods read it, so they depend on that extra having been present.
     */
    private UserModel userModel;

    /**
     * Local URIs of the cropped images chosen in this session; null means that image is unchanged.
     * saveData reads them to choose which uploads run before the document write.
     */
    private Uri newUserImageUri = null, newCoverImageUri = null;
    /**
     * Holds "profile_image" or "profile_cover", set by the image click listeners before the
     * gallery opens; the crop handler treats any value other than "profile_image" as the cover.
     */
    private String imageEditType = null;

    private void disableSaveBtn(){
        saveDataBtn.setTextColor(getResources().getColor(R.color.grey));
        saveDataBtn.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
        saveDataBtn.setClickable(false);
    }
    private void enableSaveBtn(){
        saveDataBtn.setTextColor(getResources().getColor(R.color.colorAccent));
        saveDataBtn.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        saveDataBtn.setClickable(true);
    }

    /**
     * Asks for any app that can return content of an image MIME type; onCreate wraps it in a
     * chooser and starts it with request code 1 for the profile image or 2 for the cover.
     */
    public static Intent getGalleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

    /**
     * Back navigation finishes without saving, so the caller gets no RESULT_OK.
     */
    private void initToolbar(){
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("تعديل البيانات الشخصية");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Profile crop: square 1:1 area with an oval overlay, saved as JPEG at quality 25; the crop
     * library returns its result to onActivityResult.
     */
    private void openCropActivity(Uri sourceUri) {
        CropImage.activity(sourceUri)
                .setOutputCompressQuality(25)
                .setAllowRotation(true)
                .setAspectRatio(1,1)
                .setCropMenuCropButtonTitle("موافق")
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .start(this);
    }

    /**
     * Cover crop: a 7:4 rectangle saved as JPEG at quality 50, matching the wide cover view rather
     * than the circular avatar.
     */
    private void openCropActivity2(Uri sourceUri){
        CropImage.activity(sourceUri)
                .setOutputCompressQuality(50)
                .setAllowRotation(true)
                .setAspectRatio(7,4)
                .setCropMenuCropButtonTitle("موافق")
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .start(this);
    }

    /**
     * Checks run in a fixed order (connectivity, birth year, name, bio, country), and the first
     * failure shows a toast and returns before the loading dialog opens, so nothing is uploaded or
     * written.
     */
    private void saveData(){
        if (!StaticMethods.checkConnection(this)){
            Toast.makeText(this,"لا يوجد اتصال بالانترنت!",Toast.LENGTH_SHORT).show();
            return;
        }

        // The birth year is optional; when given it must parse as an integer from 1970 to 2020
        // inclusive. For example "1969" is rejected, "2020" passes, and "19a0" throws
        // NumberFormatException, which is caught and shows the same toast.
        if (birthEdit.getText().toString().trim().length() > 0){
            try {
                if (Integer.parseInt(birthEdit.getText().toString().trim()) < 1970 || Integer.parseInt(birthEdit.getText().toString().trim()) > 2020){
                    Toast.makeText(this,"سنة الميلاد يجب ان تكون بين 1970 الي 2020",Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e){
                Toast.makeText(this,"سنة الميلاد يجب ان تكون بين 1970 الي 2020",Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Name length is measured on the raw text, so 5 to 25 characters pass; a 4-character name
        // is rejected here and a 26-character one by the next check.
        if (userNameEdit.getText().toString().length() < 5){
            Toast.makeText(this,"الاسم يجب أن يكون أكبر من 5 أحرف",Toast.LENGTH_SHORT).show();
            return;
        }

        if (userNameEdit.getText().toString().length() > 25){
            Toast.makeText(this,"الاسم يجب أن يكون أقل من 25 أحرف",Toast.LENGTH_SHORT).show();
            return;
        }

        if (bioEdit.getText().toString().length() > 200){
            Toast.makeText(this,"النبذة التعريفية يجب أن تكون أقل من 200 حرف",Toast.LENGTH_SHORT).show();
            return;
        }

        if (countryEdit.getText().toString().length() > 30){
            Toast.makeText(this,"البلد يجب أن يكون أقل من 30 حرف",Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog opens only after validation, so none of the early returns above leave a
        // dialog that needs dismissing.
        showUploadingDialog();

        // Keys are field names of the user document. Blank optional fields are sent as
        // FieldValue.delete(), so clearing a field removes it from the document instead of storing
        // an empty string.
        Map<String,Object> map = new HashMap<>();

        String userName = userNameEdit.getText().toString().trim();
        String bio = bioEdit.getText().toString().trim();
        String country = countryEdit.getText().toString().trim();
        String birthDate = birthEdit.getText().toString().trim();

        map.put("user_name",userName);
        if (!bio.equals(""))
            map.put("bio",bio);
        else
            map.put("bio", FieldValue.delete());

        if (!country.equals(""))
            map.put("country",country);
        else
            map.put("country",FieldValue.delete());

        if (!birthDate.equals(""))
            map.put("birth_date",birthDate);
        else
            map.put("birth_date",FieldValue.delete());

        // Picks the start of the upload chain. With both images chosen the path is
        // uploadImageToStorage, then uploadImageToStorage2, then uploadData; with only a cover it
        // skips the first step, and with no new images it writes at once.
        if (newUserImageUri != null)
            uploadImageToStorage(map);
        else if (newCoverImageUri != null)
            uploadImageToStorage2(map);
        else
            uploadData(map);
    }

    /**
     * The dialog is not cancelable, so the user cannot dismiss it while uploads run. It is
     * dismissed in uploadData after a successful write, or in onSaveFailed when a save step fails.
     */
    private void showUploadingDialog(){
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    /**
     * Dismissal is skipped when the activity is already finishing.
     */
    private void onSaveFailed(){
        if (uploadDialog != null && !isFinishing())
            uploadDialog.dismiss();
        Toast.makeText(this,"حدث خطأ في حفظ البيانات!",Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the views from userModel; the profile image shows a placeholder while loading, and a
     * missing cover URI falls back to the bundled cover drawable.
     */
    private void showUserData(){
        Glide.with(this)
                .setDefaultRequestOptions(
                        new RequestOptions()
                                .placeholder(R.drawable.profile_icon)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter()
                )
                .load(userModel.getPic_uri())
                .into(userImage);

        if (userModel.getCover_uri() != null)
            Glide.with(this)
                    .setDefaultRequestOptions(
                            new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .fitCenter()
                    )
                    .load(userModel.getCover_uri())
                    .into(coverImage);
        else
            coverImage.setImageResource(R.drawable.profile_cover);

        userNameEdit.setText(userModel.getUser_name());
        if (userModel.getBio() != null)
            bioEdit.setText(userModel.getBio());
        if (userModel.getCountry() != null)
            countryEdit.setText(userModel.getCountry());
        // Once a birth date exists it is shown and the field is locked, so the year can only be
        // set once here; saveData still sends the shown value back.
        if (userModel.getBirth_date() != null) {
            birthEdit.setText(userModel.getBirth_date());
            birthEdit.setEnabled(false);
        }
    }

    /**
     * Writes the map with update(), which merges the listed fields into the existing document; the
     * document id comes from the locally stored user_doc_id, not from userModel.
     */
    private void uploadData(Map<String, Object> map){
        FirebaseFirestore.getInstance().collection("users").document(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id))
                .update(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()){
                            Map<String,Object> updateData = new HashMap<>();
                            // If the trimmed name differs from the one loaded at start, a record
                            // with the new name and a server timestamp is merged into
                            // settings/user_data_update. That write is not awaited, and its
                            // outcome does not affect the result.
                            if (!userModel.getUser_name().equals(Objects.requireNonNull(userNameEdit.getText()).toString().trim())) {
                                updateData.put("name",userNameEdit.getText().toString().trim());
                                updateData.put("date", FieldValue.serverTimestamp());
                                FirebaseFirestore.getInstance().collection("users")
                                        .document(SharedPrefHelper.getStringData(EditUserInfoActivity.this,SharedPrefHelper.user_doc_id))
                                        .collection("settings").document("user_data_update")
                                        .set(updateData, SetOptions.merge());
                            }
                            // The locally cached picture URI and name are refreshed so screens
                            // that read SharedPrefHelper see the new values; "pic_uri" is only in
                            // the map when a new profile image was uploaded.
                            if (map.get("pic_uri") != null)
                                SharedPrefHelper.saveStringData(EditUserInfoActivity.this,SharedPrefHelper.pic_uri,
                                        map.get("pic_uri").toString());
                            SharedPrefHelper.saveStringData(EditUserInfoActivity.this,SharedPrefHelper.user_name,
                                    map.get("user_name").toString());
                            // The result is set before finish so the caller receives RESULT_OK and
                            // can reload the profile.
                            setResult(RESULT_OK);
                            if (uploadDialog != null && !isFinishing())
                                uploadDialog.dismiss();
                            finish();
                        } else
                            onSaveFailed();
                    }
                });
    }

    /**
     * Each upload gets a new object name built from the user's docId and the current time in
     * milliseconds, so an earlier image is not overwritten. continueWithTask rethrows an upload
     * failure, which makes the final task fail and routes to onSaveFailed; on success it asks for
     * the download URL.
     */
    private void uploadImageToStorage(Map<String, Object> map){
        final StorageReference storageReference = FirebaseStorage.getInstance().getReference()
                .child("users_ver2/"+userModel.getDocId()+"/profile_image_"+System.currentTimeMillis()+".jpg");
        storageReference.putFile(newUserImageUri).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful())
                    throw Objects.requireNonNull(task.getException());
                return storageReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // Adds the URL to the shared map, then continues with the cover upload if
                        // one is pending, or with the write.
                        map.put("pic_uri", task.getResult().toString());
                        if (newCoverImageUri != null)
                            uploadImageToStorage2(map);
                        else
                            uploadData(map);
                    }
                } else
                    onSaveFailed();
            }
        });
    }

    /**
     * Cover upload; it is always the last upload in the chain and always ends in uploadData.
     */
    private void uploadImageToStorage2(Map<String, Object> map){
        final StorageReference storageReference = FirebaseStorage.getInstance().getReference()
                .child("users_ver2/"+userModel.getDocId()+"/cover_image_"+System.currentTimeMillis()+".jpg");
        storageReference.putFile(newCoverImageUri).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful())
                    throw Objects.requireNonNull(task.getException());
                return storageReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        map.put("cover_uri", task.getResult().toString());
                        uploadData(map);
                    }
                } else
                    onSaveFailed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data.getData() != null) {
            try {
                openCropActivity(data.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 2 && resultCode == RESULT_OK && data.getData() != null) {
            try {
                openCropActivity2(data.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Result of the crop screen
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // A missing crop result or a lost imageEditType discards both pending images, so
                // saving afterwards uploads neither.
                if (result == null || imageEditType == null) {
                    newCoverImageUri = null;
                    newUserImageUri = null;
                    Toast.makeText(this, "حدث خطأ في اضافة الصورة!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the local preview changes here; the image is uploaded when the user saves.
                if (imageEditType.equals("profile_image")) {
                    newUserImageUri = result.getUri();
                    Glide.with(this)
                            .setDefaultRequestOptions(
                                    new RequestOptions()
                                            .placeholder(R.drawable.profile_icon)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .fitCenter()
                            )
                            .load(newUserImageUri)
                            .into(userImage);
                } else {
                    newCoverImageUri = result.getUri();
                    Glide.with(this)
                            .setDefaultRequestOptions(
                                    new RequestOptions()
                                            .placeholder(R.drawable.image_gradient2)
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .fitCenter()
                            )
                            .load(newCoverImageUri)
                            .into(coverImage);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged, and the pending image URIs keep their previous
                // values.
                Log.e("cropped Image", result.getError().getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);

        initToolbar();

        saveDataBtn = findViewById(R.id.save_data_btn);
        userImage = findViewById(R.id.user_image);
        userNameEdit = findViewById(R.id.edit_user_info_username);
        bioEdit = findViewById(R.id.edit_user_info_bio);
        countryEdit = findViewById(R.id.edit_user_info_country);
        birthEdit = findViewById(R.id.edit_user_info_birth_date);
        coverImage = findViewById(R.id.cover_image);

        // Without a "user_model" extra the fields stay empty and userModel stays null.
        if (getIntent().getParcelableExtra("user_model") != null){
            userModel = getIntent().getParcelableExtra("user_model");
            showUserData();
        }

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is recorded before leaving the activity because the crop result that
                // comes back carries no hint of which image it was for.
                imageEditType = "profile_image";
                startActivityForResult(Intent.createChooser(getGalleryIntent(), "قم باختيار صورة شخصية"), 1);
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEditType = "profile_cover";
                startActivityForResult(Intent.createChooser(getGalleryIntent(), "قم باختيار صورة"), 2);
            }
        });

        saveDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });

        userNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        bioEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        countryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        birthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips dots from the birth year, for example "19.90" becomes "1990". The setText
                // call runs this watcher again, but the new text has no dot, so it stops after one
                // more pass.
                if (s.toString().contains(".")){
                    birthEdit.setText(s.toString().replace(".",""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The system may recreate this activity while the gallery or crop screen is in front;
        // without restoring the type, the crop handler would see null and discard the picked
        // image.
        imageEditType = savedInstanceState.getString("image_edit_type");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending image type so onRestoreInstanceState can bring it back after
        // recreation.
        outState.putString("image_edit_type",imageEditType);
        super.onSaveInstanceState(outState);
    }
}
