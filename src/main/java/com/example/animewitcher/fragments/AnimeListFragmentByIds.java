/*
 * Shows a paged, three-column grid of anime for one user list. A Firestore sub-query from
 * AnimeListQueries returns a page of documents, and their ids go into animeIds. For the favourites
 * type, the id is the stored anime_doc_id path with its collection prefix stripped. loadAnimeData
 * then fetches each anime document by id in parallel and appends the mapped models to items. The
 * first page comes from reload through loadAnimeList; later pages come from the endless scroll
 * listener, which uses lastVisible as its cursor until updateLastVisible meets a short page. items
 * is the adapter's own list, so each change to it is followed by a matching notify call.
 */
package com.example.animewitcher.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.animelist.AnimeListQueries;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class AnimeListFragmentByIds extends Fragment {

    /**
     * Picks the sub-query in AnimeListQueries, decides how ids are read from each page, and
     * decides which user collection deletions target; it is set only from the fragment arguments.
     */
    private String queryType;
    /**
     * A null value makes reload show the empty message without querying; a non-null value also
     * enables the hidden-tag filter in addObjectToItems.
     */
    private String userId;
    /**
     * Only when true is the long-press delete handler installed.
     */
    private boolean deleteItems;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private AnimeListAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set by updateLastVisible when a page comes back shorter than ANIME_NUMBER_OF_ITEMS, which
     * stops onLoadMore; clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * Holds the ids of the current page only; it is cleared before each page is fetched, so
     * loadAnimeData queries just the new ids and not ones already shown.
     */
    private List<String> animeIds = new ArrayList<>();
    /**
     * The same list instance is handed to the adapter in initRecyclerView, so it must be changed
     * in place and never reassigned.
     */
    private List<AnimeModel> items = new ArrayList<>();
    /**
     * Cursor for paging: the last document of the most recent full page, passed to getSubQuery; it
     * is null before the first page and after clearData.
     */
    private DocumentSnapshot lastVisible;

    private ProgressBar progressBar;
    private LinearLayout loadMoreProgressBar;
    private RelativeLayout errorLayout;
    private TextView errorText;
    private ImageView errorImage;
    private Button errorBtn;

    // return new instance of this fragment with its args
    public static AnimeListFragmentByIds newInstance(String queryType, String userId, boolean deleteItems) {
        Bundle args = new Bundle();
        args.putString("queryType", queryType);
        args.putString("userId", userId);
        args.putBoolean("deleteItems", deleteItems);
        AnimeListFragmentByIds fragment = new AnimeListFragmentByIds();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.anime_list_fragment2, container, false);
        // Without a context the view is returned before any widget is wired or any data is loaded.
        if (getContext() == null) return view;

        progressBar = view.findViewById(R.id.progress_bar);
        loadMoreProgressBar = view.findViewById(R.id.progress_bar_layout);

        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);

        // Must run before the listeners below and before reload, since all of them use adapter,
        // layoutManager and recyclerView.
        initRecyclerView(view);
        initErrorLayout(view);

        // if fragment receive data from activity as arguments bundle
        if (getArguments() != null) {

            queryType = getArguments().getString("queryType");
            userId = getArguments().getString("userId");
            deleteItems = getArguments().getBoolean("deleteItems", false);
        }

        // The clicked position indexes items directly, because the adapter is backed by the same
        // list.
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());

                startActivity(intent);
            }
        });

        // Long-press deletion is offered only when the fragment was created with deleteItems true;
        // deleteAllItems is public and does not check this flag.
        if (deleteItems) {
            adapter.setOnItemLongClickListener(new AnimeListAdapter.onItemLongClickListener() {
                @Override
                public void onItemLongClick(int position) {
                    openConfirmDeleteDialog(position);
                }
            });
        }

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                reload();

                // The pull spinner is stopped at once because reload shows its own progressBar
                // while the query runs asynchronously.
                pullToRefresh.setRefreshing(false);
            }
        });

        // Loads each following page with the same flow as loadAnimeList, but it shows no empty
        // message and keeps the rows already shown.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int addItemsCount, RecyclerView view) {

                if (!isLastItemReached) {

                    // Cleared so loadAnimeData fetches only this page's ids and appends no
                    // duplicates of earlier pages.
                    animeIds.clear();

                    loadMoreProgressBar.setVisibility(View.VISIBLE);

                    // No next page can be requested without a cursor, so a toast is shown and the
                    // load stops here.
                    if (lastVisible == null) {
                        Toast.makeText(getContext(), "خطأ في التحميل", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Unlike loadAnimeList, this passes true as the first argument together with
                    // lastVisible; a null query ends the load without a request.
                    Query query = AnimeListQueries.getSubQuery(true, queryType, lastVisible, getContext(), userId);
                    if (query == null) return;
                    query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {

                            if (task.isSuccessful()) {

                                if (task.getResult() == null) return;

                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    // Favourite documents store a reference path in anime_doc_id,
                                    // and stripping the prefix leaves the bare anime id, e.g.
                                    // "anime_list/abc" becomes "abc"; other types use each
                                    // document's own id as the anime id.
                                    if (queryType.equals(AnimeListQueries.USER_FAV)) {
                                        animeIds.add(documentSnapshot.getString("anime_doc_id").replace("anime_list/", ""));
                                    } else
                                        animeIds.add(documentSnapshot.getId());
                                }

                                // The cursor is advanced before the anime details are fetched, so
                                // the next scroll continues after this page even while
                                // loadAnimeData is still running.
                                updateLastVisible(task);
                                loadAnimeData();

                            } else if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }

                        }
                    });
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // Starts the first page load for the newly created view.
        reload();

        return view;
    }

    // reload data
    public void reload() {

        if (userId == null) {
            showMessage("القائمة فارغة!");
            return;
        }

        // Resetting paging state leaves lastVisible null, so loadAnimeList starts again from the
        // first page.
        clearData();

        // load first page
        showLoading();
        loadAnimeList();
    }

    /**
     * Returns the fragment to its empty, first-page state. The adapter is notified only if rows
     * were actually shown; the ids, cursor, end flag and scroll listener state are reset in every
     * case.
     */
    public void clearData() {
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        animeIds.clear();
        isLastItemReached = false;
        lastVisible = null;
        scrollListener.resetState();
    }

    // init recycler view
    private void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.anime_list_recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 3);
        // The adapter receives the items list itself, which is why items is only ever mutated in
        // place.
        adapter = new AnimeListAdapter(getContext(), items);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    // init error layout
    private void initErrorLayout(View rootView) {
        errorLayout = rootView.findViewById(R.id.loading_error_layout);
        errorImage = rootView.findViewById(R.id.loading_error_image);
        errorText = rootView.findViewById(R.id.loading_error_message);
        errorBtn = rootView.findViewById(R.id.loading_error_btn);

        // The retry button sits inside the message layout, so it reruns the whole first-page load.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });
    }


    /**
     * Fetches the first page. An empty result shows the message; otherwise ids are collected
     * exactly as in onLoadMore. On failure the error is only passed to StaticMethods.printError
     * and no view state changes.
     */
    private void loadAnimeList() {
        Query query = AnimeListQueries.getSubQuery(false, queryType, lastVisible, getContext(), userId);
        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {

                if (task.isSuccessful()) {

                    if (task.getResult() == null) return;

                    // Only the first page shows the message when empty; an empty later page
                    // reaches loadAnimeData with no ids and only hides the load-more bar.
                    if (task.getResult().size() == 0) {
                        showMessage("القائمة فارغة!");
                    } else {

                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            if (queryType.equals(AnimeListQueries.USER_FAV)) {
                                animeIds.add(documentSnapshot.getString("anime_doc_id").replace("anime_list/", ""));
                            } else
                                animeIds.add(documentSnapshot.getId());
                        }

                        updateLastVisible(task);
                        loadAnimeData();
                    }

                } else if (task.getException() != null) {
                    StaticMethods.printError(task.getException().getMessage());
                }
            }
        });
    }

    // load anime objects by ids
    private void loadAnimeData() {

        // One query per id, each filtered on the document id, so an id with no anime document
        // yields an empty snapshot instead of a failed task.
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        for (int i = 0; i < animeIds.size(); i++) {

            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo(FieldPath.documentId(), animeIds.get(i))
                    .get();
            tasks.add(task);
        }

        // whenAllSuccess returns results in task order; with zero tasks it succeeds at once with
        // an empty list. Only a success listener is attached, so if any single query fails,
        // nothing from this page is added.
        Task<List<QuerySnapshot>> allTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (allTasks != null) {
            allTasks.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
                @Override
                public void onSuccess(List<QuerySnapshot> queryDocumentSnapshots) {

                    // With no results, only the load-more progress bar is hidden.
                    if (queryDocumentSnapshots.size() == 0) {
                        loadMoreProgressBar.setVisibility(View.GONE);
                    } else {

                        // Rows are appended at the end, so the old size becomes the start index of
                        // the inserted range.
                        int previousNumberOfItems = items.size();

                        for (int k = 0; k < queryDocumentSnapshots.size(); k++) {
                            // Each snapshot holds at most one document, because its query matched
                            // a single document id.
                            for (DocumentSnapshot documentSnapshot : ((QuerySnapshot) queryDocumentSnapshots.get(k))) {
                                addObjectToItems(documentSnapshot);
                            }
                        }

                        // count only the items actually added (some may be filtered out or missing)
                        int newItems = items.size() - previousNumberOfItems;

                        // Example: 21 rows are shown and a page gives 18 ids, of which 2 are
                        // filtered out, so newItems is 16 and rows 21 to 36 are inserted.
                        showResults(newItems, previousNumberOfItems);
                    }

                }
            });
        }

    }


    /* Update last visible document to get the next items in list. */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() == null) return;

        // Example with a page size of N: a result of N-1 documents sets the end flag and leaves
        // lastVisible unchanged. With exactly N documents, the last one becomes the cursor even if
        // nothing follows; the next load then returns 0 documents and sets the flag.
        if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS) {
            isLastItemReached = true;
        } else {
            lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
    }

    /**
     * Maps one snapshot to an AnimeModel, stamps its docId and docRef, and appends it unless it is
     * filtered. Any exception while mapping drops that document silently, so it is not counted in
     * newItems.
     */
    private void addObjectToItems(DocumentSnapshot queryDocumentSnapshot) {
        try {
            AnimeModel anime = queryDocumentSnapshot.toObject(AnimeModel.class);
            if (anime != null) {

                anime.setDocId(queryDocumentSnapshot.getId());
                anime.setDocRef(FireStoreHelper.createAnimeDocRef(queryDocumentSnapshot.getId()));

                // The tag filter applies only with a non-null userId, the HIDE_ECCHI_ANIME
                // preference on, and a tag list present; one matching tag returns before the add.
                if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && anime.getTags() != null) {
                    for (int j = 0; j < anime.getTags().size(); j++) {
                        if (anime.getTags().get(j).equals("ايتشي")) {
                            return;
                        }
                    }
                }

                items.add(anime);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Replaces both the list and the spinner with the message layout; its button calls reload.
     */
    public void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list until showResults makes it visible again once the first rows arrive.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    public void showResults(int newItems, int previousNumberOfItems) {
        loadMoreProgressBar.setVisibility(View.GONE);
        // The start index must be the size before appending; otherwise the adapter's positions
        // would drift from items.
        adapter.notifyItemRangeInserted(previousNumberOfItems, newItems);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    // open confirm delete alert dialog
    private void openConfirmDeleteDialog(int position) {

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        alertHeader.setText("حذف");
        alertMessage.setText("هل أنت متأكد من حذف العنصر المحدد؟");

        // With cancelling disabled, only the two buttons can close the dialog.
        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the one captured at the long press, and it still indexes items
                // because nothing else changes the list while this modal dialog is open.
                deleteItem(position);
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    // open confirm delete all items alert dialog
    public void deleteAllItems() {
        // Public entry point for the hosting screen; it always asks for confirmation first.
        openConfirmDeleteAllDialog();
    }

    private void openConfirmDeleteAllDialog() {

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        alertHeader.setText("حذف الكل");
        alertMessage.setText("هل أنت متأكد من حذف كل الأنميات؟");

        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAllItemsFromFirestore();
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    // delete item from list and firestore when delete item
    private void deleteItem(int position) {

        // delete form user last watched collection
        if (queryType.equals("user_last_watched")) {
            // For last-watched and user-anime types, the item's docId equals the id of its
            // document in that user collection, because the anime was fetched by that same id.
            final String docIdToDel = FireStoreHelper.getUserLastWatchedColRef(userId) + "/" + items.get(position).getDocId();
            FirebaseFirestore.getInstance().document(docIdToDel).delete();
        }

        // delete item from user fav collection
        if (queryType.equals("user_fav")) {

            // Favourite documents have their own ids, so they are found by their anime_doc_id
            // field, which rebuilds the prefixed path stripped during loading.
            final String docIdToDel = items.get(position).getDocId();

            FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                    .whereEqualTo("anime_doc_id", "anime_list/" + docIdToDel)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot document : task.getResult()) {
                                    FirebaseFirestore.getInstance()
                                            .collection(FireStoreHelper.getFavAnimeColRef(userId))
                                            .document(document.getId())
                                            .delete()
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> task2) {
                                                    if (task2.isSuccessful()) {
                                                        // Local FavAnime rows are removed only after the
                                                        // remote delete succeeds; the array holds the
                                                        // condition followed by its bound bare id.
                                                        String[] where = {"anime_doc_id = ?", docIdToDel};
                                                        LitePal.deleteAll(FavAnime.class, where);
                                                    }
                                                }
                                            });

                                }
                            }
                        }
                    });
        }

        // delete item from user anime collection
        if (queryType.equals("user_anime_completed") ||
                queryType.equals("user_anime_watching") ||
                queryType.equals("user_anime_pin") ||
                queryType.equals("user_anime_on_Hold") ||
                queryType.equals("user_anime_no_watching")
        ) {
            final String docIdToDel = FireStoreHelper.getUserAnimeColRef(userId) + "/" + items.get(position).getDocId();
            FirebaseFirestore.getInstance().document(docIdToDel).delete();
        }

        // The row is removed at once, without waiting for any Firestore delete to finish.
        items.remove(position);
        adapter.notifyItemRemoved(position);

        // After removing the last row, the same message used for an empty first page replaces the
        // list.
        if (items.size() == 0) {
            showMessage("القائمة فارغة!");
        }

    }


    // delete all items from list and firestore when delete all items
    private void deleteAllItemsFromFirestore() {

        // delete form user last watched collection
        if (queryType.equals("user_last_watched")) {
            // Only the last-watched type deletes remote documents here, every document in the
            // collection, including pages not loaded yet. For every type the shown list is cleared.
            FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(userId)).get()
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot snapshots) {
                            for (DocumentSnapshot document : snapshots) {
                                document.getReference().delete();
                            }
                        }
                    });
            // Marking the end keeps the scroll listener from loading further pages of the
            // now-empty list.
            isLastItemReached = true;
            showMessage("القائمة فارغة!");
        }

        items.clear();
        // The whole list is cleared at once, so a full data-set notification is used; lastVisible
        // and the end flag are left as they were for the other types.
        adapter.notifyDataSetChanged();

    }

}
