/*
 * Shows the episode list of one anime and lets the signed-in user track which episodes were
 * watched. Loading runs as a chain: loadEpisodesWatched reads the user's watched ids, then
 * loadEpisodesSummary tries one summary document holding every episode. Only when that document is
 * missing, fails to load or cannot be parsed does loadEpisodes fall back to paged Firestore
 * queries, which activateScrolling extends as the user reaches the end of the list. Both paths
 * fill the shared items list behind the adapter, and showResults applies the filter flags and
 * copies the result into originalItems for local search. Toolbar options change sort order, layout
 * and filters, and most of them restart the chain through reloadData.
 */
package com.dravinor.witcher.activites;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.adapters.EpisodesAdapter;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.models.EpisodeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import dev.shreyaspatil.MaterialDialog.AbstractDialog;
import dev.shreyaspatil.MaterialDialog.MaterialDialog;
import dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpisodesActivity extends AppCompatActivity {

    /**
     * List that backs the adapter. Every load, filter and search rewrites it in place and then
     * notifies the adapter, so it must stay the same instance.
     */
    private final List<EpisodeModel> items = new ArrayList<>();
    /**
     * Copy of items taken at the end of showResults and extended by load-more pages.
     * searchEpisodes filters from this copy, so clearing the search restores the full loaded list.
     */
    private final List<EpisodeModel> originalItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private EpisodesAdapter adapter;
    /**
     * Grid with three columns, used when layoutType is 1; the linear manager below is used when it
     * is 0. Both are kept so toggling can swap them without recreating either.
     */
    private GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    private ProgressBar progressBar, loadMoreProgressBar;
    /**
     * Last document of the most recent full page, used as the startAfter cursor by getQuery(true).
     */
    private DocumentSnapshot lastVisible;
    /**
     * isLastItemReached stops further page requests once a short page arrives. isScrolling is
     * false while a load-more request is in flight, so only one such request runs at a time.
     */
    private boolean isLastItemReached, isScrolling = true;
    /**
     * queryType feeds getQuery and the in-memory reverse on the summary path; currentQueryType is
     * what the sort toggle compares against. Both start from the same stored choice and the toggle
     * changes them together.
     */
    private String collectionRef, animeDocId, queryType, animeName, userId, currentQueryType, animeType;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * layoutType is persisted under "layoutType". episodesWatchedCounter counts episodes marked
     * watched from the list during this activity instance.
     */
    private int layoutType, episodesWatchedCounter = 0;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private RelativeLayout errorLayout;
    private MaterialToolbar toolbar;
    /**
     * Document ids of the episodes the user has watched. It stays null when nobody is signed in or
     * the field is absent, and every matching loop checks for that.
     */
    private List<String> episodesWatched;
    private String lastEpisodeWatchedId;
    private FloatingActionButton jumpToPositionButton;
    /**
     * positionToJump is the list index the floating button scrolls to. clickedEpisodePosition
     * remembers which row opened the details dialog, so the dialog callbacks act on that item.
     */
    private int positionToJump, clickedEpisodePosition;
    /**
     * Ids of all episodes in summary order, filled only by addEpisodes and passed on to the server
     * screen.
     */
    private ArrayList<String> idsArray;
    /**
     * Kept from onCreateOptionsMenu so each watched filter option can uncheck the other.
     */
    private Menu menu;
    /**
     * Filter flags applied in showResults: doneWatching keeps only watched episodes and noWatching
     * keeps only unwatched ones. The toolbar never leaves both of those set at once.
     */
    private boolean doneWatching, noWatching, hideFiller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes);

        recyclerView = findViewById(R.id.anime_episodes_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        jumpToPositionButton = findViewById(R.id.jump_to_position_button);
        // Read before the adapter is built so that the first layout manager matches the saved
        // preference.
        layoutType = SharedPrefHelper.getIntData(this, "layoutType");
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadData();
            }
        });

        //setup recyclerView
        recyclerView.setLayoutManager(layoutType == 1 ? gridLayoutManager : linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new EpisodesAdapter(EpisodesActivity.this, items);
        recyclerView.setAdapter(adapter);

        // The other intent extras are read only when collection_ref is present.
        if (getIntent().getStringExtra("collection_ref") != null) {
            collectionRef = getIntent().getStringExtra("collection_ref");
            animeDocId = getIntent().getStringExtra("anime_doc_id");
            animeName = getIntent().getStringExtra("anime_name");
            animeType = getIntent().getStringExtra("anime_type");
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        //init Toolbar
        initToolbar();

        // userId may be null when nobody is signed in. The bulk menu actions check it, and
        // loadEpisodesWatched skips the watched read in that case.
        userId = SharedPrefHelper.getStringData(EpisodesActivity.this, SharedPrefHelper.user_doc_id);
        queryType = SharedPrefHelper.getListChoice(this, SharedPrefHelper.LISTING_CHOICE_KEY);
        currentQueryType = SharedPrefHelper.getListChoice(this, SharedPrefHelper.LISTING_CHOICE_KEY);

        adapter.setOnItemClickListener(new EpisodesAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Stored before the dialog is shown because the shared
                // episodeDialogOnClickListener gets no position argument and reads this field
                // instead.
                clickedEpisodePosition = position;
                EpisodeDetailsDialog.show(
                        EpisodesActivity.this, animeDocId, animeType,
                        items.get(position).getDoc_id(), items.get(position).getThumb_uri(),
                        items.get(position).getName(), items.get(position).getTitle_translated2(),
                        items.get(position).isWatched(), false, items.get(position).isFiller(), items.get(position).getNote()
                ).setOnClickListener(episodeDialogOnClickListener);
            }

            @Override
            public void onItemMenuClick(int position, View view) {
                initEpisodeMenu(position, view);
            }

            @Override
            public void onWatchedClick(int position) {
                checkWatchStatus(position);
            }

            @Override
            public void onCommentsClicked(int position) {
                if (items.get(position).isComments_closed()) {
                    Toast.makeText(EpisodesActivity.this, "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(EpisodesActivity.this, CommentsActivity.class);
                    // Comments live in a subcollection under the episode document, so the path is
                    // the episode's docRef plus "/comments".
                    i.putExtra("commentsColRef", items.get(position).getDocRef() + "/comments");
                    i.putExtra("animeId", animeDocId);
                    i.putExtra("anime_name", animeName);
                    i.putExtra("episode_name", items.get(position).getName());
                    i.putExtra("episode_id", items.get(position).getDoc_id());
                    startActivity(i);
                }
            }

            @Override
            public void onFillerClicked() {
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openAlertDialog(
                        EpisodesActivity.this, "ما هو الفلر؟", "هي الحلقات الخارجة عن محتوى القصة الأصلي ولا علاقة لها بسير الأحداث؛ وإنما هي حلقات ضعيفة الجودة غالباً مقارنة بالحلقات المقتبسة من المحتوى الأصلي، وهي من صنع كتاب الأستديو المنتج للعمل وليس الكاتب الأصلي للمانجا.",
                        false
                ).show();
            }
        });

        // Starts the load chain. Every branch ends in loading the episode list, so the list loads
        // whether or not the watched data could be read.
        loadEpisodesWatched();

        jumpToPositionButton.setOnClickListener(view -> {
            Toast.makeText(EpisodesActivity.this, "الذهاب لاخر حلقة تم مشاهدتها", Toast.LENGTH_SHORT).show();
            // positionToJump is set only in loadEpisodesSummary, so on the paged path it keeps its
            // previous value, which is 0 at first.
            recyclerView.smoothScrollToPosition(positionToJump);
        });
    }

    /**
     * The title comes from animeName, so this must run after the intent extras are read in
     * onCreate.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(animeName);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Flips between the two stored sort choices and persists the new one for the next
                // visit. It then reloads so that getQuery and the summary reverse both see the new
                // order.
                if (item.getItemId() == R.id.list_action) {
                    if (currentQueryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)) {
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_ASCENDING;
                        SharedPrefHelper.saveStringData(EpisodesActivity.this, SharedPrefHelper.LISTING_CHOICE_KEY, SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                    } else {
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_DESCENDING;
                        SharedPrefHelper.saveStringData(EpisodesActivity.this, SharedPrefHelper.LISTING_CHOICE_KEY, SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                    }
                    reloadData();
                }
                if (item.getItemId() == R.id.toggle_layout) toggleLayout(item);

                if (item.getItemId() == R.id.all_episodes_watched_action) {
                    // Bulk marking writes under users/<userId>, so it needs a signed-in user.
                    // Returning false leaves the event unconsumed.
                    if (userId == null) {
                        Toast.makeText(EpisodesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showAddEpisodesToWatchedDialog();
                } else if (item.getItemId() == R.id.all_episodes_not_watched_action) {
                    if (userId == null) {
                        Toast.makeText(EpisodesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showRemoveAllEpisodesDialog();
                } else {
                    // Checking done-watching unchecks no-watching and the reverse, so the two
                    // opposite filters are never on together. Each change reloads because
                    // showResults deletes filtered items from the list, and only a fresh load
                    // brings them back.
                    if (item.getItemId() == R.id.done_watching_option) {
                        boolean checked = !item.isChecked();
                        item.setChecked(checked);
                        doneWatching = checked;
                        noWatching = false;
                        menu.findItem(R.id.no_watching_option).setChecked(false);
                        reloadData();
                        return true;
                    } else if (item.getItemId() == R.id.no_watching_option) {
                        boolean checked = !item.isChecked();
                        item.setChecked(checked);
                        noWatching = checked;
                        doneWatching = false;
                        menu.findItem(R.id.done_watching_option).setChecked(false);
                        reloadData();
                        return true;
                    } else if (item.getItemId() == R.id.hide_filler_option) {
                        boolean checked = !item.isChecked();
                        item.setChecked(checked);
                        hideFiller = checked;
                        reloadData();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Flips layoutType between 0 (list) and 1 (grid), saves it, and stamps every loaded item with
     * the new type so the adapter can pick its row view. It then swaps the layout manager, and
     * notifyDataSetChanged forces every row to rebind.
     */
    private void toggleLayout(MenuItem item) {
        layoutType = (layoutType == 0) ? 1 : 0;
        SharedPrefHelper.saveIntData(EpisodesActivity.this, "layoutType", layoutType);
        for (int i = 0; i < items.size(); i++) items.get(i).setType(layoutType);
        item.setIcon(layoutType == 1 ? R.drawable.recent_list_type2_icon : R.drawable.recent_list_type1_icon);
        recyclerView.setLayoutManager(layoutType == 1 ? gridLayoutManager : linearLayoutManager);
        adapter.notifyDataSetChanged();
    }

    /**
     * Callbacks from the details dialog. Each one acts on items.get(clickedEpisodePosition), which
     * was set when the row was tapped.
     */
    private EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener episodeDialogOnClickListener = new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
        @Override
        public void onWatchClicked() {
            // Passes the anime and episode data the server screen needs, then may record the
            // episode as watched.
            Intent i = new Intent(EpisodesActivity.this, ServersActivity.class);
            i.putExtra("anime_id", animeDocId);
            i.putExtra("anime_name", animeName);

            if (getIntent().getStringExtra("poster") != null) {
                i.putExtra("poster", getIntent().getStringExtra("poster"));
            }

            i.putExtra("episode_id", items.get(clickedEpisodePosition).getDoc_id());
            i.putExtra("episode_name", items.get(clickedEpisodePosition).getName());
            i.putExtra("bunny_server", items.get(clickedEpisodePosition).getBunny_video_id());
            i.putExtra("comments_closed", items.get(clickedEpisodePosition).isComments_closed());
            i.putExtra("anime_type", animeType);
            // The Arabic title is read from the "ar" key of the translated map. A missing key
            // makes toString throw, the catch absorbs it, and the screen still opens without a
            // title.
            try {
                if (items.get(clickedEpisodePosition).getTitle_translated() != null) {
                    i.putExtra("episode_title", items.get(clickedEpisodePosition).getTitle_translated().get("ar").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // all_ids is sent only when the summary path has filled idsArray with at least one id.
            if (idsArray != null && idsArray.size() > 0) i.putStringArrayListExtra("all_ids", idsArray);
            startActivity(i);

            // Auto-marking happens only for a signed-in user who enabled the SAVE_WATCHED_EPISODES
            // preference. The local item is updated at once, without waiting for the Firestore
            // write.
            if (userId != null && SharedPrefHelper.getBooleanData(EpisodesActivity.this, SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(clickedEpisodePosition).getDoc_id(), true);
                items.get(clickedEpisodePosition).setWatched(true);
                adapter.notifyItemChanged(clickedEpisodePosition);
            }
        }

        @Override
        public void onWatchedMarkClicked(boolean categoryChecked) {
            // The local state changes first and the write is sent without waiting, so the row
            // shows the choice immediately.
            items.get(clickedEpisodePosition).setWatched(categoryChecked);
            FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(clickedEpisodePosition).getDoc_id(), categoryChecked);
            adapter.notifyItemChanged(clickedEpisodePosition);
        }

        @Override
        public void onAnimePageClicked() {
            Intent intent = new Intent(EpisodesActivity.this, AnimeDetailsActivity.class);
            // AnimeDetailsActivity receives a document reference built from the anime id, not the
            // id itself.
            intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(animeDocId));
            intent.putExtra("name", animeName);
            startActivity(intent);
        }

        @Override
        public void onCommentsClicked() {
            if (items.get(clickedEpisodePosition).isComments_closed()) {
                Toast.makeText(EpisodesActivity.this, "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(EpisodesActivity.this, CommentsActivity.class);
                i.putExtra("commentsColRef", items.get(clickedEpisodePosition).getDocRef() + "/comments");
                i.putExtra("animeId", animeDocId);
                i.putExtra("anime_name", animeName);
                i.putExtra("episode_name", items.get(clickedEpisodePosition).getName());
                i.putExtra("episode_id", items.get(clickedEpisodePosition).getDoc_id());
                startActivity(i);
            }
        }
    };

    // start watch check function
    private void checkWatchStatus(int position) {
        // The login check uses the stored logged_in flag rather than userId.
        if (!SharedPrefHelper.getBooleanData(EpisodesActivity.this, SharedPrefHelper.logged_in)) {
            Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
        } else {
            // Toggles the tapped episode. Only newly marked episodes count, and the test is
            // equality, so the mark-all dialog is offered once, on the fifth. For example, marking
            // seven episodes in a row prompts only after the fifth. Unmarking an episode does not
            // lower the counter.
            if (!items.get(position).isWatched()) {
                episodesWatchedCounter++;
                if (episodesWatchedCounter == 5) showAddEpisodesToWatchedDialog();
                items.get(position).setWatched(true);
                FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), true);
            } else {
                items.get(position).setWatched(false);
                FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), false);
            }
            // Only the changed row is rebound.
            adapter.notifyItemChanged(position);
        }
    }

    // start add all episodes to watched dialog
    public void showAddEpisodesToWatchedDialog() {
        // Builds a custom dialog without a title from alert_dialog2. It is not cancelable, so back
        // or an outside touch cannot dismiss it and one of the two buttons must be pressed.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView headerTextView = dialog.findViewById(R.id.alert_header);
        TextView bodyText = dialog.findViewById(R.id.alert_message);
        TextView btnYes = dialog.findViewById(R.id.confirm_text);
        TextView btnNo = dialog.findViewById(R.id.cancel_text);
        headerTextView.setText("التأشير علي الكل");
        bodyText.setText("هل تريد التأشير علي جميع الحلقات بتم مشاهدتها؟");
        dialog.setCancelable(false);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Sets the all_eps_watched flag on the user's per-anime document,
                // users/<userId>/episodes_watched/<animeDocId>, instead of writing each episode
                // id. Every loaded item is then marked locally without waiting for the write.
                HashMap<String, Object> data = new HashMap<>();
                data.put("all_eps_watched", true);
                String collectionRef = "users/" + userId + "/episodes_watched";
                FirebaseFirestore.getInstance().collection(collectionRef).document(animeDocId).update(data);
                refreshAllItemsWatchedStatus(true);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The isFinishing guard avoids showing a window for an activity that is closing, which
        // Android rejects.
        if (!isFinishing()) dialog.show();
    }

    // start remove all episodes dialog
    private void showRemoveAllEpisodesDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView headerTextView = dialog.findViewById(R.id.alert_header);
        TextView bodyText = dialog.findViewById(R.id.alert_message);
        TextView btnYes = dialog.findViewById(R.id.confirm_text);
        TextView btnNo = dialog.findViewById(R.id.cancel_text);
        headerTextView.setText("حلقات الانمي");
        bodyText.setText("هل تريد الغاء التأشير علي جميع الحلقات بتم مشاهدتها؟");
        dialog.setCancelable(false);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                HashMap<String, Object> data = new HashMap<>();
                // FieldValue.delete removes the whole episodes_watched array field from the user's
                // per-anime document. Every loaded item is then unmarked locally.
                data.put("episodes_watched", FieldValue.delete());
                String collectionRef = "users/" + userId + "/episodes_watched";
                FirebaseFirestore.getInstance().collection(collectionRef).document(animeDocId).update(data);
                refreshAllItemsWatchedStatus(false);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) dialog.show();
    }

    // start episodes watched read
    private void loadEpisodesWatched() {
        // The path is used only after the check below confirms a non-empty userId.
        String docRef = "users/" + userId + ("/episodes_watched/" + animeDocId);
        if (userId != null && !userId.equals("")) {
            FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // Every outcome continues to loadEpisodesSummary: success, a null result or a
                    // failed read. Only the data read along the way differs.
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            // Unchecked cast of the stored array. A document without the field
                            // leaves episodesWatched null, and the matching loops skip it.
                            episodesWatched = (List<String>) task.getResult().get("episodes_watched");
                            // lastEpisodeWatchedId is replaced only when the field exists, so
                            // otherwise the value from an earlier load survives a reload.
                            if (task.getResult().getString("last_episode_watched_id") != null)
                                lastEpisodeWatchedId = task.getResult().getString("last_episode_watched_id");
                            loadEpisodesSummary();
                        } else loadEpisodesSummary();
                    } else loadEpisodesSummary();
                }
            });
        } else loadEpisodesSummary();
    }

    /**
     * Popup with one handled action, reporting the episode; any other item returns false.
     */
    private void initEpisodeMenu(int position, View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.episode_popup_menu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.report_episode_item) {
                    showReportDialog(position);
                    return true;
                }
                return false;
            }
        });
    }

    // start report dialog
    private void showReportDialog(int position) {
        // Confirming sends the report and shows the confirmation toast at once, without waiting
        // for the write to finish.
        MaterialDialog mDialog = new MaterialDialog.Builder(EpisodesActivity.this)
                .setTitle(getString(R.string.report_title_dialog))
                .setMessage(getString(R.string.report_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.dialog_send), R.drawable.icon_send, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        uploadErrorData(position);
                        Toast.makeText(EpisodesActivity.this, getString(R.string.dialog_report_done), Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), R.drawable.icon_close, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .build();

        // Show Dialog
        mDialog.show();
    }

    /**
     * Adds a new document with a generated id to the episode-error collection, holding only the
     * episode's path.
     */
    private void uploadErrorData(int position) {
        Map<String, Object> data = new HashMap<>();
        data.put("episode_ref", items.get(position).getDocRef());
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getEpisodesErrorCollection()).add(data);
    }

    /**
     * Reads the single summary document anime_list/<animeDocId>/episodes_summery/summery, which
     * lists every episode in one read. If it does not exist or the read fails, loadEpisodes pages
     * through the episodes collection instead.
     */
    private void loadEpisodesSummary() {
        String docRef = "anime_list/" + animeDocId + "/episodes_summery";
        FirebaseFirestore.getInstance().collection(docRef).document("summery").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        try {
                            // addEpisodes appends in stored order, and for the descending choice
                            // the whole list is reversed in memory. For example, stored [1, 2, 3]
                            // becomes [3, 2, 1], since no query ordering applies on this path.
                            addEpisodes(task);
                            if (queryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)) {
                                Collections.reverse(items);
                            }
                            // Finds the index of the last watched episode in the possibly reversed
                            // list, for the jump button. If no id matches, positionToJump keeps
                            // its previous value.
                            for (EpisodeModel episodeModel : items) {
                                if (episodeModel.getDoc_id().equals(lastEpisodeWatchedId)) {
                                    positionToJump = items.indexOf(episodeModel);
                                }
                            }
                            showResults();
                        } catch (Exception e) {
                            items.clear();
                            loadEpisodes();
                        }
                    } else loadEpisodes();
                } else loadEpisodes();
            }
        });
    }

    /**
     * Finishes a load: it stops the refresh spinner, applies the filters, shows the list and
     * copies it into originalItems.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        // The jump button is decided on the count before filtering; more than 20 episodes shows
        // it.
        if (items.size() > 20) jumpToPositionButton.setVisibility(View.VISIBLE);

        // Each filter walks backwards so that removing index i does not shift the indices still to
        // visit. For example, [A filler, B, C filler] removes C at index 2, keeps B, then removes
        // A at index 0, leaving [B].
        if (hideFiller) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).isFiller()) {
                    items.remove(i);
                }
            }
        }

        if (doneWatching) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (!items.get(i).isWatched()) {
                    items.remove(i);
                }
            }
        }

        if (noWatching) {
            for (int i = items.size() - 1; i >= 0; i--) {
                if (items.get(i).isWatched()) {
                    items.remove(i);
                }
            }
        }

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // The copy is taken after filtering, so search only sees the episodes that passed the
        // active filters.
        originalItems.clear();
        originalItems.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts each map in the summary's "episodes" array to an EpisodeModel and records its id in
     * idsArray in the same order.
     */
    private void addEpisodes(Task<DocumentSnapshot> task) {
        List<Map<String, Object>> eps = new ArrayList<>();
        // A null "episodes" field makes addAll throw, which loadEpisodesSummary catches to fall
        // back to paging.
        eps.addAll((List<Map<String, Object>>) task.getResult().get("episodes"));

        idsArray = new ArrayList<>();

        for (Map<String, Object> map : eps) {
            EpisodeModel episodeModel = new EpisodeModel();
            // A "cover" extra, when given, replaces every episode's own thumbnail.
            if (getIntent().getStringExtra("cover") != null) {
                episodeModel.setThumb_uri(getIntent().getStringExtra("cover"));
            } else {
                episodeModel.setThumb_uri(map.get("thumb_uri").toString());
            }
            episodeModel.setName(map.get("name").toString());
            episodeModel.setDoc_id(map.get("doc_id").toString());
            idsArray.add(map.get("doc_id").toString());
            // docRef is the episode's path under collectionRef; the comments and report actions
            // use it.
            episodeModel.setDocRef(collectionRef + "/" + map.get("doc_id").toString());
            if (map.get("filler") != null) episodeModel.setFiller((Boolean) map.get("filler"));
            if (map.get("title_translated") != null) {
                // The summary stores the translated title as a plain value. Wrapping it under "ar"
                // gives it the same map shape that onWatchClicked and searchEpisodes read.
                HashMap<String, Object> newMap = new HashMap<>();
                newMap.put("ar", map.get("title_translated"));
                episodeModel.setTitle_translated(newMap);
            }
            // Marks the episode watched when its id appears in the user's list. The scan is linear
            // for each episode.
            if (episodesWatched != null) {
                for (String s : episodesWatched) {
                    if (s.equals(episodeModel.getDoc_id())) episodeModel.setWatched(true);
                }
            }
            // The type tells the adapter which row layout to use, so it matches the current layout
            // manager.
            episodeModel.setType(layoutType);
            items.add(episodeModel);
        }
    }

    // start DocumentSnapshot load EPISODES_NUMBER_OF_ITEMS from firestore
    private void loadEpisodes() {
        // Loads the first page of the paged path and appends the results to items. Callers clear
        // items first, either in reloadData or in the catch of loadEpisodesSummary.
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // An empty first page means collectionRef holds no episodes, and the
                        // no-data error is shown.
                        if (task.getResult().size() == 0) {
                            showErrorLayout("لا يوجد بيانات!", R.drawable.icon_close);
                        } else {
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                // toObject maps the document fields onto EpisodeModel. The id and
                                // path are set separately because they are not fields of the
                                // document.
                                EpisodeModel episodeModel = documentSnapshot.toObject(EpisodeModel.class);
                                if (episodeModel != null) {
                                    episodeModel.setDoc_id(documentSnapshot.getId());
                                    episodeModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
                                    if (episodesWatched != null) {
                                        for (String s : episodesWatched) {
                                            try {
                                                if (s.equals(documentSnapshot.getId())) episodeModel.setWatched(true);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                    episodeModel.setType(layoutType);
                                    items.add(episodeModel);
                                }
                            }
                            // Must run before showResults so that the cursor and the scroll
                            // listener are in place when the list appears.
                            updateLastVisible(task);
                            showResults();
                        }
                    }
                } else {
                    // On failure the exception message is logged and the loading error layout
                    // replaces the list.
                    StaticMethods.printError(task.getException().getMessage());
                    showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                }
            }
        });
    }

    /**
     * A page shorter than EPISODES_NUMBER_OF_ITEMS means the collection is exhausted, so no scroll
     * listener is added. A full page stores its last document as the cursor and turns on
     * load-more.
     */
    private void updateLastVisible(@NonNull Task<QuerySnapshot> task) {
        if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                activateScrolling();
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Adds a scroll listener that fetches the next page when the last row comes into view.
     */
    private void activateScrolling() {

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem, visibleItemCount, totalItemCount;
                // Reads positions from whichever manager matches layoutType, since toggleLayout
                // swaps them.
                if (layoutType == 0) {
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                } else {
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                }

                // load more episodes
                if (isScrolling && (firstVisibleItem + visibleItemCount == totalItemCount) && !isLastItemReached) {
                    // The last row is visible when the first visible index plus the visible count
                    // equals the total. For example, 12 + 8 = 20 of 20 triggers a request.
                    // isScrolling blocks repeat requests until this one completes.
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;
                    getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                        EpisodeModel episodeModel = documentSnapshot.toObject(EpisodeModel.class);
                                        if (episodeModel != null) {
                                            episodeModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
                                            episodeModel.setType(layoutType);
                                            if (episodesWatched != null) {
                                                for (String s : episodesWatched) {
                                                    if (s.equals(documentSnapshot.getId())) {
                                                        episodeModel.setWatched(true);
                                                    }
                                                }
                                            }
                                            // New pages go into both items and originalItems, so
                                            // search covers them too.
                                            items.add(episodeModel);
                                            originalItems.add(episodeModel);
                                        }
                                    }
                                }
                                loadMoreProgressBar.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();

                                // Same end test as updateLastVisible: a short page ends paging,
                                // and a full one moves the cursor to its last document.
                                if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS) {
                                    isLastItemReached = true;
                                } else {
                                    if (task.getResult().getDocuments().size() > 0) {
                                        lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                    }
                                }
                                // isScrolling is reset after both success and failure, so a failed
                                // request can be retried by scrolling again.
                                isScrolling = true;
                            } else {
                                loadMoreProgressBar.setVisibility(View.GONE);
                                isScrolling = true;
                            }
                        }
                    });

                }
            }
        };

        recyclerView.addOnScrollListener(onScrollListener);
    }

    /**
     * Resets the screen to its loading state and restarts the chain from loadEpisodesWatched, so
     * both the watched data and the list are read again. isLastItemReached is reset so paging can
     * resume; lastVisible is left alone because the first-page query does not use it.
     */
    public void reloadData() {
        items.clear();
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.GONE);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        isLastItemReached = false;
        loadEpisodesWatched();
    }

    /**
     * Changes local state only; the callers send the matching Firestore write themselves.
     */
    public void refreshAllItemsWatchedStatus(boolean watched) {
        for (int i = 0; i < items.size(); i++) items.get(i).setWatched(watched);
        adapter.notifyDataSetChanged();
    }

    /**
     * A null message or a zero drawable keeps whatever the error layout already shows.
     */
    private void showErrorLayout(String message, int drawable) {
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        if (message != null) errorText.setText(message);
        if (drawable != 0) errorImage.setImageResource(drawable);
        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Builds the page query for the current queryType. Ascending uses Firestore's default order by
     * document id, and descending orders by the doc_id field. With loadMore,
     * startAfter(lastVisible) continues after the previous page. Each query is capped at
     * EPISODES_NUMBER_OF_ITEMS.
     */
    public Query getQuery(boolean loadMore) {
        Query query = null;
        if (loadMore) {
            switch (queryType) {
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "episodes_listing_descending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).orderBy("doc_id", Query.Direction.DESCENDING).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
            }
        } else {
            switch (queryType) {
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
                case "episodes_listing_descending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).orderBy("doc_id", Query.Direction.DESCENDING).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
            }
        }
        return query;
    }

    /**
     * Changes only the order used by the next load; callers reload afterwards.
     */
    public void setQueryType(String type) {
        queryType = type;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so the toolbar listener can reach the other menu items.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.episodes_menu, menu);
        MenuItem item = menu.findItem(R.id.toggle_layout);
        if (item != null) {
            // The icon shows the stored layout preference; toggleLayout changes it later.
            item.setIcon(SharedPrefHelper.getIntData(EpisodesActivity.this, "layoutType") == 1 ? R.drawable.recent_list_type2_icon : R.drawable.recent_list_type1_icon);
        }

        MenuItem searchItem = menu.findItem(R.id.search_episode_action);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint("ابحث عن حلقة...");
            // Submitting and every text change both filter from originalItems at once, so
            // searching makes no network request.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchEpisodes(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    searchEpisodes(newText);
                    return true;
                }
            });
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) { return true; }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // An empty query restores the full loaded list.
                    searchEpisodes(""); // Reset when search is closed
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Rebuilds items from originalItems. An episode matches when doc_id, name or the Arabic title
     * contains the query as a substring, ignoring case. For example, " Ep 1 " is trimmed and
     * lowered to "ep 1", which matches the name "Ep 10". An empty or blank query restores every
     * episode.
     */
    private void searchEpisodes(String query) {
        items.clear();
        if (query == null || query.trim().isEmpty()) {
            items.addAll(originalItems);
        } else {
            String queryLower = query.trim().toLowerCase();
            for (EpisodeModel item : originalItems) {
                boolean matches = false;
                if (item.getDoc_id() != null && item.getDoc_id().toLowerCase().contains(queryLower)) {
                    matches = true;
                } else if (item.getName() != null && item.getName().toLowerCase().contains(queryLower)) {
                    matches = true;
                } else if (item.getTitle_translated() != null && item.getTitle_translated().get("ar") != null && item.getTitle_translated().get("ar").toString().toLowerCase().contains(queryLower)) {
                    matches = true;
                }

                if (matches) {
                    items.add(item);
                }
            }
        }
        adapter.notifyDataSetChanged();

        // When nothing matches, the error layout shows a message in place of an empty list; any
        // match hides it again.
        if (items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            showErrorLayout("لا توجد حلقات مطابقة", R.drawable.error_icon);
        } else {
            errorLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

}
