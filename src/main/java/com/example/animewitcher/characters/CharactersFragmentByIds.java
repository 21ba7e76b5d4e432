/*
 * Shows a three-column grid of characters whose ids come from a Firestore collection named by the
 * "colRef" argument, then loads each character's data from characters_list. A first query in
 * loadCharacters, or a scroll query in onLoadMore, fills charactersIds with one page of ids and
 * moves the lastVisible cursor. loadCharactersData then fetches one document per id, waits for all
 * of them, appends the models to items and notifies only the inserted range. Collections whose
 * path contains "fav_characters" are paged by date, newest first, and hide likes; any other
 * collection is filtered by the "characterType" argument on its "role" field. isLastItemReached
 * stops paging once a page comes back shorter than the page size.
 */
package com.example.animewitcher.characters;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.characters.models.CharacterModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CharactersFragmentByIds extends Fragment {

    private List <CharacterModel> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CharactersAdapter adapter;

    private ProgressBar loadMoreProgressBar , lottieAnimationView;
    private RelativeLayout errorLayout;
    private Button errorBtn;
    private TextView errorText;
    private ImageView errorImage;

    /**
     * Last document of the latest full page, used as the startAfter cursor for the next page; null
     * after clearData.
     */
    private DocumentSnapshot lastVisible;

    private EndlessRecyclerViewScrollListener scrollListener;

    /**
     * Set by updateLastVisible when a page is short; onLoadMore then stops querying until
     * clearData resets it.
     */
    private boolean isLastItemReached;

    private String userId, colRef  , characterType;

    /**
     * Ids of the current page only; each fetch round reads this list and then moves on to the next
     * page.
     */
    private List <String> charactersIds = new ArrayList<>();

    public CharactersFragmentByIds() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.characters_fragment, container, false);

        if(getContext() == null)
            return rootView;

        loadMoreProgressBar = rootView.findViewById(R.id.load_more_progressBar);
        lottieAnimationView = rootView.findViewById(R.id.lottie_animation_view);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);

        // colRef must be supplied, because initRecyclerView and getQuery call contains on it.
        if(getArguments() != null)
        {
            colRef = getArguments().getString("colRef");

            // characterType is only read by the non-favourites queries, as the value of "role".
            if(getArguments().getString("characterType") != null)
                characterType = getArguments().getString("characterType");
        }

        initRecyclerView(rootView);
        initErrorLayout(rootView);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh drops the cursor and end flag through clearData, so the first page is
                // queried again.
                clearData();
                showLoading();
                loadCharacters();
                swipeRefreshLayout.setRefreshing(false);
            }
        });


        adapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), ViewCharacterActivity.class);
                intent.putExtra("doc_id", items.get(position).getDocId());
                intent.putExtra("name", items.get(position).getName());
                startActivity(intent);
            }
        });
        
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int bottomPosition, RecyclerView view) {

                // Once a short page has been seen, further scroll events do nothing.
                if(isLastItemReached)
                    return;

                loadMoreProgressBar.setVisibility(View.VISIBLE);

                // The scrolling query starts after lastVisible, so it depends on the cursor left
                // by the previous page.
                com.google.firebase.firestore.Query query = getQuery(true);

                query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Earlier ids are dropped so that only this page is fetched, while
                            // items keeps growing.
                            charactersIds.clear();
                            loadMoreProgressBar.setVisibility(View.GONE);

                            if (task.getResult() != null) {

                                for (DocumentSnapshot document : task.getResult())
                                    charactersIds.add(document.getId());

                                // The cursor and end flag are updated before the detail fetch, so
                                // the next scroll event continues from this page.
                                updateLastVisible(task);
                                loadCharactersData();
                            }


                        } else {
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());
                        }
                    }
                });
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // clearData calls resetState on the scroll listener, so it must run after the listener has
        // been created.
        clearData();
        showLoading();
        loadCharacters();

        return rootView;
    }


    /**
     * Resets both the id and item lists, the scroll listener's state, the cursor and the end flag,
     * so the next query starts from the first page.
     */
    private void clearData() {
        charactersIds.clear();
        items.clear();
        adapter.notifyDataSetChanged();
        scrollListener.resetState();
        lastVisible = null;
        isLastItemReached = false;
    }


    private void loadCharacters() {
        com.google.firebase.firestore.Query query = getQuery(false);

        query.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (!isAdded()) return;
                        if (task.isSuccessful()) {

                            // An empty first page replaces the grid with the no-data message and
                            // fetches nothing.
                            if(task.getResult().size() == 0)
                            {
                                showMessage("لا يوجد بيانات!");
                                return;
                            }

                            if (task.getResult() != null) {

                                for (DocumentSnapshot document : task.getResult())
                                    charactersIds.add(document.getId());

                                updateLastVisible(task);
                                loadCharactersData();
                            }


                        } else {
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());

                            showMessage(getResources().getString(R.string.error_in_loading));
                        }
                    }
                });
    }

    private void loadCharactersData() {
        // Issues one documentId-equality query per id. whenAllSuccess fails as a whole if any of
        // them fails, and on success returns the snapshots in the same order as the tasks, so
        // items keep the id order.
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        
        Task<List<QuerySnapshot>> loadAllData;

        for (int i = 0; i < charactersIds.size(); i++) {

            Task<QuerySnapshot> data = FirebaseFirestore.getInstance()
                    .collection("characters_list")
                    .whereEqualTo(FieldPath.documentId(), charactersIds.get(i))
                    .get();

            tasks.add(data);
        }

        loadAllData = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));

        if (loadAllData != null) {
            loadAllData.addOnSuccessListener(values -> {
                // values is empty only when no ids were queued, and then nothing is appended or
                // notified.
                if (values.size() > 0) {
                    // The inserted count is the number of documents actually added. For example,
                    // 12 documents appended after 24 items gives an insert range that starts at 24
                    // and is 12 long.
                    int oldSize = items.size();

                    for (int i = 0; i < values.size(); i++) {
                        for (DocumentSnapshot document : values.get(i))
                            addObjectToItems(document);
                    }

                    showResults(items.size() - oldSize, oldSize);
                }
            });
            // A failed fetch on the first page shows the error text; on a later page the grid
            // stays and only the load-more bar is hidden.
            loadAllData.addOnFailureListener(e -> {
                if (!isAdded()) return;
                StaticMethods.printError(e.getMessage());
                if (items.isEmpty())
                    showMessage(getResources().getString(R.string.error_in_loading));
                else
                    loadMoreProgressBar.setVisibility(View.GONE);
            });

        }
    }


    /**
     * Expects each document to hold a "data" map with "name" and images.jpg.image_url, plus a
     * top-level numeric "likes" that is narrowed to int. A document missing any of these throws
     * while the success listener is running.
     */
    private void addObjectToItems(final DocumentSnapshot document) {
        CharacterModel characterObject = new CharacterModel();

        Map <String , Object> animeInfo = (Map<String, Object>) document.getData().get("data");
        characterObject.setName((String) animeInfo.get("name"));

        Map <String , Object> images = (Map<String, Object>) animeInfo.get("images");
        Map <String , Object> jpg = (Map<String, Object>) images.get("jpg");
        String imageUrl = (String) jpg.get("image_url");

        // One specific image URL is stored as an empty picture, and every other URL is kept as it
        // is.
        if(!imageUrl.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png"))
            characterObject.setMain_picture(imageUrl);
        else
            characterObject.setMain_picture("");

        characterObject.setDocId(document.getId());
        characterObject.setLikes(document.getLong("likes").intValue());

        items.add(characterObject);
    }

    private void initRecyclerView(View rootView)
    {
        recyclerView = rootView.findViewById(R.id.characters_recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        adapter = new CharactersAdapter(getContext(), items, 0);

        // Favourites lists hide the like counts.
        if(colRef.contains("fav_characters"))
            adapter.setShowLikes(false);

        recyclerView.setAdapter(adapter);
    }


    private void initErrorLayout(View rootView) {
        errorLayout = rootView.findViewById(R.id.loading_error_layout);
        errorImage = rootView.findViewById(R.id.loading_error_image);
        errorText = rootView.findViewById(R.id.loading_error_message);
        errorBtn = rootView.findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                loadCharacters();
            }
        });
    }


    /**
     * Notifies only the appended range starting at oldSize, then swaps both loaders for the grid.
     */
    public void showResults(int itemSize, int oldSize)
    {
        adapter.notifyItemRangeInserted(oldSize, itemSize);

        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
    }


    private void showLoading()
    {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Replaces the loader and grid with the error layout and hides the retry button.
     */
    private void showMessage(String message)
    {
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.GONE);
    }

    /**
     * Builds one of four queries, each capped at FireStoreHelper.ANIME_NUMBER_OF_ITEMS documents.
     * Favourites are ordered by "date", newest first; other collections match "role" to
     * characterType with no ordering. The scrolling forms add startAfter(lastVisible), so they
     * need a cursor from an earlier full page.
     */
    private com.google.firebase.firestore.Query getQuery(boolean isScrolling) {
        return (colRef.contains("fav_characters")) ?
                (isScrolling ?
                        FirebaseFirestore.getInstance().collection(colRef)
                                .orderBy("date", com.google.firebase.firestore.Query.Direction.DESCENDING)
                                .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                                .startAfter(lastVisible)
                        :
                        FirebaseFirestore.getInstance().collection(colRef)
                                .orderBy("date", com.google.firebase.firestore.Query.Direction.DESCENDING)
                                .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS))
                :
                (isScrolling ?
                        FirebaseFirestore.getInstance().collection(colRef)
                                .whereEqualTo("role", characterType)
                                .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                                .startAfter(lastVisible)
                        :
                        FirebaseFirestore.getInstance().collection(colRef)
                                .whereEqualTo("role", characterType)
                                .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS));
    }

    /**
     * A short page ends paging and leaves the cursor where it was; a full page moves the cursor to
     * its last document. If the page size were 20, a page of 20 moves the cursor to its 20th
     * document, while a page of 7 sets isLastItemReached.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                isLastItemReached = true;
            else
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
    }
}
