/*
 * Shows a three-column grid of characters chosen by id from the Firestore collection named by the
 * colRef argument, one page of ids at a time. getQuery builds each page query. Collections whose
 * path contains fav_characters are ordered by date, newest first; the others are filtered by role
 * equal to characterType. Both are limited to FireStoreHelper.ANIME_NUMBER_OF_ITEMS, and later
 * pages start after lastVisible. loadCharacters and onLoadMore collect a page's document ids into
 * charactersIds, updateLastVisible records the cursor or the end, and loadCharactersData looks
 * each id up in characters_list and appends the models to items.
 */
package com.dravinor.witcher.characters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.SearchCharactersActivity;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CharactersFragmentByIds extends Fragment {
    private ProgressBar lottieAnimationView;
    private GridLayoutManager layoutManager;
    private CharactersAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The adapter was built with this list, so it is cleared and appended in place. Click
     * positions and inserted ranges both index into it.
     */
    private List<CharacterModel> items = new ArrayList<>();
    private ProgressBar loadMoreProgressBar;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Last document of the most recent full page, used by startAfter as the next page's cursor. It
     * is null until a full page arrives.
     */
    private DocumentSnapshot lastVisible;

    /**
     * Set once a page comes back shorter than the limit. onLoadMore then fetches nothing until
     * clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * Document ids of the current page, in query order. loadCharactersData looks up each one.
     */
    private List<String> charactersIds = new ArrayList<>();
    /**
     * colRef is the collection path from the arguments. characterType is the role filter used for
     * lists that are not favourites.
     */
    private String colRef, characterType, userId;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;


    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.characters_fragment, container, false);
        // Without a context nothing is set up, and the bare layout is returned.
        if (getContext() == null) {
            return view;

        }
        loadMoreProgressBar = view.findViewById(R.id.load_more_progressBar);
        lottieAnimationView = view.findViewById(R.id.lottie_animation_view);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);


        // initRecyclerView and getQuery call colRef.contains, so colRef has to be read from the
        // arguments before initRecyclerView runs.
        if (getArguments() != null) {
            colRef = getArguments().getString("colRef");
            if (getArguments().getString("characterType") != null) {
                characterType = getArguments().getString("characterType");

            }
        }
        initRecyclerView(view);
        initErrorLayout(view);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the paging state, shows the loader and reloads the first page.
                // The refresh spinner stops immediately.
                clearData();
                showLoading();
                loadCharacters();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        adapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(getContext(), CharacterDetailsActivity.class);
                i.putExtra("doc_id", items.get(position).getDocId());
                i.putExtra("name", items.get(position).getName());
                startActivity(i);
            }

        });
        // Fetches the page of ids after lastVisible and hands them to loadCharactersData, which
        // appends them after the rows already shown.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Stops paging after a short page has shown the end of the list, for example a
                // page returning fewer ids than ANIME_NUMBER_OF_ITEMS.
                if (!isLastItemReached) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // The previous page's ids are dropped so only the new page's ids
                                // are looked up.
                                charactersIds.clear();
                                loadMoreProgressBar.setVisibility(View.GONE);
                                if (task.getResult() != null) {
                                    for (DocumentSnapshot documentSnapshot :

                                            task.getResult()) {
                                        charactersIds.add(documentSnapshot.getId());

                                    }
                                    // The cursor moves before the lookups start, so the next
                                    // onLoadMore continues after this page.
                                    updateLastVisible(task);

                                    loadCharactersData();

                                }

                            } else {
                                if (task.getException() != null) {
                                    StaticMethods.printError(task.getException().getMessage());

                                }
                            }
                        }
                    });
                }

            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);
        // clearData calls scrollListener.resetState, so it must run after the listener is
        // assigned.
        clearData();
        showLoading();
        loadCharacters();


        return view;
    }

    /**
     * Fetches the first page of ids. An empty result shows the no-data message, and a failure
     * shows the load error.
     */
    private void loadCharacters() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The reply can arrive after the fragment is detached, when getResources would
                // have no host, so it is dropped.
                if (!isAdded()) return;
                if (task.isSuccessful()) {
                    if (task.getResult().size() == 0) {
                        showMessage("لا يوجد بيانات!");
                        return;
                    }
                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot :
                                task.getResult()) {

                            // Appends to charactersIds, which clearData has emptied before every
                            // first-page load.
                            charactersIds.add(documentSnapshot.getId());

                        }
                        updateLastVisible(task);
                        loadCharactersData();

                    }
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    showMessage(getResources().getString(R.string.error_in_loading));
                }
            }
        });
    }

    /**
     * One lookup per id, all run at once. whenAllSuccess succeeds only if every lookup succeeds;
     * if any fails, the page is not shown and the load error appears, or on a later page the
     * load-more spinner is hidden.
     */
    private void loadCharactersData() {
        // Each lookup filters on document id, so it yields at most one document.
        List<Task> tasks = new ArrayList<>();
        for (int i = 0; i < charactersIds.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("characters_list").
                    whereEqualTo(FieldPath.documentId(), charactersIds.get(i)).get();
            tasks.add(task);
        }

        // whenAllSuccess returns results in the order of tasks, so items keep the page's id order.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));

        if (animeDataTasks != null) {
            animeDataTasks.addOnSuccessListener(querySnapshots -> {

                if (querySnapshots.size() > 0) {
                    // Counts the documents actually added; a lookup matches no document when its
                    // id is missing from characters_list.
                    int newItemsCount;
                    // Start of this page's rows in items, used as the insert position.
                    int firstItemToInsertPosition = items.size();
                    for (int i1 = 0; i1 < querySnapshots.size(); i1++) {
                        for (DocumentSnapshot documentSnapshot :

                                querySnapshots.get(i1)) {
                            addObjectToItems(documentSnapshot);

                        }
                    }

                    // For example, with 20 items loaded and 18 of 20 ids found, newItemsCount is
                    // 38 - 20 = 18, and rows 20 to 37 are inserted.
                    newItemsCount = items.size() - firstItemToInsertPosition;
                    showResults(newItemsCount, firstItemToInsertPosition);
                }
            });
            animeDataTasks.addOnFailureListener(e -> {
                // A failure after detach is ignored, because getResources needs a host.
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
     * Reports only the inserted range, so rows already shown are not rebound. Both loaders are
     * hidden and the grid is revealed.
     */
    public void showResults(int newItemCount, int firstItemToInsertPosition) {
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemCount);

        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
    }

    /**
     * A page shorter than the limit marks the end and leaves lastVisible as it was. A full page
     * moves lastVisible to its last document, so a full final page is followed by one more fetch
     * that returns no ids and then sets the end flag.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS) {
                isLastItemReached = true;
            } else {
                lastVisible = task.getResult().getDocuments().
                        get(task.getResult().size() - 1);
            }
        }
    }

    /**
     * Expects the document to hold a data map with name and images.jpg.image_url, and a numeric
     * likes field. If any of these is missing, the cast or the unboxing of getLong throws.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        CharacterModel characterModel = new CharacterModel();
        Map<String, Object> data = (Map<String, Object>) documentSnapshot.getData().get("data");
        String name = (String) data.get("name");
        characterModel.setName(name);

        // Extract main picture URL
        String main_pic = (String) ((Map<String, Object>) ((Map<String, Object>) data.get("images")).get("jpg")).get("image_url");
        // One fixed placeholder image URL is stored as an empty picture, so it counts as no
        // picture.
        if (!main_pic.equals("https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png")) {
            characterModel.setMain_picture(main_pic);

        } else {
            characterModel.setMain_picture("");

        }

        characterModel.setDocId(documentSnapshot.getId());
        // likes is narrowed to int, so a count beyond the int range wraps.
        long likes = documentSnapshot.getLong("likes");
        characterModel.setLikes((int) likes);

        items.add(characterModel);
    }

    private void showMessage(String s) {
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(s);
        errorBtn.setVisibility(View.GONE);
    }

    /**
     * moreItems adds startAfter(lastVisible) to continue after the previous page; the first page
     * leaves it out. Lists that are not favourites filter by role and have no explicit order.
     */
    private Query getQuery(boolean moreItems) {
        Query query = null;
        if (colRef.contains("fav_characters")) {
            if (moreItems) {
                query = FirebaseFirestore.getInstance().collection(colRef).
                        orderBy("date", Query.Direction.DESCENDING)
                        .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).
                        startAfter(lastVisible);
            } else {
                query = FirebaseFirestore.getInstance().collection(colRef).
                        orderBy("date", Query.Direction.DESCENDING)
                        .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
            }
        } else {
            if (moreItems) {
                query = FirebaseFirestore.getInstance().collection(colRef).
                        whereEqualTo("role", characterType)
                        .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).
                        startAfter(lastVisible);
            } else {
                query = FirebaseFirestore.getInstance().collection(colRef).
                        whereEqualTo("role", characterType)
                        .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
            }
        }

        return query;
    }


    private void showLoading() {
        // Shows only the loader. The grid and the error layout stay hidden until results or a
        // message arrive.
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

    }

    /**
     * Resets all paging state: ids, items, scroll listener, cursor and end flag, so the next
     * loadCharacters starts from the first page.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void clearData() {
        charactersIds.clear();
        items.clear();
        adapter.notifyDataSetChanged();
        scrollListener.resetState();
        lastVisible = null;
        isLastItemReached = false;
    }

    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry clears the paging state, shows the loader and reloads the first page.
                clearData();
                showLoading();
                loadCharacters();
            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.characters_recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        // With item animations off, inserted ranges appear without animation.
        recyclerView.setItemAnimator(null);
        adapter = new CharactersAdapter(getContext(), items, 0);
        // Lists whose path contains fav_characters hide like counts.
        if (colRef.contains("fav_characters")) {
            adapter.setShowLikes(false);

        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MenuHost menuHost = requireActivity();
        // Active only while the view is RESUMED, and removed with the view lifecycle.
        menuHost.addMenuProvider(new MenuProvider() {
                                                 @Override
                                                 public void onCreateMenu(@NonNull Menu menu, MenuInflater menuInflater) {
                                                     // Add menu items here
                                                     menu.clear();
                                                     // The menu was just cleared, so only search_menu's
                                                     // items remain.
                                                     menuInflater.inflate(R.menu.search_menu, menu);

                                                 }

                                                 @Override
                                                 public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                                                     // Handle the menu selection
                                                     if (menuItem.getItemId() == R.id.search_action) {
                                                         // Search opens a separate activity and leaves this
                                                         // list's paging state unchanged.
                                                         startActivity(new Intent(getContext(), SearchCharactersActivity.class));

                                                         return true;
                                                     }

                                                     // Returning false leaves other items to other
                                                     // providers.
                                                     return false;
                                                 }

                                             },
                getViewLifecycleOwner(), Lifecycle.State.RESUMED);

    }
}
