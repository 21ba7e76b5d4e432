/*
 * Lets the user edit a profile (name, bio, country, birth year, profile picture and cover picture)
 * loaded from a UserModel passed in the intent. Tapping either image opens a gallery chooser; the
 * picked image goes through a cropper, and the cropped local URI is kept until save. Saving
 * validates the fields, shows a blocking dialog, then runs a callback chain: profile upload to
 * Firebase Storage, then cover upload, then one Firestore update of the user document. Each upload
 * step adds its download URL to the same map. On success the new name and picture URL are cached
 * in shared preferences and the activity finishes with RESULT_OK.
 */
package com.dravinor.witcher.activites.user;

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

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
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
    /**
     * Request codes for the two gallery pickers; onActivityResult uses them to choose the square
     * profile crop or the wide cover crop.
     */
    private static final int GALLERY_REQ_1 = 1;
    private static final int GALLERY_REQ_2 = 2;
    /**
     * The cropper reports back under its own library request code, so crop results for both images
     * arrive here and are told apart by imageEditType.
     */
    private static final int CROP_REQ = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;

    private MaterialButton saveDataBtn;
    private CircleImageView userImage;
    private ImageView coverImage;
    private TextInputEditText userNameEdit,birthEdit, bioEdit, countryEdit;
    private UserModel userModel;
    /**
     * Local URIs of cropped images that are not yet uploaded; null means that image was not
     * changed, and saveData only uploads the non-null ones.
     */
    private Uri newUserImageUri = null,newCoverImageUri = null;
    /**
     * Either "profile_image" or "profile_cover", set just before the gallery opens and read when
     * the crop result arrives, so it must survive activity recreation (see onSaveInstanceState).
     */
    private String imageEditType = null;
    /**
     * Replaced by each save; every failure path and the success path dismiss it through this
     * field.
     */
    private Dialog uploadDialog;


    /**
     * Binds views, fills them from the intent's UserModel if present, and wires the image pickers
     * and save button. Without the extra the fields stay empty and the name-change lock is never
     * checked.
     */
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

        // Both showUserData and loadLastNameChangeDate dereference userModel, so they run only
        // when the extra exists.
        if(getIntent().getParcelableExtra("user_model") != null){
            userModel = getIntent().getParcelableExtra("user_model");
            showUserData();
            loadLastNameChangeDate();
        }
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEditType = "profile_image";
                // The chooser wraps the plain gallery intent; the result comes back to
                // onActivityResult with GALLERY_REQ_1.
                startActivityForResult(Intent.createChooser(EditUserInfoActivity.getGalleryIntent(), "قم باختيار صورة شخصية"), GALLERY_REQ_1);
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEditType = "profile_cover";
                startActivityForResult(Intent.createChooser(EditUserInfoActivity.getGalleryIntent(), "قم باختيار صورة"), GALLERY_REQ_2);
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
                // Strips any dot typed into the birth year so a numeric keyboard's decimal point
                // cannot reach Integer.parseInt; for example "19.90" becomes "1990". The setText
                // call fires this watcher again, but the second pass finds no dot and stops.
                if(s.toString().contains(".")){
                    birthEdit.setText(s.toString().replace(".", ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Greys the button and makes it ignore taps; enableSaveBtn restores the accent colour and
     * clickability.
     */
    private void disableSaveBtn() {
        saveDataBtn.setTextColor(getResources().getColor(R.color.grey));
        saveDataBtn.setStrokeColor(ColorStateList.
                valueOf(getResources().getColor(R.color.grey)));
        saveDataBtn.setClickable(false);
    }

    private void enableSaveBtn() {
        saveDataBtn.setTextColor(getResources().getColor(R.color.colorAccent));
        saveDataBtn.setStrokeColor(ColorStateList.
                valueOf(getResources().getColor(R.color.colorAccent)));
        saveDataBtn.setClickable(true);
    }

    /**
     * Validates the form, then starts the upload chain. Checks run in order and the first failure
     * shows a toast and returns before the dialog appears, so nothing is written.
     */
    private void saveData() {
        if(StaticMethods.checkConnection(this)) {
            // An empty birth year is allowed and later deletes the stored field. Otherwise it must
            // parse as an integer in 1970..2020: "1969" and "2021" fail the range test, and "abc"
            // throws and reaches the catch, which shows the same toast.
            if(birthEdit.getText().toString().trim().length() > 0){
                int year = 0;
                try {
                    year = Integer.parseInt(birthEdit.getText().toString().trim());
                    if(year < 1970 || year > 2020){
                        Toast.makeText(this, "سنة الميلاد يجب ان تكون بين 1970 الي 2020",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e){
                    Toast.makeText(this, "سنة الميلاد يجب ان تكون بين 1970 الي 2020",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

            }
            // Name length is measured before trimming, so "Ali" (3) is rejected and 5 to 25
            // characters pass; 26 is rejected by the next check.
            if(userNameEdit.getText().toString().length() < 5){
                Toast.makeText(this, "الاسم يجب أن يكون أكبر من 5 أحرف", Toast.LENGTH_SHORT).show();
                return;
            }
            if(userNameEdit.getText().toString().length() > 25){
                Toast.makeText(this, "الاسم يجب أن يكون أقل من 25 أحرف", Toast.LENGTH_SHORT).show();
                return;
            }
            if(bioEdit.getText().toString().length() > 200){
                Toast.makeText(this, "النبذة التعريفية يجب أن تكون أقل من 200 حرف",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if(countryEdit.getText().toString().length() > 30){
                Toast.makeText(this, "البلد يجب أن يكون أقل من 30 حرف", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog cannot be cancelled and is dismissed when the update succeeds or any
            // step fails. It blocks a second save while uploads run.
            showUploadingDialog();
            Map<String, Object> map = new HashMap<>();
            String user_name = userNameEdit.getText().toString().trim();
            String bio = bioEdit.getText().toString().trim();
            String country = countryEdit.getText().toString().trim();
            String birthDate = birthEdit.getText().toString().trim();

            map.put("user_name", user_name);
            // Blank optional fields map to FieldValue.delete(), which removes the field from the
            // Firestore document in the update, instead of storing an empty string.
            if(!bio.equals("")) map.put("bio", bio);
            else map.put("bio", FieldValue.delete());
            if(!country.equals("")) map.put("country", country);
            else map.put("country", FieldValue.delete());
            if(!birthDate.equals("")) map.put("birth_date", birthDate);
            else map.put("birth_date", FieldValue.delete());

            // Picks the first step of the chain: profile upload (which itself goes on to the cover
            // upload if needed), else cover upload, else a direct document update.
            if(newUserImageUri != null) uploadImageToStorage(map);
            else if(newCoverImageUri != null) uploadImageToStorage2(map);
            else uploadData(map);

        } else {
            Toast.makeText(this, "لا يوجد اتصال بالانترنت!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Final step of every save path. Firestore update() only changes the listed fields and fails
     * if the user document does not exist. The document id comes from shared preferences, not from
     * userModel.
     */
    private void uploadData(final Map<String, Object> map) {
        FirebaseFirestore.getInstance().collection("users")
                .document(SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id))
                .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Map<String, Object> userDataMap = new HashMap<>();
                    // When the name differs from the one loaded at start, records the new name and
                    // a server timestamp in the user's settings/user_data_update document. This
                    // write is merged and not awaited, so the activity finishes whether or not it
                    // succeeds.
                    if(!userModel.getUser_name().equals(Objects.requireNonNull(userNameEdit.getText())
                            .toString().trim())) {
                        userDataMap.put("name", userNameEdit.getText().toString().trim());
                        userDataMap.put("date", FieldValue.serverTimestamp());
                        FirebaseFirestore.getInstance().collection("users")
                                .document(SharedPrefHelper.getStringData(EditUserInfoActivity.this, SharedPrefHelper.user_doc_id))
                                .collection("settings").document("user_data_update")
                                .set(userDataMap, SetOptions.merge());
                    }

                    // pic_uri is only in the map when a new profile image was uploaded, so the
                    // cached picture URL changes only then; the cover URL is not cached.
                    if(map.get("pic_uri") != null)
                        SharedPrefHelper.saveStringData(EditUserInfoActivity.this,
                                SharedPrefHelper.pic_uri, map.get("pic_uri").toString());

                    SharedPrefHelper.saveStringData(EditUserInfoActivity.this,
                            SharedPrefHelper.user_name, map.get("user_name").toString());

                    // Tells the caller the profile changed; the dialog is dismissed only while the
                    // window is still live, then the activity closes.
                    setResult(RESULT_OK);
                    if(uploadDialog != null && !EditUserInfoActivity.this.isFinishing())
                        uploadDialog.dismiss();
                    finish();
                } else {
                    // On failure the activity stays open with the user's edits and picked images
                    // intact, so pressing save again retries the whole chain from the first
                    // upload.
                    if(uploadDialog != null && !EditUserInfoActivity.this.isFinishing())
                        uploadDialog.dismiss();
                    Toast.makeText(EditUserInfoActivity.this, "حدث خطأ، حاول مرة أخرى!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uploads the cropped profile image and turns the upload into a download-URL task. Appending
     * System.currentTimeMillis() gives each upload a new object name, for example
     * users_ver2/<docId>/profile_image_1700000000000.jpg, so an older file is not overwritten.
     */
    private void uploadImageToStorage(final Map<String, Object> map) {
        final StorageReference storageReference = FirebaseStorage.getInstance().
                getReference().child("users_ver2/" + userModel.getDocId() + "/" + "profile_image_" + System.currentTimeMillis() + ".jpg");
        UploadTask uploadTask = storageReference.putFile(newUserImageUri);
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing the upload error makes the chained task fail, so the completion
                // listener below handles upload and URL failures in one else branch.
                if (!task.isSuccessful()) {
                    throw Objects.requireNonNull(task.getException());
                }
                return storageReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    map.put("pic_uri", task.getResult().toString());
                    // Continues to the cover upload when a cover was also picked, so both URLs end
                    // up in the same map before the single document update.
                    if(newCoverImageUri != null)
                        uploadImageToStorage2(map);
                    else uploadData(map);
                } else {
                    if(uploadDialog != null && !EditUserInfoActivity.this.isFinishing())
                        uploadDialog.dismiss();
                    Toast.makeText(EditUserInfoActivity.this, "حدث خطأ، حاول مرة أخرى!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same pattern as uploadImageToStorage for the cover image, storing cover_image_<millis>.jpg
     * and adding cover_uri to the map. It always finishes by calling uploadData.
     */
    private void uploadImageToStorage2(final Map<String, Object> map) {
        final StorageReference storageReference = FirebaseStorage.getInstance().
                getReference().child("users_ver2/" + userModel.getDocId() + "/" + "cover_image_" + System.currentTimeMillis() + ".jpg");
        UploadTask uploadTask = storageReference.putFile(newCoverImageUri);
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw Objects.requireNonNull(task.getException());
                }
                return storageReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    map.put("cover_uri", task.getResult().toString());
                    uploadData(map);
                } else {
                    if(uploadDialog != null && !EditUserInfoActivity.this.isFinishing())
                        uploadDialog.dismiss();
                    Toast.makeText(EditUserInfoActivity.this, "حدث خطأ، حاول مرة أخرى!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery results with request code 1 go to the 1:1 oval cropper; cancelled picks return
        // without RESULT_OK and are ignored.
        if (requestCode == GALLERY_REQ_1 && resultCode == RESULT_OK && data.getData() != null) {
            try {
                openCropActivity(data.getData());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == GALLERY_REQ_2 && resultCode == RESULT_OK && data.getData() != null) {
            try {
                openCropActivity2(data.getData());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The crop result goes into whichever slot imageEditType names; any other value than
        // "profile_image" is treated as the cover.
        if (requestCode == CROP_REQ) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (result != null && imageEditType != null) {
                    if(imageEditType.equals("profile_image")) {
                        newUserImageUri = result.getUri();
                        // Previews the local cropped file in place so the user sees the change
                        // before it is uploaded.
                        Glide.with(this).setDefaultRequestOptions(new RequestOptions()
                                .placeholder(R.drawable.profile_icon)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter())
                                .load(newUserImageUri).into(userImage);
                    } else {
                        newCoverImageUri = result.getUri();
                        Glide.with(this).setDefaultRequestOptions(new RequestOptions()
                                .placeholder(R.drawable.image_gradient2)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter())
                                .load(newCoverImageUri).into(coverImage);
                    }
                } else {
                    // A successful result code with no data clears both pending images, which also
                    // drops an earlier pick of the other image.
                    newCoverImageUri = null;
                    newUserImageUri = null;
                    Toast.makeText(this, "حدث خطأ في اضافة الصورة!", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.e("cropped Image", result.getError().getMessage());
            }
        }
    }

    /**
     * Profile crop: square 1:1 oval frame, JPEG at quality 25.
     */
    private void openCropActivity(Uri uri) {
        CropImage.activity(uri)
                .setOutputCompressQuality(25)
                .setAllowRotation(true)
                .setAspectRatio(1,1)
                .setCropMenuCropButtonTitle("موافق")
                .setCropShape(CropImageView.CropShape.OVAL)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .start(this);
    }

    /**
     * Cover crop: rectangular 7:4 frame, JPEG at quality 50, matching a wide banner.
     */
    private void openCropActivity2(Uri uri) {
        CropImage.activity(uri)
                .setOutputCompressQuality(50)
                .setAllowRotation(true)
                .setAspectRatio(7,4)
                .setCropMenuCropButtonTitle("موافق")
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .start(this);
    }

    public static Intent getGalleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

    /**
     * Glide shows the placeholder while loading and for a null picture URL; a missing cover gets a
     * fixed drawable. Null bio, country or birth date leave their fields empty, which on save
     * deletes them again.
     */
    private void showUserData() {
        Glide.with(this).setDefaultRequestOptions(new RequestOptions()
                .placeholder(R.drawable.profile_icon)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .fitCenter()).load(userModel.getPic_uri()).into(userImage);
        if(userModel.getCover_uri() != null)
            Glide.with(this).setDefaultRequestOptions(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()).load(userModel.getCover_uri()).into(coverImage);
        else coverImage.setImageResource(R.drawable.profile_cover);
        userNameEdit.setText(userModel.getUser_name());
        if(userModel.getBio() != null)
            bioEdit.setText(userModel.getBio());
        if(userModel.getCountry() != null)
            countryEdit.setText(userModel.getCountry());
        if(userModel.getBirth_date() != null)
            birthEdit.setText(userModel.getBirth_date());

    }

    /**
     * The navigation icon just closes the screen without saving or setting a result.
     */
    private void initToolbar(){
        final MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("تعديل البيانات الشخصية");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

  /**
   * Keeps which image is being edited across recreation while the external picker or cropper is in
   * front; without it a returning crop result would be treated as a cover.
   */
  @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("image_edit_type",imageEditType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        imageEditType = savedInstanceState.getString("image_edit_type");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Built fresh for each save; setCancelable(false) stops back presses from closing it.
     */
    private void showUploadingDialog(){
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    // The user name may only be changed once every 30 days.
    private void loadLastNameChangeDate() {
        // Reads the user document by userModel's id. A missing or null timestamp allows the
        // change. A failed read changes nothing. Otherwise the elapsed time is compared with 30
        // days (2,592,000,000 ms).
        FirebaseFirestore.getInstance().collection("users")
                .document(userModel.getDocId())
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        DocumentSnapshot document = task.getResult();
                        if (!document.contains("last_name_change_date")) {
                            enableNameChange();
                            return;
                        }
                        Timestamp lastChange = document.getTimestamp("last_name_change_date");
                        if (lastChange == null) {
                            enableNameChange();
                        } else {
                            long lastChangeMillis = lastChange.toDate().getTime();
                            long currentMillis = System.currentTimeMillis();
                            long thirtyDaysMillis = 30L * 24 * 60 * 60 * 1000;
                            if (currentMillis - lastChangeMillis >= thirtyDaysMillis) {
                                enableNameChange();
                            } else {
                                // Remaining days round up. For example, a change 10.5 days ago
                                // leaves 19.5 days, and Math.ceil gives 20, so the toast never
                                // reports 0 while the field is still locked.
                                long remainingMillis = thirtyDaysMillis - (currentMillis - lastChangeMillis);
                                long remainingDays = (long) Math.ceil(remainingMillis / (double) (1000 * 60 * 60 * 24));
                                disableNameChange(remainingDays);
                            }
                        }
                    }
                });
    }

    private void enableNameChange() {
        userNameEdit.setEnabled(true);
    }

    /**
     * Locks only the name field; the other fields stay editable, and the toast tells the user how
     * many days remain.
     */
    private void disableNameChange(long remainingDays) {
        userNameEdit.setEnabled(false);
        Toast.makeText(this, "يمكنك تغيير الاسم بعد " + remainingDays + " يوم", Toast.LENGTH_LONG).show();

    }

}
