/*
 * Shows one character read from the Firestore collection characters_list, chosen by the "doc_id"
 * intent extra, and lets a logged-in user mark it as a favourite. onCreate wires the views, then
 * starts two independent reads: the character document, and the user's favourite document, which
 * sets the heart state. Parsing the character document fills the header and starts one query per
 * linked anime. Those results fill the shared items list that the horizontal adapter shows, each
 * tagged with the character's role. Toggling writes or deletes a document under
 * users/<userId>/fav_characters and flips the heart's tag, which the click handler reads as the
 * current state.
 */
package com.example.animewitcher.characters;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.activites.ViewImageActivity;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.characters.models.CharacterModel;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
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

public class ViewCharacterActivity extends AppCompatActivity {

    private ScrollView scrollView;
    private ProgressBar progressBar;
    private ImageView characterImage, errorImage, heartImage;
    private TextView characterName, likesText;
    private CharacterModel characterModel;
    private LinearLayout malMoreDetailLayout,addToFavLayout;
    /**
     * userId comes from shared preferences and is null when no user document id is stored;
     * favColRef is built from it, and characterDocId comes from the intent.
     */
    private String imageUri, name, userId, favColRef, characterDocId;
    private int likes;
    /**
     * mal_ids and animeListRoles are parallel lists filled by getCharacterData, where index i of
     * each describes the same anime entry; loadAnimeData relies on this pairing when tagging
     * items.
     */
    private List<String> mal_ids = new ArrayList<>();
    private List<String> animeListRoles = new ArrayList<>();
    /**
     * The adapter is given this same list, so appending to it and then calling
     * notifyDataSetChanged is how the anime row updates.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private AnimeListAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ProgressBar animeListProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_character);

        userId = SharedPrefHelper.getStringData(ViewCharacterActivity.this
                , SharedPrefHelper.user_doc_id);
        // For example, user id "u1" gives "users/u1/fav_characters". Without a stored id the path
        // contains the text "null", but every read or write of it is behind a userId null check.
        favColRef = "users/" + userId + "/fav_characters";

        scrollView = findViewById(R.id.view_character_scroll);
        progressBar = findViewById(R.id.progress_bar);
        characterImage = findViewById(R.id.character_image);
        errorImage = findViewById(R.id.character_error_image);
        characterName = findViewById(R.id.character_name);
        likesText = findViewById(R.id.character_likes);
        malMoreDetailLayout = findViewById(R.id.mal_more_details_layout);
        addToFavLayout = findViewById(R.id.user_add_to_fav_layout);
        heartImage = findViewById(R.id.fav_character_image);

        // The heart stays disabled until checkIfCharacterListInFav completes; when that check is
        // skipped, nothing here enables it.
        heartImage.setEnabled(false);
        recyclerView = findViewById(R.id.character_anime_list);
        animeListProgressBar = findViewById(R.id.anime_list_progressBar);

        adapter = new AnimeListAdapter(this, items);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Without a doc_id extra nothing is loaded, the progress bar stays visible, and the
        // favourite check below is skipped.
        if (getIntent().getStringExtra("doc_id") != null) {
            characterDocId = getIntent().getStringExtra("doc_id");
            loadCharacterData(characterDocId);
        }


        // This read runs at the same time as loadCharacterData, and neither waits for the other.
        if (userId != null && characterDocId != null)
            checkIfCharacterListInFav();


        // The title comes from the intent, so it shows before the character document arrives.
        initToolbar(getIntent().getStringExtra("name"));

        characterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewCharacterActivity.this, ViewImageActivity.class);
                // imageUri is assigned only in setCharacterData, so it is null until the document
                // has loaded.
                intent.putExtra("image_uri", imageUri);
                startActivity(intent);
            }
        });

        malMoreDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(characterModel.getMal_link());
            }
        });

        addToFavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userId == null){
                    Toast.makeText(ViewCharacterActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The tag, not the drawable, records the favourite state: "fav" means a favourite
                // document exists, and null means it does not.
                if (heartImage.getTag() != null && heartImage.getTag().equals("fav"))
                    removeCharacterFromUserList();
                else
                    addCharacterToUserList();
            }
        });

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(ViewCharacterActivity.this, AnimeDetailsActivity.class);
                // position indexes items, the same list the adapter displays.
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });
    }

    /**
     * Expects a top-level map "data" holding name, images.jpg.image_url, url and an anime list,
     * plus a top-level likes field. It ends by calling loadAnimeData, so the anime queries start
     * only once mal_ids is filled.
     */
    private void getCharacterData(DocumentSnapshot documentSnapshot) {
        characterModel = new CharacterModel();
        Map<String, Object> data = (Map<String, Object>) documentSnapshot.getData().get("data");
        String name = (String) data.get("name");
        characterModel.setName(name);

        Map<String, Object> images = (Map<String, Object>) data.get("images");
        Map<String, Object> jpg = (Map<String, Object>) images.get("jpg");
        String main = (String) jpg.get("image_url");
        // The fixed icon URL is stored as an empty picture, and any other URL is kept as is.
        if (!main.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png"))
            characterModel.setMain_picture(main);
        else
            characterModel.setMain_picture("");

        String malUrl = (String) data.get("url");
        characterModel.setMal_link(malUrl);

        // likes must be present, because getLong returns a Long and unboxing null throws; the
        // value is narrowed to int.
        long likes = documentSnapshot.getLong("likes");
        characterModel.setLikes((int) likes);

        characterModel.setDocId(documentSnapshot.getId());
        characterModel.setDocRef("characters_list/" + documentSnapshot.getId());

        List<Object> anime = new ArrayList<>();
        anime.addAll((Collection<Object>) data.get("anime"));

        // Each entry looks like {anime: {mal_id: ...}, role: ...}. For example, roles "Main" then
        // "Supporting" give the main label at index 0 and the secondary label at index 1. Any role
        // other than "Main" gets the secondary label.
        for (Object object : anime) {
            Map<String, Object> mObject = (Map<String, Object>) object;
            Map<String, Object> animeObj = (Map<String, Object>) mObject.get("anime");
            mal_ids.add(animeObj.get("mal_id").toString());
            if (mObject.get("role").toString().equals("Main"))
                animeListRoles.add("شخصية رئيسية");
            else
                animeListRoles.add("شخصية ثانوية");
        }

        loadAnimeData();
    }

    private void initToolbar(String name) {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs one equality query per mal_id against the main collection; an id that matches several
     * documents adds all of them.
     */
    private void loadAnimeData() {
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        for (int i = 0; i < mal_ids.size(); i++) {
            tasks.add(FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo("mal_id", mal_ids.get(i)).get());
        }
        // Results come back in the same order as the queries. If any query fails, this listener
        // never runs and the anime list keeps its progress bar. With no anime, the result is empty
        // and showResults shows the empty list.
        Tasks.whenAllSuccess(tasks.toArray(new Task[0])).addOnSuccessListener(objects -> {
            if (!objects.isEmpty()) {
                // Results are walked in query order, so items follow the character's anime order,
                // minus any documents dropped by addObjectToItems.
                for (int i = 0; i < objects.size(); i++) {
                    QuerySnapshot snapshot = (QuerySnapshot) objects.get(i);
                    for (DocumentSnapshot documentSnapshot : snapshot) {
                        addObjectToItems(documentSnapshot);
                    }
                }
                // For each id, every item with an equal mal_id gets that id's role label. For
                // example, with mal_ids ["5","9"] and labels [main, secondary], an item whose
                // mal_id is "9" gets the secondary label. If an id repeats, the later label wins.
                for (int i = 0; i < mal_ids.size(); i++) {
                    for (int j = 0; j < items.size(); j++) {
                        if (mal_ids.get(i).equals(items.get(j).getMal_id()))
                            items.get(j).setTag(animeListRoles.get(i));
                    }
                }
            }

            showResults();
        });

    }

    /**
     * Maps a document to an AnimeModel, sets its docRef from the document id, and appends it
     * unless it is filtered out.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        // An exception while mapping or filtering drops only this document, and the other results
        // still load.
        try {
            AnimeModel obj = documentSnapshot.toObject(AnimeModel.class);
            if (obj != null) {
                obj.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));
                // Filtering applies only to a logged-in user who has HIDE_ECCHI_ANIME set. In that
                // case, any tag equal to the ecchi tag string returns before the add, so the anime
                // is not shown.
                if (userId != null) {
                    if (SharedPrefHelper.getBooleanData(ViewCharacterActivity.this, SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                        if (obj.getTags() != null) {
                            for (int i = 0; i < obj.getTags().size(); i++) {
                                if (obj.getTags().get(i).equals("ايتشي"))
                                    return;
                            }
                        }
                    }
                }
                items.add(obj);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called once, after all queries succeed; it hides the list's progress bar even when items is
     * empty.
     */
    private void showResults() {
        adapter.notifyDataSetChanged();
        animeListProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the model into the fields used by the views and by the image click handler.
     */
    private void setCharacterData() {
        imageUri = characterModel.getMain_picture();
        name = characterModel.getName();
        likes = characterModel.getLikes();

        if (imageUri.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png")) {
            errorImage.setVisibility(View.VISIBLE);
        } else {
            // Glide.with rejects a destroyed activity, so the load is skipped once the activity is
            // finishing.
            if (!isFinishing())
                Glide.with(this).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()).load(imageUri).into(characterImage);
        }
        characterName.setText(name);
        likesText.setText(String.valueOf(likes));
    }

    /**
     * Content appears only after a successful read of an existing document; on failure or a
     * missing document, the progress bar stays and the scroll view stays hidden.
     */
    private void loadCharacterData(String docId) {
        FirebaseFirestore.getInstance().collection("characters_list").document(docId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult().exists()) {
                    // This order matters because setCharacterData reads the characterModel that
                    // getCharacterData builds.
                    getCharacterData(task.getResult());
                    setCharacterData();
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void openBrowser(String url) {
        try {
            // The explicit component targets Chrome's main launcher activity, with the URL
            // attached as data.
            Intent i = new Intent("android.intent.action.MAIN");
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory("android.intent.category.LAUNCHER");
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome browser presumably not installed so allow user to choose instead
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Only a successful read of an existing favourite document colours the heart and sets the
     * "fav" tag; otherwise the default icon stays. The heart is enabled whatever the outcome.
     */
    private void checkIfCharacterListInFav() {
        FirebaseFirestore.getInstance().collection(favColRef).document(characterDocId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        heartImage.setImageResource(R.drawable.heart_icon_colored);
                        heartImage.setTag("fav");
                    }
                }
                heartImage.setEnabled(true);
            }
        });
    }

    /**
     * Writes {date: server timestamp, mal_id: characterDocId} to a document named after the
     * character's document id. Merging keeps any other fields, and repeated adds overwrite the
     * same document.
     */
    private void addCharacterToUserList() {
        Map<String, Object> data = new HashMap<>();
        data.put("date", FieldValue.serverTimestamp());
        data.put("mal_id", characterDocId);
        FirebaseFirestore.getInstance().collection(favColRef).document(characterDocId)
                .set(data, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
        // The icon and tag change at once without waiting for the write, and the empty listener
        // does not revert them if the write fails.
        heartImage.setImageResource(R.drawable.heart_icon_colored);
        heartImage.setTag("fav");
    }

    /**
     * Like adding, the icon resets at once without waiting for the delete. Clearing the tag makes
     * the next click add the character again.
     */
    private void removeCharacterFromUserList() {
        FirebaseFirestore.getInstance().collection(favColRef).document(characterDocId)
                .delete();
        heartImage.setImageResource(R.drawable.heart_icon_default);
        heartImage.setTag(null);
    }


}
