/*
 * Shows one user's profile: picture, cover, name, bio, watch statistics and a horizontal list of
 * up to ten most recently added favourite anime. onCreate uses the "view_type" extra to pick whose
 * document to load and which owner-only controls to show, then starts loadUserData. That call
 * renders the profile through showUserData and, when favourites may be shown, runs the chain
 * loadFavAnime, loadAnimeData, addObjectToItems and showResults, which fills the items list the
 * adapter reads. Returning from the edit screen clears that shared state and reloads it, and the
 * popup menu's log-out path wipes local data and restarts at the home screen in a fresh task.
 */
package com.example.animewitcher.activites.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.HomeActivity;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.activites.FavAnimeActivity;
import com.example.animewitcher.activites.ViewImageActivity;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class UserProfileActivity extends AppCompatActivity {
    private CircleImageView profileImage;
    private ImageView coverImage;
    /**
     * The three totalTime views show the stored total time split into months, days and hours by
     * getMonths, getDays and getHours.
     */
    private TextView userName,moreAnimeText,notifyText,bio,episodesCounter,moviesCounter,totalTimeMonth,totalTimeDay,
            totalTimeHour
            ,notifCounter;
    private ImageView backIcon,moreIcon;
    /**
     * Filled by loadFavAnime with ids that have the "anime_list/" prefix removed and read by
     * loadAnimeData; cleared before a reload so entries are not appended twice.
     */
    private List<String> animeIds = new ArrayList<>(); // for specific user
    /**
     * The same list instance backs the adapter, so it is only ever mutated in place and followed
     * by notifyDataSetChanged.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private AnimeListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Progress indicator shown by showLoading and hidden once favourites arrive, turn out empty,
     * are hidden from visitors, or fail to load.
     */
    private ProgressBar lottieAnimationView;
    /**
     * userId is the document id under "users/" whose profile is shown; viewType holds the
     * "view_type" extra, either "visitor" or "same_user".
     */
    private String userId,viewType;
    /**
     * Stays null until the user document has loaded; the image click handlers check it before
     * opening a viewer.
     */
    private UserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        profileImage = findViewById(R.id.profile_image);
        coverImage = findViewById(R.id.cover_image);
        userName = findViewById(R.id.user_name_text);
        moreAnimeText = findViewById(R.id.more_anime_text);
        bio = findViewById(R.id.user_bio);
        episodesCounter = findViewById(R.id.episodes_text_counter);
        moviesCounter = findViewById(R.id.movies_text_counter);
        backIcon = findViewById(R.id.back_icon);
        notifyText = findViewById(R.id.notify_text);
        moreIcon = findViewById(R.id.profile_more_icon);
        totalTimeMonth = findViewById(R.id.total_time_month);
        totalTimeDay = findViewById(R.id.total_time_day);
        totalTimeHour = findViewById(R.id.total_time_hour);
        notifCounter = findViewById(R.id.notif_counter);
        viewType = getIntent().getStringExtra("view_type");
        // A visitor gets the target id from the intent and loses the menu and notification
        // counter; the owner's id comes from shared preferences instead.
        if(viewType.equals("visitor")){
            moreIcon.setVisibility(View.GONE);
            notifCounter.setVisibility(View.GONE);
            userId = getIntent().getStringExtra("user_id"); // target user id
        }else if(viewType.equals("same_user")){
            userId = SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id); // target user id
            // Puts the cached user name on screen before the network result arrives, so the owner
            // sees a name immediately.
            setLocalData();
        }

        recyclerView = findViewById(R.id.user_profile_recycler1);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        adapter = new AnimeListAdapter(this,items);
        layoutManager = new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // The spinner is shown before the request starts, so it stays visible until one of the
        // result paths hides it.
        showLoading();
        loadUserData(userId);
        // Positions index items directly, which works because the adapter was built on that same
        // list.
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(UserProfileActivity.this
                        , AnimeDetailsActivity.class);
                intent.putExtra("name",items.get(position).getName());
                intent.putExtra("doc_ref",items.get(position).getDocRef());
                startActivity(intent);
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initMoreMenu(v);
            }
        });
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        moreAnimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAllUserFavAnime();
            }
        });
        // Opens the full-size profile picture; before userModel has loaded, a short toast is shown
        // instead.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(userModel != null) {
                    Intent intent = new Intent(UserProfileActivity.this
                            , ViewImageActivity.class);
                    intent.putExtra("image_uri", userModel.getPic_uri());
                    startActivity(intent);
                }else{
                    Toast.makeText(UserProfileActivity.this
                            ,"برجاء الانتظار قليلا حتي يتم تحميل البيانات",Toast.LENGTH_SHORT).show();
                }
            }
        });
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cover opens only when a cover URI exists; if the model has loaded but has no
                // cover, a tap does nothing.
                if(userModel != null && userModel.getCover_uri() != null) {
                    Intent intent = new Intent(UserProfileActivity.this
                            , ViewImageActivity.class);
                    intent.putExtra("image_uri", userModel.getCover_uri());
                    startActivity(intent);
                }
                else if (userModel == null){
                    Toast.makeText(UserProfileActivity.this
                            ,"برجاء الانتظار قليلا حتي يتم تحميل البيانات",Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Converts one anime document to an AnimeModel, attaches a doc ref built from the document id,
     * and appends it to items. Any exception during conversion is caught, so a document that
     * cannot be mapped is simply skipped and the others still load.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot){
        try {
            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
            if(animeModel != null) {
                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));
                // The tag filter applies only when the hide-ecchi preference is on; returning
                // early skips the add, so a filtered anime never reaches the list.
                if(userId != null && SharedPrefHelper.getBooleanData(this,SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                    if(animeModel.getTags() != null) {
                        for (int i = 0; i < animeModel.getTags().size(); i++) {
                            if (animeModel.getTags().get(i).equals("ايتشي")) {
                                return;
                            }
                        }
                    }
                }
                items.add(animeModel);

            }
        }catch (Exception e){

        }
    }
    // user profile update
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the edit screen started from initMoreMenu; clearing ids and items
        // first prevents the reload from appending duplicates to the old list.
        if(resultCode == RESULT_OK && requestCode == 1){ // edit profile
            animeIds.clear();
            items.clear();
            adapter.notifyDataSetChanged();
            // Reloads by the stored own id, since only the owner can reach the edit screen.
            loadUserData(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id));
        } if(resultCode == RESULT_OK && requestCode == 2){
        // hide the notifications counter
            notifCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the full bio, then, if it wraps past four lines, cuts it to four lines and makes the
     * view a tap toggle between collapsed and expanded text.
     */
    private void checkTextToEllipsize(String mainText) {
        bio.setText(mainText);
        if(bio.getLineCount() > 4) {
            ellipsizeText(mainText);
            bio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The tag records the state: "more" means collapsed, so a tap expands to the full
                // text with unlimited lines and sets "less"; any other tag collapses again through
                // ellipsizeText, which restores "more".
                if(bio.getTag().equals("more")){
                    bio.setMaxLines(Integer.MAX_VALUE);
                    bio.setText(mainText);
                    bio.setTag("less");
                    return;
                }
                else {
                    ellipsizeText(mainText);
                    return;
                }
                }
            });
        }
    }

    /**
     * Rebuilds the first four displayed lines of mainText from the current layout, then trims the
     * tail and adds "..." so the collapsed text fits.
     */
    private void ellipsizeText(String mainText) {
        String ellipsizedString = "";
        String remainingText = "";
        int indexOfEnd=0;
        for(int x=0;x < 4;x++)
        {
             // getLineEnd gives each line's end offset in the current layout, and the slice since
             // the previous end is appended. For lines ending at 30, 62, 95 and 120, the slices
             // are 0–30, 30–62, 62–95 and 95–120, which gives the first 120 characters. The layout
             // must have at least four lines, which the line-count check in checkTextToEllipsize
             // ensures on the first call.
             indexOfEnd = bio.getLayout().getLineEnd(x);
            ellipsizedString += mainText.substring(remainingText.length(),indexOfEnd);
            remainingText = ellipsizedString;
        }

        // Drops the last eight characters (five plus the length of "...") and appends "...", so
        // 120 characters become 112 plus 3, which is 115. Math.max keeps the cut at zero when the
        // text is shorter than eight characters.
        ellipsizedString = ellipsizedString.substring(0,Math.max(0,ellipsizedString.length()-5-"...".length())) + "...";
        bio.setText(ellipsizedString);
        bio.setTag("more");
    }

    /**
     * Fetches the users/{id} document and stores the mapped model in the shared userModel field;
     * if the document does not exist the mapping is null and processing stops, and a failed
     * request shows a toast.
     */
    private void loadUserData(String userId){
        // get user data
            FirebaseFirestore.getInstance().document("users/"+userId).get()
            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if(task.isSuccessful()){
                         userModel = task.getResult().toObject(UserModel.class);
                      if(userModel == null)
                          return;
                      // The profile is rendered before the favourites decision, so name, images
                      // and statistics appear even when the favourites are hidden.
                      showUserData();
                      // the favourites are hidden from visitors unless the user allows them
                        if(!userModel.getSettings().isShow_fav_to_users() && !viewType.equals("same_user")){
                            notifyText.setText("هذا العضو لا يسمح بعرض المفضلة");
                            notifyText.setVisibility(View.VISIBLE);
                            lottieAnimationView.setVisibility(View.GONE);
                        }
                      else{ // else if user have permission of fav list or it is the same user we will load the fav list
                          loadFavAnime();
                      }
                    }
                    else {
                        Toast.makeText(UserProfileActivity.this,"خطأ في تحميل البيانات",Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    /**
     * Reads the user's favourites collection newest first by "date", capped at 10 documents. An
     * empty result shows notifyText with its layout text and hides the spinner; otherwise the ids
     * are collected and resolved by loadAnimeData.
     */
    private void loadFavAnime(){
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                .orderBy("date", Query.Direction.DESCENDING).limit(10)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()){
                    if(task.getResult() != null) {
                        if (task.getResult().size() == 0) {
                            notifyText.setVisibility(View.VISIBLE);
                            lottieAnimationView.setVisibility(View.GONE);
                        } else {
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                // The stored value is a path of the form "anime_list/<id>";
                                // removing the prefix leaves the bare id that loadAnimeData
                                // matches against document ids.
                                animeIds.add(documentSnapshot.getString("anime_doc_id").replace("anime_list/", ""));
                            }
                            loadAnimeData();
                        }

                    }
                }else{
                    // On a failed query the message is logged and notifyText is switched to the
                    // error text.
                    if(task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    notifyText.setText("خطأ في تحميل البيانات");
                    notifyText.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    /**
     * Starts one query per favourite id, matching the document id in the main collection, and
     * combines them with Tasks.whenAllSuccess. Its results list follows the order of the tasks, so
     * items keep the newest-first order of the favourites query.
     */
    private void loadAnimeData(){
        List<Task<QuerySnapshot>> docs = new ArrayList<>();
        for(int i=0;i<animeIds.size();i++){
            docs.add(FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo(FieldPath.documentId(),animeIds.get(i)).get())
            ;
        }
        Task<List<QuerySnapshot>> allTasks = Tasks.whenAllSuccess(docs.toArray(new Task[0]));
       if(allTasks != null){
           // Fires only if every query succeeded; if any one fails, the failure listener shows an
           // error. An id with no matching anime yields an empty snapshot and adds nothing.
           allTasks.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
               @Override
               public void onSuccess(List<QuerySnapshot> querySnapshots) {
                   if(querySnapshots.size() > 0){
                       for(int i=0;i< querySnapshots.size();i++){
                           for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                               addObjectToItems(documentSnapshot);
                           }
                       }
                       // Runs once, after every returned document has passed through
                       // addObjectToItems, so the adapter is refreshed a single time.
                       showResults();
                   }
               }
           }).addOnFailureListener(new OnFailureListener() {
               @Override
               public void onFailure(@NonNull Exception e) {
                   StaticMethods.printError(e.getMessage());
                   notifyText.setText("خطأ في تحميل البيانات");
                   notifyText.setVisibility(View.VISIBLE);
                   lottieAnimationView.setVisibility(View.GONE);
               }
           });
       }
    }




    private void showUserData(){
        try {
            // The profile picture uses a placeholder icon while loading, and both images are
            // cached on disk for original and transformed data.
            if (userModel.getPic_uri() != null)
                Glide.with(this)
                        .setDefaultRequestOptions(new RequestOptions()
                                .placeholder(R.drawable.profile_icon)
                                .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                        .load(userModel.getPic_uri()).into(profileImage);
            if (userModel.getCover_uri() != null) {
                Glide.with(this)
                        .setDefaultRequestOptions(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                        .load(userModel.getCover_uri()).into(coverImage);
            } else
                coverImage.setImageResource(R.drawable.profile_cover);

            userName.setText(userModel.getUser_name());
            if (userModel.getBio() != null) {
                checkTextToEllipsize(userModel.getBio());
                bio.setVisibility(View.VISIBLE);
            } else bio.setVisibility(View.GONE);
            // The getters treat total_time as minutes. For 50000, months are 50000 / 43200 = 1
            // ("01"), days are 34 - 30 = 4 ("04") and hours are 833 % 24 = 17 ("17").
            totalTimeHour.setText(getHours(userModel.getStatistics().getTotal_time()));
            totalTimeDay.setText(getDays(userModel.getStatistics().getTotal_time()));
            totalTimeMonth.setText(getMonths(userModel.getStatistics().getTotal_time()));
            String episodesViews = String.valueOf(userModel.getStatistics().getEpisodes_views());
            episodesCounter.setText(episodesViews);
            String moviesViews = String.valueOf(userModel.getStatistics().getMovies_views());
            moviesCounter.setText(moviesViews);
        }catch (IllegalArgumentException e){

        }
        // This check sits outside the try block, so the counter is still updated if a step above
        // threw IllegalArgumentException; a count of zero or less hides it.
        if(userModel.getStatistics().getNot_seen_notif() > 0)
            notifCounter.setText(String.valueOf(userModel.getStatistics().getNot_seen_notif()));
        else notifCounter.setVisibility(View.GONE);
    }
    private void setLocalData(){
       // Only a non-null cached name replaces the layout's default text.
       if(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_name) != null)
          userName.setText(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_name));
    }
    private void showResults(){
        // The "more" link appears only when exactly 10 items survived, the query limit; anime
        // dropped by the filter or missing from the main collection lower the count and keep the
        // link hidden.
        if(items.size() == 10) moreAnimeText.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the list while loading so an empty or stale list is not shown under the spinner.
     */
    private void showLoading(){
        lottieAnimationView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
    private void openAllUserFavAnime(){
        Intent intent = new Intent(this, FavAnimeActivity.class);
        // The receiving screen reads the id under the key "userId", unlike the "user_id" key this
        // screen reads.
        intent.putExtra("userId",userId);
        startActivity(intent);
    }
    /**
     * Converts minutes into whole 30-day months (43200 minutes each), zero-padded to two digits;
     * 100000 minutes gives 2, returned as "02".
     */
    public String getMonths(int time) {
        int months = time / (30 * 24 * 60);
        if(months < 10)
            return "0" + months;

        return String.valueOf(months);
    }

    /**
     * Whole days, minus full months once there are 30 or more, which is the same as days modulo
     * 30; getMonths's padded string parses back to the same count. 50000 minutes gives 34 days,
     * less 30, returned as "04".
     */
    public String getDays(int time) {
        int days = time / (24 * 60);
        if(days >= 30) {
            days -= Integer.parseInt(getMonths(time))*30;
        }

        if(days < 10)
            return "0" + days;
        return String.valueOf(days);
    }

    /**
     * Hours left over within the current day, zero-padded; 90 minutes gives 1 hour, returned as
     * "01".
     */
    public String getHours(int time) {
        int hours = (time / 60) % 24;
        if(hours < 10)
            return "0" + hours;

        return String.valueOf(hours);
    }


    /**
     * Edit sends the current userModel with request code 1, which onActivityResult handles on
     * return; log out opens a confirmation dialog. The listener returns true only for the edit
     * item.
     */
    private void initMoreMenu(View view) {
        PopupMenu popup = new PopupMenu(UserProfileActivity.this, view);
        popup.inflate(R.menu.profile_more_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.profile_menu_edit_account){
                    Intent intent = new Intent(UserProfileActivity.this
                            , EditUserInfoActivity.class);
                    intent.putExtra("user_model",userModel);
                    startActivityForResult(intent,1);
                    return true;
                }else if(item.getItemId() == R.id.profile_menu_log_out){
                    openSignOutDialog();
                }
                return false;
            }
        });
    }
    /**
     * Builds a title-less dialog from a custom layout; confirming dismisses it, deletes local
     * favourites and signs out, while cancel, back or a tap outside only dismiss it.
     */
    private void openSignOutDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertText = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                eraseLocalData();
                signOut();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        alertHeader.setText("تسجيل الخروج");
        alertText.setText("هل انت متأكد من تسجيل الخروج؟");
        confirmText.setText("نعم");
        dialog.setCancelable(true);
        dialog.show();
    }
    /**
     * The user document id is read from preferences before deleteUserDataFromPref clears them, so
     * this order is required. The status update is started but not awaited, then the Firebase
     * session ends and HomeActivity opens with NEW_TASK and CLEAR_TASK, which drops this screen
     * from the back stack.
     */
    private void signOut(){
        FirebaseFirestore.getInstance().collection("users")
                .document(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id))
                .update("status","sign_out");
                FirebaseAuth.getInstance().signOut();

                SharedPrefHelper.deleteUserDataFromPref(UserProfileActivity.this);
                Intent signOutIntent= new Intent(UserProfileActivity.this, HomeActivity.class);
                signOutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(signOutIntent);

    }
    private void eraseLocalData(){
        // Removes every locally stored FavAnime row from the LitePal database, so the next account
        // starts with no local favourites.
        LitePal.deleteAll(FavAnime.class);
    }
}
