/*
 * Shows the episode list of one anime in a RecyclerView and lets the signed-in user mark episodes
 * watched, sort, switch layout, report an episode, open comments and start playback. Loading is a
 * chain of Firestore reads started by onCreate and reloadData. loadEpisodesWatched fetches the
 * user's watched ids, then load0000000Doc tries one summary document that holds every episode.
 * Only if that read fails, is absent or throws does loadEpisodes page through the episodes
 * collection; activateScrolling then fetches later pages through lastVisible, and create000000Doc
 * writes the summary when it is missing. The shared items list is the adapter's data, so every
 * load, mark and toggle changes it in place and then notifies the adapter.
 */
package com.example.animewitcher.activites;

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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.R;
import com.dravinor.witcher.adapters.EpisodesAdapter;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.models.EpisodeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpisodesActivity2 extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar,loadMoreProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton jumpToPositionButton;
    private String collectionRef;
    /**
     * Backing list handed to the adapter in onCreate; it is changed in place and never replaced,
     * so the adapter keeps seeing the same instance after clear, reverse and add.
     */
    private final List<EpisodeModel> items = new ArrayList<>();
    private EpisodesAdapter adapter;
    /**
     * Last document of the most recent full page; getQuery(true) starts after it, so
     * updateLastVisible must set it before the scroll listener fires a query.
     */
    private DocumentSnapshot lastVisible;
    /**
     * isLastItemReached stops further page loads once a page comes back short; isScrolling starts
     * true and drops to false while a page request is in flight, so repeated onScrolled callbacks
     * at the bottom start only one request.
     */
    private boolean isLastItemReached, isScrolling = true;
    private String animeDocId, animeName, animeType, lastEpisodeWatchedId,userId;
    /**
     * Episode ids in list order, filled only by addEpisodes on the summary path and passed to
     * ServersActivity as all_ids; it stays null when only the paged path has run.
     */
    private ArrayList<String> idsArray;
    private MaterialToolbar toolbar;
    private ImageView errorImage;
    private Button errorBtn;
    private TextView errorText;
    private RelativeLayout errorLayout;
    /**
     * clickedEpisodePosition is set on each item click and read by episodeDialogOnClickListener;
     * positionToJump is the index of lastEpisodeWatchedId in items and stays 0 when no item
     * matches.
     */
    private int clickedEpisodePosition,positionToJump;
    /**
     * Watched episode ids read from the user's document; null when no read has filled it, and then
     * no item starts as watched.
     */
    private List<String> episodesWatched;
    /**
     * queryType drives getQuery and currentQueryType drives the sort toggle; both start from the
     * same preference and the toolbar handler updates them together.
     */
    private String queryType;
    /**
     * 0 selects a linear list, 1 a three-column grid; the same value is also written into each
     * EpisodeModel through setType.
     */
    private int layoutType;
    /**
     * Both managers are created once and swapped by toggleLayout, so the scroll listener can read
     * positions from whichever one matches layoutType.
     */
    private GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    /**
     * Counts unwatched-to-watched marks made from the item buttons during this activity's life;
     * only the fifth one offers the mark-all dialog.
     */
    private int episodesWatchedCounter = 0;
    private String currentQueryType;
    /**
     * Kept so reloadData can detach it; without that, each reload would stack another listener and
     * fire duplicate page loads.
     */
    private RecyclerView.OnScrollListener onScrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes2);


        recyclerView = findViewById(R.id.anime_episodes_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        jumpToPositionButton = findViewById(R.id.jump_to_position_button);
        // Saved layout choice, read before the layout manager is picked below.
        layoutType = SharedPrefHelper.getIntData(this,"layoutType");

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

        // For example, a saved value of 1 installs the grid manager; any other value installs the
        // linear one.
        recyclerView.setLayoutManager(layoutType == 1 ?gridLayoutManager:linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new EpisodesAdapter(this, items);
        recyclerView.setAdapter(adapter);

        // The four extras are read only when collection_ref is present; otherwise these fields
        // stay null.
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

        // Runs after the extras are read, because the toolbar title comes from animeName.
        initToolbar();
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        // Both fields come from the same key; getQuery builds a query only when this value equals
        // one of its two case strings.
        queryType = SharedPrefHelper.getListChoice(this,SharedPrefHelper.LISTING_CHOICE_KEY);
        currentQueryType = SharedPrefHelper.getListChoice(this, SharedPrefHelper.LISTING_CHOICE_KEY);


        adapter.setOnItemClickListener(new EpisodesAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Remembered for episodeDialogOnClickListener, whose callbacks act on this
                // position.
                clickedEpisodePosition = position;
                EpisodeDetailsDialog.show(EpisodesActivity2.this,
                        animeDocId, animeType,
                        items.get(position).getDoc_id(),
                        items.get(position).getThumb_uri(),
                        items.get(position).getName(),
                        items.get(position).getTitle_translated2(),
                        items.get(position).isWatched(),
                        false, items.get(position).isFiller(), items.get(position).getNote())
                        .setOnClickListener(episodeDialogOnClickListener);
            }

            @Override
            public void onItemMenuClick(int position, View view) {
                initEpisodeMenu(position,view);
            }

            @Override
            public void onWatchedClick(int position) {
                // Goes through checkWatchStatus, which checks the sign-in flag and counts marks.
                checkWatchStatus(position);
            }

            @Override
            public void onCommentsClicked(int position) {
                // Closed comments show a toast instead of opening CommentsActivity.
                if(items.get(position).isComments_closed()) {
                    Toast.makeText(EpisodesActivity2.this, "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent i = new Intent(EpisodesActivity2.this, CommentsActivity.class);
                    // The comments collection sits under the episode document, so the path becomes
                    // collectionRef/doc_id/comments.
                    i.putExtra("commentsColRef",items.get(position).getDocRef() + "/comments");
                    i.putExtra("animeId", animeDocId);
                    i.putExtra("anime_name", animeName);
                    i.putExtra("episode_name", items.get(position).getName());
                    i.putExtra("episode_id", items.get(position).getDoc_id());
                    startActivity(i);
                }
            }

            @Override
            public void onFillerClicked() {
                showFillerDialog();
            }
        });


        // Starts the load chain; the list stays empty until the chain reaches showResults or
        // showErrorLayout.
        loadEpisodesWatched();

        jumpToPositionButton.setOnClickListener(view -> {
            Toast.makeText(this, "الذهاب لاخر حلقة تم مشاهدتها", Toast.LENGTH_SHORT).show();
            // positionToJump is computed only on the summary path, so after a paged load it holds
            // 0 or the value from an earlier load.
            recyclerView.smoothScrollToPosition(positionToJump);
        });

    }

    /**
     * Sets the toolbar as the action bar; its items are inflated by onCreateOptionsMenu and
     * handled by the listener below.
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

       // Each item id is tested on its own, and the handler returns false in every case.
       toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.list_action) {
                    // Flips the order: descending becomes ascending and any other value becomes
                    // descending, then the choice is saved and the list reloads from the start so
                    // paging restarts under the new order.
                    if (currentQueryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)){
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_ASCENDING;
                        SharedPrefHelper.saveStringData(EpisodesActivity2.this, SharedPrefHelper.LISTING_CHOICE_KEY, SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                    }else {
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_DESCENDING;
                        SharedPrefHelper.saveStringData(EpisodesActivity2.this, SharedPrefHelper.LISTING_CHOICE_KEY, SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                    }
                    reloadData();
                }
                if (item.getItemId() == R.id.toggle_layout){
                    toggleLayout(item);
                }
                if (item.getItemId() == R.id.all_episodes_watched_action) {
                    // Bulk marking needs a user id; with a null userId the handler returns before
                    // any dialog is shown.
                    if (userId == null) {
                        Toast.makeText(EpisodesActivity2.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showAddEpisodesToWatchedDialog();
                } else if (item.getItemId() == R.id.all_episodes_not_watched_action) {

                    if (userId == null){
                        Toast.makeText(EpisodesActivity2.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showRemoveAllEpisodesDialog();
                }
                return false;
            }
        });
    }

    private void toggleLayout(MenuItem item) {
        // Flips between 0 and 1; for example 0 becomes 1, is saved, every item gets type 1, the
        // icon switches and the grid manager is installed.
        layoutType = layoutType == 0 ? 1 : 0;
        SharedPrefHelper.saveIntData(this,"layoutType",layoutType);
        for (int i = 0;i<items.size();i++){
            items.get(i).setType(layoutType);
        }
        item.setIcon(layoutType == 1 ? R.drawable.recent_list_type2_icon:R.drawable.recent_list_type1_icon);
        recyclerView.setLayoutManager(layoutType == 1 ? gridLayoutManager:linearLayoutManager);
        // Full refresh, because every item's type has changed.
        adapter.notifyDataSetChanged();
    }

    private void checkWatchStatus(int position) {
        // Gated on the logged_in flag, while the toolbar bulk actions check userId instead.
        if (!SharedPrefHelper.getBooleanData(EpisodesActivity2.this,
                SharedPrefHelper.logged_in)) {
            Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
        }else {
            if (!items.get(position).isWatched()) {
                // Counts marks but not unmarks; marking five episodes one by one opens the
                // mark-all dialog on the fifth, and the sixth and later do not, because the test
                // is equality.
                episodesWatchedCounter++;
                if (episodesWatchedCounter == 5) {
                    showAddEpisodesToWatchedDialog();
                }

                // The local flag and the Firestore write go together, and the write's result is
                // not awaited.
                items.get(position).setWatched(true);
                FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null,
                        items.get(position).getDoc_id(), true);

            } else {
                items.get(position).setWatched(false);
                FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null,
                        items.get(position).getDoc_id(), false);
            }
            adapter.notifyItemChanged(position);
        }
    }


    public void showAddEpisodesToWatchedDialog() {

        // Custom dialog on alert_dialog2; it is not cancelable, so it closes only through confirm
        // or cancel.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        final TextView header = dialog.findViewById(R.id.alert_header);
        final TextView alertMessage = dialog.findViewById(R.id.alert_message);
        final TextView confirmText = dialog.findViewById(R.id.confirm_text);
        final TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("التأشير علي الكل");
        alertMessage.setText("هل تريد التأشير علي جميع الحلقات بتم مشاهدتها؟");

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Sets all_eps_watched on the user's per-anime document
                // users/{userId}/episodes_watched/{animeDocId}; the update is not awaited.
                Map<String, Object> map = new HashMap<>();
                map.put("all_eps_watched", true);

                // Local variable, separate from the collectionRef field that holds the episodes
                // path.
                String collectionRef = "users/" + userId + "/episodes_watched";
                FirebaseFirestore.getInstance().collection(collectionRef)
                        .document(animeDocId).update(map);

                // Only the items loaded so far are flagged locally.
                refreshAllItemsWatchedStatus(true);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Skips showing while the activity is finishing, so no dialog window is opened for an
        // activity that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showRemoveAllEpisodesDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        final TextView header = dialog.findViewById(R.id.alert_header);
        final TextView alertMessage = dialog.findViewById(R.id.alert_message);
        final TextView confirmText = dialog.findViewById(R.id.confirm_text);
        final TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("حلقات الانمي");
        alertMessage.setText("هل تريد الغاء التأشير علي جميع الحلقات بتم مشاهدتها؟");

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Map<String, Object> map = new HashMap<>();
                // FieldValue.delete() removes the whole episodes_watched array field and leaves
                // the document's other fields as they are.
                map.put("episodes_watched", FieldValue.delete());

                String collectionRef = "users/" + userId + "/episodes_watched";
                FirebaseFirestore.getInstance().collection(collectionRef)
                        .document(animeDocId).update(map);
                // Clears the watched flag on every loaded item.
                refreshAllItemsWatchedStatus(false);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }


    private void showFillerDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the confirm text is looked up and wired, and it just dismisses the dialog.
        dialog.setContentView(R.layout.alert_dialog);

        final TextView header = dialog.findViewById(R.id.alert_header);
        final TextView alertMessage = dialog.findViewById(R.id.alert_message);
        final TextView confirmText = dialog.findViewById(R.id.confirm_text);

        header.setText("ما هو الفلر؟");
        alertMessage.setText("هي الحلقات الخارجة عن محتوى القصة الأصلي ولا علاقة لها بسير الأحداث؛ وإنما هي حلقات ضعيفة الجودة غالباً مقارنة بالحلقات المقتبسة من المحتوى الأصلي، وهي من صنع كتاب الأستديو المنتج للعمل وليس الكاتب الأصلي للمانجا.");
        confirmText.setText("اغلاق");


        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * First step of the load chain; every path ends by calling load0000000Doc, directly or from
     * the read's callback.
     */
    private void loadEpisodesWatched() {
        // Built before the null check, so it is used only when userId is non-empty.
        String docRef = "users/" + userId + "/episodes_watched/"+animeDocId;
        // Signed-out users skip the read and go straight to the episode list, with episodesWatched
        // left as it was.
        if (userId == null || userId.equals("")){
            load0000000Doc();
        }else {
            FirebaseFirestore.getInstance().document(docRef)
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        // Every branch calls load0000000Doc, so the list loads whether or not this
                        // read succeeds; only the watched flags and the jump target depend on it.
                        if (task.getResult() != null) {

                            // Unchecked cast; the value is null when the field is missing.
                            episodesWatched = (List<String>) task.getResult().get("episodes_watched");
                            // When the field is absent, lastEpisodeWatchedId keeps any value from
                            // an earlier load.
                            if (task.getResult().getString("last_episode_watched_id") != null) {
                                lastEpisodeWatchedId = task.getResult().getString("last_episode_watched_id");
                            }
                            load0000000Doc();
                        }else {
                            load0000000Doc();
                        }

                    }else {
                        load0000000Doc();
                    }
                }
            });
        }

    }

    private void initEpisodeMenu(int position, View view) {

        // Popup anchored on the clicked view; only the report item is handled, and it consumes the
        // click.
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.episode_popup_menu);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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

    private void showReportDialog(int position) {
        MaterialDialog mDialog = new MaterialDialog.Builder(this)
                .setTitle(getString(R.string.report_title_dialog))
                .setMessage(getString(R.string.report_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.dialog_send), R.drawable.icon_send, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Send uploads the report and confirms with a toast right away, without
                        // waiting for the write.
                        uploadErrorData(position);
                        Toast.makeText(EpisodesActivity2.this,
                                getString(R.string.dialog_report_done), Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel), R.drawable.icon_close, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).build();
        mDialog.show();
    }

    private void uploadErrorData(int position) {
        Map<String, Object> map = new HashMap<>();
        // Each report is a new auto-id document holding only the episode's path string, in the
        // collection named by FireStoreHelper.
        map.put("episode_ref", items.get(position).getDocRef());
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getEpisodesErrorCollection()).add(map);
    }

    private void load0000000Doc() {
        // 000000 = Summery Collection/Doc .....
        FirebaseFirestore.getInstance().collection("anime_list/"+animeDocId+"/episodes_summery")
                .document("summery").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    // getResult() is read only after success.
                    if (task.getResult().exists()) {
                        // Any exception while building items, such as a missing episodes array or
                        // a missing name or doc_id in an entry, clears the partial list and falls
                        // back to paged loading.
                        try {
                            addEpisodes(task);
                            // Descending order is produced by reversing the list as read; for
                            // example [e1, e2, e3] becomes [e3, e2, e1].
                            if (queryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)){
                                Collections.reverse(items);
                            }

                            // Runs after the reverse, so positionToJump matches the displayed
                            // order; if several items match, the last one wins.
                            for (EpisodeModel episodeModel : items){
                                if (episodeModel.getDoc_id().equals(lastEpisodeWatchedId)){
                                    positionToJump = items.indexOf(episodeModel);
                                }
                            }
                            showResults();
                        } catch (Exception e) {
                            items.clear();
                            loadEpisodes();
                        }
                    }else {
                        loadEpisodes();
                    }
                }else {
                    loadEpisodes();
                }

            }
        });

    }

    /**
     * Final step of both successful load paths.
     */
    private void showResults() {
        // Stops the pull-to-refresh spinner when this load came from a swipe.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // The jump button appears only for lists longer than 20 items; for example 21 shows it and
        // 20 does not.
        if (items.size() > 20) {
            jumpToPositionButton.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private void addEpisodes(@NonNull Task<DocumentSnapshot> task) {
        // Copies the summary's episodes array into a new list; a null field makes addAll throw,
        // and load0000000Doc catches that.
        List<Map<String, Object>> eps = new ArrayList<>();
        eps.addAll((Collection<? extends Map<String, Object>>) task.getResult().get("episodes"));

        idsArray = new ArrayList<>();
        for (Map<String, Object> map : eps) {
            EpisodeModel episodeModel = new EpisodeModel();
            // A cover extra, when given, replaces every episode's thumbnail.
            if (getIntent().getStringExtra("cover") != null) {
                episodeModel.setThumb_uri(getIntent().getStringExtra("cover"));
            }else {
                episodeModel.setThumb_uri(map.get("thumb_uri").toString());
            }
            episodeModel.setName(map.get("name").toString());
            episodeModel.setDoc_id(map.get("doc_id").toString());
            idsArray.add(map.get("doc_id").toString());
            // Here docRef uses the doc_id field stored in the summary, while the paged path uses
            // the document id.
            episodeModel.setDocRef(collectionRef + "/" + map.get("doc_id").toString());

            if (map.get("filler") != null) {
                episodeModel.setFiller((Boolean) map.get("filler"));
            }
            if (map.get("title_translated") != null) {
                // The summary stores only the ar title as a plain value, so it is wrapped back
                // into a map under ar, the shape create000000Doc reads from episode documents.
                HashMap<String, Object> newMap = new HashMap<>();
                newMap.put("ar", map.get("title_translated"));
                episodeModel.setTitle_translated(newMap);
            }

            // Linear scan for each episode; duplicate ids in episodesWatched just set the flag
            // again.
            if (episodesWatched != null) {
                for (String episodeId : episodesWatched) {
                    if (episodeId.equals(episodeModel.getDoc_id())) {
                        episodeModel.setWatched(true);
                    }
                }
            }
            episodeModel.setType(layoutType);
            items.add(episodeModel);
        }
    }



    private void loadEpisodes() {
        // First page of the episodes collection in the current order; results are appended to
        // items, which the callers leave empty beforehand.
        getQuery(false)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {

                                // An empty result shows the error layout instead of the list.
                                if (task.getResult().size() == 0) {
                                    showErrorLayout("لا يوجد بيانات!", R.drawable.icon_close);
                                } else {
                                 for (DocumentSnapshot documentSnapshot: task.getResult()){
                                     EpisodeModel episodeModel = documentSnapshot.toObject(EpisodeModel.class);

                                     if (episodeModel != null){
                                         episodeModel.setDoc_id(documentSnapshot.getId());
                                         episodeModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
                                         // The inner try makes a null id in episodesWatched skip
                                         // that entry instead of aborting the page.
                                         if (episodesWatched != null) {
                                             for (String episodeId : EpisodesActivity2.this.episodesWatched) {
                                                 try{
                                                     if (episodeId.equals(documentSnapshot.getId())) {
                                                            episodeModel.setWatched(true);
                                                         }
                                                 }catch (Exception e){

                                                 }

                                             }
                                         }
                                         episodeModel.setType(layoutType);
                                         items.add(episodeModel);

                                     }
                                 }
                                    // Decides whether more pages exist before the list is shown.
                                    updateLastVisible(task);
                                    showResults();

                                }
                            }
                        } else {
                            // A failed query shows the error layout, whose button calls
                            // reloadData.
                            StaticMethods.printError(task.getException().getMessage());
                            showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                        }
                    }
                });

        // Independent second read that is not ordered against the query above; when the summary
        // document is missing, it is built so later opens can use the single-read path.
        FirebaseFirestore.getInstance().collection("anime_list/"+animeDocId+"/episodes_summery")
                .document("summery").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (!task.getResult().exists()) {
                        create000000Doc();
                    }
                }

            }
        });


    }

    private void updateLastVisible(@NonNull Task<QuerySnapshot> task) {
        // A page shorter than the limit means nothing remains; if the limit were 30, 12 results
        // would set isLastItemReached and attach no scroll listener. A full page stores its last
        // document and attaches the listener.
        if ( task.getResult().size()  < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS) {//last page reached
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

    private void create000000Doc() {

        // Reads the whole episodes collection, not a page, to build the summary; an empty
        // collection writes nothing.
        FirebaseFirestore.getInstance().collection(collectionRef).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()){
                  if (task.getResult().size() > 0){
                        ArrayList<Map<String, Object>> arrayList = new ArrayList<>();

                      // Each entry copies doc_id, name and thumb_uri from the document's fields;
                      // filler is stored only when true, and title_translated only as its ar
                      // value.
                      for (int i = 0; i<task.getResult().size();i++){
                          Map<String,Object> map = new HashMap<>();
                          String episodeId = (String) task.getResult().getDocuments().get(i).getData().get("doc_id");
                          String episodeName = (String) task.getResult().getDocuments().get(i).getData().get("name");
                          String thumb_uri = (String) task.getResult().getDocuments().get(i).getData().get("thumb_uri");

                          if (task.getResult().getDocuments().get(i).getData().get("filler") != null){
                              // The argument autoboxes to Boolean, so only a stored boolean true
                              // matches.
                              if (task.getResult().getDocuments().get(i).getData().get("filler").equals(true)){
                                  map.put("filler",true);
                              }
                          }
                          if (task.getResult().getDocuments().get(i).getData().get("title_translated") != null){
                              //noinspection unchecked
                              Map<String,Object> m2 = (Map<String, Object>) task.getResult().getDocuments().get(i).getData().get("title_translated");
                              map.put("title_translated",m2.get("ar"));
                          }

                          map.put("doc_id",episodeId);
                          map.put("name",episodeName);
                          map.put("thumb_uri",thumb_uri);

                          arrayList.add(map);
                      }

                        Map<String,Object> m3 = new HashMap<>();
                        m3.put("episodes",arrayList);
                        // set replaces the whole summary document with the new episodes array.
                        FirebaseFirestore.getInstance().collection("anime_list/"+animeDocId+"/episodes_summery").document("summery").set(m3);

                    }
                }
            }
        });
    }

    private void activateScrolling() {

        // Attached only after a full first page; onScrollStateChanged just delegates to the
        // superclass.
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItemPosition, visibleItemCount, totalItemCount;
                // Reads positions from the manager that matches layoutType, which is the one
                // toggleLayout installed.
                if (layoutType == 0) {
                    firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                }else {
                    firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                }

                // Fires when the last item is on screen, for example first visible 10 plus 8
                // visible equals 18 total. isScrolling blocks a second request until this one
                // completes.
                if (isScrolling && (firstVisibleItemPosition + visibleItemCount == totalItemCount) && !isLastItemReached) {

                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;
                    // Continues after lastVisible in the same order as the first page.
                    getQuery(true)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        if (task.getResult() != null) {
                                            for (DocumentSnapshot documentSnapshot: task.getResult()){
                                                EpisodeModel episodeModel = documentSnapshot.toObject(EpisodeModel.class);
                                                if (episodeModel != null){
                                                    episodeModel.setDoc_id(documentSnapshot.getId());
                                                    episodeModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
                                                    if (episodesWatched != null) {
                                                        for (String episodeId : EpisodesActivity2.this.episodesWatched) {
                                                            if (episodeId.equals(documentSnapshot.getId())) {
                                                                episodeModel.setWatched(true);
                                                            }
                                                        }
                                                    }
                                                    episodeModel.setType(layoutType);
                                                    items.add(episodeModel);
                                                }

                                            }
                                        }
                                        loadMoreProgressBar.setVisibility(View.GONE);
                                        // Full refresh after appending; the list only grows here.
                                        adapter.notifyDataSetChanged();

                                        // Same end test as updateLastVisible: a short page ends
                                        // paging and a full one moves lastVisible to its last
                                        // document.
                                        if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS) {
                                            //last page reached
                                            isLastItemReached = true;
                                        } else {
                                            if (task.getResult().getDocuments().size() > 0) {
                                                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                            }
                                        }
                                        // Loading is re-armed on both success and failure, so a
                                        // failed page is retried by scrolling to the bottom again.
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
     * Called by pull-to-refresh, the error button and the sort toggle.
     */
    public void reloadData() {
        // Clears and notifies first, so the adapter shows no old rows while the chain reloads.
        items.clear();
        adapter.notifyDataSetChanged();

        recyclerView.setVisibility(View.GONE);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);

        // Detached here; a new listener is attached only if the next first page is full.
        if (onScrollListener != null) {
            recyclerView.removeOnScrollListener(onScrollListener);
            onScrollListener = null;
        }

        // Allows paging again under the new query.
        isLastItemReached = false;

        // Restarts the full chain, so the watched ids are read again too.
        loadEpisodesWatched();
    }

    /**
     * Every callback acts on clickedEpisodePosition, which onItemClick sets right before the
     * dialog is shown.
     */
    private EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener episodeDialogOnClickListener = new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
        @Override
        public void onCommentsClicked() {
            if (items.get(clickedEpisodePosition).isComments_closed()) {
                Toast.makeText(EpisodesActivity2.this, "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(EpisodesActivity2.this, CommentsActivity.class);
                i.putExtra("commentsColRef", items.get(clickedEpisodePosition).getDocRef() + "/comments");
                i.putExtra("animeId", animeDocId);
                i.putExtra("anime_name", animeName);
                i.putExtra("episode_name", items.get(clickedEpisodePosition).getName());
                i.putExtra("episode_id", items.get(clickedEpisodePosition).getDoc_id());
                startActivity(i);
            }
        }

        @Override
        public void onAnimePageClicked() {
            Intent intent = new Intent(EpisodesActivity2.this, AnimeDetailsActivity.class);
            // AnimeDetailsActivity receives a document path built from the anime id.
            intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(animeDocId));
            intent.putExtra("name", animeName);
            startActivity(intent);

        }

        @Override
        public void onWatchClicked() {
            Intent i = new Intent(EpisodesActivity2.this, ServersActivity.class);

            i.putExtra("anime_id", animeDocId);
            i.putExtra("anime_name", animeName);
            i.putExtra("episode_id", items.get(clickedEpisodePosition).getDoc_id());
            i.putExtra("episode_name", items.get(clickedEpisodePosition).getName());
            i.putExtra("bunny_server", items.get(clickedEpisodePosition).getBunny_video_id());
            i.putExtra("comments_closed", items.get(clickedEpisodePosition).isComments_closed());

            // all_ids is sent only when the summary path has filled idsArray.
            if ((idsArray != null) && (idsArray.size() > 0)) {
                i.putStringArrayListExtra("all_ids", idsArray);
            }
            startActivity(i);

            // Opening playback also marks the episode watched, but only when a user id exists and
            // the save-watched preference is on.
            if (userId != null) {

                if (SharedPrefHelper.getBooleanData(EpisodesActivity2.this, SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                    FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null,
                            items.get(clickedEpisodePosition).getDoc_id(), true);
                    items.get(clickedEpisodePosition).setWatched(true);
                    adapter.notifyItemChanged(clickedEpisodePosition);
                }

            }
        }

        @Override
        public void onWatchedMarkClicked(boolean isChecked) {
            // Applies the dialog's checkbox state locally and in Firestore, without the counter
            // that checkWatchStatus uses.
            items.get(clickedEpisodePosition).setWatched(isChecked);

            FireStoreHelper.updateEpisodesWatched(userId,animeDocId,null,
                    items.get(clickedEpisodePosition).getDoc_id(),isChecked);
            adapter.notifyItemChanged(clickedEpisodePosition);
        }
    };

    public void refreshAllItemsWatchedStatus(boolean status) {
        // Changes only local state; the dialogs that call this write Firestore themselves.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setWatched(status);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Used when the first page is empty or its query fails; it also stops the refresh spinner.
     */
    private void showErrorLayout(String message, int icon) {

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // A null message or a 0 icon keeps what the layout already shows.
        if (message != null) {
            errorText.setText(message);
        }

        if (icon != 0) {
            errorImage.setImageResource(icon);
        }

        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }


    public Query getQuery(boolean isScrollingQuery){
        Query query = null;
        // The scrolling variant adds startAfter(lastVisible) to the first-page query, so both
        // variants must use the same ordering.
        if (isScrollingQuery){
            switch (queryType) {
                case "episodes_listing_descending":
                    // Descending pages are ordered by the doc_id field; the ascending queries add
                    // no orderBy and use Firestore's default document-id order.
                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .orderBy("doc_id", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
            }
        }else {
            switch (queryType){
                case "episodes_listing_descending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .orderBy("doc_id",Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
            }
        }

        return query;
    }

    public void setQueryType(String queryType){
        // Only changes the field; the caller reloads to apply it.
        this.queryType = queryType;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.episodes_menu, menu);

        // The toggle icon follows the saved layout with the same mapping as toggleLayout: 1 shows
        // the type2 icon, anything else the type1 icon.
        MenuItem toggleItem = menu.findItem(R.id.toggle_layout);
        if (toggleItem != null){
            toggleItem.setIcon(SharedPrefHelper.getIntData(this,"layoutType") == 1 ?
                    R.drawable.recent_list_type2_icon:R.drawable.recent_list_type1_icon);
        }

        return true;
    }
}
