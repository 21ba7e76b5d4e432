/*
 * Shows one user's saved anime or manga entries from Firestore in a three-column grid, paged
 * twelve at a time. It can also delete several entries at once through a selection mode. Arguments
 * choose either a typed list, where user_anime or user_manga is filtered by its type field, or a
 * whole named custom collection. Each page is read from users/{userId}/{collection} in descending
 * date order. Entries missing a name, image or type are flagged with a migration field and filled
 * from the shared anime_list or manga_list document of the same id. Loading state, the paging
 * cursor and the item lists are fields that outlive the view, so every async callback checks that
 * the view still exists before touching widgets.
 */
package com.dravinor.witcher.activites.user.user_list;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.manga.MangaDetailsActivity;
import com.dravinor.witcher.activites.manga.MangaModel;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.adapters.MangaListAdapter;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.utils.WitcherDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserListItemsFragment extends Fragment {

    private static final String TAG = "UserListItems";

    /**
     * Bundle key for the media kind. It is public, unlike the other keys, and is read back with
     * MEDIA_ANIME as the default when it is absent.
     */
    public static final String ARG_MEDIA_TYPE = "media_type";

    /**
     * The two media kinds. Any value other than MEDIA_ANIME takes the manga branches throughout,
     * because most checks test only for anime.
     */
    public static final int MEDIA_ANIME = 0;
    public static final int MEDIA_MANGA = 1;

    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_LIST_TYPE = "list_type";
    private static final String ARG_COLLECTION_NAME = "collection_name";
    private static final String ARG_USE_CUSTOM_COLLECTION = "use_custom_collection";

    /**
     * Page size for each query. It also decides the end of paging: a page shorter than this marks
     * the last page.
     */
    private static final int PAGE_SIZE = 12;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;

    private FirebaseFirestore firestore;

    private String userId;
    private String listType;
    private String collectionName;
    private int mediaType;
    private boolean useCustomCollection;

    /**
     * Only the adapter matching mediaType is created, so the other one stays null for the
     * fragment's lifetime.
     */
    private AnimeListAdapter animeAdapter;
    private MangaListAdapter mangaAdapter;

    /**
     * Both lists are final and live as long as the fragment, so their contents survive view
     * destruction and are handed to a new adapter when the view is rebuilt.
     */
    private final List<AnimeModel> animeItems = new ArrayList<>();
    private final List<MangaModel> mangaItems = new ArrayList<>();

    /**
     * Paging cursor. It holds the last document of the latest non-empty page and is passed to
     * startAfter. It is cleared on refresh.
     */
    private DocumentSnapshot lastVisibleDocument;

    /**
     * isLoading guards against overlapping queries. isLastPage stops scroll-triggered and
     * auto-fill loads once a short page arrives.
     */
    private boolean isLoading;
    private boolean isLastPage;
    /**
     * Makes onResume start the first load only once per fragment instance, because the field is
     * not reset when the view is recreated.
     */
    private boolean firstLoadCompleted = false;

    // الحذف الجماعي داخل هذا Fragment نفسه.
    private final Set<String> selectedItems = new HashSet<>();
    /**
     * True while the toolbar is in delete mode. Item clicks then toggle selection instead of
     * opening details.
     */
    private boolean selectionMode = false;

    private MaterialToolbar toolbar;
    /**
     * Toolbar title saved on entering selection mode, so it can be restored on exit.
     */
    private CharSequence oldToolbarTitle;

    /**
     * Fixed id for the delete menu item added in selection mode, so exitSelectionMode can remove
     * that exact item by id.
     */
    private static final int MENU_DELETE = 2001;

    /**
     * Builds a fragment for a typed list. ARG_USE_CUSTOM_COLLECTION is left unset, so onCreate
     * reads it as false and loadItems filters by type.
     */
    public static UserListItemsFragment newInstance(
            String userId,
            String listType,
            int mediaType
    ) {
        UserListItemsFragment fragment = new UserListItemsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_LIST_TYPE, listType);
        args.putInt(ARG_MEDIA_TYPE, mediaType);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a fragment for a named custom collection. No list type is stored, and loadItems reads
     * the whole collection without a type filter.
     */
    public static UserListItemsFragment newCollectionInstance(
            String userId,
            String collectionName,
            int mediaType
    ) {
        UserListItemsFragment fragment = new UserListItemsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_COLLECTION_NAME, collectionName);
        args.putInt(ARG_MEDIA_TYPE, mediaType);
        args.putBoolean(ARG_USE_CUSTOM_COLLECTION, true);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default (null ids, anime, non-custom). loadItems
        // then shows the empty state, because userId is null.
        if (getArguments() != null) {
            userId = getArguments().getString(ARG_USER_ID);
            listType = getArguments().getString(ARG_LIST_TYPE);
            collectionName = getArguments().getString(ARG_COLLECTION_NAME);
            mediaType = getArguments().getInt(ARG_MEDIA_TYPE, MEDIA_ANIME);
            useCustomCollection = getArguments().getBoolean(ARG_USE_CUSTOM_COLLECTION, false);
        }

        firestore = FirebaseFirestore.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_user_list_items, container, false);
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.empty_text);

        // Three columns. The auto-fill check in loadNextPageIfScreenNotScrollable depends on how
        // many rows of this grid fit on screen.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        initAdapter();

        // The cast requires the host to be HomeActivity. Selection mode borrows that activity's
        // main toolbar instead of owning one.
        HomeActivity activity = (HomeActivity) requireActivity();
        toolbar = activity.getMainToolbar();

        setupRefresh();
        setupPagination(layoutManager);
    }

    /**
     * Wires the adapter for the current media kind to the shared item list and selection set. Both
     * branches behave the same except for the details screen and its extra. Anime passes a full
     * anime_list/{id} path as doc_ref, while manga passes the bare id as manga_doc_id.
     */
    private void initAdapter() {
        if (mediaType == MEDIA_ANIME) {
            animeAdapter = new AnimeListAdapter(requireContext(), animeItems);

            recyclerView.setAdapter(animeAdapter);
            animeAdapter.setSelectedItems(selectedItems);

            animeAdapter.setOnItemClickListener(position -> {
                // Guards against a stale position, for example one reported after rows were
                // removed.
                if (position < 0 || position >= animeItems.size()) return;

                AnimeModel anime = animeItems.get(position);

                if (selectionMode) {
                    toggleSelection(anime.getDocId(), position);
                    return;
                }

                Intent intent = new Intent(requireContext(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", "anime_list/" + anime.getDocId());
                startActivity(intent);
            });

            // A long press always enters selection mode first, then toggles the pressed item. The
            // title therefore moves from the "0" set in startSelectionMode straight to 1.
            animeAdapter.setOnItemLongClickListener(position -> {
                if (position < 0 || position >= animeItems.size()) return;

                AnimeModel anime = animeItems.get(position);
                startSelectionMode();
                toggleSelection(anime.getDocId(), position);
            });

        } else {
            mangaAdapter = new MangaListAdapter(requireContext(), mangaItems);

            recyclerView.setAdapter(mangaAdapter);
            mangaAdapter.setSelectedItems(selectedItems);

            mangaAdapter.setOnItemClickListener(position -> {
                if (position < 0 || position >= mangaItems.size()) return;

                MangaModel manga = mangaItems.get(position);

                if (selectionMode) {
                    toggleSelection(manga.getDocId(), position);
                    return;
                }

                Intent intent = new Intent(requireContext(), MangaDetailsActivity.class);
                intent.putExtra("manga_doc_id", manga.getDocId());
                startActivity(intent);
            });

            mangaAdapter.setOnItemLongClickListener(position -> {
                if (position < 0 || position >= mangaItems.size()) return;

                MangaModel manga = mangaItems.get(position);
                startSelectionMode();
                toggleSelection(manga.getDocId(), position);
            });
        }
    }

    /**
     * Flips one id in the selection and rebinds only that row. If the last id is removed,
     * selection mode ends, so the mode is never left active with an empty set after a toggle. A
     * null id returns early without touching the title.
     */
    private void toggleSelection(String id, int position) {
        if (id == null) return;

        if (selectedItems.contains(id)) {
            selectedItems.remove(id);
        } else {
            selectedItems.add(id);
        }

        if (mediaType == MEDIA_ANIME) {
            animeAdapter.notifyItemChanged(position);
        } else {
            mangaAdapter.notifyItemChanged(position);
        }

        if (selectedItems.isEmpty()) {
            exitSelectionMode();
        } else {
            // Title shows the live count, for example three selected ids give "3" followed by the
            // label.
            toolbar.setTitle(selectedItems.size() + " محدد");
        }
    }

    /**
     * Returns early if already active, so repeated long presses neither add a second delete item
     * nor overwrite the saved title.
     */
    private void startSelectionMode() {
        if (selectionMode) return;

        selectionMode = true;

        HomeActivity activity = (HomeActivity) requireActivity();

        oldToolbarTitle = toolbar.getTitle();

        activity.setFavoritesSelectionMode(true);

        toolbar.setTitle("0 محدد");

        // Hides every existing toolbar item so that only the delete action added below is visible
        // during selection.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            toolbar.getMenu().getItem(i).setVisible(false);
        }

        MenuItem deleteItem = toolbar.getMenu().add(
                0,
                MENU_DELETE,
                0,
                "حذف"
        );

        deleteItem.setIcon(R.drawable.delete_icon2);
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        deleteItem.setOnMenuItemClickListener(item -> {
            confirmDeleteSelectedItems();
            return true;
        });

        // The navigation icon becomes a close button that cancels selection. exitSelectionMode
        // does not restore the previous icon or listener.
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);

        toolbar.setNavigationOnClickListener(v -> exitSelectionMode());
    }

    /**
     * The set is copied before it is cleared. Cleared rows must be rebound so their selected look
     * goes away, and only the copy still knows which rows those are.
     */
    private void exitSelectionMode() {
        if (!selectionMode) return;

        selectionMode = false;

        Set<String> oldSelectedItems = new HashSet<>(selectedItems);
        selectedItems.clear();

        // The delete item is removed before menu items are made visible again, so the loop below
        // only re-shows the original items.
        toolbar.getMenu().removeItem(MENU_DELETE);

        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            toolbar.getMenu().getItem(i).setVisible(true);
        }

        if (oldToolbarTitle != null) {
            toolbar.setTitle(oldToolbarTitle);
        }

        HomeActivity activity = (HomeActivity) requireActivity();
        activity.setFavoritesSelectionMode(false);

        refreshPreviouslySelectedItems(oldSelectedItems);
    }

    /**
     * Rebinds each row whose id was in the given set, a linear scan over the current list. Ids
     * that were deleted and no longer appear in the list are simply skipped.
     */
    private void refreshPreviouslySelectedItems(Set<String> ids) {
        if (ids == null || ids.isEmpty()) return;

        if (mediaType == MEDIA_ANIME) {
            for (int i = 0; i < animeItems.size(); i++) {
                String id = animeItems.get(i).getDocId();

                if (id != null && ids.contains(id)) {
                    animeAdapter.notifyItemChanged(i);
                }
            }
        } else {
            for (int i = 0; i < mangaItems.size(); i++) {
                String id = mangaItems.get(i).getDocId();

                if (id != null && ids.contains(id)) {
                    mangaAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Asks for confirmation with the current selection count in the message. The listener is
     * attached after show(), and cancelling does nothing, so the selection and selection mode stay
     * as they were.
     */
    private void confirmDeleteSelectedItems() {
        if (selectedItems.isEmpty()) return;

        WitcherDialog dialog = new WitcherDialog();

        dialog.openConfirmDialog(
                requireContext(),
                "حذف من القائمة",
                "هل تريد حذف " + selectedItems.size() + " عنصر؟",
                "حذف",
                true,
                false
        ).show();

        dialog.setOnClickListener(new WitcherDialog.onClickListener() {
            @Override
            public void onConfirmClicked() {
                deleteSelectedItems();
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    /**
     * Deletes every selected entry in one Firestore write batch, which commits all of its writes
     * together or none of them. The ids are copied first, so selection changes made while the
     * commit is in flight do not change which rows are removed on success.
     */
    private void deleteSelectedItems() {
        if (selectedItems.isEmpty()) return;

        Set<String> itemsToDelete = new HashSet<>(selectedItems);

        String selectedCollection;

        // Collection choice mirrors loadItems, so deletes hit the same collection the rows were
        // read from.
        if (useCustomCollection) {
            selectedCollection = collectionName;
        } else {
            selectedCollection = mediaType == MEDIA_ANIME
                    ? "user_anime"
                    : "user_manga";
        }

        WriteBatch batch = firestore.batch();

        for (String itemId : itemsToDelete) {
            batch.delete(
                    firestore.collection("users")
                            .document(userId)
                            .collection(selectedCollection)
                            .document(itemId)
            );
        }

        batch.commit()
                .addOnSuccessListener(unused -> {
                    // A detached fragment skips the update entirely, leaving the lists as they
                    // are.
                    if (!isAdded()) return;

                    removeDeletedItemsFromUi(itemsToDelete);

                    // After the view is destroyed only the kept lists are updated.
                    if (getView() == null) return;

                    Toast.makeText(requireContext(), "تم الحذف", Toast.LENGTH_SHORT).show();

                    // Leaving selection mode after the removal means
                    // refreshPreviouslySelectedItems finds none of the deleted ids and rebinds
                    // nothing extra.
                    exitSelectionMode();

                    // Deleting rows can leave a screen too short to scroll, which would leave no
                    // scroll event to trigger the next page.
                    loadNextPageIfScreenNotScrollable();
                })
                .addOnFailureListener(error -> {
                    // On failure the rows and the selection are kept, so the user can retry the
                    // delete from the same state.
                    if (!isAdded()) return;

                    Toast.makeText(
                            requireContext(),
                            "حدث خطأ أثناء الحذف",
                            Toast.LENGTH_SHORT
                    ).show();
                });
    }

    /**
     * Walks the list backwards so that removing index i never shifts indices still to be visited.
     * For example, with deleted rows at 2 and 5, row 5 goes first and row 2 keeps its index.
     */
    private void removeDeletedItemsFromUi(Set<String> deletedIds) {
        if (deletedIds == null || deletedIds.isEmpty()) return;

        if (mediaType == MEDIA_ANIME) {
            for (int i = animeItems.size() - 1; i >= 0; i--) {
                String id = animeItems.get(i).getDocId();

                if (id != null && deletedIds.contains(id)) {
                    animeItems.remove(i);
                    if (animeAdapter != null) animeAdapter.notifyItemRemoved(i);
                }
            }

        } else {
            for (int i = mangaItems.size() - 1; i >= 0; i--) {
                String id = mangaItems.get(i).getDocId();

                if (id != null && deletedIds.contains(id)) {
                    mangaItems.remove(i);
                    if (mangaAdapter != null) mangaAdapter.notifyItemRemoved(i);
                }
            }
        }

        // The lists outlive the view and are reused when it is recreated.
        if (getView() == null) return;

        if (getCurrentItemsCount() == 0) {
            showEmpty();
        } else {
            showResults();
        }
    }

    /**
     * A swipe during a running load is dropped and its spinner stopped, because loadItems would
     * return early anyway.
     */
    private void setupRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isLoading) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            loadItems(true);
        });
    }

    /**
     * Loads the next page when a downward scroll brings the last visible row within four positions
     * of the end. For example, with 24 items, position 20 or later triggers a load. Upward
     * scrolls, running loads and the last page are ignored.
     */
    private void setupPagination(GridLayoutManager layoutManager) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(
                    @NonNull RecyclerView recyclerView,
                    int dx,
                    int dy
            ) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy <= 0 || isLoading || isLastPage) return;

                int totalItemCount = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // An empty adapter never triggers paging from scrolling. The first page comes only
                // from onResume or a refresh.
                if (totalItemCount <= 0) return;

                if (lastVisiblePosition >= totalItemCount - 4) {
                    loadItems(false);
                }
            }
        });

    }

    /**
     * Fetches one page. With refresh set, it resets the cursor and lists first, otherwise it
     * continues after lastVisibleDocument. Argument checks come before the isLoading guard and end
     * in showEmpty, which also clears isLoading.
     */
    private void loadItems(boolean refresh) {

        if (userId == null || userId.trim().isEmpty()) {

            showEmpty();

            return;

        }

        if (useCustomCollection) {

            if (collectionName == null || collectionName.trim().isEmpty()) {

                showEmpty();

                return;

            }

        } else {

            if (listType == null || listType.trim().isEmpty()) {

                showEmpty();

                return;

            }

        }

        if (isLoading) return;

        isLoading = true;

        if (refresh) {

            lastVisibleDocument = null;
            isLastPage = false;

            // Both lists are cleared regardless of media kind, and the adapter is told at once so
            // it never binds rows that are gone.
            animeItems.clear();
            mangaItems.clear();

            notifyAdapterChanged();

        }

        // The full-screen progress bar is used only when no swipe spinner is already showing, so
        // the two indicators do not stack.
        if (refresh && !swipeRefreshLayout.isRefreshing()) {

            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }

        emptyText.setVisibility(View.GONE);

        String selectedCollection;

        if (useCustomCollection) {
            selectedCollection = collectionName;
        } else {
            selectedCollection = mediaType == MEDIA_ANIME
                    ? "user_anime"
                    : "user_manga";
        }

        Query query = firestore
                .collection("users")
                .document(userId)
                .collection(selectedCollection);

        // Only typed lists filter by type. A custom collection returns all its documents, still
        // ordered by date.
        if (!useCustomCollection) {
            query = query.whereEqualTo("type", listType);
        }

        query = query
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(PAGE_SIZE);

        // startAfter needs the previous page's last snapshot. Without it, a non-refresh call
        // fetches from the top again.
        if (!refresh && lastVisibleDocument != null) {
            query = query.startAfter(lastVisibleDocument);
        }

        query
                .get()
                .addOnSuccessListener(querySnapshot ->
                        handlePageResult(querySnapshot, refresh)
                )
                .addOnFailureListener(error -> {

                    // isLoading is cleared before the view check, so a failure after view
                    // destruction does not block later loads.
                    isLoading = false;

                    // The view may already be destroyed when the request fails.
                    if (getView() == null) return;

                    stopLoadingIndicators();

                    Log.e(TAG, "Error loading user list", error);

                    // The error text replaces the grid only when nothing is loaded. A failed later
                    // page keeps the rows already shown.
                    if (getCurrentItemsCount() == 0) {

                        emptyText.setText("حدث خطأ أثناء تحميل القائمة");
                        emptyText.setVisibility(View.VISIBLE);

                        recyclerView.setVisibility(View.GONE);

                    }

                });

    }

    /**
     * Updates the paging state before any models are built. The cursor moves only on a non-empty
     * page, and isLastPage is set whenever fewer than PAGE_SIZE documents arrive. A full final
     * page of exactly 12 therefore leads to one more query, which returns empty and then sets
     * isLastPage.
     */
    private void handlePageResult(QuerySnapshot querySnapshot, boolean refresh) {

        List<DocumentSnapshot> documents = querySnapshot.getDocuments();

        if (!documents.isEmpty()) {
            lastVisibleDocument = documents.get(documents.size() - 1);
        }

        isLastPage = documents.size() < PAGE_SIZE;

        if (documents.isEmpty()) {
            finishPageLoading();
            return;
        }

        if (mediaType == MEDIA_ANIME) {
            loadAnimePageWithFallback(documents);
        } else {
            loadMangaPageWithFallback(documents);
        }
    }

    /**
     * Splits the page into entries complete enough to display directly and entries that need their
     * anime_list document. It starts one read per incomplete entry and waits for all of them
     * before appending, so the page keeps the user documents' date order whatever order the reads
     * finish in.
     */
    private void loadAnimePageWithFallback(List<DocumentSnapshot> userDocuments) {

        List<Task<DocumentSnapshot>> fallbackTasks = new ArrayList<>();

        for (DocumentSnapshot document : userDocuments) {

            if (!hasAnimeData(document)) {

                markAnimeForMigration(document);
                Task<DocumentSnapshot> task = firestore
                        .collection("anime_list")
                        .document(document.getId())
                        .get();

                fallbackTasks.add(task);

            }

        }

        if (fallbackTasks.isEmpty()) {

            appendAnimePage(userDocuments, new HashMap<>());

            return;

        }

        // whenAllComplete finishes even when some reads fail, so one failed read drops only its
        // own entry instead of the whole page.
        Tasks.whenAllComplete(fallbackTasks)
                .addOnCompleteListener(completed -> {

                    Map<String, AnimeModel> fallbackModels = new HashMap<>();

                    for (Task<DocumentSnapshot> fallbackTask : fallbackTasks) {

                        if (!fallbackTask.isSuccessful()) continue;
                        if (fallbackTask.getResult() == null) continue;
                        if (!fallbackTask.getResult().exists()) continue;

                        DocumentSnapshot animeDocument = fallbackTask.getResult();

                        AnimeModel model = animeDocument.toObject(AnimeModel.class);

                        if (model == null) continue;

                        // The id is taken from the anime_list document, which has the same id as
                        // the user entry, so it matches both the map key and later dedupe and
                        // delete lookups.
                        model.setDocId(animeDocument.getId());

                        fallbackModels.put(animeDocument.getId(), model);

                    }

                    appendAnimePage(userDocuments, fallbackModels);

                });

    }

    /**
     * Builds each model from the user document when it is complete, otherwise from the fallback
     * map. Entries with no model, because the read failed or the document was missing, are
     * skipped. Ids already in the list are also skipped, so an overlap between pages does not
     * produce duplicate rows.
     */
    private void appendAnimePage(List<DocumentSnapshot> userDocuments, Map<String, AnimeModel> fallbackModels) {
        int oldSize = animeItems.size();
        for (DocumentSnapshot userDocument : userDocuments) {
            AnimeModel model;
            if (hasAnimeData(userDocument)) {
                model = createAnimeModelFromUserDocument(userDocument);
            } else {
                model = fallbackModels.get(userDocument.getId());
            }

            if (model == null) continue;
            if (containsAnime(model.getDocId())) continue;

            animeItems.add(model);
        }

        notifyAnimePageInserted(oldSize);
        finishPageLoading();
    }

    /**
     * Manga counterpart of loadAnimePageWithFallback. It reads manga_list/{id} for entries missing
     * name, image or manga_type and waits for all reads before appending in the original order.
     */
    private void loadMangaPageWithFallback(List<DocumentSnapshot> userDocuments) {

        List<Task<DocumentSnapshot>> fallbackTasks = new ArrayList<>();

        for (DocumentSnapshot document : userDocuments) {

            if (!hasMangaData(document)) {
                markMangaForMigration(document);
                Task<DocumentSnapshot> task = firestore.collection("manga_list")
                        .document(document.getId())
                        .get();

                fallbackTasks.add(task);

            }

        }

        if (fallbackTasks.isEmpty()) {

            appendMangaPage(userDocuments, new HashMap<>());

            return;

        }

        Tasks.whenAllComplete(fallbackTasks)
                .addOnCompleteListener(completed -> {

                    Map<String, MangaModel> fallbackModels = new HashMap<>();

                    for (Task<DocumentSnapshot> fallbackTask : fallbackTasks) {

                        if (!fallbackTask.isSuccessful()) continue;
                        if (fallbackTask.getResult() == null) continue;
                        if (!fallbackTask.getResult().exists()) continue;

                        DocumentSnapshot mangaDocument = fallbackTask.getResult();

                        MangaModel model = mangaDocument.toObject(MangaModel.class);

                        if (model == null) continue;

                        model.setDocId(mangaDocument.getId());

                        fallbackModels.put(
                                mangaDocument.getId(),
                                model
                        );

                    }

                    appendMangaPage(userDocuments, fallbackModels);

                });

    }

    /**
     * Manga counterpart of appendAnimePage, with the same skip rules for missing models and ids
     * already listed.
     */
    private void appendMangaPage(
            List<DocumentSnapshot> userDocuments,
            Map<String, MangaModel> fallbackModels
    ) {

        int oldSize = mangaItems.size();

        for (DocumentSnapshot userDocument : userDocuments) {

            MangaModel model;

            if (hasMangaData(userDocument)) {

                model = createMangaModelFromUserDocument(userDocument);

            } else {

                model = fallbackModels.get(userDocument.getId());

            }

            if (model == null) continue;

            if (containsManga(model.getDocId())) continue;

            mangaItems.add(model);

        }

        notifyMangaPageInserted(oldSize);

        finishPageLoading();

    }

    /**
     * Maps the user entry onto AnimeModel and then overrides the fields whose stored names differ:
     * anime_type becomes the type, image becomes the poster, and year goes into Details. A new
     * Details is created when the mapped model has none.
     */
    private AnimeModel createAnimeModelFromUserDocument(DocumentSnapshot document) {

        AnimeModel model = document.toObject(AnimeModel.class);

        if (model == null) return null;

        model.setDocId(document.getId());
        model.setType(document.getString("anime_type"));
        model.setPoster_uri(document.getString("image"));

        Details details = model.getDetails();

        if (details == null) {
            details = new Details();
        }

        details.setYear(document.getString("year"));

        model.setDetails(details);

        return model;

    }

    /**
     * Like the anime mapping, but with no Details step. Only the type from manga_type and the
     * poster from image are overridden.
     */
    private MangaModel createMangaModelFromUserDocument(DocumentSnapshot document) {

        MangaModel model = document.toObject(MangaModel.class);

        if (model == null) return null;

        model.setDocId(document.getId());
        model.setPoster_uri(document.getString("image"));
        model.setType(document.getString("manga_type"));

        return model;

    }

    /**
     * An entry counts as complete only if name, image and anime_type are all non-blank.
     * Whitespace-only values count as missing, so they take the fallback path.
     */
    private boolean hasAnimeData(DocumentSnapshot document) {
        String name = document.getString("name");
        String image = document.getString("image");
        String animeType = document.getString("anime_type");
        return isNotEmpty(name) && isNotEmpty(image) && isNotEmpty(animeType);
    }

    private boolean hasMangaData(DocumentSnapshot document) {
        String name = document.getString("name");
        String image = document.getString("image");
        String mangaType = document.getString("manga_type");
        return isNotEmpty(name) && isNotEmpty(image) && isNotEmpty(mangaType);
    }

    private boolean isNotEmpty(@Nullable String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Sets update_anime on the user's entry, skipping the write when it is already true so
     * repeated page loads do not rewrite it. A failed write is only logged and does not stop the
     * fallback read.
     */
    private void markAnimeForMigration(DocumentSnapshot document) {
        Boolean alreadyMarked = document.getBoolean("update_anime");
        if (Boolean.TRUE.equals(alreadyMarked)) return;
        document.getReference()
                .update("update_anime", true)
                .addOnFailureListener(error -> Log.e(TAG, "Failed to mark anime migration: " + document.getId(), error));
    }

    private void markMangaForMigration(DocumentSnapshot document) {
        Boolean alreadyMarked = document.getBoolean("update_manga");
        if (Boolean.TRUE.equals(alreadyMarked)) return;
        document.getReference()
                .update("update_manga", true)
                .addOnFailureListener(error -> Log.e(TAG, "Failed to mark manga migration: " + document.getId(), error));
    }

    /**
     * Linear scan of the loaded list, so each append costs time in proportion to the list size. A
     * null id is never treated as a duplicate.
     */
    private boolean containsAnime(String documentId) {
        if (documentId == null) return false;

        for (AnimeModel model : animeItems) {
            if (documentId.equals(model.getDocId())) {
                return true;
            }
        }

        return false;
    }

    private boolean containsManga(String documentId) {
        if (documentId == null) return false;

        for (MangaModel model : mangaItems) {
            if (documentId.equals(model.getDocId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The first page, where oldSize is 0, gets a full data-set change. Later pages report just the
     * appended range. For example, growing from 12 to 20 items gives an insert of 8 starting at
     * 12. A page that added nothing sends no notification.
     */
    private void notifyAnimePageInserted(int oldSize) {
        if (animeAdapter == null) return;

        int insertedCount = animeItems.size() - oldSize;

        if (oldSize == 0) {
            animeAdapter.notifyDataSetChanged();
        } else if (insertedCount > 0) {
            animeAdapter.notifyItemRangeInserted(oldSize, insertedCount);
        }
    }

    private void notifyMangaPageInserted(int oldSize) {
        if (mangaAdapter == null) return;

        int insertedCount = mangaItems.size() - oldSize;

        if (oldSize == 0) {
            mangaAdapter.notifyDataSetChanged();
        } else if (insertedCount > 0) {
            mangaAdapter.notifyItemRangeInserted(oldSize, insertedCount);
        }
    }

    /**
     * Used after a refresh clears the lists. Only the adapter for the active media kind exists, so
     * only that one is notified.
     */
    private void notifyAdapterChanged() {
        if (mediaType == MEDIA_ANIME && animeAdapter != null) {
            animeAdapter.notifyDataSetChanged();
        } else if (mediaType == MEDIA_MANGA && mangaAdapter != null) {
            mangaAdapter.notifyDataSetChanged();
        }
    }

    private int getCurrentItemsCount() {
        return mediaType == MEDIA_ANIME
                ? animeItems.size()
                : mangaItems.size();
    }

    /**
     * isLoading is cleared before the attachment check, so results arriving after the view is gone
     * still unblock the next load. With items present, it also tries to fill a screen that cannot
     * scroll yet.
     */
    private void finishPageLoading() {
        isLoading = false;

        if (!isAdded() || getView() == null) return;

        stopLoadingIndicators();

        if (getCurrentItemsCount() == 0) {
            showEmpty();
        } else {
            showResults();
            loadNextPageIfScreenNotScrollable();
        }
    }

    /**
     * Posted so it runs after the new rows are laid out. If the grid cannot scroll down, for
     * example twelve items in four rows on a tall screen, no scroll event can fire, so the next
     * page is requested directly.
     */
    private void loadNextPageIfScreenNotScrollable() {
        recyclerView.post(() -> {
            if (!isAdded()) return;
            if (isLoading) return;
            if (isLastPage) return;

            if (!recyclerView.canScrollVertically(1)) {
                loadItems(false);
            }
        });
    }

    private void stopLoadingIndicators() {
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void showResults() {
        stopLoadingIndicators();
        emptyText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears isLoading, because the argument checks in loadItems call this without ever
     * starting a query.
     */
    private void showEmpty() {
        isLoading = false;
        stopLoadingIndicators();

        if (mediaType == MEDIA_ANIME) {
            emptyText.setText("لا توجد أنميات");
        } else {
            emptyText.setText("لا توجد مانجا");
        }

        emptyText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Detaching the adapter and dropping view and adapter references lets the old views go. The
     * item lists and paging state are kept, and callbacks test getView() or the adapters for null.
     */
    @Override
    public void onDestroyView() {
        recyclerView.setAdapter(null);

        swipeRefreshLayout = null;
        recyclerView = null;
        progressBar = null;
        emptyText = null;

        animeAdapter = null;
        mangaAdapter = null;

        super.onDestroyView();
    }

    /**
     * Runs the initial refresh only on the first resume of this instance. Later resumes, including
     * those after view recreation, keep the loaded lists as they are.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!firstLoadCompleted && !isLoading) {
            firstLoadCompleted = true;
            loadItems(true);
        }
    }

    /**
     * Lets code outside the fragment check whether selection mode is active and end it.
     * cancelSelectionMode does nothing when the mode is already off.
     */
    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void cancelSelectionMode() {
        exitSelectionMode();
    }
}
