/*
 * Loads the main and supporting characters of one title from Firestore and shows them as two
 * horizontal lists. loadDataIfNeeded is the entry point: it ignores calls while a load is running,
 * re-shows cached results, and defers until the view exists. loadCharacters reads up to ten Main
 * and ten Supporting role entries from the collection named by the collection_ref argument.
 * loadCharactersData then fetches each listed id from characters_list, and addObjectToItems routes
 * each fetched character by role. showResults sorts both lists by likes. The loading, dataLoaded,
 * viewCreated and loadRequested flags are shared by every step and reset by onDestroyView and the
 * failure handlers.
 */
package com.dravinor.witcher.characters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.CharactersByIdsActivity;
import com.dravinor.witcher.characters.models.CharacterId;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AnimeCharactersFragment extends Fragment {
    private ProgressBar lottieAnimationView;
    private RelativeLayout relatedLayout;
    private TextView errorMessage;
    private RecyclerView mainCharRecyclerView;
    private RecyclerView supCharRecyclerView;

    /**
     * Role entries from the first query stage: they drive the per-character queries and later
     * decide which list each fetched character joins.
     */
    private List<CharacterId> charactersIds = new ArrayList<>();

    /**
     * These list objects are handed to the adapters in initRecyclerView, and the code only clears
     * and refills them in place, never reassigns them, before notifying the adapters.
     */
    private List<CharacterModel> charMainItems = new ArrayList<>();
    private List<CharacterModel> charSupItems = new ArrayList<>();

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.LayoutManager layoutManager2;

    private CharactersAdapter charMainAdapter;
    private CharactersAdapter charSupAdapter;

    /**
     * Collection path taken from the arguments; it is also forwarded to the show-more screen.
     */
    private String collectionRef;

    /**
     * Set when a load finishes with an answer, even an empty one, and cleared on failure so a
     * later call retries.
     */
    private boolean dataLoaded = false;
    private boolean viewCreated = false;
    /**
     * Remembers a load call made before the view existed; onCreateView replays it.
     */
    private boolean loadRequested = false;
    private boolean loading = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.anime_characters_fragment, container, false);

        lottieAnimationView = view.findViewById(R.id.progress_bar);
        relatedLayout = view.findViewById(R.id.related_list_layout);
        errorMessage = view.findViewById(R.id.error_text);
        initRecyclerView(view);

        // Without arguments this stays null, and loadDataIfNeeded then shows an error message
        // instead of querying.
        if (getArguments() != null) {
            collectionRef = getArguments().getString("collection_ref");
        }
        // The click position indexes the same list the adapter displays, so docId and name are
        // read straight from it.
        charMainAdapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(getContext(), CharacterDetailsActivity.class);
                i.putExtra("doc_id", charMainItems.get(position).getDocId());
                i.putExtra("name", charMainItems.get(position).getName());
                startActivity(i);
            }
        });
        charSupAdapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(getContext(), CharacterDetailsActivity.class);
                i.putExtra("doc_id", charSupItems.get(position).getDocId());
                i.putExtra("name", charSupItems.get(position).getName());
                startActivity(i);
            }
        });
        // Each show-more button passes the collection and the same role value the queries filter
        // on, so the next screen can list every character of that role.
        charMainAdapter.setOnMoreClickListener(new CharactersAdapter.onMoreClickListener() {
            @Override
            public void onMoreClicked() {
                Intent i = new Intent(getContext(), CharactersByIdsActivity.class);
                i.putExtra("activityName", "الشخصيات الرئيسية");
                i.putExtra("colRef", collectionRef);
                i.putExtra("characterType", "Main");
                startActivity(i);
            }
        });
        charSupAdapter.setOnMoreClickListener(new CharactersAdapter.onMoreClickListener() {
            @Override
            public void onMoreClicked() {
                Intent i = new Intent(getContext(), CharactersByIdsActivity.class);
                i.putExtra("activityName", "الشخصيات المساعدة");
                i.putExtra("colRef", collectionRef);
                i.putExtra("characterType", "Supporting");
                startActivity(i);
            }
        });

        // Set only after the adapters exist, so a deferred load can now run and touch the views.
        viewCreated = true;
        if (loadRequested) {
            loadDataIfNeeded();
        }

        return view;
    }

    /**
     * Checks run in a fixed order: a running load wins, then cached data, then deferral until the
     * view exists, then the argument check, and only then a network load.
     */
    public void loadDataIfNeeded() {
        if (loading) {
            return;
        }

        if (dataLoaded) {
            // Cached results are re-shown only if at least one list has items; with both empty it
            // returns without touching the views.
            if (viewCreated && !(charMainItems.isEmpty() && charSupItems.isEmpty())) {
                showResults();
            }
            return;
        }

        if (!viewCreated) {
            loadRequested = true;
            return;
        }

        if (collectionRef == null || collectionRef.trim().isEmpty()) {
            showMessage("تعذر تحميل الشخصيات.");
            return;
        }

        // Clearing loadRequested and setting loading before any network call keeps a second call
        // from starting a parallel load.
        loadRequested = false;
        loading = true;
        clearData();
        showLoading();
        loadCharacters();
    }

    private void loadCharacters() {
        // An early return here must not leave loading stuck at true, so the flags are reset as
        // well.
        if (collectionRef == null || collectionRef.trim().isEmpty()) {
            loading = false;
            dataLoaded = false;
            showMessage("تعذر تحميل الشخصيات.");
            return;
        }

        // Both role queries are capped at 10, and showResults treats reaching that cap as the sign
        // that more characters may exist.
        Task<QuerySnapshot> mainCharactersTask = FirebaseFirestore.getInstance()
                .collection(collectionRef)
                .whereEqualTo("role", "Main")
                .limit(10)
                .get();

        Task<QuerySnapshot> supportingCharactersTask = FirebaseFirestore.getInstance()
                .collection(collectionRef)
                .whereEqualTo("role", "Supporting")
                .limit(10)
                .get();

        List<Task<?>> tasks = new ArrayList<>();
        tasks.add(mainCharactersTask);
        tasks.add(supportingCharactersTask);

        // whenAllSuccess yields both results only if both queries succeed; if either fails, the
        // failure listener runs instead.
        Tasks.whenAllSuccess(tasks)
                .addOnSuccessListener(results -> {
                    // The answer may arrive after the view is gone; loading is cleared so a new
                    // view can start over, while dataLoaded stays false.
                    if (!isAdded() || !viewCreated) {
                        loading = false;
                        return;
                    }

                    // Each document id is the character id, and its role field is kept to route
                    // the character later.
                    charactersIds.clear();

                    for (Object result : results) {
                        if (!(result instanceof QuerySnapshot)) {
                            continue;
                        }

                        QuerySnapshot querySnapshot = (QuerySnapshot) result;
                        for (DocumentSnapshot documentSnapshot : querySnapshot.getDocuments()) {
                            CharacterId characterId = new CharacterId();
                            characterId.setMal_id(documentSnapshot.getId());
                            characterId.setRole(documentSnapshot.getString("role"));
                            charactersIds.add(characterId);
                        }
                    }

                    // No role entries count as a finished load, so later calls show nothing new
                    // instead of querying again.
                    if (charactersIds.isEmpty()) {
                        loading = false;
                        dataLoaded = true;
                        showMessage("لم يتم اضافة الشخصيات حتي الان.");
                        return;
                    }

                    loadCharactersData();
                })
                .addOnFailureListener(exception -> {
                    // The flags are reset before the view check so they are correct even when no
                    // message can be shown.
                    loading = false;
                    dataLoaded = false;

                    if (!isAdded() || !viewCreated) {
                        return;
                    }

                    StaticMethods.printError(exception.getMessage());
                    showMessage(getString(R.string.error_in_loading));
                });
    }

    /**
     * Can run after onDestroyView has nulled the views, hence the null checks.
     */
    private void showMessage(String message) {
        if (!viewCreated || errorMessage == null || lottieAnimationView == null || relatedLayout == null) {
            return;
        }

        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
        relatedLayout.setVisibility(View.GONE);
    }

    /**
     * One query per id, all of which must succeed; for example, 10 main and 7 supporting ids make
     * 17 queries.
     */
    private void loadCharactersData() {
        if (charactersIds.isEmpty()) {
            loading = false;
            dataLoaded = true;
            showMessage("لم يتم اضافة الشخصيات حتي الان.");
            return;
        }

        List<Task<?>> tasks = new ArrayList<>();

        for (CharacterId characterId : charactersIds) {
            // Filtering on the document id with limit 1 returns that one document, or an empty
            // result if characters_list lacks it.
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance()
                    .collection("characters_list")
                    .whereEqualTo(FieldPath.documentId(), characterId.getMal_id())
                    .limit(1)
                    .get();

            tasks.add(task);
        }

        Tasks.whenAllSuccess(tasks)
                .addOnSuccessListener(results -> {
                    if (!isAdded() || !viewCreated) {
                        loading = false;
                        return;
                    }

                    // Cleared right before refilling so items from an earlier pass do not mix in.
                    charMainItems.clear();
                    charSupItems.clear();

                    for (Object result : results) {
                        if (!(result instanceof QuerySnapshot)) {
                            continue;
                        }

                        QuerySnapshot querySnapshot = (QuerySnapshot) result;

                        for (DocumentSnapshot documentSnapshot : querySnapshot.getDocuments()) {
                            addObjectToItems(documentSnapshot);
                        }
                    }

                    loading = false;
                    dataLoaded = true;


                    // Ids can exist while none of them has a characters_list document, which
                    // leaves both lists empty.
                    if (charMainItems.isEmpty() && charSupItems.isEmpty()) {
                        showMessage("لم يتم اضافة بيانات الشخصيات حتي الان.");
                        return;
                    }

                    showResults();
                })
                .addOnFailureListener(exception -> {
                    loading = false;
                    dataLoaded = false;

                    if (!isAdded() || !viewCreated) {
                        return;
                    }

                    StaticMethods.printError(exception.getMessage());
                    showMessage(getString(R.string.error_in_loading));
                });
    }

    /**
     * Also called again on cached data, so it must be repeatable and starts by stripping any
     * show-more entry left from an earlier run.
     */
    public void showResults() {
        if (!isAdded() || !viewCreated || charMainAdapter == null || charSupAdapter == null || relatedLayout == null || lottieAnimationView == null) {
            return;
        }

        // Example: a list of 10 becomes 11 after the first call. A second call cuts it back to 10
        // and appends again, instead of seeing 11, switching show-more off and keeping the extra
        // entry.
        removeShowMoreItem(charMainItems);
        removeShowMoreItem(charSupItems);

        // Descending by likes: 30, 5 and 12 become 30, 12 and 5.
        Collections.sort(charMainItems, new Comparator<CharacterModel>() {
            @Override
            public int compare(CharacterModel o1, CharacterModel o2) {
                return Integer.compare(o2.getLikes(), o1.getLikes());
            }
        });
        Collections.sort(charSupItems, new Comparator<CharacterModel>() {
            @Override
            public int compare(CharacterModel o1, CharacterModel o2) {
                return Integer.compare(o2.getLikes(), o1.getLikes());
            }
        });

        // Exactly 10 matches the query cap. The empty entry is appended after sorting so it stays
        // last.
        if (charMainItems.size() == 10) {
            // add "show more" item.
            charMainAdapter.setShowMoreItem(true);
            charMainItems.add(new CharacterModel());
        } else {
            charMainAdapter.setShowMoreItem(false);
        }
        if (charSupItems.size() == 10) {
            // add "show more" item.
            charSupAdapter.setShowMoreItem(true);
            charSupItems.add(new CharacterModel());
        } else {
            charSupAdapter.setShowMoreItem(false);
        }
        charMainAdapter.notifyDataSetChanged();
        charSupAdapter.notifyDataSetChanged();

        errorMessage.setVisibility(View.GONE);
        relatedLayout.setVisibility(View.VISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * The show-more entry is recognized by a null docId, because addObjectToItems gives every real
     * item the id of its document.
     */
    private void removeShowMoreItem(List<CharacterModel> items) {
        if (!items.isEmpty() && items.get(items.size() - 1).getDocId() == null) {
            items.remove(items.size() - 1);
        }
    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        CharacterModel characterModel = new CharacterModel();

        // The name and image URL sit in nested maps: data, then images, then jpg, then image_url.
        Map<String, Object> data = (Map<String, Object>) documentSnapshot.getData().get("data");

        String name = (String) data.get("name");
        characterModel.setName(name);

        Map<String, Object> img = (Map<String, Object>) data.get("images");

        Map<String, Object> jpg = (Map<String, Object>) img.get("jpg");

        String main_pic = (String) jpg.get("image_url");

        // When the image URL equals this one fixed URL, an empty string is stored instead.
        if (!main_pic.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png")) {
            characterModel.setMain_picture(main_pic);
        } else {
            characterModel.setMain_picture("");
        }
        characterModel.setDocId(documentSnapshot.getId());

        // The count is cast to int, so a value beyond int range would not be kept as is.
        long likes = documentSnapshot.getLong("likes");
        characterModel.setLikes((int) likes);

        // The role is found by matching the document id against the first-stage entries; any role
        // other than Main goes to the supporting list.
        for (CharacterId characterId : charactersIds) {
            if (characterId.getMal_id().equals(documentSnapshot.getId())) {
                if (characterId.getRole().equals("Main")) {
                    charMainItems.add(characterModel);
                } else {
                    charSupItems.add(characterModel);
                }
            }
        }
    }

    private void showLoading() {
        if (!viewCreated || lottieAnimationView == null || relatedLayout == null || errorMessage == null) {
            return;
        }

        errorMessage.setVisibility(View.GONE);
        relatedLayout.setVisibility(View.GONE);
        lottieAnimationView.setVisibility(View.VISIBLE);
    }

    /**
     * Also switches show-more off, so the adapters do not keep an extra entry or stale items while
     * a reload runs.
     */
    private void clearData() {
        charactersIds.clear();
        charMainItems.clear();
        charSupItems.clear();

        if (charMainAdapter != null) {
            charMainAdapter.setShowMoreItem(false);
            charMainAdapter.notifyDataSetChanged();
        }

        if (charSupAdapter != null) {
            charSupAdapter.setShowMoreItem(false);
            charSupAdapter.notifyDataSetChanged();
        }
    }

    private void initRecyclerView(View view) {
        mainCharRecyclerView = view.findViewById(R.id.characters_recycler_view);
        supCharRecyclerView = view.findViewById(R.id.characters_recycler_view2);

        layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false);
        layoutManager2 = new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false);

        mainCharRecyclerView.setLayoutManager(layoutManager);
        supCharRecyclerView.setLayoutManager(layoutManager2);

        // Default item animations are turned off for both lists.
        mainCharRecyclerView.setItemAnimator(null);
        supCharRecyclerView.setItemAnimator(null);

        // Each adapter is built over one of the shared item lists.
        charMainAdapter = new CharactersAdapter(getContext(), charMainItems, 1);
        mainCharRecyclerView.setAdapter(charMainAdapter);
        charSupAdapter = new CharactersAdapter(getContext(), charSupItems, 1);
        supCharRecyclerView.setAdapter(charSupAdapter);
    }

    /**
     * Drops the view and adapter references. Pending callbacks then bail out through viewCreated.
     * The item lists and dataLoaded survive, so a recreated view can show the cached data, and
     * loading is reset so a new view is not blocked by the abandoned request.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        loading = false;
        lottieAnimationView = null;
        mainCharRecyclerView = null;
        supCharRecyclerView = null;
        relatedLayout = null;
        errorMessage = null;
        charMainAdapter = null;
        charSupAdapter = null;
        layoutManager = null;
        layoutManager2 = null;
    }

}
