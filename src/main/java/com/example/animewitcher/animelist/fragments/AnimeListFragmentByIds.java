/*
 * Shows one user's anime list in a three-column grid and loads it in pages, with each page fetched
 * in two steps. The first step, a paged query from AnimeListQueries, yields anime document ids.
 * For the favourites type these come from an anime_doc_id field, and for other types from the
 * document ids themselves. The second step, loadAnimeData, fetches each id from the main
 * collection and appends the results to items, which the adapter holds by reference. lastVisible
 * and isLastItemReached carry the paging cursor between the first load and the scroll listener,
 * and reload resets them. When the deleteItems argument is set, a long press or deleteAllItems
 * removes entries from Firestore and from the grid.
 */
package com.example.animewitcher.animelist.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.animelist.AnimeListAdapter;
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
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class AnimeListFragmentByIds extends Fragment {

    /**
     * Both values come from the fragment arguments. A null userId makes reload show the empty-list
     * message without querying.
     */
    private String queryType, userId;
    /**
     * Holds only the ids of the page being fetched and is cleared before each new page, so
     * loadAnimeData never fetches an id twice.
     */
    private List<String> animeIds = new ArrayList<>();
    /**
     * This is the same list object passed to the adapter, so every change here must be followed by
     * an adapter notify call.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private AnimeListAdapter adapter;
    private GridLayoutManager layoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    private DocumentSnapshot lastVisible;
    private boolean isLastItemReached;
    private ProgressBar progressBar, loadMoreProgressBar;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private boolean deleteItems;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.anime_list_fragment2, container, false);

        // Without a context the view is returned unwired, and the fields set below stay null.
        if (getContext() == null) return view;

        progressBar = view.findViewById(R.id.progress_bar);
        loadMoreProgressBar = view.findViewById(R.id.load_more_progressBar);
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);

        initRecyclerView(view);
        initErrorLayout(view);

        if (getArguments() != null) {
            queryType = getArguments().getString("queryType");
            userId = getArguments().getString("userId");
            deleteItems = getArguments().getBoolean("deleteItems", false);
        }

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });

        if (deleteItems) {
            adapter.setOnItemLongClickListener(new AnimeListAdapter.onItemLongClickListener() {
                @Override
                public void onItemLongClick(int position) {
                    openConfirmDeleteDialog(position);
                }
            });
        }

        // The swipe spinner is stopped at once, because showLoading shows the fragment's own
        // progress bar for the reload.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                pullToRefresh.setRefreshing(false);
            }
        });

        // Must be created before reload runs below, because clearData calls
        // scrollListener.resetState.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Once a short page has been seen, further scrolling starts no query.
                if (!isLastItemReached) {
                    // fetch anime ids
                    animeIds.clear();
                    loadMoreProgressBar.setVisibility(View.VISIBLE);

                    // Passes true as the first argument here, where loadAnimeList passes false,
                    // and pages from the lastVisible cursor.
                    AnimeListQueries.getSubQuery(true, queryType, lastVisible, getContext(), userId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {

                                    for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                        // Favourite documents store a path such as anime_list/abc.
                                        // Removing the prefix leaves abc, the id used in the main
                                        // collection.
                                        if (queryType.equals(AnimeListQueries.USER_FAV)){
                                            animeIds.add(documentSnapshot.getString("anime_doc_id").replace("anime_list/", ""));
                                        } else {
                                            animeIds.add(documentSnapshot.getId());
                                        }
                                    }

                                    updateLastVisible(task);

                                    loadAnimeData();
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

        recyclerView.addOnScrollListener(scrollListener);

        reload();

        return view;
    }

    private void openConfirmDeleteDialog(final int position) {
        // A non-cancelable dialog can only be closed with the confirm or cancel button, so the
        // back key and outside touches do nothing.
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("حذف");
        alertMessage.setText("هل أنت متأكد من حذف العنصر المحدد؟");

        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(position);
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void openConfirmDeleteAllDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("حذف الكل");
        alertMessage.setText("هل أنت متأكد من حذف كل الأنميات؟");

        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAllItemsFromFirestore();
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void deleteAllItemsFromFirestore() {
        // Remote documents are removed only for the last-watched type, and those deletes are not
        // awaited. For every type the local list is cleared right away.
        if (queryType.equals("user_last_watched")) {
            FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(userId)).get()
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot querySnapshot) {
                    for (DocumentSnapshot documentSnapshot : querySnapshot) {
                        documentSnapshot.getReference().delete();
                    }
                }
            });
        }
        items.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Chooses the remote delete by queryType and then removes the row locally at once, without
     * waiting for Firestore. A queryType matching none of the branches only removes the row
     * locally.
     */
    private void deleteItem(final int position) {
        if (queryType.equals("user_last_watched")) {
            String docRef = FireStoreHelper.getUserLastWatchedColRef(userId) + "/" + items.get(position).getDocId();
            FirebaseFirestore.getInstance().document(docRef).delete();
        }

        if (queryType.equals("user_fav")){
            final String docId = items.get(position).getDocId();
            // Favourites are found by their stored path, anime_list/ plus the id. The local
            // LitePal FavAnime rows are deleted only after each remote delete succeeds.
            FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                    .whereEqualTo("anime_doc_id", "anime_list/" + docId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()){
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId)).document(documentSnapshot.getId())
                                    .delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()){
                                        LitePal.deleteAll(FavAnime.class, "anime_doc_id = ?", docId);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        if (queryType.equals("user_anime_completed")
        || queryType.equals("user_anime_watching")
        || queryType.equals("user_anime_pin")
        || queryType.equals("user_anime_on_Hold")
        || queryType.equals("user_anime_no_watching")) {
            String docRef = FireStoreHelper.getUserAnimeColRef(userId) + "/" + items.get(position).getDocId();
            FirebaseFirestore.getInstance().document(docRef).delete();
        }

        items.remove(position);
        adapter.notifyItemRemoved(position);

        // Removing the last row replaces the grid with the empty-list message and its retry
        // button.
        if (items.size() == 0) {
            showMessage("القائمة فارغة!");
        }
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.anime_list_recycler_view);
        // Three columns. The adapter receives the same items list this fragment fills.
        layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new AnimeListAdapter(getContext(), items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }


    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    public void reload() {
        // Without a user there is nothing to query, so the empty-list message is shown and paging
        // state is left as it was.
        if (userId == null) {
            showMessage("القائمة فارغة!");
            return;
        }
        clearData();
        showLoading();
        loadAnimeList();
    }

    /**
     * Resets paging so the next query starts from the first page: the cursor is null, the end flag
     * is off and the scroll listener's page count is reset.
     */
    public void clearData() {
        // Only notifies when there was something to remove.
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        animeIds.clear();
        isLastItemReached = false;
        lastVisible = null;
        scrollListener.resetState();
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void loadAnimeList() {
        // lastVisible is null after clearData, so this fetches the first page. An empty result
        // shows the empty-list message instead of the grid.
        AnimeListQueries.getSubQuery(false, queryType, lastVisible, getContext(), userId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()){
                    if (task.getResult() != null){
                        if (task.getResult().size() == 0){
                            showMessage("القائمة فارغة!");
                        } else {
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                if (queryType.equals(AnimeListQueries.USER_FAV)){
                                    animeIds.add(documentSnapshot.getString("anime_doc_id").replace("anime_list/", ""));
                                } else {
                                    animeIds.add(documentSnapshot.getId());
                                }
                            }
                            updateLastVisible(task);

                            loadAnimeData();
                        }
                    }
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                }
            }
        });
    }

    private void loadAnimeData() {
        final List<Task> tasks = new ArrayList<>();
        // Issues one query per id, each filtered by document id, and runs them all in parallel.
        for (int i=0; i < animeIds.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo(FieldPath.documentId(), animeIds.get(i)).get();
            tasks.add(task);
        }

        // whenAllSuccess returns the results in the order the tasks were given, so items keep the
        // order of the ids. If any query fails, the success listener is not called and this page
        // adds nothing.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (animeDataTasks != null) {
            animeDataTasks.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
                @Override
                public void onSuccess(List<QuerySnapshot> querySnapshots) {
                    if (querySnapshots.size() > 0){
                        // For example, with 40 items already loaded, a page of 20 ids with 2 of
                        // them filtered out gives insertion at 40 and a count of 18.
                        int firstItemToInsertPosition = items.size();
                        for (int snapshotIndex=0; snapshotIndex < querySnapshots.size(); snapshotIndex++) {
                            for (DocumentSnapshot documentSnapshot : querySnapshots.get(snapshotIndex)) {
                                addObjectToItems(documentSnapshot);
                            }
                        }
                        // hidden or missing documents are not added, so count what was actually inserted
                        int newItemsCount = items.size() - firstItemToInsertPosition;

                        showResults(newItemsCount, firstItemToInsertPosition);
                    }
                }
            });
        }
    }

    /**
     * A page shorter than FireStoreHelper.ANIME_NUMBER_OF_ITEMS is treated as the last one. A full
     * page moves the cursor to its final document. A full final page is detected one query later,
     * when the next page comes back short or empty.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS) {
                isLastItemReached = true;
            } else {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }
        }
    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        try {
            // Any exception while mapping or filtering leaves the document out with no message. A
            // null mapping result is skipped as well.
            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
            if (animeModel != null) {
                animeModel.setDocId(documentSnapshot.getId());
                // docId is used by deleteItem, and docRef is passed to the details screen on
                // click.
                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));

                // Filtering applies only when a user is set, the hide preference is on and the
                // model has tags. One matching tag is enough to drop the item.
                if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)
                        && animeModel.getTags() != null) {
                    for (int i = 0; i < animeModel.getTags().size(); i++) {
                        if (animeModel.getTags().get(i).equals("ايتشي")) {
                            return;
                        }
                    }
                }

                items.add(animeModel);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides both the grid and the main progress bar. The retry button is shown in every case and
     * calls reload.
     */
    public void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.VISIBLE);
    }

    public void showResults(int newItemCount, int firstItemToInsertPosition) {
        loadMoreProgressBar.setVisibility(View.GONE);
        // Notifies only the new range so rows already shown are not rebound. Both progress bars
        // are hidden here, whether the load came from reload or from scrolling.
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemCount);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The argument keys must match the ones read in onCreateView. deleteItems decides whether long
     * press offers deletion.
     */
    public static AnimeListFragmentByIds newInstance(String queryType, String userId, boolean deleteItems) {
        Bundle args = new Bundle();
        args.putString("queryType", queryType);
        args.putString("userId", userId);
        args.putBoolean("deleteItems", deleteItems);
        AnimeListFragmentByIds fragment = new AnimeListFragmentByIds();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Deletes nothing by itself; the deletion runs only if the user confirms the dialog.
     */
    public void deleteAllItems() {
        openConfirmDeleteAllDialog();
    }
}
