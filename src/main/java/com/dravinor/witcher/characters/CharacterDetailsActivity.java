/*
 * Shows one character's details: it reads the character document named by the "doc_id" extra from
 * characters_list, maps it into a CharacterModel, fills in the name, likes and picture, then runs
 * one query per linked anime id to fill a horizontal anime list. getCharacterData fills mal_ids
 * and animeListRoles side by side, so index i of one belongs to index i of the other, and the
 * anime loader relies on that pairing. The favourite state lives in the heart image's tag: "fav"
 * means the character is stored in the user's fav_characters collection, and the check, add and
 * remove steps each update it. Taps open the picture, the comments, an external link or a linked
 * anime.
 */
package com.dravinor.witcher.characters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ViewImageActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CharacterDetailsActivity extends AppCompatActivity {
    private ProgressBar progressBar, animeListProgressBar;
    private ScrollView scrollView;
    private ImageView characterImage;
    private ImageView errorImage;
    private TextView characterName;
    private TextView likesText;
    private CharacterModel characterModel;
    /**
     * imageUri, name and likes are copied from characterModel in setCharacterData once the
     * document has loaded.
     */
    private String imageUri;
    private String name;
    private int likes;

    // mal more details
    private LinearLayout malMoreDetailLayout;

    // user add character to his fav
    private LinearLayout addToFavLayout;
    /**
     * Read from shared preferences; it is null when no user id is stored, and the favourite
     * features then stay off.
     */
    private String userId;
    private String characterDocId;
    /**
     * Holds a path like "users/<userId>/fav_characters" and is built even when userId is null, but
     * every read or write on it happens only after a non-null userId check.
     */
    private String favColRef;
    private ImageView heartImage;


    //comments
    private LinearLayout commentsLayout;


    // list
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private AnimeListAdapter adapter;
    /**
     * Filled together in getCharacterData: mal_ids holds each linked anime id as a string and
     * animeListRoles holds the role label for the same index.
     */
    private List<String> mal_ids = new ArrayList<>();
    private List<String> animeListRoles = new ArrayList<>();
    /**
     * Shared with the adapter by reference, so the adapter positions used by the click listener
     * index this list directly.
     */
    private List<AnimeModel> items = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_character);
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        favColRef = "users/" + userId + "/fav_characters";

        scrollView = findViewById(R.id.view_character_scroll);
        progressBar = findViewById(R.id.progress_bar);
        characterImage = findViewById(R.id.character_image);
        errorImage = findViewById(R.id.character_error_image);
        characterName = findViewById(R.id.character_name);
        likesText = findViewById(R.id.character_likes);
        malMoreDetailLayout = findViewById(R.id.mal_more_details_layout);
        addToFavLayout = findViewById(R.id.user_add_to_fav_layout);
        commentsLayout = findViewById(R.id.open_comments_layout);
        heartImage = findViewById(R.id.fav_character_image);
        // Stays disabled until the favourite check finishes; when no user or doc id is known that
        // check never runs and the heart stays disabled.
        heartImage.setEnabled(false);

        recyclerView = findViewById(R.id.character_anime_list);
        animeListProgressBar = findViewById(R.id.anime_list_progressBar);
        adapter = new AnimeListAdapter(this,items);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);


        // Without a doc_id extra nothing loads and characterDocId stays null, which also skips the
        // favourite check below.
        if (getIntent().getStringExtra("doc_id") != null) {
            characterDocId = getIntent().getStringExtra("doc_id");
            loadCharacterData(characterDocId);

        }
        if (userId != null && characterDocId != null) {
            // if the character is already in the user's favourites, color the heart and tag it "fav"
            checkIfCharacterListInFav();
        }
        // The title comes from the "name" extra, so it shows before the document arrives.
        initToolbar(getIntent().getStringExtra("name"));
        characterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CharacterDetailsActivity.this, ViewImageActivity.class);
                i.putExtra("image_uri", imageUri);
                startActivity(i);
            }
        });
        malMoreDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the document's data.url value, which getCharacterData stores as mal_link.
                openBrowser(characterModel.getMal_link());
            }
        });
        addToFavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favourites need userId inside favColRef, so a signed-out user only gets a short
                // toast.
                if (userId == null) {
                    Toast.makeText(CharacterDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                // toggle: remove the character from favourites if the heart is tagged "fav", otherwise add it
                if (heartImage.getTag() != null && heartImage.getTag().equals("fav")) {
                    removeCharacterFromUserList();
                } else {
                    addCharacterToUserList();
                }
            }
        });

        commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CharacterDetailsActivity.this, CommentsActivity.class);
                // e.g. docRef "characters_list/abc" gives "characters_list/abc/comments".
                i.putExtra("commentsColRef", characterModel.getDocRef() + "/comments");
                i.putExtra("characterId", characterModel.getDocId());
                i.putExtra("characterName", characterModel.getName());
                startActivity(i);
            }
        });

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(CharacterDetailsActivity.this, AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });


    }


    /**
     * Reads characters_list/<id> once; on failure or when the document does not exist nothing is
     * filled and the progress bar is left as it is.
     */
    private void loadCharacterData(String characterDocId) {
        FirebaseFirestore.getInstance()
                .collection("characters_list")
                .document(characterDocId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful() && task.getResult().exists()) {
                            // getCharacterData must run first: it creates characterModel, which
                            // setCharacterData reads, and it starts the anime queries.
                            getCharacterData(task.getResult());
                            setCharacterData();
                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);

                        }
                    }
                });

    }

    private void setCharacterData() {
        imageUri = characterModel.getMain_picture();
        name = characterModel.getName();
        likes = characterModel.getLikes();
        // the MAL placeholder picture is stored as an empty string
        if (imageUri.isEmpty() || imageUri.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png")) {
            // Both the empty string written by getCharacterData and the raw placeholder URL count
            // as having no picture.
            errorImage.setVisibility(View.VISIBLE);
        } else {
                // Skips the Glide load once the activity is finishing, since this runs from a
                // Firestore callback that can arrive after the user has left.
                if (!isFinishing()) {
                // DiskCacheStrategy.ALL caches both the downloaded and the resized image on disk,
                // and fitCenter scales the picture to fit inside the view.
                Glide.with(CharacterDetailsActivity.this)
                        .setDefaultRequestOptions(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter())
                        .load(imageUri)
                        .into(characterImage);
                }
        }
        characterName.setText(name);
        likesText.setText(String.valueOf(likes));
    }

    /**
     * Expects a "data" map holding name, images.jpg.image_url, url and an "anime" list, plus a
     * top-level numeric "likes"; a missing or differently typed field throws here.
     */
    private void getCharacterData(DocumentSnapshot documentSnapshot) {
        characterModel = new CharacterModel();
        Map<String,Object> data = (Map<String, Object>) documentSnapshot.getData().get("data");

        String name = (String) data.get("name");
        characterModel.setName(name);

        Map<String,Object> images = (Map<String, Object>) data.get("images");
        Map<String,Object> jpg = ((Map<String, Object>) images.get("jpg"));
        String main_pic = (String) jpg.get("image_url");
        // e.g. an image_url equal to the placeholder is stored as "", and any other URL is kept as
        // it is.
        if (!main_pic.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png")) {
            characterModel.setMain_picture(main_pic);
        } else {
            characterModel.setMain_picture("");
        }
        String mal_link = (String) data.get("url");
        characterModel.setMal_link(mal_link);
        // getLong returns a boxed Long that is unboxed here, then narrowed to int for the model.
        long likes = documentSnapshot.getLong("likes");
        characterModel.setLikes((int)likes);
        characterModel.setDocId(documentSnapshot.getId());
        // The path form, e.g. "characters_list/abc", is later used to build the comments
        // collection path.
        characterModel.setDocRef("characters_list/" + documentSnapshot.getId());

        // anime data
        List<Map<String,Object>> animeList = new ArrayList<>();
        // Each entry holds a nested "anime" map with its mal_id, plus a "role" string.
        animeList.addAll(((Collection<? extends  Map<String, Object>>) data.get("anime")));
        for (Map<String,Object> anime : animeList) {
            Map<String,Object> animeMap = (Map<String, Object>) anime.get("anime");
            // The id is kept in string form, e.g. a stored number 21 becomes "21"; the later query
            // and the role matching both compare that string.
            mal_ids.add(animeMap.get("mal_id").toString());
            // Only the exact role "Main" gets the first label; every other role value gets the
            // second.
            if (anime.get("role").toString().equals("Main")) {
                animeListRoles.add("شخصية رئيسية");
            } else {
                animeListRoles.add("شخصية ثانوية");
            }
        }
        // all done now we need to add anime data to animeList recyclerView
        loadAnimeData();
    }

    /**
     * Runs one query per mal_id in parallel. whenAllSuccess fails as a whole if any single query
     * fails, so in that case the list stays hidden. With no anime it succeeds with an empty list,
     * and showResults shows the empty list.
     */
    private void loadAnimeData() {
        // The raw Task type lets the list be turned into the Task[] array that whenAllSuccess
        // takes.
        List<Task> tasks = new ArrayList<>();
        for (int i = 0; i < mal_ids.size(); i++) {
            // Firestore equality is type-sensitive, so this matches only documents that store
            // mal_id as that same string.
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance()
                    .collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo("mal_id",mal_ids.get(i))
                    .get();
            tasks.add(task);
        }
        // Results come back in the same order as the tasks were added.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            if (!querySnapshots.isEmpty()) {
                // One mal_id query can match several documents; each one goes through
                // addObjectToItems, which may leave it out.
                for (int i = 0; i < querySnapshots.size() ; i++) {
                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                        addObjectToItems(documentSnapshot);
                    }
                }
                // tag every loaded anime with the character's role in it, matched by mal_id
                for (int i = 0; i < mal_ids.size(); i++) {
                    for (int j = 0; j < items.size(); j++) {
                        // e.g. mal_ids ["5","9"] with roles [first label, second label]: the item
                        // whose mal_id is "9" gets the second label; if an id appears twice, the
                        // later role wins because it is assigned last.
                        if (mal_ids.get(i).equals(items.get(j).getMal_id())) {
                            items.get(j).setTag(animeListRoles.get(i));
                        }
                    }
                }
            }
            // Now all are done we can view the animeList
            showResults();
        });
    }

    private void showResults() {
        // Refreshes the whole list because items changed in bulk without per-item notifications.
        adapter.notifyDataSetChanged();
        animeListProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the document into an AnimeModel and appends it to items unless it is filtered out; any
     * exception while mapping is swallowed, so that document is simply left out.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        try {
            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
            if (animeModel!=null) {
                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));
                // The tag filter applies only when a user is signed in, the hide preference is on
                // and the model has tags; a matching tag returns before the add.
                if (userId != null && SharedPrefHelper.getBooleanData(CharacterDetailsActivity.this,SharedPrefHelper.HIDE_ECCHI_ANIME) && animeModel.getTags()!=null) {
                    for (int i = 0; i <animeModel.getTags().size() ; i++) {
                        if (animeModel.getTags().get(i).equals("ايتشي")) {
                            return;
                        }
                    }
                }
                items.add(animeModel);

            }
        } catch (Exception ignore) {

        }
    }


    private void openBrowser(String url) {
        // try to open link in chrome app first, if chrome is not installed we will open link in any other app
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // Targets the Chrome package's launcher activity directly; when it is not installed,
            // startActivity throws ActivityNotFoundException and control falls to the catch.
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // The fallback lets the system pick any app that can view the URL.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * The character counts as a favourite when users/<userId>/fav_characters/<characterDocId>
     * exists; a failed read is treated as not a favourite.
     */
    private void checkIfCharacterListInFav() {
        FirebaseFirestore.getInstance().
                collection(favColRef)
                .document(characterDocId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful() && task.getResult().exists()) {
                            heartImage.setImageResource(R.drawable.heart_icon_colored);
                            heartImage.setTag("fav");
                        }
                        // Enabled after both success and failure, so the heart does not stay
                        // locked.
                        heartImage.setEnabled(true);
                    }
                });
    }


    /**
     * Writes with merge so other fields of an existing favourite document are kept; date receives
     * the server's time when the write commits.
     */
    private void addCharacterToUserList() {
        HashMap<String,Object> map = new HashMap<>();
        map.put("date", FieldValue.serverTimestamp());
        // The "mal_id" field holds the character's document id.
        map.put("mal_id",characterDocId);
        FirebaseFirestore.getInstance().collection(favColRef)
                .document(characterDocId)
                .set(map, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
        // The heart changes right away without waiting for the write; the completion listener
        // above does nothing.
        heartImage.setImageResource(R.drawable.heart_icon_colored);
        heartImage.setTag("fav");

    }

    private void removeCharacterFromUserList() {
        FirebaseFirestore.getInstance().collection(favColRef)
                .document(characterDocId)
                .delete();
        // As with adding, the delete is not awaited, and clearing the tag makes the next tap add
        // the character again.
        heartImage.setImageResource(R.drawable.heart_icon_default);
        heartImage.setTag(null);
    }
    private void initToolbar(String name) {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(name);
        // The navigation icon closes this screen with finish().
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
