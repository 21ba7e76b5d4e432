/*
 * Shows a user's profile screen, loading the user document and then their favourite anime from
 * Firestore. onCreate reads the "view_type" extra to pick the profile id and what the viewer may
 * see, then calls loadUserData. loadUserData fills the header and counters through showUserData
 * and, if favourites may be shown, starts loadFavAnime. loadFavAnime collects up to ten anime ids,
 * and loadAnimeData fetches each one and fills the adapter's shared list. The owner can also edit
 * the account, open notifications or sign out, which clears local and stored user data.
 */
package com.example.animewitcher.activites;

import android.app.Activity;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.HomeActivity;
import com.example.animewitcher.R;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.reviews.UserReviewsActivity;
import com.example.animewitcher.user.EditUserInfoActivity;
import com.example.animewitcher.user.notifications.NotificationsActivity;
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

  private ImageView backIcon, moreImage, coverImage, notifImage;
  private CircleImageView profileImage;
  private RelativeLayout reviewLayout, commentsLayout;
  private TextView userName, moreAnimeText, bio, episodesCounter, moviesCounter, reviewsCount, commentsCount;
  private TextView totalTimeMonth, totalTimeDay, totalTimeHour, notifCounter, notifyText;
  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;
  /**
   * Holds the same items list that loadAnimeData clears and refills, so changes only show after
   * showResults calls notifyDataSetChanged.
   */
  private AnimeListAdapter adapter;
  /**
   * Bare anime document ids, from the newest favourites first, filled by loadFavAnime and read by
   * loadAnimeData.
   */
  private List<String> animeIds = new ArrayList<>();
  private List<AnimeModel> items = new ArrayList<>();
  /**
   * Stays null until loadUserData succeeds; the image click handlers use a null value to know that
   * loading has not finished.
   */
  private UserModel userModel;
  private ProgressBar lottieAnimationView;
  /**
   * userId is the profile being shown; viewType is either "visitor" or "same_user", and any other
   * value leaves userId null.
   */
  private String userId, viewType;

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
    notifImage = findViewById(R.id.notif_icon);
    notifyText = findViewById(R.id.notify_text);
    moreImage = findViewById(R.id.profile_more_icon);
    reviewLayout = findViewById(R.id.user_profile_bottom_list_reviews);
    commentsLayout = findViewById(R.id.user_profile_bottom_list_comments);
    reviewsCount = findViewById(R.id.reviews_count);
    commentsCount = findViewById(R.id.comments_count);
    totalTimeMonth = findViewById(R.id.total_time_month);
    totalTimeDay = findViewById(R.id.total_time_day);
    totalTimeHour = findViewById(R.id.total_time_hour);
    notifCounter = findViewById(R.id.notif_counter);
    viewType = getIntent().getStringExtra("view_type");

    // A visitor cannot edit or sign out and sees no notifications, so those icons are hidden and
    // the id comes from the intent. The owner's id comes from shared preferences, and the cached
    // name is shown before the network load returns.
    if (viewType.equals("visitor")) {
      moreImage.setVisibility(View.GONE);
      notifImage.setVisibility(View.GONE);
      userId = getIntent().getStringExtra("user_id");
    } else if (viewType.equals("same_user")) {
      userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
      setLocalData();
    }

    recyclerView = findViewById(R.id.user_profile_recycler1);
    lottieAnimationView = findViewById(R.id.lottie_animation_view);
    adapter = new AnimeListAdapter(UserProfileActivity.this, items);
    layoutManager = new LinearLayoutManager(UserProfileActivity.this, RecyclerView.HORIZONTAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);
    // The spinner stays up and the list stays hidden until showResults, an empty result or an
    // error hides it.
    showLoading();
    loadUserData(userId);
    adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
      @Override
      public void onItemClick(int position) {
        Intent intent = new Intent(UserProfileActivity.this, AnimeDetailsActivity.class);
        intent.putExtra("name", items.get(position).getName());
        intent.putExtra("doc_ref", items.get(position).getDocRef());
        startActivity(intent);
      }
    });

    backIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    notifImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(UserProfileActivity.this, NotificationsActivity.class);
        // Request code 2 is matched in onActivityResult, where an OK result hides the unread
        // counter.
        startActivityForResult(i, 2);
      }
    });
    moreImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        initMoreMenu(view);
      }
    });

    reviewLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(UserProfileActivity.this, UserReviewsActivity.class);
        i.putExtra("reviews_user_id", userId);
        startActivity(i);
      }
    });

    commentsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(UserProfileActivity.this, UserCommentsActivity.class);
        i.putExtra("account_user_id", userId);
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

    // This listener replaces the empty one set above, because a view keeps only one click
    // listener.
    profileImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (userModel != null) {
          Intent i = new Intent(UserProfileActivity.this, ViewImageActivity.class);
          i.putExtra("image_uri", userModel.getPic_uri());
          startActivity(i);
        } else {
          Toast.makeText(UserProfileActivity.this, "برجاء الانتظار قليلا حتي يتم تحميل البيانات", Toast.LENGTH_SHORT).show();
        }
      }
    });

    coverImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A loaded profile with no cover does nothing on click, because showUserData shows a
        // bundled drawable and there is no remote image to open.
        if (userModel != null && userModel.getCover_uri() != null) {
          Intent i = new Intent(UserProfileActivity.this, ViewImageActivity.class);
          i.putExtra("image_uri", userModel.getCover_uri());
          startActivity(i);
        } else if (userModel == null) {
          Toast.makeText(UserProfileActivity.this, "برجاء الانتظار قليلا حتي يتم تحميل البيانات", Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  private void openAllUserFavAnime() {
    Intent i = new Intent(this, FavAnimeActivity.class);
    i.putExtra("userId", userId);
    startActivity(i);
  }

  /**
   * Only the user name is cached locally; every other field waits for loadUserData.
   */
  private void setLocalData() {
    if (SharedPrefHelper.getStringData(UserProfileActivity.this, SharedPrefHelper.user_name) != null)
      userName.setText(SharedPrefHelper.getStringData(UserProfileActivity.this, SharedPrefHelper.user_name));

  }

  private void initMoreMenu(View view) {
    PopupMenu popupMenu = new PopupMenu(this, view);
    popupMenu.inflate(R.menu.profile_more_menu);
    popupMenu.show();
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Request code 1 is matched in onActivityResult, which reloads the profile after a
        // successful edit.
        if (item.getItemId() == R.id.profile_menu_edit_account) {
          Intent i = new Intent(UserProfileActivity.this, EditUserInfoActivity.class);
          i.putExtra("user_model", userModel);
          startActivityForResult(i, 1);
          return true;
        } else if (item.getItemId() == R.id.profile_menu_log_out) {
          openSignOutDialog();
        }
        // Returns false for logout and for unknown items; only the edit item reports the click as
        // handled.
        return false;
      }
    });
  }

  private void openSignOutDialog() {
    final Dialog dialog = new Dialog(UserProfileActivity.this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.alert_dialog2);
    TextView headerText = dialog.findViewById(R.id.alert_header);
    TextView messageText = dialog.findViewById(R.id.alert_message);
    TextView confirmText = dialog.findViewById(R.id.confirm_text);
    TextView cancelText = dialog.findViewById(R.id.cancel_text);

    confirmText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Local favourites are erased before signOut clears the preferences and restarts the app
        // at HomeActivity.
        dialog.dismiss();
        eraseLocalData();
        signOut();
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
    dialog.setCancelable(true);
    dialog.show();
  }

  /**
   * Reloads with the id from preferences rather than the field, since only the owner reaches the
   * edit screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK && requestCode == 1)
      loadUserData(SharedPrefHelper.getStringData(UserProfileActivity.this, SharedPrefHelper.user_doc_id));
    if (resultCode == Activity.RESULT_OK && requestCode == 2)
      notifCounter.setVisibility(View.GONE);
  }

  private void showLoading() {
    lottieAnimationView.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
  }

  /**
   * Reads the ten most recent favourites of userId, newest first. This ordering is why showResults
   * can treat a full page as a sign that there may be more.
   */
  private void loadFavAnime() {
    FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId)).
        orderBy("date", Query.Direction.DESCENDING).limit(10).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
      @Override
      public void onComplete(@NonNull Task<QuerySnapshot> task) {
        if (task.isSuccessful()) {
          if (task.getResult() != null) {
            // With no favourites, the empty message is shown and the spinner hidden, and no anime
            // queries are made.
            if (task.getResult().size() == 0) {
              notifyText.setVisibility(View.VISIBLE);
              lottieAnimationView.setVisibility(View.GONE);
              return;
            }
            animeIds.clear();
            for (DocumentSnapshot documentSnapshot : task.getResult()) {
              // Each favourite stores a path such as "anime_list/abc"; stripping the prefix leaves
              // "abc", the document id that loadAnimeData queries by.
              animeIds.add(documentSnapshot.getString("anime_doc_id").replace("anime_list/", ""));
            }
            loadAnimeData();
          }
        } else {
          // On failure the error message is shown, but the spinner is left as it is.
          if (task.getException() != null)
            StaticMethods.printError(task.getException().getMessage());
          notifyText.setText("خطأ في تحميل البيانات");
          notifyText.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Starts one document-id query per favourite, all running at once. whenAllSuccess succeeds only
   * if every query succeeds, and any single failure sends control to the failure listener.
   */
  private void loadAnimeData() {
    List<Task> tasks = new ArrayList<>();
    Task<QuerySnapshot> task;
    for (int i = 0; i < animeIds.size(); i++) {
      task = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).
          whereEqualTo(FieldPath.documentId(), animeIds.get(i)).get();
      tasks.add(task);
    }
    Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
    if (animeDataTasks != null)
      animeDataTasks.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
        @Override
        public void onSuccess(List<QuerySnapshot> querySnapshots) {
          // whenAllSuccess returns results in the order of the tasks, so items keep the
          // newest-first order of animeIds.
          if (querySnapshots.size() > 0) {
            items.clear();
            for (int i = 0; i < querySnapshots.size(); i++) {
              for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                addObjectToItems(documentSnapshot);
              }
            }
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

  /**
   * Converts one anime document and appends it to items. The docRef is set because the item click
   * passes it to AnimeDetailsActivity. When the hide preference is on, any anime carrying the
   * filtered tag is skipped. A document that fails to convert is dropped silently, so one bad
   * entry does not stop the others.
   */
  private void addObjectToItems(DocumentSnapshot documentSnapshot) {
    try {
      AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
      if (animeModel != null) {
        animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));
        if (userId != null && SharedPrefHelper.getBooleanData(this, SharedPrefHelper.HIDE_ECCHI_ANIME)
            && animeModel.getTags() != null) {
          for (int i = 0; i < animeModel.getTags().size(); i++) {
            if (animeModel.getTags().get(i).equals("ايتشي"))
              return;
          }
        }
        items.add(animeModel);
      }
    } catch (Exception e) {
    }
  }

  /**
   * The "more" link appears only when exactly ten items remain after filtering. If the tag filter
   * drops one of a full page, the link stays hidden even though the user has more favourites.
   */
  private void showResults() {
    if (items.size() == 10)
      moreAnimeText.setVisibility(View.VISIBLE);
    adapter.notifyDataSetChanged();
    lottieAnimationView.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
  }

  /**
   * Looks up "users/<id>". A missing document converts to null, which only hides the spinner and
   * leaves the placeholder views as they are.
   */
  private void loadUserData(String userId) {
    FirebaseFirestore.getInstance().document("users/" + userId).get().
        addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
          @Override
          public void onComplete(@NonNull Task<DocumentSnapshot> task) {
            if (task.isSuccessful()) {
              userModel = task.getResult().toObject(UserModel.class);
              if (userModel != null)
                showUserData();
              else {
                lottieAnimationView.setVisibility(View.GONE);
                return;
              }
              // Visitors are blocked when the owner turned off showing favourites. The owner
              // always sees their own list whatever the setting.
              if (!userModel.getSettings().isShow_fav_to_users() && !viewType.equals("same_user")) {
                notifyText.setText("هذا العضو لا يسمح بعرض المفضلة");
                notifyText.setVisibility(View.VISIBLE);
                lottieAnimationView.setVisibility(View.GONE);
              } else
                loadFavAnime();
            } else
              Toast.makeText(UserProfileActivity.this, "خطأ في تحميل البيانات", Toast.LENGTH_SHORT).show();
          }
        });
  }

  /**
   * Fills the header, bio, watch-time breakdown and counters from userModel. An
   * IllegalArgumentException anywhere in the block skips the remaining fields.
   */
  private void showUserData() {
    try {
      if (userModel.getPic_uri() != null) {
        Glide.with(this).setDefaultRequestOptions(new RequestOptions().
            placeholder(R.drawable.profile_icon).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).
            load(userModel.getPic_uri()).into(profileImage);
      }
      // The cover has no placeholder; without a cover uri, a bundled default image is set instead.
      if (userModel.getCover_uri() != null) {
        Glide.with(this).setDefaultRequestOptions(new RequestOptions().
            diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).
            load(userModel.getCover_uri()).into(coverImage);
      } else
        coverImage.setImageResource(R.drawable.profile_cover);

      userName.setText(userModel.getUser_name());
      if (userModel.getBio() != null) {
        checkTextToEllipsize(userModel.getBio());
        bio.setVisibility(View.VISIBLE);
      } else {
        bio.setVisibility(View.GONE);
      }
      // All three parts come from the same total in minutes; hours and days are remainders, so the
      // three read together as months, days and hours.
      totalTimeHour.setText(getHours(userModel.getStatistics().getTotal_time()));
      totalTimeDay.setText(getDays(userModel.getStatistics().getTotal_time()));
      totalTimeMonth.setText(getMonths(userModel.getStatistics().getTotal_time()));
      String episodes = String.valueOf(userModel.getStatistics().getEpisodes_views());
      episodesCounter.setText(episodes);
      String movies = String.valueOf(userModel.getStatistics().getMovies_views());
      moviesCounter.setText(movies);
      String reviews = String.valueOf(userModel.getStatistics().getReviews());
      reviewsCount.setText(reviews);
      String comments = String.valueOf(userModel.getStatistics().getComments());
      commentsCount.setText(comments);
    } catch (IllegalArgumentException ex) {
    }
    // Sits outside the try, so the unread badge is still updated if a field above throws.
    if (userModel.getStatistics().getNot_seen_notif() > 0) {
      notifCounter.setText(String.valueOf(userModel.getStatistics().getNot_seen_notif()));
      notifCounter.setVisibility(View.VISIBLE);
    } else {
      notifCounter.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the full bio first so its line count can be read. Four lines or fewer are left as they
   * are. Longer text is shortened, and a click listener toggles between full and short text using
   * the view's tag, "more" when short and "less" when full.
   */
  private void checkTextToEllipsize(final String mainText) {
    bio.setText(mainText);
    if (bio.getLineCount() <= 4) {
      return;
    }
    ellipsizeText(mainText);
    bio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // In the "less" state the else branch shortens the text again, and ellipsizeText sets the
        // tag back to "more".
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

  private void ellipsizeText(String mainText) { // Cut the text to its first four lines and end it with "...".
    String shorterText = "";
    String dotdot = "...";
    int MAGIC_NUMBER = 5;
    int start = 0;
    // Rebuilds the first four displayed lines from the layout's line ends, so bio must already be
    // laid out with the full text and have at least four lines.
    for (int i = 0; i < 4; ++i) {
      int end = bio.getLayout().getLineEnd(i);
      shorterText += mainText.substring(start, end);
      start = end;
    }
    // Removes 8 characters (three for the dots plus MAGIC_NUMBER) before adding "...". For
    // example, four lines holding 120 characters become 112 characters plus "...", 115 in all.
    shorterText = shorterText.substring(0, shorterText.length() - (dotdot.length() + MAGIC_NUMBER));
    shorterText += dotdot;
    bio.setText(shorterText);
    bio.setTag("more");
  }

  /**
   * 43200 minutes is 30 days of 1440 minutes each, so months here are fixed 30-day blocks. For
   * example, 100000 minutes gives 2. Values under 10 are padded to two digits.
   */
  public String getMonths(int minutes) {
    int months = minutes / 43200;
    return (months < 10) ? "0" + months : String.valueOf(months);
  }

  /**
   * Takes the days left after whole months. For example, 100000 minutes is 69 whole days;
   * subtracting 2 months of 30 days leaves 9, shown as "09". The padded month string parses back
   * to a number without trouble.
   */
  public String getDays(int minutes) {
    int days = minutes / 24 / 60;
    if (days >= 30) {
      days -= (Integer.parseInt(getMonths(minutes)) * 30);
    }
    return (days < 10) ? "0" + days : String.valueOf(days);
  }

  /**
   * Gives the hours left after whole days. For example, 100000 minutes is 1666 hours, and 1666 %
   * 24 is 10, shown as "10".
   */
  public String getHours(int minutes) {
    int hours = minutes / 60 % 24;
    return (hours < 10) ? "0" + hours : String.valueOf(hours);
  }

  /**
   * Reads the user doc id from preferences before deleteUserDataFromPref clears them. The status
   * update is not waited on.
   */
  private void signOut() {
    FirebaseFirestore.getInstance().collection("users").document(SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id))
        .update("status", "sign_out");
    FirebaseAuth.getInstance().signOut();
    SharedPrefHelper.deleteUserDataFromPref(this);
    Intent i = new Intent(this, HomeActivity.class);
    // Clearing the task removes this screen and the rest of the back stack, so Back cannot return
    // to a signed-in page.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(i);
  }

  /**
   * Removes every FavAnime row from the local LitePal database, whoever it belonged to.
   */
  private void eraseLocalData() {
    LitePal.deleteAll(FavAnime.class);
  }
}
