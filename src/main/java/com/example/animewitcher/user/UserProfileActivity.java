/*
 * Shows a user's profile: name, bio, profile and cover pictures, viewing statistics and a
 * horizontal list of favourite anime. onCreate decides whose profile it is from the "view_type"
 * extra and starts two independent Firestore reads. loadUserData fills the header through
 * showUserData. loadFavAnime reads the user's favourites newest first and hands them to
 * loadAnimeData, which fetches each anime document into the list shared with the adapter. On the
 * owner's own profile a menu offers editing and sign-out, and results from the edit and
 * notifications screens reload the header or hide the unread badge.
 */
package com.example.animewitcher.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abdulhakeem.seemoretextview.SeeMoreTextView;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.HomeActivity;
import com.example.animewitcher.R;
import com.example.animewitcher.anime_details.AnimeDetailsActivity;
import com.example.animewitcher.animelist.AnimeListAdapter;
import com.example.animewitcher.animelist.AnimeModel;
import com.example.animewitcher.dialogs.ViewImageActivity;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.reviews.UserReviewsActivity;
import com.example.animewitcher.tags_search.TagSearchActivity;
import com.example.animewitcher.user.notifications.NotificationsActivity;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UserProfileActivity extends AppCompatActivity {

    // UI
    private ImageView notifImage, backIcon,moreImage,coverImage;
    private CircleImageView profileImage;
    private TextView userName,episodesCounter,moviesCounter,
            reviewsCount,totalTimeMonth,totalTimeDay,totalTimeHour,notifyText, moreAnimeText,notifCounter, moreText;
    private SeeMoreTextView bio;
    private RecyclerView recyclerView1;
    private RelativeLayout reviewLayout, commentsLayout;
    private LottieAnimationView lottieAnimationView;

    // vars
    private UserModel userModel;
    private AnimeListAdapter adapter1;
    /**
     * Backing list shared with adapter1; only loadAnimeData appends to it, and showResults tells
     * the adapter to redraw.
     */
    private List<AnimeModel> items= new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Favourite entries read by loadFavAnime in newest-first order; each holds a path to an anime
     * document that loadAnimeData resolves.
     */
    private List<FavAnimeModel> favItems= new ArrayList<>();


    /**
     * Either "visitor" or "same_user"; decides where the user id comes from and whether the menu
     * and notification icons stay visible.
     */
    private String viewType;
    /**
     * Document id of the profile being shown; used for the user document, the favourites
     * collection, the reviews screen and the full favourites screen.
     */
    private String userId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        profileImage=(CircleImageView)findViewById(R.id.profile_image);
        coverImage=(ImageView)findViewById(R.id.cover_image);
        userName=(TextView)findViewById(R.id.user_name_text);
        moreAnimeText=(TextView)findViewById(R.id.more_anime_text);
        bio=(SeeMoreTextView)findViewById(R.id.user_bio);
        episodesCounter=(TextView)findViewById(R.id.episodes_text_counter);
        moviesCounter=(TextView)findViewById(R.id.movies_text_counter);

        backIcon=(ImageView)findViewById(R.id.back_icon);
        notifImage=(ImageView)findViewById(R.id.notif_icon);
        notifyText=(TextView)findViewById(R.id.notify_text);
        moreImage=(ImageView)findViewById(R.id.profile_more_icon);
        reviewLayout=(RelativeLayout)findViewById(R.id.user_profile_bottom_list_reviews);
        commentsLayout=(RelativeLayout)findViewById(R.id.user_profile_bottom_list_comments);
        reviewsCount=(TextView)findViewById(R.id.reviews_count);
        totalTimeMonth=(TextView)findViewById(R.id.total_time_month);
        totalTimeDay=(TextView)findViewById(R.id.total_time_day);
        totalTimeHour=(TextView)findViewById(R.id.total_time_hour);
        notifCounter=(TextView)findViewById(R.id.notif_counter);
        moreText=(TextView)findViewById(R.id.more_anime_text);

        viewType=getIntent().getStringExtra("view_type");

        if(viewType.equals("visitor")){
            // in visitor mode
            moreImage.setVisibility(View.GONE); // hide menu and notification buttons
            notifImage.setVisibility(View.GONE);
            userId=getIntent().getStringExtra("user_id"); // visitor mode
        }
        else if(viewType.equals("same_user")){
            // in same user mode
            userId=SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id); // user's id
            setLocalData(); // set name from shared pref first , then load actual user data
        }


        // Runs in both modes; in owner mode, the cached name shown a moment earlier is overwritten
        // when this asynchronous read succeeds.
        loadUserData(userId);


        recyclerView1=(RecyclerView)findViewById(R.id.user_profile_recycler1);
        lottieAnimationView=(LottieAnimationView)findViewById(R.id.lottie_animation_view);
        // The adapter holds this same items list, so appending to items and then calling
        // notifyDataSetChanged is enough to update it.
        adapter1=new AnimeListAdapter(this,items);
        layoutManager=new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false);
        recyclerView1.setLayoutManager(layoutManager);
        // Tells the RecyclerView its own size does not depend on the adapter's contents, so item
        // changes do not force a relayout of the view itself.
        recyclerView1.setHasFixedSize(true);
        recyclerView1.setAdapter(adapter1);


        // The recycler stays hidden behind the animation until the favourites finish loading, turn
        // out empty, or fail in loadAnimeData.
        showLoading();

        loadFavAnime();





        adapter1.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {

                Intent i=new Intent(UserProfileActivity.this, AnimeDetailsActivity.class);
                // Name and document path are read from items at the clicked position, so items
                // must stay in the same order as the adapter shows it.
                i.putExtra("name",items.get(position).getName());
                i.putExtra("doc_ref",items.get(position).getDocRef());
                startActivity(i);

                FireStoreHelper.incrementViewsNumber(items.get(position).getDocRef());
            }
        });


        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

        notifImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(UserProfileActivity.this, NotificationsActivity.class);
                // Request code 2 lets onActivityResult tell this return apart from the edit
                // screen's code 1.
                startActivityForResult(i,2);
            }
        });

        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                initMoreMenu(v);

            }
        });


        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i=new Intent(UserProfileActivity.this, UserReviewsActivity.class);
                // Passes the shown profile's id, so a visitor sees that user's reviews rather than
                // their own.
                i.putExtra("reviews_user_id",userId);
                startActivity(i);

            }
        });


        commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Comments are not opened; a tap only shows a short toast.
                Toast.makeText(UserProfileActivity.this, "\u064cقادم قريبا",Toast.LENGTH_SHORT).show();
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        moreAnimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                openAllUserFavAnime(); // go to fave activity ui
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // userModel is filled asynchronously, so a tap before loadUserData succeeds is
                // ignored.
                if(userModel==null) return;
                Intent i=new Intent(UserProfileActivity.this, ViewImageActivity.class);
                i.putExtra("image_uri",userModel.getPic_uri());
                startActivity(i);

            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cover is optional; the viewer opens only when a user is loaded and has a
                // cover uri.
                if(userModel!=null && userModel.getCover_uri()!=null){
                    Intent i=new Intent(UserProfileActivity.this, ViewImageActivity.class);
                    i.putExtra("image_uri",userModel.getCover_uri());
                    startActivity(i);
                }
            }
        });


    }

    private void openAllUserFavAnime() {

        Intent i=new Intent(this, TagSearchActivity.class);
        // Hands over the path of this user's favourites collection under the "fav_anime" extra.
        i.putExtra("fav_anime",FireStoreHelper.getFavAnimeColRef(userId));
        startActivity(i);
    }

    private void setLocalData() {

        // Uses the name cached in shared preferences, if any, so the header is not blank while the
        // user document is still loading.
        if(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_name)!=null)
            userName.setText(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_name)); // set user name from shared pref

    }

    private void initMoreMenu(View v) {

        PopupMenu popupMenu=new PopupMenu(this,v);
        popupMenu.inflate(R.menu.profile_more_menu);
        popupMenu.show();
        // The listener is attached after show, which still works because item clicks are delivered
        // later on the main thread.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId()==R.id.profile_menu_edit_account){
                    // edit user data case
                    Intent i=new Intent(UserProfileActivity.this, EditUserInfoActivity.class);
                    // Passes the currently loaded model to the edit screen; request code 1 makes a
                    // successful return reload the header.
                    i.putExtra("user_model",userModel);
                    startActivityForResult(i,1);

                    return true;
                }
                 else if(item.getItemId()==R.id.profile_menu_log_out){
                    // sign out case
                    openSignOutDialog();
                }



                // The log-out branch also reaches this return; only the edit item reports the
                // click as handled.
                return false;
            }
        });
    }

    private void openSignOutDialog() {

        // Builds a titleless custom dialog from alert_dialog2 and fills its texts below; the
        // cancel label keeps whatever the layout defines.
        Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText=(TextView) dialog.findViewById(R.id.alert_header);
        TextView messageText=(TextView)dialog.findViewById(R.id.alert_message);
        TextView confirmText=(TextView) dialog.findViewById(R.id.confirm_text);
        TextView cancelText=(TextView) dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                signOut(); // delete user data from shared pref and back to home activity
            }
        });


        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        headerText.setText("تسجيل الخروج");
        messageText.setText("هل انت متأكد من تسجيل الخروج؟");
        confirmText.setText("نعم");


        // A back press also closes the dialog without signing out.
        dialog.setCancelable(true);
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reload reads the id from shared preferences instead of userId. These match here
        // because the edit menu is hidden in visitor mode.
        if(resultCode== RESULT_OK && requestCode==1){
            // from edit user activity
            loadUserData(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id));

        }

        // Returning from notifications with RESULT_OK only hides the badge locally; the user
        // document is not read again.
        if(resultCode== RESULT_OK && requestCode==2){
            // from notifications activity
            notifCounter.setVisibility(View.GONE);

        }


    }

    private void showLoading(){

        lottieAnimationView.setVisibility(View.VISIBLE);
        recyclerView1.setVisibility(View.GONE);


    }

    private void loadFavAnime(){


        // Reads the user's favourites sorted by their "date" field, newest first; this order
        // carries through to the list shown.
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                .orderBy("date", Query.Direction.DESCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if(task.isSuccessful()){
                    if(task.getResult()!=null){
                        // An empty collection shows the notice text and stops the animation. The
                        // recycler stays hidden and loadAnimeData is never called.
                        if(task.getResult().size()==0) {
                            notifyText.setVisibility(View.VISIBLE);
                            lottieAnimationView.setVisibility(View.GONE);
                            return;
                        }

                        for(DocumentSnapshot documentSnapshot:task.getResult()){

                            FavAnimeModel favAnimeModel= documentSnapshot.toObject(FavAnimeModel.class);

                            if(favAnimeModel!=null){
                                favItems.add(favAnimeModel);
                            }

                        }

                        loadAnimeData();


                    }
                }else {
                    if(task.getException()!=null)
                        StaticMethods.printError(task.getException().getMessage());

                    // On a failed read the notice text is replaced with a fixed message, and the
                    // exception message goes to StaticMethods.printError.
                    notifyText.setText("خطأ في تحميل البيانات");
                    notifyText.setVisibility(View.VISIBLE);

                }
            }
        });

    }


    private void loadAnimeData() {


        // A raw Task list, so it can be turned into the Task array that whenAllSuccess takes.
        List<Task> tasks= new ArrayList<>();

        if(favItems.size()>0){
            for(int i=0;i<favItems.size();i++){

                // Each favourite becomes a separate query on the main collection that matches one
                // document id. The stored path has its "anime_list/" prefix stripped, so
                // "anime_list/abc" becomes "abc".
                Task<QuerySnapshot> task= FirebaseFirestore.getInstance()
                        .collection(FireStoreHelper.MAIN_COLLECTION)
                        .whereEqualTo(FieldPath.documentId(),favItems.get(i).getAnime_doc_id().replace("anime_list/",""))
                        .get();
                tasks.add(task);

            }
        }



        // whenAllSuccess lists results in the order of the tasks, so items keep the favourites'
        // newest-first order. If any query fails, the failure listener shows an error instead.
        final Task<List<QuerySnapshot>> animeDataTasks=Tasks.whenAllSuccess(tasks.toArray(new Task[0]));

        if(animeDataTasks!=null){

            animeDataTasks.addOnSuccessListener(querySnapshots -> {

                    // Each snapshot holds at most one document because it filters on a single id.
                    // An id with no matching anime adds nothing, so items can end up shorter than
                    // favItems.
                    if(querySnapshots.size()>0){

                        for(int j=0; j<querySnapshots.size();j++){

                            QuerySnapshot querySnapshot= querySnapshots.get(j);

                            for (DocumentSnapshot documentSnapshot:querySnapshot){

                                AnimeModel animeModel=documentSnapshot.toObject(AnimeModel.class);

                                if(animeModel!=null){

                                    // The document path is rebuilt and stored on the model because
                                    // the item click listener passes it to the details screen.
                                    animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION,documentSnapshot.getId()));

                                    items.add(animeModel);

                                }

                            }


                        }

                        // Reached only when at least one query result came back; the list is
                        // revealed once every favourite has been resolved.
                        showResults();

                    }

            });
            // Hides the animation and shows the message; the recycler stays hidden.
            animeDataTasks.addOnFailureListener(e -> {
                StaticMethods.printError(e.getMessage());
                notifyText.setText("خطأ في تحميل البيانات");
                notifyText.setVisibility(View.VISIBLE);
                lottieAnimationView.setVisibility(View.GONE);
            });

        }









    }

    private void showResults(){

        // items was filled in place, so notifying the whole data set is enough for the adapter to
        // show the new entries.
        adapter1.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView1.setVisibility(View.VISIBLE);
    }


    private void loadUserData(String userId){


        // Reads users/<id>; a missing document makes toObject return null, and the header is then
        // left as it was.
        FirebaseFirestore.getInstance().document("users/"+userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {

                if(task.isSuccessful()){

                    userModel=task.getResult().toObject(UserModel.class); // cloud user data model

                    if(userModel!=null){

                       showUserData(); // set all data in ui

                    }

                }
                else {
                    Toast.makeText(UserProfileActivity.this, "خطأ في تحميل البيانات",Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    private void showUserData(){

        // Glide.with throws IllegalArgumentException for a destroyed activity. This try catches
        // it, so everything after the failing call in the block is skipped.
        try {

            // The profile picture is loaded only when set; the placeholder shows while it loads.
            // The cover falls back to a bundled drawable when unset.
            if(userModel.getPic_uri()!=null){
                Glide.with(UserProfileActivity.this)
                        .setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.profile_icon)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter())
                        .load(userModel.getPic_uri())
                        .into(profileImage);
            }
            if(userModel.getCover_uri()!=null){

                Glide.with(this)
                        .setDefaultRequestOptions(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter())
                        .load(userModel.getCover_uri())
                        .into(coverImage);
            }else
                coverImage.setImageResource(R.drawable.profile_cover);


            userName.setText(userModel.getUser_name()); // set user name

            if(userModel.getBio()!=null){
                // Bios longer than 70 characters are cut and get a toggle to expand and collapse
                // them.
                bio.setSeeMoreText("اظهار المزيد","اخفاء المزيد");
                bio.setSeeMoreTextColor(R.color.colorAccent);
                bio.setTextMaxLength(70);
                bio.setContent(userModel.getBio()); // show bio for this user
                bio.setVisibility(View.VISIBLE);
            }else bio.setVisibility(View.GONE); // no bio so hide the bio textview


            // convert from integer to hours,days, months
                totalTimeHour.setText(getHours(userModel.getStatistics().getTotal_time()));
                // The stored total time is in minutes and is split into two-digit months, days and
                // hours by the helpers below.
                totalTimeDay.setText(getDays(userModel.getStatistics().getTotal_time()));
                totalTimeMonth.setText(getMonths(userModel.getStatistics().getTotal_time()));
            // integers to strings
            String episodes=String.valueOf(userModel.getStatistics().getEpisodes_views());
            episodesCounter.setText(episodes);
            String movies=String.valueOf(userModel.getStatistics().getMovies_views());
            moviesCounter.setText(movies);
            String reviews=String.valueOf(userModel.getStatistics().getReviews());
            reviewsCount.setText(reviews);

        }catch (IllegalArgumentException ignored){}

        // The unread badge is updated outside the try, so it is still set when the block above
        // stopped early.
        if(userModel.getStatistics().getNot_seen_notif()>0){
            notifCounter.setText(String.valueOf(userModel.getStatistics().getNot_seen_notif()));
            notifCounter.setVisibility(View.VISIBLE);
        }else
         notifCounter.setVisibility(View.GONE);

    }

    /**
     * Uses 30-day months of 43200 minutes; for example, 100000 minutes gives 2, returned as "02".
     * Values of 10 or more are returned unpadded.
     */
    public String getMonths(int minutes){
        int months;
        months=minutes/(24*60*30);

        if(months<10)
            return "0"+months;
        return String.valueOf(months);
    }

    /**
     * Days within the current month. For example, 100000 minutes is 69 whole days, which is at
     * least 30, so 2 × 30 is subtracted to give "09". Integer.parseInt reads the padded string
     * from getMonths back as a plain number.
     */
    public String getDays(int minutes){
        int days;
        days=minutes/24/60;
        if(days>=30)
            days-=Integer.parseInt(getMonths(minutes))*30;

        if(days<10)
            return "0"+days;
        return String.valueOf(days);
    }

    public String getHours(int minutes){
        int hours;
        // Whole hours left over within the current day; for example, 100000 minutes is 1666 hours,
        // and 1666 % 24 = 10.
        hours=(minutes/60)%24;
        if(hours<10)
            return "0"+hours;
        return String.valueOf(hours);
    }

    private void signOut(){

        SharedPrefHelper.deleteUserDataFromPref(this); // delete current user data from pref
        
        // HomeActivity is started and this screen is finished, so a back press does not return to
        // the signed-out profile.
        startActivity(new Intent(this,HomeActivity.class));
        finish();
    }


}
