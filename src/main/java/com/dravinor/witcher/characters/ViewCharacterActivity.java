/*
 * Shows one character document from the characters_list collection. onCreate wires the views and
 * listeners, then loadCharacterData fetches the document, getCharacterData parses its nested data
 * map into a CharacterModel and collects each linked anime's id and role, and setCharacterData
 * fills the header. loadAnimeData then runs one query per collected id against the main anime
 * collection, fills the shared items list that the horizontal adapter displays, and tags each item
 * with its role. Separately, the signed-in user's favourite state is read from a per-user
 * subcollection and toggled from the heart layout, with the heart's view tag holding the current
 * state.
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

public class ViewCharacterActivity extends AppCompatActivity {

    /**
     * characterDocId comes from the intent's doc_id extra; imageUri and name are copied from the
     * model once the document loads.
     */
    private String characterDocId , imageUri , name ;
    private ScrollView scrollView ;
    private ProgressBar progressBar ;
    private ImageView characterImage , errorImage , heartImage ;
    private TextView characterName , likesText ;
    private LinearLayout malMoreDetailLayout , addToFavLayout , commentsLayout ;
    private int likes ;
    /**
     * Built by getCharacterData; the link and comments click handlers read it, so it is null until
     * the document load succeeds.
     */
    private CharacterModel characterModel ;

    private RecyclerView recyclerView ;
    private AnimeListAdapter adapter ;
    /**
     * Shared with the adapter by reference: addObjectToItems appends to it and showResults
     * notifies the adapter, so the list must not be replaced after onCreate.
     */
    private List<AnimeModel> items ;
    /**
     * Parallel lists filled in the same loop: index i of animeListRoles is the role label for the
     * anime whose id is mal_ids[i].
     */
    private List<String> mal_ids = new ArrayList<>() ;
    private List<String> animeListRoles = new ArrayList<>() ;
    private ProgressBar animeListProgressBar ;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * userId is null when no user document id is stored; favColRef is the user's favourites path,
     * e.g. users/abc/fav_characters for id abc, and is only used when userId is non-null.
     */
    private String userId , favColRef ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_character);

        items = new ArrayList<>() ;

        userId = SharedPrefHelper.getStringData(ViewCharacterActivity.this ,SharedPrefHelper.user_doc_id);
        favColRef = "users/" + userId + "/fav_characters" ;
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
        // Stays disabled until checkIfCharacterListInFav completes; when there is no user or
        // document id that check never runs and the heart stays disabled.
        heartImage.setEnabled(false);

        recyclerView = findViewById(R.id.character_anime_list);
        animeListProgressBar = findViewById(R.id.anime_list_progressBar);

        adapter = new AnimeListAdapter(this , items);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Without a doc_id extra nothing is loaded and the progress bar is never hidden.
        if (getIntent().getStringExtra("doc_id") != null) {
            characterDocId = getIntent().getStringExtra("doc_id");
            loadCharacterData(characterDocId);
        }

        // Depends on characterDocId having been set just above, so these two blocks must keep this
        // order.
        if (userId != null && characterDocId != null){
            checkIfCharacterListInFav();
        }

        // The title comes from the name extra, so it shows before the document loads.
        initToolbar(getIntent().getStringExtra("name"));

        characterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ViewCharacterActivity.this , ViewImageActivity.class) ;
                i.putExtra("image_uri" , imageUri) ;
                startActivity(i);
            }
        });

        malMoreDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is the document's data.url field, available only after a successful
                // load.
                openBrowser(characterModel.getMal_link());
            }
        });

        addToFavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId == null){
                    Toast.makeText(ViewCharacterActivity.this, "يجب تسجيل الدخول" ,
                            Toast.LENGTH_SHORT).show();
                }else {

                    // The tag is the favourite flag: "fav" means the character is in the user's
                    // list and a null tag means it is not, so each tap toggles between adding and
                    // removing.
                    if (heartImage.getTag() == null || !heartImage.getTag().equals("fav")) {
                        addCharacterToUserList();
                    } else
                        removeCharacterFromUserList();

                }
            }
        });

        commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ViewCharacterActivity.this , CommentsActivity.class) ;
                // Comments live in a subcollection under the character document, e.g.
                // characters_list/42/comments for id 42.
                i.putExtra("commentsColRef" , characterModel.getDocRef() + "/comments");
                i.putExtra("characterId" , characterModel.getDocId()) ;
                i.putExtra("characterName" , characterModel.getName()) ;

                startActivity(i);
            }
        });

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(ViewCharacterActivity.this
                        , AnimeDetailsActivity.class);
                // position indexes items, the same list the adapter shows.
                intent.putExtra("name" , items.get(position).getName()) ;
                intent.putExtra("doc_ref" , items.get(position).getDocRef()) ;
                startActivity(intent);
            }
        });
    }

    /**
     * On failure or a missing document nothing happens and the progress bar stays visible.
     */
    private void loadCharacterData(String characterDocId) {

        FirebaseFirestore.getInstance().collection("characters_list")
                .document(characterDocId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful() && task.getResult().exists()){
                            // Parsing must come first because setCharacterData reads
                            // characterModel.
                            getCharacterData(task.getResult());
                            setCharacterData();
                            progressBar.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Copies header values from characterModel into fields and views, so getCharacterData must
     * have run.
     */
    private void setCharacterData() {

        imageUri = characterModel.getMain_picture() ;
        name = characterModel.getName() ;
        likes = characterModel.getLikes() ;

        // the placeholder picture is stored as an empty string
        if (imageUri.isEmpty() || imageUri.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png")){
            errorImage.setVisibility(View.VISIBLE);
        }else {
            // Glide is skipped while the activity is finishing, since the Firestore callback can
            // arrive after the user has left.
            if (!isFinishing()) {
                Glide.with(this)
                        .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                        .load(imageUri)
                        .into(characterImage);
            }
        }

        characterName.setText(name);
        likesText.setText(String.valueOf(likes)) ;
    }

    /**
     * Reads data.name, data.images.jpg.image_url, data.url and the list data.anime, plus the
     * top-level likes field and the document id. Each anime entry holds an anime map with mal_id
     * and a role string; the id is stored as text, so a numeric 21 becomes "21".
     */
    private void getCharacterData(DocumentSnapshot documentSnapshot){
        characterModel = new CharacterModel() ;
        Map<String , Object> data = (Map<String, Object>) documentSnapshot.getData().get("data") ;
        // name
        String name = (String) data.get("name") ;
        characterModel.setName(name);
        // images
        Map<String , Object> images = (Map<String, Object>) data.get("images") ;
        Map<String , Object> jpg = (Map<String, Object>) images.get("jpg") ;
        String main_pic = (String) jpg.get("image_url") ;
        // That icon URL is normalized to an empty string, so later checks can treat an empty value
        // as no picture.
        if (!main_pic.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png"))
            characterModel.setMain_picture(main_pic);
        else
            characterModel.setMain_picture("");
        // mal_link
        String mal_link = (String) data.get("url") ;
        characterModel.setMal_link(mal_link);
        // likes
        long likes = documentSnapshot.getLong("likes") ;
        characterModel.setLikes((int) likes);
        // docId
        characterModel.setDocId(documentSnapshot.getId());
        // Path form that the comments screen builds its collection path from.
        characterModel.setDocRef("characters_list/" + documentSnapshot.getId());

        List<Map<String , Object>> animeList = new ArrayList<>() ;
        animeList.addAll((Collection<? extends Map<String, Object>>)data.get("anime"));

        for (Map<String , Object> anime : animeList){
            Map<String , Object> animeMap = (Map<String, Object>) anime.get("anime") ;
            mal_ids.add(animeMap.get("mal_id").toString());
            // Only the exact string Main gets the main-role label; any other role gets the
            // secondary label.
            if (anime.get("role").toString().equals("Main"))
                animeListRoles.add("شخصية رئيسية") ;
            else
                animeListRoles.add("شخصية ثانوية") ;
        }
        // Starts the anime queries only once both parallel lists are complete.
        loadAnimeData();
    }

    /**
     * Builds one equality query per id and combines them with whenAllSuccess, whose result list
     * keeps the order of the tasks; the listener runs only if every query succeeds. Example: ids
     * "21" and "1735" give two queries and a list of two snapshots.
     */
    private void loadAnimeData() {
        List<Task> tasks = new ArrayList<>() ;
        for (int i = 0 ; i < mal_ids.size() ; i++){
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance()
                    .collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo("mal_id" , mal_ids.get(i))
                    .get();

            tasks.add(task) ;
        }
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            // The list is empty only when there were no mal_ids; showResults then shows the empty
            // list.
            if (!querySnapshots.isEmpty()) {
                // Each snapshot may hold zero or more documents; all are passed to
                // addObjectToItems, which may drop some.
                for (int i = 0 ; i < querySnapshots.size() ; i++){
                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(i))
                        addObjectToItems(documentSnapshot);
                }
                // Matches by id rather than by position, because dropped or unmatched anime leave
                // items shorter than mal_ids; if an id appears twice in mal_ids, the later role
                // label wins.
                for (int i = 0 ; i < mal_ids.size() ; i++){
                    for (int j = 0 ; j < items.size() ; j++){
                        if (mal_ids.get(i).equals(items.get(j).getMal_id())){
                            items.get(j).setTag(animeListRoles.get(i));
                        }
                    }
                }
            }
            showResults();
        });
    }

    /**
     * Refreshes the whole adapter, then swaps the list's progress bar for the list.
     */
    private void showResults() {
        adapter.notifyDataSetChanged();
        animeListProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Converts one anime document and appends it, with its doc reference, to items. For a
     * signed-in user whose hide preference is on, an anime carrying the excluded tag string is
     * skipped by returning before the add. Conversion errors are swallowed, so a malformed
     * document is simply left out.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        try {
            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
            if (animeModel != null) {
                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));
                if (userId != null) {
                    if (SharedPrefHelper.getBooleanData(ViewCharacterActivity.this
                            ,SharedPrefHelper.HIDE_ECCHI_ANIME)
                            && animeModel.getTags() != null) {
                        for (int i = 0; i < animeModel.getTags().size(); i++) {
                            if (animeModel.getTags().get(i).equals("ايتشي"))
                                return;
                        }
                    }
                }
                items.add(animeModel);
            }
        }catch (Exception e){}
    }

    /**
     * Tries the Chrome launcher component with the URL as data first, falling back to a generic
     * view intent when that activity does not exist.
     */
    private void openBrowser(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed so allow user to choose instead
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Reads the favourite document keyed by the character id; the heart is coloured and tagged
     * only when it exists, and is enabled after any outcome, success or failure.
     */
    private void checkIfCharacterListInFav() {
        FirebaseFirestore.getInstance().collection(favColRef)
                .document(characterDocId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful() && task.getResult().exists()){
                            heartImage.setImageResource(R.drawable.heart_icon_colored);
                            heartImage.setTag("fav");
                        }
                        heartImage.setEnabled(true);
                    }
                });
    }

    /**
     * Stores a server timestamp and the character id under mal_id, merging into any existing
     * document. The heart is updated right away, without waiting for the write to finish.
     */
    private void addCharacterToUserList() {
        HashMap<String ,Object> map = new HashMap<>() ;
        map.put("date" , FieldValue.serverTimestamp()) ;
        map.put("mal_id" , characterDocId) ;

        FirebaseFirestore.getInstance().collection(favColRef)
                .document(characterDocId)
                .set(map , SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });

        heartImage.setImageResource(R.drawable.heart_icon_colored);
        heartImage.setTag("fav");
    }

    /**
     * Deletes the favourite document and resets the heart immediately; clearing the tag makes the
     * next tap add again.
     */
    private void removeCharacterFromUserList() {
        FirebaseFirestore.getInstance().collection(favColRef)
                .document(characterDocId).delete();

        heartImage.setImageResource(R.drawable.heart_icon_default);
        heartImage.setTag(null);
    }

    private void initToolbar(String name) {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(name);
        // The navigation icon closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish() ;
            }
        });
    }
}
