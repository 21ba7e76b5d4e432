/*
 * Shows a user's favorite anime, manga and characters from Firestore in one three-column grid,
 * paging each list twelve documents at a time, newest first by date. Each type keeps its own list,
 * cursor, loading flag and end flag, and a chip group swaps the adapter, so a type already loaded
 * is shown again without a query. Scrolling, swipe refresh and the retry button all call the
 * loader of the selected type. A long press starts a selection mode on the host's toolbar, and
 * confirmed deletions go out as one batched write. Once per user, a callable function migrates
 * anime favorites, and the anime list is then reloaded.
 */
package com.dravinor.witcher.activites.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.dravinor.witcher.characters.CharacterDetailsActivity;
import com.dravinor.witcher.characters.CharactersAdapter;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.WitcherDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.LitePal;

public class FavFragment extends Fragment
{
    /**
     * Load modes passed to the three loaders. First page shows the full-screen spinner, and more
     * appends after the saved cursor with the bottom spinner. Refresh relies on the swipe
     * indicator. First page and refresh both replace the list once results arrive.
     */
    private static final int LOAD_FIRST_PAGE = 0;
    private static final int LOAD_MORE = 1;
    private static final int LOAD_REFRESH = 2;

    /**
     * Documents per Firestore page. A page shorter than this marks the end of that type's list: a
     * 7-document answer sets the end flag, while exactly 12 leaves it open until the next query
     * comes back empty.
     */
    private static final int PAGE_SIZE = 12;

    /**
     * Menu id of the delete action added to the host toolbar in selection mode. exitSelectionMode
     * removes the item by this same id, and startSelectionMode looks it up first so that repeated
     * entries reuse one item.
     */
    private static final int MENU_DELETE = 1001;

    /**
     * Values of selectedType. Every if/else chain that dispatches on the type ends with a plain
     * else, so any value other than anime or manga is handled as characters.
     */
    private static final int TYPE_ANIME = 0;
    private static final int TYPE_MANGA = 1;
    private static final int TYPE_CHARACTER = 2;

    /**
     * Log tag used by the migration code.
     */
    private static final String TAG = "FavoritesMigration";

    /**
     * Version written to shared preferences once the server reports the migration done. A stored
     * value at or above it skips the callable request, so raising it would run the migration again
     * for every user.
     */
    private static final int FAVORITES_MIGRATION_VERSION = 1;

    /**
     * Loaded rows per type, each bound to its adapter in initAdapters. They are cleared only by a
     * refresh or by a successful non-append load, so switching chips keeps them.
     */
    private final List<AnimeModel> animeItems = new ArrayList<>();
    private final List<MangaModel> mangaItems = new ArrayList<>();
    private final List<CharacterModel> characterItems = new ArrayList<>();

    private RecyclerView recyclerView;
    private AnimeListAdapter animeAdapter;
    private MangaListAdapter mangaAdapter;
    private CharactersAdapter charactersAdapter;
    private GridLayoutManager layoutManager;

    private ProgressBar progressBar;
    private View loadMoreProgressBar;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ChipGroup chipGroup;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private FirebaseFirestore firestore;

    private FirebaseFunctions functions;

    /**
     * Keeps this fragment instance from sending a second migration request while one is pending;
     * both the success and the failure listener reset it.
     */
    private boolean isFavoritesMigrationRunning = false;

    private String userId;
    private MaterialToolbar toolbar;

    /**
     * The list currently on screen. The show methods set it, and every asynchronous callback reads
     * it to decide whether a late result may change the visible views.
     */
    private int selectedType = TYPE_ANIME;

    /**
     * Pagination state for anime: the end flag, the in-flight flag, whether any answer (even an
     * empty one) has arrived, and the last document used as the startAfter cursor. The manga and
     * character groups below follow the same pattern.
     */
    private boolean isLastAnimeReached = false;
    private boolean isAnimeLoading = false;
    private boolean animeFirstLoadCompleted = false;
    private DocumentSnapshot lastAnimeVisible;

    private boolean isLastMangaReached = false;
    private boolean isMangaLoading = false;
    private boolean mangaFirstLoadCompleted = false;
    private DocumentSnapshot lastMangaVisible;

    private boolean isLastCharacterReached = false;
    private boolean isCharacterLoading = false;
    private boolean characterFirstLoadCompleted = false;
    private DocumentSnapshot lastCharacterVisible;

    /**
     * Ids of the rows picked in selection mode. Anime rows contribute bare anime ids, and manga
     * and character rows contribute favorite document ids. Switching chips ends selection mode
     * first, so the set only holds ids from the list on screen.
     */
    private final Set<String> selectedItems = new HashSet<>();

    /**
     * True while long-press selection is active. While it is set, a tap toggles a row instead of
     * opening its details screen.
     */
    private boolean selectionMode = false;

    /**
     * Maps a bare anime id (anime_doc_id with "anime_list/" removed) to the id of the favorite
     * document that references it. Anime rows carry the anime id, but deletion needs the favorite
     * document id. For example, favorite "f1" with anime_doc_id "anime_list/a9" gives the entry
     * "a9" -> "f1".
     */
    private final Map<String, String> animeFavoriteDocIds =
            new HashMap<>();

    /**
     * Creates the fragment with the user id in its arguments bundle, where onCreateView reads it
     * back. Arguments survive the system recreating the fragment, unlike fields set through a
     * constructor.
     */
    public static FavFragment newInstance(String userId)
    {
        FavFragment fragment = new FavFragment();

        Bundle args = new Bundle();
        args.putString("userId", userId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The container is passed only for layout parameters; attachToRoot is false because the
        // fragment manager attaches the returned view.
        View view =
                inflater.inflate(R.layout.fragment_user_fav,
                        container,
                        false);

        firestore = FirebaseFirestore.getInstance();

        // Callable functions are addressed in the region named here; migrateAnimeFavoritesIfNeeded
        // uses this client.
        functions =
                FirebaseFunctions.getInstance("us-central1");

        // A missing bundle leaves userId null, which triggers the empty message below.
        if (getArguments() != null)
        {
            userId = getArguments().getString("userId");
        }

        // The order matters. Views must be found before the recycler, adapters and listeners use
        // them, and the layout manager and adapters must exist before the scroll and click
        // listeners can fire.
        initViews(view);

        initRecyclerView();

        initAdapters();

        initChipListener();

        initScrollListener();

        initErrorButton();

        // The cast requires the host to be HomeActivity. The fragment borrows that activity's main
        // toolbar for selection mode instead of owning a toolbar.
        HomeActivity homeActivity = (HomeActivity) requireActivity();
             toolbar = homeActivity.getMainToolbar();

        // Each adapter gets the fragment's selection set so it can mark chosen rows when they are
        // redrawn.
        animeAdapter.setSelectedItems(selectedItems);
        mangaAdapter.setSelectedItems(selectedItems);
        charactersAdapter.setSelectedItems(selectedItems);

        // Without a user id no favorites path can be built. The fragment stops here with a
        // message, and it never wires swipe refresh or starts the migration.
        if (userId == null || userId.trim().isEmpty())
        {
            showMessage("القائمة فارغة!");

            return view;
        }

        // The first anime page is requested before the migration call. If the migration succeeds
        // while that page is still loading, the isAnimeLoading check in the success listener skips
        // the extra refresh.
        showAnimeFavorites();

        migrateAnimeFavoritesIfNeeded();

        // Swipe refresh is attached last, after the first load has already set the anime loading
        // flag.
        initSwipeRefresh();

        return view;
    }

    /**
     * Runs the server-side anime favorites migration at most once per user on this device. It
     * first checks the version stored in the app_migrations preferences, then calls the callable
     * with the trimmed user id. The version is saved only when the response reports success or
     * alreadyMigrated. A "running" answer or a failure leaves the preference unset, so the next
     * onCreateView tries again.
     */
    private void migrateAnimeFavoritesIfNeeded()
    {
        // A signed-in Firebase user is required before the callable is sent. The user id sent
        // below is the fragment argument, not one taken from this current user.
        FirebaseUser currentUser =
                FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser == null)
        {
            Log.e(TAG, "Current user is null");
            return;
        }

        // Returns when the fragment is not attached, since requireContext below would throw.
        if (!isAdded())
        {
            return;
        }

        if (userId == null || userId.trim().isEmpty())
        {
            return;
        }

        if (isFavoritesMigrationRunning)
        {
            return;
        }

        // The key includes the user id, so each user signed in on the device is tracked
        // separately; user "u42" gives "fav_anime_migration_u42".
        String migrationKey =
                "fav_anime_migration_" + userId;

        SharedPreferences migrationPreferences =
                requireContext().getSharedPreferences(
                        "app_migrations",
                        Context.MODE_PRIVATE
                );

        int savedVersion =
                migrationPreferences.getInt(
                        migrationKey,
                        0
                );

        if (savedVersion >= FAVORITES_MIGRATION_VERSION)
        {
            return;
        }

        // Set before the asynchronous call so that a second invocation returns early until a
        // listener clears it.
        isFavoritesMigrationRunning = true;

        Map<String, Object> data = new HashMap<>();

        data.put(
                "userId",
                userId.trim()
        );

        functions.getHttpsCallable(
                        "migrate_user_anime_favorites"
                )
                .call(data)
                .addOnSuccessListener(result ->
                {
                    // Cleared before the isAdded check, so the guard is reset even when the
                    // fragment has been detached by the time the answer comes.
                    isFavoritesMigrationRunning = false;

                    if (!isAdded())
                    {
                        return;
                    }

                    Map<String, Object> response = null;

                    // Any payload that is not a map leaves response null, which getBooleanValue
                    // turns into false for every flag.
                    if (result.getData() instanceof Map)
                    {
                        response =
                                (Map<String, Object>) result.getData();
                    }

                    boolean success =
                            getBooleanValue(response, "success");

                    boolean alreadyMigrated =
                            getBooleanValue(
                                    response,
                                    "alreadyMigrated"
                            );

                    boolean running =
                            getBooleanValue(response, "running");

                    // Both a fresh success and an earlier completed migration count as done. The
                    // version is stored, and the anime list is fetched again after the server
                    // call.
                    if (success || alreadyMigrated)
                    {
                        migrationPreferences.edit()
                                .putInt(
                                        migrationKey,
                                        FAVORITES_MIGRATION_VERSION
                                )
                                .apply();

                        // Skipped while an anime load is in flight; refreshAnimeFavorites would
                        // only stop the swipe indicator and return in that case.
                        if (!isAnimeLoading)
                        {
                            refreshAnimeFavorites();
                        }
                    }
                    else if (running)
                    {
                        Log.d(TAG, "Migration is already running");
                    }
                })
                .addOnFailureListener(error ->
                {
                    isFavoritesMigrationRunning = false;

                    Log.e(TAG, "Migration failed", error);
                });
    }

    /**
     * Reads a flag from the callable response. Only a real Boolean true counts, so a missing key,
     * a null map or the string "true" all give false.
     */
    private boolean getBooleanValue(Map<String, Object> data, String key)
    {
        if (data == null)
        {
            return false;
        }

        Object value = data.get(key);

        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * Pull-to-refresh reloads only the selected type. If that type is already loading, the
     * indicator is stopped at once so it does not spin with no matching request.
     */
    private void initSwipeRefresh()
    {
        swipeRefreshLayout.setOnRefreshListener(() ->
        {

            boolean isCurrentTypeLoading;

            if (selectedType == TYPE_ANIME)
            {
                isCurrentTypeLoading = isAnimeLoading;
            }
            else if (selectedType == TYPE_MANGA)
            {
                isCurrentTypeLoading = isMangaLoading;
            }
            else
            {
                isCurrentTypeLoading = isCharacterLoading;
            }

            if (isCurrentTypeLoading)
            {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            // Hides any empty or error panel so that the grid can reappear when the reload
            // finishes.
            errorLayout.setVisibility(View.GONE);

            if (selectedType == TYPE_ANIME)
            {
                refreshAnimeFavorites();
            }
            else if (selectedType == TYPE_MANGA)
            {
                refreshMangaFavorites();
            }
            else
            {
                refreshCharacterFavorites();
            }
        });
    }

    /**
     * Resets anime paging and reloads from the newest favorite in refresh mode. The rows and the
     * id map are emptied and the adapter is notified before the query, so the grid is blank while
     * the swipe indicator spins. The cursor, end flag and first-load flag are reset so that the
     * query ignores earlier pages.
     */
    private void refreshAnimeFavorites()
    {
        if (isAnimeLoading)
        {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The id map is cleared together with the rows because deleteSelectedItems resolves
        // favorite document ids only through this map for the rows on screen.
        animeItems.clear();
        animeFavoriteDocIds.clear();

        animeAdapter
                .notifyDataSetChanged();

        lastAnimeVisible = null;

        isLastAnimeReached = false;

        animeFirstLoadCompleted = false;

        loadAnimeFavorites(
                LOAD_REFRESH
        );
    }

    /**
     * Same reset as for anime, applied to the manga rows and cursor. Manga has no id map because
     * its rows already carry the favorite document id.
     */
    private void refreshMangaFavorites()
    {
        if (isMangaLoading)
        {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        mangaItems.clear();

        mangaAdapter
                .notifyDataSetChanged();

        lastMangaVisible = null;

        isLastMangaReached = false;

        mangaFirstLoadCompleted = false;

        loadMangaFavorites(
                LOAD_REFRESH
        );
    }

    /**
     * Same reset for characters, whose rows also carry the favorite document id directly.
     */
    private void refreshCharacterFavorites()
    {
        if (isCharacterLoading)
        {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        characterItems.clear();

        charactersAdapter
                .notifyDataSetChanged();

        lastCharacterVisible = null;

        isLastCharacterReached = false;

        characterFirstLoadCompleted = false;

        loadCharacterFavorites(
                LOAD_REFRESH
        );
    }

    /**
     * Looks up every view from the inflated layout. All other methods assume these fields are set.
     */
    private void initViews(View view)
    {
        recyclerView =
                view.findViewById(
                        R.id.favorites_recycler_view
                );

        progressBar =
                view.findViewById(
                        R.id.progress_bar
                );

        swipeRefreshLayout =
                view.findViewById(
                        R.id.swipe_refresh_layout
                );

        loadMoreProgressBar =
                view.findViewById(
                        R.id.load_more_progress_bar
                );

        chipGroup =
                view.findViewById(
                        R.id.favorites_type_chip_group
                );

        errorLayout =
                view.findViewById(
                        R.id.loading_error_layout
                );

        errorImage =
                view.findViewById(
                        R.id.loading_error_image
                );

        errorText =
                view.findViewById(
                        R.id.loading_error_message
                );

        errorBtn =
                view.findViewById(
                        R.id.loading_error_btn
                );
    }

    /**
     * Three columns per row. Fixed size tells RecyclerView that adapter changes do not alter the
     * view's own size, so it can avoid requesting a layout of its parent.
     */
    private void initRecyclerView()
    {
        layoutManager =
                new GridLayoutManager(
                        requireContext(),
                        3
                );

        recyclerView.setLayoutManager(
                layoutManager
        );

        recyclerView.setHasFixedSize(
                true
        );
    }

    /**
     * Creates one adapter per type over the fragment's lists and wires their clicks. A tap either
     * toggles selection or opens the matching details screen, and a long press enters selection
     * mode and toggles the pressed row. Positions are bounds-checked first because a click can
     * arrive for a row that a refresh or deletion has just removed.
     */
    private void initAdapters() {
        animeAdapter =
                new AnimeListAdapter(
                        requireContext(),
                        animeItems
                );

        mangaAdapter =
                new MangaListAdapter(
                        requireContext(),
                        mangaItems
                );

        charactersAdapter =
                new CharactersAdapter(
                        requireContext(),
                        characterItems,
                        0
                );

        // Like counts are hidden on this screen.
        charactersAdapter.setShowLikes(false);

        animeAdapter.setOnItemClickListener(position ->
        {
            if (position < 0 || position >= animeItems.size()) {
                return;
            }

            AnimeModel item = animeItems.get(position);

            // In selection mode a tap only adds or removes the row's id, and no screen is opened.
            if (selectionMode) {
                toggleSelection(item.getDocId(), position);

                return;
            }

            // The anime details screen gets the name and the document reference that the loaders
            // stored on the row.
            Intent intent =
                    new Intent(
                            requireContext(),
                            AnimeDetailsActivity.class
                    );

            intent.putExtra(
                    "name",
                    item.getName()
            );

            intent.putExtra(
                    "doc_ref",
                    item.getDocRef()
            );

            startActivity(intent);
        });

        mangaAdapter.setOnItemClickListener(position -> {
            if (position < 0 || position >= mangaItems.size()) {
                return;
            }

            MangaModel item = mangaItems.get(position);

            if (selectionMode) {
                toggleSelection(item.getDocId(), position);

                return;
            }

            // Manga details are opened by the favorite document id, which loadMangaFavorites
            // stores as the row's doc id.
            Intent intent =
                    new Intent(
                            requireContext(),
                            MangaDetailsActivity.class
                    );

            intent.putExtra(
                    "manga_doc_id",
                    item.getDocId()
            );

            startActivity(intent);
        });

        charactersAdapter.setOnItemClickListener(position -> {
            if (position < 0 || position >= characterItems.size()) {
                return;
            }

            CharacterModel item = characterItems.get(position);

            if (selectionMode) {
                toggleSelection(item.getDocId(), position);

                return;
            }

            // Character details get the row's doc id and name. Both load paths store an id equal
            // to the favorite document id, because the lookup path queries characters_list by that
            // same id.
            Intent intent =
                    new Intent(
                            requireContext(),
                            CharacterDetailsActivity.class
                    );

            intent.putExtra(
                    "doc_id",
                    item.getDocId()
            );

            intent.putExtra(
                    "name",
                    item.getName()
            );

            startActivity(intent);
        });

        animeAdapter.setOnItemLongClickListener(position -> {
            if (position < 0 || position >= animeItems.size()) {
                return;
            }

            AnimeModel item = animeItems.get(position);

            // startSelectionMode returns early when the mode is already active, so a long press
            // during selection simply toggles the row like a tap.
            startSelectionMode();

            if (selectionMode) {
                toggleSelection(item.getDocId(), position);
            }
        });

        mangaAdapter.setOnItemLongClickListener(position -> {
            if (position < 0 || position >= mangaItems.size()) {
                return;
            }

            MangaModel item = mangaItems.get(position);

            startSelectionMode();

            if (selectionMode) {
                toggleSelection(item.getDocId(), position);
            }
        });

        charactersAdapter.setOnItemLongClickListener(position -> {
            if (position < 0 || position >= characterItems.size()) {
                return;
            }

            CharacterModel item = characterItems.get(position);

            startSelectionMode();

            if (selectionMode) {
                toggleSelection(item.getDocId(), position);
            }
        });
    }

    /**
     * Leaves selection mode. It clears the selection, redraws the rows that were marked, restores
     * the host toolbar's own menu items and title, and tells HomeActivity that the mode ended. The
     * early return makes a second call do nothing, for example when the selection empties and the
     * close button is then pressed.
     */
    private void exitSelectionMode()
    {
        if (!selectionMode)
        {
            return;
        }

        selectionMode = false;

        // The ids are copied before clearing so that the marked rows can still be found and
        // redrawn without their selection state.
        Set<String> previouslySelected =
                new HashSet<>(selectedItems);

        selectedItems.clear();

        refreshPreviouslySelectedItems(
                previouslySelected
        );

        HomeActivity activity =
                ((HomeActivity) requireActivity());

        // Removing by id drops the delete item added in startSelectionMode. The loop then shows
        // again every remaining item that startSelectionMode hid.
        toolbar.getMenu()
                .removeItem(MENU_DELETE);

        for (int i = 0; i < toolbar.getMenu().size(); i++){
            toolbar.getMenu().getItem(i).setVisible(true);
        }

        toolbar.setTitle("المفضلة");

        // Clearing the listener keeps the navigation button from calling exitSelectionMode after
        // the mode has ended.
        toolbar
                .setNavigationOnClickListener(null);

        activity.setFavoritesSelectionMode(false);
    }

    /**
     * Redraws only the rows of the selected type whose doc id is in the given set. Rows with a
     * null doc id are skipped; toggleSelection never adds a null id, so such rows cannot have been
     * selected. Changing single rows avoids rebinding the whole list.
     */
    private void refreshPreviouslySelectedItems(
            Set<String> ids)
    {
        if (ids == null || ids.isEmpty())
        {
            return;
        }

        if (selectedType == TYPE_ANIME)
        {
            for (int i = 0;
                 i < animeItems.size();
                 i++)
            {
                AnimeModel item =
                        animeItems.get(i);

                if (
                        item.getDocId() != null &&
                                ids.contains(
                                        item.getDocId()
                                )
                )
                {
                    animeAdapter
                            .notifyItemChanged(i);
                }
            }

            return;
        }

        if (selectedType == TYPE_MANGA)
        {
            for (int i = 0;
                 i < mangaItems.size();
                 i++)
            {
                MangaModel item =
                        mangaItems.get(i);

                if (
                        item.getDocId() != null &&
                                ids.contains(
                                        item.getDocId()
                                )
                )
                {
                    mangaAdapter
                            .notifyItemChanged(i);
                }
            }

            return;
        }

        for (int i = 0;
             i < characterItems.size();
             i++)
        {
            CharacterModel item =
                    characterItems.get(i);

            if (
                    item.getDocId() != null &&
                            ids.contains(
                                    item.getDocId()
                            )
            )
            {
                charactersAdapter
                        .notifyItemChanged(i);
            }
        }
    }

    /**
     * Enters selection mode on the host toolbar. HomeActivity is told first, and every existing
     * menu item is hidden. A delete action is added once and reused on later entries. The title
     * starts at zero because the caller toggles the pressed row right after, which updates the
     * title to the real count. The close icon on the navigation button exits the mode.
     */
    private void startSelectionMode()
    {
        if (selectionMode)
        {
            return;
        }

        selectionMode = true;

        HomeActivity activity =
                ((HomeActivity) requireActivity());

        activity.setFavoritesSelectionMode(true);

        toolbar
                .setTitle("0 محدد");

        for (int i = 0; i < toolbar.getMenu().size(); i++){
            toolbar.getMenu().getItem(i).setVisible(false);
        }

        MenuItem deleteItem =
                toolbar.getMenu().findItem(MENU_DELETE);

        if (deleteItem == null)
        {
            deleteItem =
                    toolbar.getMenu()
                            .add(
                                    Menu.NONE,
                                    MENU_DELETE,
                                    Menu.NONE,
                                    "حذف"
                            );

            deleteItem.setIcon(R.drawable.delete_icon2);

            deleteItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
            );
        }

        // The click listener is set on every entry, whether the item was just added or found, so
        // it calls this fragment's confirmation.
        deleteItem.setOnMenuItemClickListener(item ->
        {
            confirmDeleteSelectedItems();

            return true;
        });

        toolbar.setNavigationIcon(
                android.R.drawable
                        .ic_menu_close_clear_cancel
        );

        toolbar.setNavigationOnClickListener(
                v -> exitSelectionMode()
        );
    }

    /**
     * Shows the number of chosen rows as the title: three ids give "3" followed by the fixed
     * suffix. When the last id is deselected, the mode ends instead.
     */
    private void updateSelectionToolbar()
    {
        if (!selectionMode)
        {
            return;
        }

        if (selectedItems.isEmpty())
        {
            exitSelectionMode();

            return;
        }

        toolbar.setTitle(
                selectedItems.size()
                        + " محدد"
        );
    }

    /**
     * Adds the id if it is absent and removes it if it is present, then redraws just that row and
     * the title. A null id is ignored, so a row without an id cannot be selected.
     */
    private void toggleSelection(
            String id,
            int position)
    {
        if (id == null)
        {
            return;
        }

        if (selectedItems.contains(id))
        {
            selectedItems.remove(id);
        }
        else
        {
            selectedItems.add(id);
        }

        notifySelectionChanged(position);

        updateSelectionToolbar();
    }

    /**
     * Redraws one row in the adapter of the selected type. The position must come from that same
     * list, which the click handlers ensure by reading from the list of their own type.
     */
    private void notifySelectionChanged(int position)
    {
        if (selectedType == TYPE_ANIME)
        {
            animeAdapter.notifyItemChanged(position);
        }
        else if (selectedType == TYPE_MANGA)
        {
            mangaAdapter.notifyItemChanged(position);
        }
        else
        {
            charactersAdapter.notifyItemChanged(position);
        }
    }

    private void refreshSelectionUi()
    {
        if (selectedType == TYPE_ANIME)
        {
            animeAdapter.notifyDataSetChanged();
        }
        else if (selectedType == TYPE_MANGA)
        {
            mangaAdapter.notifyDataSetChanged();
        }
        else
        {
            charactersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation and puts the number of selected rows in the message. Deletion starts
     * only from the confirm callback; cancel does nothing and keeps the selection.
     */
    private void confirmDeleteSelectedItems()
    {
        if (selectedItems.isEmpty())
        {
            return;
        }

        WitcherDialog dialog =
                new WitcherDialog();

        dialog.openConfirmDialog(
                getContext(),
                "حذف من المفضلة",
                "هل تريد حذف "
                        + selectedItems.size()
                        + " عنصر من المفضلة؟",
                "حذف",
                true,
                false
        ).show();

        dialog.setOnClickListener(new WitcherDialog.onClickListener()
        {
            @Override
            public void onConfirmClicked() {
                deleteSelectedItems();
            }

            @Override
            public void onCancelClicked()
            {

            }
        });
    }

    /**
     * Deletes every selected favorite in one Firestore batch, so either all of the deletions are
     * committed or none are. Anime ids are resolved to their favorite documents through
     * animeFavoriteDocIds, and ids with no entry are skipped. Manga and character ids are already
     * favorite document ids. On success, matching LitePal anime rows are removed too, then the
     * rows leave the grid and the mode ends.
     */
    private void deleteSelectedItems()
    {
        if (selectedItems.isEmpty())
        {
            return;
        }

        // A copy is iterated because the success callback runs later and needs exactly the ids
        // that were sent, whatever happens to selectedItems meanwhile.
        Set<String> itemsToDelete =
                new HashSet<>(selectedItems);

        WriteBatch batch =
                firestore.batch();

        for (String itemId : itemsToDelete)
        {
            if (selectedType == TYPE_ANIME)
            {
                String favDocumentId =
                        animeFavoriteDocIds.get(
                                itemId
                        );

                // An id without a mapped favorite document adds no delete to the batch. It stays
                // in itemsToDelete, though, so its row is still removed when the batch succeeds.
                if (favDocumentId == null)
                {
                    continue;
                }

                batch.delete(
                        firestore.collection(FireStoreHelper.getFavAnimeColRef(userId))
                                .document(favDocumentId)
                );
            }
            else if (selectedType == TYPE_MANGA)
            {
                batch.delete(
                        firestore.collection("users")
                                .document(userId)
                                .collection("fav_manga")
                                .document(itemId)
                );
            }
            else
            {
                batch.delete(
                        firestore.collection("users")
                                .document(userId)
                                .collection("fav_characters")
                                .document(itemId)
                );
            }
        }

        batch.commit()
                .addOnSuccessListener(unused ->
                {
                    if (!isAdded())
                    {
                        return;
                    }

                    // Local favorites are matched on the anime_doc_id column, with each selected
                    // bare anime id passed as the value.
                    if (selectedType == TYPE_ANIME) {
                        for (String animeDocId : itemsToDelete) {
                            LitePal.deleteAll(
                                    FavAnime.class,
                                    "anime_doc_id = ?",
                                    animeDocId
                            );
                        }
                    }

                    removeDeletedItemsFromUi(itemsToDelete);

                    Toast.makeText(
                            requireContext(),
                            "تم الحذف",
                            Toast.LENGTH_SHORT
                    ).show();

                    exitSelectionMode();
                })
                .addOnFailureListener(error ->
                {
                    if (!isAdded())
                    {
                        return;
                    }

                    Toast.makeText(
                            requireContext(),
                            "حدث خطأ أثناء الحذف",
                            Toast.LENGTH_SHORT
                    ).show();
                });
    }

    private void refreshCurrentFavorites()
    {
        if (selectedType == TYPE_ANIME)
        {
            refreshAnimeFavorites();
        }
        else if (selectedType == TYPE_MANGA)
        {
            refreshMangaFavorites();
        }
        else
        {
            refreshCharacterFavorites();
        }
    }

    /**
     * Removes deleted rows from the selected type's list, walking from the end so that removing
     * index i does not shift the indexes still to be visited. For example, deleting rows 2 and 5
     * of 8 handles 5 first, then 2. Each removal is notified on its own, and the empty message
     * replaces the grid when no rows are left.
     */
    private void removeDeletedItemsFromUi(
            Set<String> deletedIds)
    {
        if (
                deletedIds == null ||
                        deletedIds.isEmpty()
        )
        {
            return;
        }

        if (selectedType == TYPE_ANIME)
        {
            for (int i = animeItems.size() - 1;
                 i >= 0;
                 i--)
            {
                AnimeModel item =
                        animeItems.get(i);

                String itemId =
                        item.getDocId();

                if (
                        itemId != null &&
                                deletedIds.contains(
                                        itemId
                                )
                )
                {
                    animeItems.remove(i);

                    // Keeps the id map in step with the rows.
                    animeFavoriteDocIds.remove(
                            itemId
                    );

                    animeAdapter
                            .notifyItemRemoved(i);
                }
            }

            if (animeItems.isEmpty())
            {
                showMessage(
                        "لا توجد أنميات في المفضلة"
                );
            }
            else
            {
                showResults();
            }

            return;
        }

        if (selectedType == TYPE_MANGA)
        {
            for (int i = mangaItems.size() - 1;
                 i >= 0;
                 i--)
            {
                MangaModel item =
                        mangaItems.get(i);

                String itemId =
                        item.getDocId();

                if (
                        itemId != null &&
                                deletedIds.contains(
                                        itemId
                                )
                )
                {
                    mangaItems.remove(i);

                    mangaAdapter
                            .notifyItemRemoved(i);
                }
            }

            if (mangaItems.isEmpty())
            {
                showMessage(
                        "لا توجد مانجا في المفضلة"
                );
            }
            else
            {
                showResults();
            }

            return;
        }

        for (int i = characterItems.size() - 1;
             i >= 0;
             i--)
        {
            CharacterModel item =
                    characterItems.get(i);

            String itemId =
                    item.getDocId();

            if (
                    itemId != null &&
                            deletedIds.contains(
                                    itemId
                            )
            )
            {
                characterItems.remove(i);

                charactersAdapter
                        .notifyItemRemoved(i);
            }
        }

        if (characterItems.isEmpty())
        {
            showMessage(
                    "لا توجد شخصيات في المفضلة"
            );
        }
        else
        {
            showResults();
        }
    }

    /**
     * Switches type when the checked chip changes. An empty check list is ignored. Selection mode
     * is ended first because the selected ids belong to the old list. Only the first checked id is
     * used. Reselecting the current type does nothing, so its rows and cursor stay as they are.
     */
    private void initChipListener()
    {
        chipGroup.setOnCheckedStateChangeListener(
                (group, checkedIds) ->
                {
                    if (checkedIds.isEmpty())
                    {
                        return;
                    }

                    if (selectionMode)
                    {
                        exitSelectionMode();
                    }

                    int checkedId =
                            checkedIds.get(0);

                    if (checkedId == R.id.anime_chip)
                    {
                        if (selectedType != TYPE_ANIME)
                        {
                            showAnimeFavorites();
                        }
                    }
                    else if (checkedId == R.id.manga_chip)
                    {
                        if (selectedType != TYPE_MANGA)
                        {
                            showMangaFavorites();
                        }
                    }
                    else if (checkedId == R.id.characters_chip)
                    {
                        if (selectedType != TYPE_CHARACTER)
                        {
                            showCharacterFavorites();
                        }
                    }
                }
        );
    }

    /**
     * Loads the next page of the selected type when a downward scroll brings the last visible row
     * within five of the end. With 9 visible rows starting at position 4 of 18, 4 + 9 = 13 is at
     * least 18 - 5, so a load starts. Upward or zero scrolls (dy <= 0) are ignored, and the
     * loading and end flags keep requests from stacking.
     */
    private void initScrollListener() {
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(
                            @NonNull RecyclerView recyclerView,
                            int dx,
                            int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        if (dy <= 0) {
                            return;
                        }

                        int visibleItemCount =
                                layoutManager.getChildCount();

                        int totalItemCount =
                                layoutManager.getItemCount();

                        int firstVisibleItemPosition =
                                layoutManager.findFirstVisibleItemPosition();

                        boolean reachedBottom =
                                visibleItemCount + firstVisibleItemPosition
                                        >= totalItemCount - 5;

                        if (!reachedBottom) {
                            return;
                        }

                        if (selectedType == TYPE_ANIME) {
                            if (!isAnimeLoading && !isLastAnimeReached) {
                                loadAnimeFavorites(
                                        LOAD_MORE
                                );
                            }
                        } else if (selectedType == TYPE_MANGA) {
                            if (!isMangaLoading && !isLastMangaReached) {
                                loadMangaFavorites(
                                        LOAD_MORE
                                );
                            }
                        } else {
                            if (
                                    !isCharacterLoading &&
                                            !isLastCharacterReached
                            ) {
                                loadCharacterFavorites(
                                        LOAD_MORE
                                );
                            }
                        }
                    }
                }
        );
    }

    /**
     * Retry button shared by the empty and error panels. Before any answer for the type has
     * arrived, it restarts from the first page. Afterwards it asks for the next page, and that
     * request returns at once when the end flag is already set.
     */
    private void initErrorButton()
    {
        errorBtn.setOnClickListener(view ->
        {
            if (selectedType == TYPE_ANIME)
            {
                if (!animeFirstLoadCompleted)
                {
                    reloadAnimeFavorites();
                }
                else
                {
                    loadAnimeFavorites(
                            LOAD_MORE
                    );
                }
            }
            else if (selectedType == TYPE_MANGA)
            {
                if (!mangaFirstLoadCompleted)
                {
                    reloadMangaFavorites();
                }
                else
                {
                    loadMangaFavorites(
                            LOAD_MORE
                    );
                }
            }
            else
            {
                if (!characterFirstLoadCompleted)
                {
                    reloadCharacterFavorites();
                }
                else
                {
                    loadCharacterFavorites(
                            LOAD_MORE
                    );
                }
            }
        });
    }

    /**
     * Makes anime the visible type. Rows already loaded are shown as they are, a list never tried
     * gets its first page, and a list that loaded but came back empty shows the empty message
     * without querying again.
     */
    private void showAnimeFavorites()
    {
        selectedType = TYPE_ANIME;

        recyclerView.setAdapter(animeAdapter);

        // The bottom spinner is shared by all types, so one left over from another type's append
        // is hidden.
        hideLoadMore();

        if (!animeItems.isEmpty())
        {
            showResults();

            return;
        }

        if (!animeFirstLoadCompleted)
        {
            loadAnimeFavorites(
                    LOAD_FIRST_PAGE
            );
        }
        else
        {
            showMessage(
                    "لا توجد أنميات في المفضلة"
            );
        }
    }

    /**
     * Same rules as showAnimeFavorites, applied to the manga list and adapter.
     */
    private void showMangaFavorites()
    {
        selectedType = TYPE_MANGA;

        recyclerView.setAdapter(mangaAdapter);

        hideLoadMore();

        if (!mangaItems.isEmpty())
        {
            showResults();

            return;
        }

        if (!mangaFirstLoadCompleted)
        {
            loadMangaFavorites(
                    LOAD_FIRST_PAGE
            );
        }
        else
        {
            showMessage(
                    "لا توجد مانجا في المفضلة"
            );
        }
    }

    /**
     * Same rules as showAnimeFavorites, applied to the character list and adapter.
     */
    private void showCharacterFavorites()
    {
        selectedType = TYPE_CHARACTER;

        recyclerView.setAdapter(charactersAdapter);

        hideLoadMore();

        if (!characterItems.isEmpty())
        {
            showResults();

            return;
        }

        if (!characterFirstLoadCompleted)
        {
            loadCharacterFavorites(
                    LOAD_FIRST_PAGE
            );
        }
        else
        {
            showMessage(
                    "لا توجد شخصيات في المفضلة"
            );
        }
    }

    /**
     * Fetches one page of anime favorites and turns it into rows by one of two paths. If every
     * document on the page has name, image, type and year, rows are built from the favorites
     * themselves. Otherwise only anime ids are collected, and loadAnimeDocuments fetches the
     * catalog entries. The cursor and end flag are set from the page before either path runs.
     */
    private void loadAnimeFavorites(int loadType)
    {
        // A new request is dropped while a load is pending. For a refresh, the swipe indicator is
        // also stopped so that it does not keep spinning.
        if (isAnimeLoading)
        {
            if (loadType == LOAD_REFRESH)
            {
                swipeRefreshLayout
                        .setRefreshing(false);
            }

            return;
        }

        if (
                loadType == LOAD_MORE &&
                        isLastAnimeReached
        )
        {
            return;
        }

        isAnimeLoading = true;

        // Refresh shows no spinner here because the swipe indicator already shows progress.
        if (loadType == LOAD_FIRST_PAGE)
        {
            showLoading();
        }
        else if (loadType == LOAD_MORE)
        {
            showLoadMore();
        }

        // FireStoreHelper supplies the collection path of this user's anime favorites. Ordering by
        // date descending puts the newest favorite first, and the limit caps the page.
        Query query =
                firestore.collection(FireStoreHelper.getFavAnimeColRef(userId))
                        .orderBy(
                                "date",
                                Query.Direction.DESCENDING
                        )
                        .limit(
                                PAGE_SIZE
                        );

        // First page and refresh never use the cursor, so they start at the newest favorite.
        if (
                loadType == LOAD_MORE &&
                        lastAnimeVisible != null
        )
        {
            query =
                    query.startAfter(
                            lastAnimeVisible
                    );
        }

        query.get()
                .addOnSuccessListener(
                        querySnapshot ->
                        {
                            // Marked complete as soon as any answer arrives, even an empty one, so
                            // that showAnimeFavorites later shows the empty message instead of
                            // querying again.
                            animeFirstLoadCompleted = true;

                            // For first page and refresh, the old rows and mapping are dropped
                            // only once data has arrived; appends keep them.
                            if (loadType != LOAD_MORE) {
                                animeItems.clear();
                                animeFavoriteDocIds.clear();
                            }

                            // An empty page ends paging. For an append the grid is left untouched,
                            // and the message appears only when the anime list is on screen and
                            // has no rows.
                            if (
                                    querySnapshot.isEmpty()
                            ) {
                                isLastAnimeReached = true;

                                finishAnimeLoading();

                                if (loadType != LOAD_MORE) {
                                    animeAdapter
                                            .notifyDataSetChanged();
                                }

                                if (selectedType == TYPE_ANIME && animeItems.isEmpty()) {
                                    showMessage(
                                            "لا توجد أنميات في المفضلة"
                                    );
                                }

                                return;
                            }

                            // The last document of the page becomes the startAfter cursor for the
                            // next append.
                            lastAnimeVisible =
                                    querySnapshot
                                            .getDocuments()
                                            .get(
                                                    querySnapshot.size()
                                                            - 1
                                            );

                            isLastAnimeReached =
                                    querySnapshot.size()
                                            < PAGE_SIZE;

                            boolean migratedPage = true;

                            for (DocumentSnapshot document :
                                    querySnapshot.getDocuments())
                            {
                                // One document missing any of the four fields sends the whole page
                                // to the catalog lookup path.
                                if (!document.contains("name") ||
                                        !document.contains("image") ||
                                        !document.contains("type") ||
                                        !document.contains("year")) {
                                    migratedPage = false;

                                    break;
                                }
                            }

                            if (migratedPage)
                            {
                                int firstInsertPosition =
                                        animeItems.size();

                                int addedCount = 0;

                                // Holds the ids of rows already listed plus those added from this
                                // page, so a second favorite pointing to the same anime is caught
                                // both across pages and within one page.
                                Set<String> loadedAnimeIds =
                                        new HashSet<>();

                                for (AnimeModel item : animeItems)
                                {
                                    if (item.getDocId() != null)
                                    {
                                        loadedAnimeIds
                                                .add(
                                                        item.getDocId()
                                                );
                                    }
                                }

                                for (DocumentSnapshot document :
                                        querySnapshot.getDocuments()) {

                                    AnimeModel animeModel =
                                            document.toObject(
                                                    AnimeModel.class
                                            );

                                    if (animeModel == null)
                                    {
                                        continue;
                                    }

                                    String animeDocRef =
                                            document.getString(
                                                    "anime_doc_id"
                                            );

                                    if (
                                            animeDocRef == null ||
                                                    animeDocRef.trim().isEmpty()
                                    )
                                    {
                                        continue;
                                    }

                                    // The catalog prefix is stripped to get the bare anime id, so
                                    // "anime_list/a9" becomes "a9". replace removes every
                                    // occurrence of the prefix, not just a leading one.
                                    String animeId =
                                            animeDocRef.replace(
                                                    "anime_list/",
                                                    ""
                                            );

                                    // Duplicate favorite of an already loaded anime: drop it
                                    if (!loadedAnimeIds.add(
                                            animeId
                                    ))
                                    {
                                        // The extra favorite document is deleted in Firestore
                                        // without waiting for the result, and no row is added for
                                        // it.
                                        document
                                                .getReference()
                                                .delete();

                                        continue;
                                    }

                                    // Maps the bare id to this favorite document so that a later
                                    // deletion can find it.
                                    animeFavoriteDocIds
                                            .put(
                                                    animeId,
                                                    document.getId()
                                            );

                                    animeModel.setDocId(
                                            animeId
                                    );

                                    animeModel.setDocRef(
                                            animeDocRef
                                    );

                                    animeModel.setPoster_uri(
                                            document.getString(
                                                    "image"
                                            )
                                    );

                                    // Only the year is filled into the details; the other Details
                                    // fields keep the values of a new object.
                                    Details details =
                                            new Details();

                                    details.setYear(
                                            document.getString(
                                                    "year"
                                            )
                                    );

                                    animeModel.setDetails(
                                            details
                                    );

                                    animeItems.add(
                                            animeModel
                                    );

                                    addedCount++;
                                }

                                // Called before the notifications. It clears the loading flag and
                                // stops both spinners. Appends then insert only the new range so
                                // existing rows keep their state, while replacing loads redraw
                                // every row.
                                finishAnimeLoading();

                                if (loadType == LOAD_MORE) {
                                    if (addedCount > 0) {
                                        animeAdapter
                                                .notifyItemRangeInserted(
                                                        firstInsertPosition,
                                                        addedCount
                                                );
                                    }
                                } else {
                                    animeAdapter
                                            .notifyDataSetChanged();
                                }

                                if (selectedType == TYPE_ANIME)
                                {
                                    if (animeItems.isEmpty())
                                    {
                                        showMessage(
                                                "لا توجد أنميات في المفضلة"
                                        );
                                    }
                                    else
                                    {
                                        showResults();
                                    }
                                }

                                return;
                            }

                            // Lookup path: collects the bare anime ids of this page in page order
                            // and maps each one to its favorite document. Documents without an
                            // anime_doc_id are skipped.
                            List<String> animeIds =
                                    new ArrayList<>();

                            for (DocumentSnapshot document :
                                    querySnapshot.getDocuments()) {

                                String animeDocRef =
                                        document.getString(
                                                "anime_doc_id"
                                        );

                                if (
                                        animeDocRef == null ||
                                                animeDocRef.trim().isEmpty()
                                )
                                {
                                    continue;
                                }

                                String animeId =
                                        animeDocRef.replace(
                                                "anime_list/",
                                                ""
                                        );

                                animeIds.add(
                                        animeId
                                );

                                animeFavoriteDocIds
                                        .put(
                                                animeId,
                                                document.getId()
                                        );
                            }

                            // If no document on the page referenced an anime, the load ends here
                            // without any catalog query.
                            if (animeIds.isEmpty())
                            {
                                finishAnimeLoading();

                                if (loadType != LOAD_MORE)
                                {
                                    animeAdapter
                                            .notifyDataSetChanged();
                                }

                                if (animeItems.isEmpty())
                                {
                                    showMessage(
                                            "لا توجد أنميات في المفضلة"
                                    );
                                }

                                return;
                            }

                            loadAnimeDocuments(
                                    animeIds,
                                    loadType
                            );
                        }
                )
                .addOnFailureListener(
                        error ->
                        {
                            // On failure the loading flag and spinners are reset directly. Rows
                            // already loaded stay, and the error message is shown only when there
                            // are none.
                            isAnimeLoading = false;

                            hideLoadMore();

                            swipeRefreshLayout
                                    .setRefreshing(false);

                            if (animeItems.isEmpty())
                            {
                                showMessage(
                                        "حدث خطأ أثناء تحميل الأنميات"
                                );
                            }
                        }
                );
    }

    /**
     * Fetches catalog documents for the given anime ids, with one query per id matching on the
     * document id, and waits for all of them. Each row gets the catalog document id as its doc id,
     * which equals the queried anime id and therefore matches the keys in animeFavoriteDocIds. If
     * any single query fails, the combined task fails and no row from this page is added.
     */
    private void loadAnimeDocuments(
            List<String> animeIds,
            int loadType)
    {
        List<Task<QuerySnapshot>> tasks =
                new ArrayList<>();

        for (String animeId : animeIds)
        {
            Task<QuerySnapshot> task =
                    firestore.collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo(
                                    FieldPath.documentId(),
                                    animeId
                            )
                            .get();

            tasks.add(task);
        }

        Tasks.whenAllSuccess(tasks)
                .addOnSuccessListener(
                        results ->
                        {
                            // Captured before adding, so that an append can announce exactly the
                            // range of new rows.
                            int firstInsertPosition =
                                    animeItems.size();

                            int addedCount = 0;

                            for (Object result : results)
                            {
                                QuerySnapshot querySnapshot =
                                        (QuerySnapshot) result;

                                // A query for an id with no catalog document returns nothing and
                                // adds no row, so addedCount can be lower than the number of ids.
                                for (
                                        DocumentSnapshot document :
                                        querySnapshot.getDocuments()
                                )
                                {
                                    AnimeModel animeModel =
                                            document.toObject(
                                                    AnimeModel.class
                                            );

                                    if (animeModel == null)
                                    {
                                        continue;
                                    }

                                    animeModel.setDocId(
                                            document.getId()
                                    );
                                     
                                    // The reference stored on the row is built by FireStoreHelper
                                    // from the catalog id.
                                    animeModel.setDocRef(
                                                    FireStoreHelper.createAnimeDocRef(document.getId())
                                    );

                                    animeItems.add(
                                            animeModel
                                    );

                                    addedCount++;
                                }
                            }

                            finishAnimeLoading();

                            if (loadType == LOAD_MORE)
                            {
                                if (addedCount > 0)
                                {
                                    animeAdapter
                                            .notifyItemRangeInserted(
                                                    firstInsertPosition,
                                                    addedCount
                                            );
                                }
                            }
                            else
                            {
                                animeAdapter
                                        .notifyDataSetChanged();
                            }

                            if (selectedType == TYPE_ANIME)
                            {
                                if (animeItems.isEmpty()) {
                                    showMessage(
                                            "لا توجد أنميات في المفضلة"
                                    );
                                }
                                else
                                {
                                    showResults();
                                }
                            }
                        }
                )
                .addOnFailureListener(
                        error ->
                        {
                            // Resets the loading flag and spinners. The error message appears only
                            // if the anime list is on screen and still empty.
                            isAnimeLoading = false;

                            hideLoadMore();

                            swipeRefreshLayout
                                    .setRefreshing(false);

                            if (
                                    selectedType == TYPE_ANIME &&
                                            animeItems.isEmpty()
                            )
                            {
                                showMessage(
                                        "حدث خطأ أثناء تحميل بيانات الأنميات"
                                );
                            }
                        }
                );
    }

    /**
     * Shared final step of successful anime loads. It clears the flag, hides the bottom spinner,
     * stops the swipe indicator, and shows the grid if anime is selected and has rows. Empty-list
     * messages are left to the callers.
     */
    private void finishAnimeLoading()
    {
        isAnimeLoading = false;

        hideLoadMore();

        swipeRefreshLayout.setRefreshing(
                false
        );

        if (
                selectedType == TYPE_ANIME &&
                        !animeItems.isEmpty()
        )
        {
            showResults();
        }
    }

    /**
     * Full restart used by the retry button before any anime answer has arrived. Unlike
     * refreshAnimeFavorites, it forces the loading flag off and keeps the rows until the new page
     * replaces them. It uses first-page mode, so the full-screen spinner is shown.
     */
    private void reloadAnimeFavorites()
    {
        lastAnimeVisible = null;

        isLastAnimeReached = false;

        isAnimeLoading = false;

        animeFirstLoadCompleted = false;

        loadAnimeFavorites(
                LOAD_FIRST_PAGE
        );
    }

    /**
     * Loads one page of manga favorites. Each favorite document maps directly to a row, with its
     * image field as the poster and its own id as the doc id, so no second lookup is needed. The
     * cursor and end flag follow the same twelve-per-page rule as anime.
     */
    private void loadMangaFavorites(int loadType)
    {
        if (isMangaLoading)
        {
            if (loadType == LOAD_REFRESH)
            {
                swipeRefreshLayout
                        .setRefreshing(false);
            }

            return;
        }

        if (
                loadType == LOAD_MORE &&
                        isLastMangaReached
        )
        {
            return;
        }

        isMangaLoading = true;

        if (loadType == LOAD_FIRST_PAGE)
        {
            showLoading();
        }
        else if (loadType == LOAD_MORE)
        {
            showLoadMore();
        }

        // Manga favorites live under users/{userId}/fav_manga, ordered newest first by date.
        Query query =
                firestore.collection("users")
                        .document(userId)
                        .collection("fav_manga")
                        .orderBy(
                                "date",
                                Query.Direction.DESCENDING
                        )
                        .limit(
                                PAGE_SIZE
                        );

        if (
                loadType == LOAD_MORE &&
                        lastMangaVisible != null
        )
        {
            query =
                    query.startAfter(
                            lastMangaVisible
                    );
        }

        query.get()
                .addOnSuccessListener(
                        querySnapshot ->
                        {
                            mangaFirstLoadCompleted = true;

                            if (
                                    loadType != LOAD_MORE
                            )
                            {
                                mangaItems.clear();
                            }

                            if (
                                    querySnapshot.isEmpty()
                            )
                            {
                                isLastMangaReached = true;

                                finishMangaLoading();

                                if (
                                        loadType != LOAD_MORE
                                )
                                {
                                    mangaAdapter
                                            .notifyDataSetChanged();
                                }

                                if (selectedType == TYPE_MANGA && mangaItems.isEmpty())
                                {
                                    showMessage(
                                            "لا توجد مانجا في المفضلة"
                                    );
                                }

                                return;
                            }

                            int firstInsertPosition =
                                    mangaItems.size();

                            int addedCount = 0;

                            // Documents that do not map to a MangaModel are skipped, but they
                            // still count toward the page size used for the end flag below.
                            for (DocumentSnapshot document :
                                    querySnapshot.getDocuments())
                            {
                                MangaModel mangaModel =
                                        document.toObject(
                                                MangaModel.class
                                        );

                                if (mangaModel == null)
                                {
                                    continue;
                                }

                                mangaModel.setPoster_uri(
                                        document.getString(
                                                "image"
                                        )
                                );

                                mangaModel.setDocId(
                                        document.getId()
                                );

                                mangaItems.add(
                                        mangaModel
                                );

                                addedCount++;
                            }

                            // The cursor is the page's last document even when that document
                            // produced no row.
                            lastMangaVisible =
                                    querySnapshot
                                            .getDocuments()
                                            .get(
                                                    querySnapshot.size()
                                                            - 1
                                            );

                            isLastMangaReached =
                                    querySnapshot.size()
                                            < PAGE_SIZE;

                            finishMangaLoading();

                            if (loadType == LOAD_MORE)
                            {
                                if (addedCount > 0)
                                {
                                    mangaAdapter
                                            .notifyItemRangeInserted(
                                                    firstInsertPosition,
                                                    addedCount
                                            );
                                }
                            }
                            else
                            {
                                mangaAdapter
                                        .notifyDataSetChanged();
                            }

                            if (selectedType == TYPE_MANGA)
                            {
                                if (mangaItems.isEmpty())
                                {
                                    showMessage(
                                            "لا توجد مانجا في المفضلة"
                                    );
                                }
                                else
                                {
                                    showResults();
                                }
                            }
                        }
                )
                .addOnFailureListener(
                        error ->
                        {
                            // Failure resets the flag and spinners. The error message is shown
                            // only for an empty manga list that is on screen.
                            isMangaLoading = false;

                            hideLoadMore();

                            swipeRefreshLayout
                                    .setRefreshing(false);

                            if (
                                    selectedType == TYPE_MANGA &&
                                            mangaItems.isEmpty()
                            )
                            {
                                showMessage(
                                        "حدث خطأ أثناء تحميل المانجا"
                                );
                            }
                        }
                );
    }

    /**
     * Same final step as finishAnimeLoading, applied to the manga list.
     */
    private void finishMangaLoading()
    {
        isMangaLoading = false;

        hideLoadMore();

        swipeRefreshLayout.setRefreshing(
                false
        );

        if (
                selectedType == TYPE_MANGA &&
                        !mangaItems.isEmpty()
        )
        {
            showResults();
        }
    }

    /**
     * Retry restart for manga: clears the cursor and flags, then requests the first page with the
     * full-screen spinner.
     */
    private void reloadMangaFavorites()
    {
        lastMangaVisible = null;

        isLastMangaReached = false;

        isMangaLoading = false;

        mangaFirstLoadCompleted = false;

        loadMangaFavorites(
                LOAD_FIRST_PAGE
        );
    }

    /**
     * Loads one page of character favorites. Favorites that carry name, main_picture and likes
     * become rows at once. The rest are looked up in characters_list by the same id and added
     * after the direct rows, and each of those favorites gets update_character set in Firestore.
     * Notification and the fill-the-screen check happen in notifyCharacterItemsChanged.
     */
    private void loadCharacterFavorites(int loadType)
    {
        if (isCharacterLoading)
        {
            if (loadType == LOAD_REFRESH)
            {
                swipeRefreshLayout
                        .setRefreshing(false);
            }

            return;
        }

        if (
                loadType == LOAD_MORE &&
                        isLastCharacterReached
        )
        {
            return;
        }

        isCharacterLoading = true;

        if (loadType == LOAD_FIRST_PAGE)
        {
            showLoading();
        }
        else if (loadType == LOAD_MORE)
        {
            showLoadMore();
        }

        // Character favorites live under users/{userId}/fav_characters, newest first by date.
        Query query =
                firestore.collection("users")
                        .document(userId)
                        .collection("fav_characters")
                        .orderBy(
                                "date",
                                Query.Direction.DESCENDING
                        )
                        .limit(
                                PAGE_SIZE
                        );

        if (
                loadType == LOAD_MORE &&
                        lastCharacterVisible != null
        )
        {
            query =
                    query.startAfter(
                            lastCharacterVisible
                    );
        }

        query.get()
                .addOnSuccessListener(
                        querySnapshot ->
                        {
                            characterFirstLoadCompleted = true;

                            if (
                                    loadType != LOAD_MORE
                            )
                            {
                                characterItems.clear();
                            }

                            if (
                                    querySnapshot.isEmpty()
                            )
                            {
                                isLastCharacterReached = true;

                                finishCharacterLoading();

                                if (
                                        loadType != LOAD_MORE
                                )
                                {
                                    charactersAdapter
                                            .notifyDataSetChanged();
                                }

                                if (
                                        selectedType == TYPE_CHARACTER &&
                                                characterItems.isEmpty()
                                )
                                {
                                    showMessage(
                                            "لا توجد شخصيات في المفضلة"
                                    );
                                }

                                return;
                            }

                            lastCharacterVisible = querySnapshot.getDocuments().get(
                                                    querySnapshot.size()
                                                            - 1
                                            );

                            isLastCharacterReached = querySnapshot.size()
                                            < PAGE_SIZE;

                            // Ids of favorites missing a field. For example, a page of 12 with 3
                            // incomplete favorites lists 9 direct rows first, followed by
                            // whichever of the 3 lookups find a document.
                            List<String> fallbackIds =
                                    new ArrayList<>();

                            // Both the direct rows and the lookup rows are inserted from this
                            // position, so one range notification covers the whole page.
                            int firstInsertPosition =
                                    characterItems.size();

                            int directAddedCount = 0;

                            for (
                                    DocumentSnapshot document :
                                    querySnapshot.getDocuments()
                            )
                            {
                                String name =
                                        document.getString("name");

                                String image =
                                        document.getString(
                                                "main_picture"
                                        );

                                Long likes =
                                        document.getLong(
                                                "likes"
                                        );

                                if (
                                        name != null &&
                                                image != null &&
                                                likes != null
                                )
                                {
                                    CharacterModel characterModel =
                                            new CharacterModel();

                                    characterModel.setDocId(
                                            document.getId()
                                    );

                                    characterModel.setName(
                                            name
                                    );

                                    characterModel.setMain_picture(
                                            image
                                    );

                                    characterModel.setLikes(
                                            likes.intValue()
                                    );

                                    characterItems.add(
                                            characterModel
                                    );

                                    directAddedCount++;
                                }
                                else
                                {
                                    // Incomplete favorite: load it from characters_list and flag it for update
                                    fallbackIds.add(
                                            document.getId()
                                    );

                                    // The update is sent without waiting, and its result does not
                                    // affect loading.
                                    document.getReference().update(
                                            "update_character",
                                            true
                                    );
                                }
                            }

                            // When every favorite on the page was complete, the page is done
                            // without any lookup.
                            if (
                                    fallbackIds.isEmpty()
                            )
                            {
                                finishCharacterLoading();

                                notifyCharacterItemsChanged(
                                        loadType,
                                        firstInsertPosition,
                                        directAddedCount
                                );

                                return;
                            }

                            loadCharacterDocuments(
                                    fallbackIds,
                                    loadType,
                                    firstInsertPosition,
                                    directAddedCount
                            );
                        }
                )
                .addOnFailureListener(
                        error ->
                        {
                            isCharacterLoading = false;

                            hideLoadMore();

                            swipeRefreshLayout
                                    .setRefreshing(false);

                            if (
                                    selectedType == TYPE_CHARACTER &&
                                            characterItems.isEmpty()
                            )
                            {
                                showMessage(
                                        "حدث خطأ أثناء تحميل الشخصيات"
                                );
                            }
                        }
                );
    }

    /**
     * Looks up incomplete character favorites in characters_list, with one query per id, and waits
     * for all of them. Rows built by createCharacterModel are appended after the direct rows, and
     * the combined count is announced from firstInsertPosition. If any query fails, only the
     * direct rows are announced.
     */
    private void loadCharacterDocuments(
            List<String> characterIds,
            int loadType,
            int firstInsertPosition,
            int directAddedCount)
    {
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();

        for (String characterId : characterIds)
        {
            Task<QuerySnapshot> task =
                    firestore.collection(
                                    "characters_list"
                            )
                            .whereEqualTo(
                                    FieldPath.documentId(),
                                    characterId
                            )
                            .get();

            tasks.add(task);
        }

        Tasks.whenAllSuccess(tasks)
                .addOnSuccessListener(
                        results ->
                        {
                           // Counts only documents that produced a model; ids with no matching
                           // document add nothing.
                           int fallbackAddedCount = 0;

                            for (
                                    Object result : results
                            )
                            {
                                QuerySnapshot snapshot =
                                        (QuerySnapshot) result;

                                for (
                                        DocumentSnapshot document :
                                        snapshot.getDocuments()
                                )
                                {
                                    CharacterModel characterModel =
                                            createCharacterModel(
                                                    document
                                            );

                                    if (
                                            characterModel == null
                                    )
                                    {
                                        continue;
                                    }

                                    characterItems.add(
                                            characterModel
                                    );

                                    fallbackAddedCount++;
                                }
                            }

                            finishCharacterLoading();

                            notifyCharacterItemsChanged(
                                    loadType,
                                    firstInsertPosition,
                                    directAddedCount
                                            + fallbackAddedCount
                            );
                        }
                )
                .addOnFailureListener(
                        error ->
                        {
                            // On failure the page's direct rows, already in the list, are still
                            // announced so that the adapter matches the list.
                            finishCharacterLoading();

                            notifyCharacterItemsChanged(
                                    loadType,
                                    firstInsertPosition,
                                    directAddedCount
                            );
                        }
                );
    }

    /**
     * Notifies the adapter about a finished character page, then shows the grid or the empty
     * message if characters are selected. Appends insert only the new range: with 12 rows already
     * listed and 5 added, 5 rows are inserted at position 12. Replacing loads redraw every row.
     */
    private void notifyCharacterItemsChanged(
            int loadType,
            int firstInsertPosition,
            int addedCount)
    {
        if (loadType == LOAD_MORE)
        {
            if (addedCount > 0)
            {
                charactersAdapter
                        .notifyItemRangeInserted(
                                firstInsertPosition,
                                addedCount
                        );
            }
        }
        else
        {
            charactersAdapter
                    .notifyDataSetChanged();
        }

        if (
                selectedType == TYPE_CHARACTER
        )
        {
            if (
                    characterItems.isEmpty()
            )
            {
                showMessage(
                        "لا توجد شخصيات في المفضلة"
                );
            }
            else
            {
                showResults();
            }
        }

        // Keep loading pages while the list does not fill the screen
        recyclerView.post(
                () ->
                {
                    // The check runs after the pending layout pass. It is needed because the
                    // scroll listener fires only on a downward scroll, which a list shorter than
                    // the screen never receives.
                    if (
                            selectedType == TYPE_CHARACTER &&
                                    !recyclerView.canScrollVertically(
                                            1
                                    ) &&
                                    !isCharacterLoading &&
                                    !isLastCharacterReached
                    )
                    {
                        loadCharacterFavorites(
                                LOAD_MORE
                        );
                    }
                }
        );
    }

    /**
     * Builds a row from a characters_list document whose fields sit under a "data" map. The name
     * comes from data.name, the picture from data.images.jpg.image_url, and the likes from the
     * top-level likes field. A document without a data map yields null and is skipped by the
     * caller, while a missing name or image just leaves that field unset.
     */
    private CharacterModel createCharacterModel(
            DocumentSnapshot document)
    {
        Object dataObject =
                document.get("data");

        if (!(dataObject instanceof Map))
        {
            return null;
        }

        Map<String, Object> data =
                (Map<String, Object>) dataObject;

        CharacterModel characterModel =
                new CharacterModel();

        Object nameValue =
                data.get("name");

        if (nameValue instanceof String)
        {
            characterModel.setName(
                    (String) nameValue
            );
        }

        Object imagesObject =
                data.get("images");

        if (imagesObject instanceof Map)
        {
            Object jpgObject =
                    ((Map<?, ?>) imagesObject)
                            .get("jpg");

            if (jpgObject instanceof Map)
            {
                Object imageValue =
                        ((Map<?, ?>) jpgObject)
                                .get("image_url");

                if (imageValue instanceof String)
                {
                    String image =
                            (String) imageValue;

                    // The placeholder icon counts as no picture
                    if (!image.equals(
                            "https://cdn.myanimelist.net/img/sp/icon/apple-touch-icon-256.png"
                    ))
                    {
                        characterModel
                                .setMain_picture(
                                        image
                                );
                    }
                    else
                    {
                        // An empty string is stored for the placeholder so the picture field is
                        // set but holds no address.
                        characterModel
                                .setMain_picture(
                                        ""
                                );
                    }
                }
            }
        }

        characterModel.setDocId(
                document.getId()
        );

        Long likes =
                document.getLong("likes");

        // Missing likes count as 0, and a value beyond int range is narrowed by intValue.
        characterModel.setLikes(
                likes != null
                        ? likes.intValue()
                        : 0
        );

        return characterModel;
    }

    /**
     * Same final step as finishAnimeLoading, applied to the character list.
     */
    private void finishCharacterLoading()
    {
        isCharacterLoading = false;

        hideLoadMore();

        swipeRefreshLayout.setRefreshing(
                false
        );

        if (
                selectedType == TYPE_CHARACTER &&
                        !characterItems.isEmpty()
        )
        {
            showResults();
        }
    }

    /**
     * Retry restart for characters: clears the cursor and flags, then requests the first page with
     * the full-screen spinner.
     */
    private void reloadCharacterFavorites()
    {
        lastCharacterVisible = null;

        isLastCharacterReached = false;

        isCharacterLoading = false;

        characterFirstLoadCompleted = false;

        loadCharacterFavorites(
                LOAD_FIRST_PAGE
        );
    }

    /**
     * Full-screen loading state: the spinner is shown, and the grid, the message panel and the
     * bottom spinner are hidden.
     */
    private void showLoading()
    {
        progressBar.setVisibility(
                View.VISIBLE
        );

        recyclerView.setVisibility(
                View.GONE
        );

        errorLayout.setVisibility(
                View.GONE
        );

        hideLoadMore();
    }

    private void showLoadMore()
    {
        // findViewById returns null when the layout has no such view; both bottom-spinner helpers
        // then do nothing.
        if (loadMoreProgressBar != null)
        {

            loadMoreProgressBar.setVisibility(
                    View.VISIBLE
            );
        }
    }

    private void hideLoadMore()
    {
        if (loadMoreProgressBar != null)
        {
            loadMoreProgressBar.setVisibility(
                    View.GONE
            );
        }
    }

    /**
     * Shows the grid and hides the spinner and the message panel. The bottom spinner is left to
     * the load methods.
     */
    private void showResults()
    {
        progressBar.setVisibility(
                View.GONE
        );

        errorLayout.setVisibility(
                View.GONE
        );

        recyclerView.setVisibility(
                View.VISIBLE
        );
    }

    /**
     * Replaces the grid with the message panel, which serves both empty lists and load errors. The
     * retry button is always shown, and its handler decides between a full reload and the next
     * page.
     */
    private void showMessage(String message)
    {
        progressBar.setVisibility(
                View.GONE
        );

        recyclerView.setVisibility(
                View.GONE
        );

        hideLoadMore();

        errorLayout.setVisibility(
                View.VISIBLE
        );

        errorImage.setImageResource(
                R.drawable.error_icon
        );

        errorText.setText(
                message
        );

        errorBtn.setVisibility(
                View.VISIBLE
        );
    }

    /**
     * Lets the host read whether selection mode is active.
     */
    public boolean isSelectionMode()
    {
        return selectionMode;
    }

    /**
     * Lets the host end selection mode; the call does nothing when the mode is not active.
     */
    public void cancelSelectionMode()
    {
        exitSelectionMode();
    }
}
