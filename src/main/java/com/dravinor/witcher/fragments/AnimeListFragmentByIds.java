package com.dravinor.witcher.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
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

/**
 * fragment to show anime list by query of user anime ids steps :
 * 1. put the query type in the start of the fragment in bundle (var name : queryType )using newInstance method
 *    (make sure that the query type in the list of the queries in AnimeListQueries class)
 *  note :
 *    a- you put the user uid in the bundle using ("userId") name, without it the list is shown as empty
 *    b- if you want to delete items you put the val ("deleteItems") as true
 */

public class AnimeListFragmentByIds extends Fragment {

    private String queryType;
    private RecyclerView recyclerView;
    private List<AnimeModel> items = new ArrayList<>();
    private List<String> animeIds = new ArrayList<>();
    private AnimeListAdapter adapter;
    private ProgressBar progressBar;
    private GridLayoutManager layoutManager;
    private DocumentSnapshot lastVisible;
    private EndlessRecyclerViewScrollListener scrollListener;
    private LinearLayout loadMoreProgressBar;
    private boolean isLastItemReached;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private String userId;
    private boolean deleteItems;
    private OnUserAnimeRefreshListener refreshListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.anime_list_fragment2, container, false);
        // With no context, the views are not bound and nothing loads. The inflated view is
        // returned as is.
        if (getContext() == null) {
            return rootView;
        }

        progressBar = rootView.findViewById(R.id.progress_bar);
        loadMoreProgressBar = rootView.findViewById(R.id.progress_bar_layout);
        SwipeRefreshLayout pullToRefresh = rootView.findViewById(R.id.swipe_refresh_layout);

        initRecyclerView(rootView);
        initErrorLayout(rootView);

        // Arguments are read before the long-click setup, which depends on deleteItems.
        if (getArguments() != null) {
            queryType = getArguments().getString("queryType");
            userId = getArguments().getString("userId");
            deleteItems = getArguments().getBoolean("deleteItems", false);
        }

        // this to open anime detail activity when click item
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(getContext(), AnimeDetailsActivity.class);
                // The detail screen is opened from the item at the clicked position in items,
                // which the adapter also shows.
                i.putExtra("name", items.get(position).getName());
                i.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(i);
            }
        });

        // this if for the long click to delete item in the user profile
        if (deleteItems) {
            adapter.setOnItemLongClickListener(new AnimeListAdapter.onItemLongClickListener() {
                @Override
                public void onItemLongClick(int position) {
                    openConfirmDeleteDialog(position);
                }
            });
        }

        // swipe refresh to load new data
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reload only starts the queries. The spinner is stopped and listeners are
                // notified right away, not when the data arrives.
                reload();
                pullToRefresh.setRefreshing(false);
                notifyRefreshFinished();
            }
        });

        // Retain an instance so that you can call `resetState()` for fresh searches
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                if (!isLastItemReached) {
                    // Only the ids of the page being fetched may be in animeIds, because
                    // loadAnimeData requests every id in it. Earlier pages stay in items.
                    animeIds.clear();
                    loadMoreProgressBar.setVisibility(View.VISIBLE);

                    // lastVisible is null right after a reload, or when the first page came back
                    // short and never set a cursor. No next page can be queried from it.
                    if (lastVisible == null) {
                        Toast.makeText(getContext(), "خطأ في التحميل", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Query query = AnimeListQueries.getSubQuery(true, queryType, lastVisible, getContext(), userId);

                    if (query == null) return;

                    query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    // this for loop take doc id of every doc in query and add it to animeIds
                                    for (DocumentSnapshot doc : task.getResult()) {
                                        // Favorite records are not anime documents. Their
                                        // "anime_doc_id" field holds a path such as
                                        // "anime_list/abc", and stripping the prefix leaves "abc",
                                        // the id in the main collection. For every other query
                                        // type the document's own id is the anime id.
                                        if (queryType.equals(AnimeListQueries.USER_FAV)) {
                                            animeIds.add(doc.getString("anime_doc_id").replace("anime_list/", ""));
                                        } else {
                                            animeIds.add(doc.getId());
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
        // This must run after scrollListener is assigned, because reload calls clearData, which
        // resets it.
        reload();

        return rootView;
    }

    /**
     * create alert dialog to confirm delete item
     */
    private void openConfirmDeleteDialog(final int position) {

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("حذف");
        alertMessage.setText("هل أنت متأكد من حذف العنصر المحدد؟");

        // The dialog can only be closed by its two buttons, not by back or an outside tap.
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

    /**
     * delete all items in remote database
     */
    private void deleteAllItemsFromFirestore() {
        // if query type equal to user last watched then delete item from user last watched collection
        if (queryType.equals("user_last_watched")) {
            // Remote documents are removed only for the last-watched type, every document in the
            // collection, including pages not loaded yet. For any other type, only the shown list
            // is cleared.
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
     * method to delete item from the list and its collection
     *
     * @param position the position of the item in the list
     */
    private void deleteItem(int position) {
        // if query type equal to user last watched then delete item from user last watched collection
        if (queryType.equals("user_last_watched")) {
            // Last-watched documents use the anime's id, because the ids for this type came from
            // doc.getId() when loading.
            String docRef = FireStoreHelper.getUserLastWatchedColRef(userId) + "/" + items.get(position).getDocId();
            FirebaseFirestore.getInstance().document(docRef).delete();
        }

        // if query type equal to user fav then delete item from user fav collection also remove from local database

        if (queryType.equals("user_fav")) {
            // Favorites are matched by the full "anime_list/<id>" path, which is the reverse of
            // the prefix stripping done when loading.
            String docId = items.get(position).getDocId();
            FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                    .whereEqualTo("anime_doc_id", "anime_list/" + docId).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot doc : task.getResult()) {
                                    FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                                            .document(doc.getId()).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                // remove from local database
                                                String whereArgs[] = {"anime_doc_id = ?", docId};
                                                LitePal.deleteAll(FavAnime.class, whereArgs);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                    });
        }

        // if the query type equal to one of the user anime-list types then delete item from collection
        if (queryType.equals("user_anime_completed") ||
                queryType.equals("user_anime_watching") ||
                queryType.equals("user_anime_pin") ||
                queryType.equals("user_anime_on_Hold") ||
                queryType.equals("user_anime_no_watching")

        ) {
            // Anime-list documents are also keyed by the anime id. The listener is told only after
            // the remote delete succeeds.
            String docRef = FireStoreHelper.getUserAnimeColRef(userId) + "/" + items.get(position).getDocId();

            FirebaseFirestore.getInstance().document(docRef).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()) {
                        notifyDeleteFinished();
                    }

                }
            });
        }

        // The row leaves the list at once, without waiting for the remote deletes. The position is
        // the one captured when the dialog opened.
        items.remove(position);
        adapter.notifyItemRemoved(position);
        if (items.size() == 0) {
            showMessage("القائمة فارغة!");
        }

    }


    private void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.anime_list_recycler_view);

        // A three-column grid. The scroll listener pages against this same layout manager.
        layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new AnimeListAdapter(getContext(), items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    private void initErrorLayout(View rootView) {
        errorLayout = rootView.findViewById(R.id.loading_error_layout);
        errorImage = rootView.findViewById(R.id.loading_error_image);
        errorText = rootView.findViewById(R.id.loading_error_message);
        errorBtn = rootView.findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    /**
     * call every thing to reload items in recycler view
     */
    public void reload() {
        // Without a user id, no user query can be built, so the empty-list message is shown and
        // nothing is fetched.
        if (userId == null) {
            showMessage("القائمة فارغة!");
            return;
        }
        clearData();
        showLoading();
        loadAnimeList();
    }

    /**
     * clear recycler view data
     */
    public void clearData() {
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        animeIds.clear();
        isLastItemReached = false;
        lastVisible = null;
        // Resetting the listener lets its page counting start over, so scrolling can trigger loads
        // again after a reload.
        scrollListener.resetState();
    }

    /**
     * show loading icon and hide other things
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * this method used when user open fragment or reloaded it to take first items
     * using specific query for user
     */
    private void loadAnimeList() {
        // This is the first page: the false flag and a null lastVisible are passed to getSubQuery.
        Query query = AnimeListQueries.getSubQuery(false, queryType, lastVisible, getContext(), userId);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // An empty first page shows the empty-list message, and the cursor is left
                        // unset.
                        if (task.getResult().size() == 0) {
                            showMessage("القائمة فارغة!");
                        } else {
                            // this for loop take doc id of every doc in query and add it to animeIds
                            for (DocumentSnapshot doc : task.getResult()) {
                                // Same id rule as the load-more path: favorites store
                                // "anime_list/<id>", and every other type is keyed by the anime id
                                // itself.
                                if (queryType.equals(AnimeListQueries.USER_FAV)) {
                                    animeIds.add(doc.getString("anime_doc_id").replace("anime_list/", ""));
                                } else {
                                    animeIds.add(doc.getId());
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
                    showMessage("خطأ في التحميل");
                }

            }
        });
    }

    /**
     * this method used to extract anime data from main collection
     * using anime id in animeIds list
     * and add anime to items
     */
    private void loadAnimeData() {
        List<Task> taskList = new ArrayList<>();

        for (int i = 0; i < animeIds.size(); i++) {
            // One query per id, filtered on the document id, so each snapshot holds zero or one
            // anime.
            Task<QuerySnapshot> animeTask = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo(FieldPath.documentId(), animeIds.get(i)).get();
            taskList.add(animeTask);
        }

        // whenAllSuccess returns the snapshots in the same order as taskList, so items keep the
        // page order. If any single lookup fails, the success listener never runs and nothing from
        // this page is shown. An empty id list gives an empty result, for which the size check
        // below only hides the load-more progress bar.
        Task<List<QuerySnapshot>> allAnimeTask = Tasks.whenAllSuccess(taskList.toArray(new Task[0]));

        if (allAnimeTask != null) {
            allAnimeTask.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
                @Override
                public void onSuccess(List<QuerySnapshot> querySnapshots) {
                    if (querySnapshots.size() > 0) {
                        // Items appended past this index form the inserted range. Filtered or
                        // unparsable documents are never added, so they are not counted. With 30
                        // items, 10 snapshots and 2 hidden, 8 rows are inserted at position 30.
                        int firstItemToInsertPosition = items.size();

                        // this for loops to add anime to items in every iteration
                        for (int i = 0; i < querySnapshots.size(); i++) {
                            // add items to anime list
                            for (DocumentSnapshot doc : querySnapshots.get(i)) {
                                addObjectToItems(doc);
                            }
                        }
                        // count only the items that were actually added
                        showResults(items.size() - firstItemToInsertPosition, firstItemToInsertPosition);
                    } else {
                        loadMoreProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    /**
     * this method called to take last doc to use in loading next data
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            // A page shorter than ANIME_NUMBER_OF_ITEMS is taken as the last one, and the cursor
            // is left where it was. If ANIME_NUMBER_OF_ITEMS were 10, a page of 7 ends paging,
            // while a page of 10 moves the cursor to its tenth document.
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS) {
                isLastItemReached = true;
            } else {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }
        }
    }

    /**
     * @param documentSnapshot this doc what you get from firestore
     *                         this method used to convert doc to class model then set id to
     *                         anime model to be used later to easy access anime info
     *                         existing the anime to anime list
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        // A document that fails to convert is dropped silently, and the rest of the page still
        // loads.
        try {
            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);

            if (animeModel != null) {
                animeModel.setDocId(documentSnapshot.getId());
                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));

                // Hiding by tag applies only when a user id is set and the hide preference is on.
                // Returning early drops this anime from the page.
                if (userId != null
                        && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)
                        && animeModel.getTags() != null) {
                    for (int i = 0; i < animeModel.getTags().size(); i++) {
                        if (animeModel.getTags().get(i).equals("ايتشي")) {
                            return;
                        }
                    }
                }

                items.add(animeModel);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the list for the message layout. The button there calls reload.
     */
    public void showMessage(String msg) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(msg);
        errorBtn.setVisibility(View.VISIBLE);
    }

    public void showResults(int newItemCount, int firstItemToInsertPosition) {
        loadMoreProgressBar.setVisibility(View.GONE);
        // Only the appended range is announced, so the rows already shown are not rebound.
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemCount);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * method to put the type of query you want to use to take data and
     * delete items parameter as boolean if you want to use it for user
     *
     * @param deleteItems val if you want to enable delete item in this fragment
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
     * Always asks for confirmation before anything is removed.
     */
    public void deleteAllItems() {
        openConfirmDeleteAllDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Callbacks go to the host only if it implements OnUserAnimeRefreshListener. Otherwise
        // notifying does nothing.
        if (context instanceof OnUserAnimeRefreshListener) {
            refreshListener = (OnUserAnimeRefreshListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach reach no host.
        refreshListener = null;
    }

    private void notifyRefreshFinished() {
        if (refreshListener != null) {
            refreshListener.onUserAnimeRefreshed();
        }
    }

    private void notifyDeleteFinished() {
        if (refreshListener != null) {
            refreshListener.onUserAnimeDeleted();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MenuHost menuHost = requireActivity();
        // Bound to the view lifecycle at RESUMED, so the search menu exists only while this
        // fragment is resumed.
        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first removes items inflated earlier, so the search menu is the only
                // one shown.
                menu.clear();
                menuInflater.inflate(R.menu.search_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.search_action) {
                    startActivity(new Intent(getContext(), SearchActivity.class));
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

    }


    /**
     * Implemented by the host activity to hear about pull-to-refresh and about completed
     * anime-list deletions.
     */
    public interface OnUserAnimeRefreshListener {
        void onUserAnimeRefreshed();
        void onUserAnimeDeleted();
    }
}
