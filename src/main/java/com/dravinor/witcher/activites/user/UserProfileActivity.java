/*
 * Displays a user profile, either the signed-in user's own or another user's as a visitor, as
 * chosen by the view_type intent extra. onCreate binds the views and listeners, shows the loading
 * indicator and calls loadUserData. loadUserData reads the user document from Firestore, fills the
 * header through showUserData and, when favorites may be shown, calls loadFavAnime. loadFavAnime
 * fetches up to five of the newest favorite entries, loadAnimeData fetches each referenced anime
 * in parallel, addObjectToItems converts and filters them into items, and showResults reveals the
 * horizontal list. A popup menu, a sign-out dialog and result codes 1 and 2 handle account editing
 * and notifications.
 */
package com.dravinor.witcher.activites.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ViewImageActivity;
import com.dravinor.witcher.activites.social.comments.UserCommentsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.user.notifications.NotificationsActivity;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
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

    private CircleImageView profileImage;
    private ImageView coverImage;
    private TextView userName;
    private TextView bio;
    private TextView moreAnimeText;
    private TextView userCountry;
    private TextView userBirthDate;
    private TextView totalTimeMonth;
    private TextView totalTimeDay;
    private TextView totalTimeHour;
    private TextView episodesCounter;
    private TextView moviesCounter;
    private TextView reviewsCount;
    private TextView commentsCount;
    private ImageView backIcon;
    private ImageView moreIcon;
    private ImageView notifIcon;
    private TextView notifyText;
    private TextView notifCounter;
    private RecyclerView recyclerView;
    private AnimeListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * ProgressBar used as the loading indicator; it is shown by showLoading and hidden when a load
     * ends with results, an empty list or an error message.
     */
    private ProgressBar lottieAnimationView;
    /**
     * Favorite anime document ids in newest-first order, filled by loadFavAnime and read by
     * loadAnimeData; cleared at each favorites load so a reload does not duplicate entries.
     */
    private List<String> animeIds=new ArrayList<>();
    /**
     * Backing list handed to AnimeListAdapter in onCreate; the adapter and the item click listener
     * both read positions from this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<AnimeModel> items =new ArrayList<>();
    /**
     * Null until the read in loadUserData succeeds; the image click listeners test it to tell
     * whether data has arrived.
     */
    private UserModel userModel;
    private String userId;
    /**
     * Either visitor or same_user; decides where userId comes from, which controls are shown, and
     * how a missing user document is handled.
     */
    private String viewType;
    private RelativeLayout reviewLayout;
    private RelativeLayout commentsLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        profileImage=findViewById(R.id.profile_image);
        coverImage=findViewById(R.id.cover_image);
        userName=findViewById(R.id.user_name_text);
        moreAnimeText =findViewById(R.id.more_anime_text);
        bio=findViewById(R.id.user_bio);
        episodesCounter=findViewById(R.id.episodes_text_counter);
        moviesCounter=findViewById(R.id.movies_text_counter);
        backIcon=findViewById(R.id.back_icon);
        notifIcon=findViewById(R.id.notif_icon);
        notifyText=findViewById(R.id.notify_text);
        moreIcon=findViewById(R.id.profile_more_icon);
        reviewLayout=findViewById(R.id.user_profile_bottom_list_reviews);
        commentsLayout=findViewById(R.id.user_profile_bottom_list_comments);
        reviewsCount=findViewById(R.id.reviews_count);
        commentsCount=findViewById(R.id.comments_count);
        totalTimeMonth=findViewById(R.id.total_time_month);
        totalTimeDay=findViewById(R.id.total_time_day);
        totalTimeHour=findViewById(R.id.total_time_hour);
        notifCounter=findViewById(R.id.notif_counter);
        userCountry=findViewById(R.id.user_country);
        userBirthDate=findViewById(R.id.user_birth_date);


        viewType=getIntent().getStringExtra("view_type");
        // Visitors see no owner controls (menu, notifications, unread counter), and the profile id
        // comes from the user_id extra.
        if(viewType.equals("visitor")){
            moreIcon.setVisibility(View.GONE);
            notifIcon.setVisibility(View.GONE);
            notifCounter.setVisibility(View.GONE);
            userId=getIntent().getStringExtra("user_id");

        }
        else if(viewType.equals("same_user")){
            // The own profile id comes from shared preferences, and the cached name is shown right
            // away, before the network read finishes.
            userId= SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id);
            setLocalData();
        }

        recyclerView=findViewById(R.id.user_profile_recycler1);
        lottieAnimationView=findViewById(R.id.lottie_animation_view);
        adapter=new AnimeListAdapter(this, items);
        // Horizontal list; items is passed by reference, so later additions appear after
        // notifyDataSetChanged.
        layoutManager=new LinearLayoutManager(UserProfileActivity.this,RecyclerView.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        //show loading
        showLoading();

        // Starts the chain of user document, then favorites, then anime details; each step runs in
        // the previous step's completion callback.
        loadUserData(userId);


        //set onclick listener for the recyclerView elements
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions index directly into items, the adapter's own list, so the name and
                // document reference match the tapped card.
                Intent intent=new Intent(UserProfileActivity.this, AnimeDetailsActivity.class);
                intent.putExtra("name",items.get(position).getName());
                intent.putExtra("doc_ref",items.get(position).getDocRef());
                startActivity(intent);
            }
        });


        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        notifIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(UserProfileActivity.this,NotificationsActivity.class);
                // Request code 2 lets onActivityResult hide the unread counter once the
                // notifications screen returns RESULT_OK.
                startActivityForResult(i,2);
            }
        });
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initMoreMenu(view);
            }
        });
        reviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(UserProfileActivity.this, UserReviewsActivity.class);
                // The reviews and comments screens receive the same userId under different extra
                // keys.
                i.putExtra("reviews_user_id",userId);
                startActivity(i);
            }
        });
        commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(UserProfileActivity.this, UserCommentsActivity.class);
                i.putExtra("account_user_id",userId);
                startActivity(i);
            }
        });
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        moreAnimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAllUserFavAnime();
            }
        });
        // This listener replaces the empty one set above, since a view keeps only its last click
        // listener; it opens the profile picture once userModel has loaded and otherwise shows a
        // wait toast.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(userModel!=null) {
                    Intent i = new Intent(UserProfileActivity.this, ViewImageActivity.class);
                    i.putExtra("image_uri", userModel.getPic_uri());
                    startActivity(i);
                }
                else{
                    Toast.makeText(UserProfileActivity.this,"برجاء الانتظار قليلا حتي يتم تحميل البيانات",Toast.LENGTH_SHORT).show();
                }
            }
        });
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A loaded profile without a cover does nothing on tap; only a profile that has
                // not loaded yet shows the wait toast.
                if(userModel!=null && userModel.getCover_uri()!=null) {
                    Intent i = new Intent(UserProfileActivity.this, ViewImageActivity.class);
                    i.putExtra("image_uri", userModel.getCover_uri());
                    startActivity(i);
                }
                else if(userModel==null) {
                    Toast.makeText(UserProfileActivity.this,"برجاء الانتظار قليلا حتي يتم تحميل البيانات",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }


    private void openAllUserFavAnime() {
        //go to fav anime activity
        Intent i=new Intent(this,FavAnimeActivity.class);
        // Passes the profile being shown, so visitors open that user's favorites rather than their
        // own.
        i.putExtra("userId",userId);
        startActivity(i);
    }

    private void setLocalData() {
        // Sets the name only when a cached value exists, leaving the layout default otherwise.
        if(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_name)!=null)
            userName.setText(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_name));
    }
    private void initMoreMenu(View view){

        PopupMenu popupMenu=new PopupMenu(this,view);
        popupMenu.inflate(R.menu.profile_more_menu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Edit uses request code 1 and hands over the loaded userModel; a RESULT_OK return
                // makes onActivityResult reload the profile.
                if(item.getItemId()==R.id.profile_menu_edit_account){
                    Intent i=new Intent(UserProfileActivity.this,EditUserInfoActivity.class);
                    i.putExtra("user_model",userModel);
                    startActivityForResult(i,1);
                    return true;
                }
                  else if(item.getItemId()==R.id.profile_menu_change_email){
                      Intent i=new Intent(UserProfileActivity.this,ChangeEmailActivity.class);
                      startActivity(i);
                      return true;
                }
                else if(item.getItemId()==R.id.profile_menu_change_password){
                    Intent i=new Intent(UserProfileActivity.this,ChangePasswordActivity.class);
                    startActivity(i);
                    return true;
                }
                else if(item.getItemId()==R.id.profile_menu_log_out){
                    // Log out only opens the confirmation dialog; the sign-out itself happens in
                    // its confirm button, and this branch falls through to return false.
                    openSignOutDialog();
                }
                return false;
            }
        });


    }

    private void openSignOutDialog(){
        final Dialog dialog;

        // Custom layout without a title bar; the header, message and confirm texts are filled in
        // below, while the cancel text keeps its layout value.
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText;
        TextView messageText;
        TextView confirmText;
        TextView cancelText;
        headerText=dialog.findViewById(R.id.alert_header);
        messageText=dialog.findViewById(R.id.alert_message);
        confirmText=dialog.findViewById(R.id.confirm_text);
        cancelText=dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then StaticMethods.signOut runs with this
                // activity as context.
                dialog.dismiss();
                StaticMethods.signOut(UserProfileActivity.this);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //set dialog text
        headerText.setText("تسجيل الخروج");
        messageText.setText("هل انت متأكد من تسجيل الخروج؟");
        confirmText.setText("نعم");

        // A back press also closes the dialog without signing out.
        dialog.setCancelable(true);
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads using the stored own id rather than userId; the edit option is reachable only in
        // same_user mode, where userId was read from that same preference.
        if (resultCode == RESULT_OK && requestCode == 1) {
            //reload userData
           loadUserData(SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id));

        }
        if (resultCode == RESULT_OK && requestCode == 2) {
           // Returning from notifications with RESULT_OK hides the unread counter without
           // re-reading the user document.
           notifCounter.setVisibility(View.GONE);

        }
    }


    private void showLoading(){
        // Only the list is hidden; the header views stay visible and are filled separately by
        // showUserData.
        lottieAnimationView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void loadFavAnime(){

        // Clearing both lists first keeps a reload, such as the one after editing the account,
        // from appending duplicates.
        animeIds.clear();
        items.clear();
        FirebaseFirestore db=FirebaseFirestore.getInstance();
        // Newest five favorites by their date field; five is also the count showResults checks
        // before offering the full list.
        db.collection(FireStoreHelper.getFavAnimeColRef(userId))
                .orderBy("date", Query.Direction.DESCENDING).limit(5)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if(task.isSuccessful()){
                            if(task.getResult()!=null){
                                // An empty favorites collection shows the notify text with its
                                // layout message and hides the loader; the list stays hidden.
                                if(task.getResult().size()==0){
                                    notifyText.setVisibility(View.VISIBLE);
                                    lottieAnimationView.setVisibility(View.GONE);
                                }
                                else {
                                    for(DocumentSnapshot documentSnapshot:task.getResult()){
                                        // Stored values are full paths; removing the collection
                                        // prefix leaves the bare document id, so anime_list/abc
                                        // becomes abc.
                                        animeIds.add(documentSnapshot.getString("anime_doc_id").replace("anime_list/",""));

                                    }
                                    loadAnimeData();
                                }
                            }
                        }
                        else{
                            if(task.getException()!=null){
                                StaticMethods.printError(task.getException().getMessage());
                            }
                            // A failed query replaces the notify text with a load-error message.
                            notifyText.setText("خطأ في تحميل البيانات");
                            notifyText.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void loadAnimeData() {
        // One query per id, matched on the document id, so each query returns at most one
        // document.
        List<Task<QuerySnapshot>> tasks=new ArrayList<>();
        //add tasks to list
        for (int i=0;i<animeIds.size();i++){
            Task<QuerySnapshot> task=FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo(FieldPath.documentId(),animeIds.get(i)).get();
            tasks.add(task);
        }
        // Combines the queries; results come back in the order of the tasks, so items keeps the
        // newest-first order of animeIds, and one failed query fails the whole set.
        Task<List<QuerySnapshot>> animeDataTasks=Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if(animeDataTasks!=null){
            // Each snapshot holds zero or one document, and each document passes through
            // addObjectToItems before the list is shown.
            animeDataTasks.addOnSuccessListener(querySnapshots -> {
                // An empty result list skips showResults, leaving the loader in place.
                if(querySnapshots.size()>0){
                    for(int i=0;i<querySnapshots.size();i++){
                        for(DocumentSnapshot documentSnapshot:querySnapshots.get(i)){
                            addObjectToItems(documentSnapshot);
                        }
                    }
                    showResults();
                }
            });
            animeDataTasks.addOnFailureListener(e -> {
                // Any query failure shows the error text and hides the loader without touching the
                // list.
                StaticMethods.printError(e.getMessage());
                notifyText.setText("خطأ في تحميل البيانات");
                notifyText.setVisibility(View.VISIBLE);
                lottieAnimationView.setVisibility(View.GONE);
            });
        }
    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        try{
            // Conversion errors are swallowed by the catch below, so a malformed document is
            // skipped instead of breaking the list.
            AnimeModel animeModel=documentSnapshot.toObject(AnimeModel.class);
            if(animeModel!=null){
                // The adapter's click handler passes this reference on to the details screen.
                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));
                //hide ecchi anime before adding
                if(userId!=null && SharedPrefHelper.getBooleanData(this,SharedPrefHelper.HIDE_ECCHI_ANIME)){
                    //check if the item has tag ecchi
                    if(animeModel.getTags()!=null){
                        // A single matching tag drops the anime when the hide preference is on and
                        // userId is set; tags such as [action, the checked tag] return before the
                        // add.
                        for(int i=0;i<animeModel.getTags().size();i++){
                            if(animeModel.getTags().get(i).equals("ايتشي")){
                                return;
                            }
                        }
                    }
                }


                items.add(animeModel);
            }

        }catch (Exception e){}
    }

    private void showResults() {
        // Exactly five means the query limit was reached and nothing was filtered out; fewer,
        // including after filtering, keeps the link to the full list hidden.
        if(items.size()==5){
            moreAnimeText.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void loadUserData(String userId) {
        // Reads the user document at path users/ followed by the id.
        FirebaseFirestore.getInstance().document("users/"+userId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){

                    // A missing own user document maps to null and ends the session through signOut.
                    // showUserData runs only for a non-null model.
                    userModel=task.getResult().toObject(UserModel.class);
                    if(userModel!=null){
                        showUserData();
                    }

                    if(userModel==null){
                        // Visitors get the load-error text and a hidden loader instead of a
                        // sign-out.
                        if(viewType.equals("same_user")) {
                            StaticMethods.signOut(UserProfileActivity.this);
                        }
                        else {
                            notifyText.setText("خطأ في تحميل البيانات");
                            notifyText.setVisibility(View.VISIBLE);
                            lottieAnimationView.setVisibility(View.GONE);
                        }
                        return;
                    }
                    // The owner always sees their favorites; visitors see them only when the
                    // user's show_fav_to_users setting is on.
                    if(!userModel.getSettings().isShow_fav_to_users() && !viewType.equals("same_user")){
                        //disabled
                        notifyText.setText("هذا العضو لا يسمح بعرض المفضلة");
                        notifyText.setVisibility(View.VISIBLE);
                        lottieAnimationView.setVisibility(View.GONE);
                    }else {
                        loadFavAnime();
                    }

                }else{
                    // A failed read only shows a toast; the loader keeps showing and no favorites
                    // are requested.
                    Toast.makeText(UserProfileActivity.this,"خطأ في تحميل البيانات",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showUserData(){

        // An IllegalArgumentException anywhere in this block stops filling the remaining fields,
        // while the unread counter below is still set.
        try{
            // The profile picture shows a placeholder while loading and is cached on disk; a null
            // uri leaves the layout image.
            if (userModel.getPic_uri()!=null) Glide.with(this)
                    .setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.profile_icon)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter()).load(userModel.getPic_uri()).into(profileImage);
            // A null cover uri falls back to the bundled cover drawable.
            if (userModel.getCover_uri()!=null) Glide.with(this)
                    .setDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter()).load(userModel.getCover_uri()).into(coverImage);
            else coverImage.setImageResource(R.drawable.profile_cover);

            userName.setText(userModel.getUser_name());
            if(userModel.getBio()!=null){
                // Sets the bio text and adds tap-to-expand when it runs past four lines.
                checkTextToEllipsize(userModel.getBio());
                bio.setVisibility(View.VISIBLE);
            }
            if(userModel.getCountry()!=null){
                userCountry.setText(userModel.getCountry());
            }
            if(userModel.getBirth_date()!=null){
                userBirthDate.setText(userModel.getBirth_date());
            }
            // Total time is in minutes and is split into months, days and hours for three separate
            // fields; see the worked example at getMonths.
            totalTimeHour.setText(getHours(userModel.getStatistics().getTotal_time()));
            totalTimeDay.setText(getDays(userModel.getStatistics().getTotal_time()));
            totalTimeMonth.setText(getMonths(userModel.getStatistics().getTotal_time()));
            String episodes=String.valueOf(userModel.getStatistics().getEpisodes_views());
            episodesCounter.setText(episodes);
            String movies=String.valueOf(userModel.getStatistics().getMovies_views());
            moviesCounter.setText(movies);
            String reviews=String.valueOf(userModel.getStatistics().getReviews());
            reviewsCount.setText(reviews);
            String comments=String.valueOf(userModel.getStatistics().getComments());
            commentsCount.setText(comments);
        }
        catch (IllegalArgumentException e){}

        // A zero unread count hides the badge; a positive count is shown as a number.
        if(userModel.getStatistics().getNot_seen_notif()>0) {
            notifCounter.setText(String.valueOf(userModel.getStatistics().getNot_seen_notif()));
        }
        else notifCounter.setVisibility(View.GONE);
    }

    /**
     * Sets the full bio and, if it spans more than four lines, truncates it and installs a toggle;
     * the view's tag records the state, with more meaning collapsed.
     */
    private void checkTextToEllipsize(String mainText) {

        bio.setText(mainText);
        if (bio.getLineCount()<=4) {
            return;
        }

        ellipsizeText(mainText);

        bio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag more means collapsed: expand to the full text with no line cap and mark it
                // less; otherwise collapse again.
                if (bio.getTag().equals("more")) {
                    bio.setMaxLines(Integer.MAX_VALUE);
                    bio.setText(mainText);
                    bio.setTag("less");
                } else {
                    ellipsizeText(mainText);
                }
            }
        });



    }

    /**
     * Builds the collapsed bio from the first four layout lines, drops eight characters and
     * appends an ellipsis; if the fourth line ends at character 120, the shown text is 112
     * characters plus the dots, 115 in all.
     */
    private void ellipsizeText(String mainText){

        String dotdot = "...";
        int MAGIC_NUMBER = 5;
        String showingText = "";
        int LINE_COUNT = 4;
        int start = 0;
        for (int i = 0; i < LINE_COUNT; i++) {
            // Line end offsets come from the bio's current layout, which at this point is built
            // from the full text.
            int end = bio.getLayout().getLineEnd(i);
            showingText += mainText.substring(start, end);
            start = end;
        }
        // Removes room for the dots plus MAGIC_NUMBER extra characters.
        showingText = showingText.substring(0, showingText.length() - (dotdot.length() + MAGIC_NUMBER));
        showingText += dotdot;

        bio.setText(showingText);
        // Marks the collapsed state that the click toggle reads.
        bio.setTag("more");

    }


    /**
     * Whole 30-day months in a duration given in minutes, zero-padded to two digits; for 100000
     * minutes, 100000/60 is 1666 hours, /24 is 69 days and /30 is 2 months, giving 02.
     */
    public String getMonths(int duration){
        String s;
        // Integer division truncates at each step, so partial months are dropped; values of 10 or
        // more print without padding.
        int months=duration/60/24/30;
        if(months<10){
            //add zero before the number
            s="0"+months;
            return s;
        }else{
            return String.valueOf(months);
        }

    }

    public String getDays(int duration){
        String s;
        int days=duration/60/24;
        if(days>=30) {
            // Subtracts the days already counted as months, parsed back from getMonths' string; 69
            // days with 2 months leaves 69 - 60 = 9, shown as 09.
            int monthsInDays=30*Integer.parseInt(getMonths(duration));
            days=days-monthsInDays;

        }

        if(days<10){
            //add zero before the number
            s="0"+days;
            return s;
        }else{
            return String.valueOf(days);
        }
    }
    /**
     * Hours left over after whole days; 100000 minutes gives 1666 hours, and 1666 % 24 is 10,
     * shown as 10.
     */
    public String getHours(int duration){

        String s;
        int hours=duration/60%24;
        if(hours<10){
            //add zero before the number
            s="0"+hours;
            return s;
        }else{
            return String.valueOf(hours);
        }
    }
}
