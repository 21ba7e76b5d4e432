/*
 * Shows the chapter list for one manga stored in Firestore, lets the signed-in user mark chapters
 * as read, and hands a chapter's page images to an external reader app. On create, the user's
 * read-chapter ids are fetched first, and then loadSummeryDoc tries one summary document that
 * holds every chapter. If that document is missing or malformed, loadChapters falls back to a
 * paged query, and later pages arrive through a scroll listener. items is what the adapter shows,
 * while originalItems keeps the last full list so the toolbar search can filter it and restore it.
 * Sort order, layout type and the user id come from shared preferences.
 */
package com.dravinor.witcher.activites.manga;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.R;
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
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChaptersActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Cursor for paged loading: the last document of the most recent full page, passed to
     * startAfter when the next page is requested.
     */
    private DocumentSnapshot lastVisible;
    private String collectionRef;
    /**
     * Set once a page comes back shorter than the page limit; it stops the scroll listener from
     * asking for more. loadSummeryDoc resets it on every reload.
     */
    private boolean isLastItemReached;
    /**
     * The list the adapter renders, so every change must be followed by a notify call. It holds
     * either the full list or the current search matches.
     */
    private final List<ChapterModel> items = new ArrayList<>();
    /**
     * Unfiltered baseline for searchChapters, copied from items in showResults and extended by
     * each loaded page. Both lists hold the same ChapterModel instances.
     */
    private final List<ChapterModel> originalItems = new ArrayList<>();
    private ChaptersAdapter adapter;
    /**
     * In-flight guard for load-more: it is false while a next-page request is pending, so repeated
     * scroll events don't start duplicate queries.
     */
    private boolean isScrolling = true;
    private String mangaDocId, mangaName;
    /**
     * queryType drives getQuery and the reversal of the summary list; currentQueryType drives the
     * toolbar toggle. Both start from the same preference and are changed together.
     */
    private String queryType,currentQueryType, userId;
    private boolean doneWatching, noWatching;
    private ProgressBar loadMoreProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String lastChapterWatchedId;
    private FloatingActionButton jumpToPositionButton;
    /**
     * Counts chapters marked as read by hand in this activity instance. Reaching exactly 5 offers
     * the mark-all dialog once.
     */
    private int chaptersWatchedCounter = 0;
    private GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    /**
     * Index of the last chapter the user read within items, used by the jump button. It stays 0
     * until loadSummeryDoc finds a match.
     */
    private int positionToJump;
    private RelativeLayout errorLayout;
    private TextView errorText;
    private ImageView errorImage;
    private Button errorBtn;
    private MaterialToolbar toolbar;
    /**
     * Layout choice from preferences: 1 selects the three-column grid, and any other value selects
     * the vertical list.
     */
    private int layoutType;
    private Menu menu;
    private Dialog loadingDialog;
    private  String mangaPoster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapters);
        recyclerView = findViewById(R.id.anime_episodes_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        jumpToPositionButton = findViewById(R.id.jump_to_position_button);
        layoutType = SharedPrefHelper.getIntData(this, "layoutType");
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        // The adapter is bound to items here, and the list is filled later by the asynchronous
        // loaders.
        recyclerView.setLayoutManager(layoutType == 1 ? gridLayoutManager : linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ChaptersAdapter(this, items);
        recyclerView.setAdapter(adapter);

        // The manga id, name and poster are read only when the id extra is present. The poster, if
        // given, replaces each chapter's own thumbnail.
        if (getIntent().getStringExtra("manga_doc_id") != null) {
            mangaDocId = (getIntent().getStringExtra("manga_doc_id"));
            mangaName = (getIntent().getStringExtra("manga_name"));
            mangaPoster = getIntent().getStringExtra("manga_poster");

        }
        // Base path of the chapter documents, used by getQuery and to build each chapter's docRef.
        collectionRef = "manga_list/" + mangaDocId + "/chapters";

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull-to-refresh reloads the chapters but reuses the cached chaptersWatched and
                // lastChapterWatchedId, because it doesn't fetch the user's read list again.
                loadSummeryDoc();
            }
        });

        initToolbar();
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        queryType = SharedPrefHelper.getListChoice(this,SharedPrefHelper.LISTING_CHOICE_KEY);
        currentQueryType = SharedPrefHelper.getListChoice(this,SharedPrefHelper.LISTING_CHOICE_KEY);


        // A tap opens the chapter. The separate watched control toggles the read flag through
        // checkWatchStatus.
        adapter.setOnItemClickListener(new ChaptersAdapter.onChapterClickListener() {
            @Override
            public void onChapterClick(int position) {

                // The loading dialog can't be cancelled, so every outcome of loadChapter must call
                // hideLoadingDialog.
                showLoadingDialog();
                loadChapter(position);


                // The chapter is recorded as read only when a user id exists and the
                // save-read-chapters preference is on. The local flag is set at once, without
                // waiting for the Firestore write.
                if (userId != null && SharedPrefHelper.getBooleanData(ChaptersActivity.this,SharedPrefHelper.SAVE_WATCHED_EPISODES)){
                    // update watched episode in database
                    FireStoreHelper.updateChaptersWatched(userId,mangaDocId,items.get(position).getDocId(),true);
                    items.get(position).setWatched(true);
                    adapter.notifyItemChanged(position);
                }




            }

            @Override
            public void onWatchedClick(int position) {

                checkWatchStatus(position);
            }
        });



        // Scrolls to the last-read chapter found by loadSummeryDoc. The button is only made
        // visible when more than 20 chapters are shown.
        jumpToPositionButton.setOnClickListener(view -> {
            Toast.makeText(ChaptersActivity.this, "الذهاب لاخر فصل تم مشاهدته", Toast.LENGTH_SHORT).show();
            recyclerView.smoothScrollToPosition(positionToJump);
        });

        // Starts the load chain: read chapters first, then loadSummeryDoc, so that chapters can be
        // flagged as read while they are built.
        loadChaptersWatched();
    }

    /**
     * Fetches the chapter's page list from its summary_pages/summery document and collects each
     * entry's image_url in order. If the external reader app is installed, it is launched with an
     * explicit intent carrying the images, the manga name and the chapter name. A missing
     * document, an empty page list or a failed read ends with the loading dialog hidden and an
     * error toast.
     */
    private void loadChapter(int position) {

        ArrayList<String> images = new ArrayList<>();

        FirebaseFirestore.getInstance().collection("manga_list")
                .document(mangaDocId).collection("chapters")
                .document(items.get(position).getDocId()).collection("summary_pages")
                .document("summery").get().addOnSuccessListener(documentSnapshot -> {

            if (documentSnapshot.exists() && documentSnapshot.contains("pages")) {

                // Each page entry is a map, and only its image_url value is used. An entry without
                // that key adds null to the list.
                List<Map<String, Object>> pages = (List<Map<String, Object>>) documentSnapshot.get("pages");

                if (pages != null && !pages.isEmpty()) {

                    for (Map<String, Object> map : pages) {
                        images.add((String) map.get("image_url"));
                    }

                    // An installed package doesn't guarantee that the named reader activity
                    // exists, so the launch is tried and any failure leads to the update dialog
                    // instead.
                    if (isAwPlayerInstalled()) {

                        Intent intent = new Intent();
                        intent.setClassName("com.awystudio.awplayer", "com.awystudio.awplayer.activities.manga.MangaReaderActivity");
                        intent.putStringArrayListExtra("images", images);
                        intent.putExtra("manga_name",mangaName);
                        intent.putExtra("chapter_name",items.get(position).getName());
                        try{
                            startActivity(intent);

                            // Records this manga as recently read by merging a server timestamp
                            // into the user's last-read document. Merging keeps any other fields
                            // in that document.
                            Map<String,Object> map = new HashMap<>();
                            map.put("date", FieldValue.serverTimestamp());

                            FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedMangaColRef(userId)).document(mangaDocId).set(map, SetOptions.merge());

                        }catch (Exception e){

                            // show dialog to update awplayer
                            showDownloadAWPlayerDialog2();

                        }

                    } else {

                        // show dialog to download awplayer from playStore
                        showDownloadAWPlayerDialog();
                    }


                    // Reached after the launch, the update dialog or the install dialog, so the
                    // loading dialog is closed in every branch that found pages.
                    hideLoadingDialog();

                } else {
                    hideLoadingDialog();
                    Toast.makeText(this, "حصل خطأ ما", Toast.LENGTH_SHORT).show();
                }

            }else {
                hideLoadingDialog();
                Toast.makeText(this, "حصل خطأ ما", Toast.LENGTH_SHORT).show();
            }

        }).addOnFailureListener(e -> {
            hideLoadingDialog();
            Toast.makeText(this, "حصل خطأ ما", Toast.LENGTH_SHORT).show();
        });

    }

    /**
     * Offers the external reader app for install: confirm opens its Play Store listing, and cancel
     * opens a website in the browser. Nothing is shown once the activity is finishing.
     */
    private void showDownloadAWPlayerDialog() {
        if (!isFinishing()){

            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog4(this,
                    "تنبيه",
                    "لمشاهدة او تحميل الفصل، يجب تثبيت تطبيق المشاهدة والتحميل الرسمي:\n\n«AW Player»\n\nيرجى تثبيته من متجر Google Play للمتابعة.",
                    "تحميل من جوجل بلاي",
                    "تحميل من الموقع الرسمي",true,true).show();

            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {

                    openPlayStore("com.awystudio.awplayer");
                }

                @Override
                public void onCancelClicked() {

                    StaticMethods.openBrowser(ChaptersActivity.this,"https://www.mangaviewer.example/");

                }
            });
        }
    }

    /**
     * Same dialog flow as the install prompt, but worded as an update. It is used when the app is
     * present but its reader screen couldn't be started.
     */
    private void showDownloadAWPlayerDialog2() {

        if (!isFinishing()){

            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog4(this,
                    "تنبيه",
                    "لمشاهدة او تحميل الفصل، يجب تحديث تطبيق المشاهدة والتحميل الرسمي:\n\n«AW Player»\n\nيرجى تحديثه من متجر Google Play للمتابعة.",
                    "تحديث من جوجل بلاي",
                    "تحديث من الموقع الرسمي",true,true).show();

            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {

                    openPlayStore("com.awystudio.awplayer");
                }

                @Override
                public void onCancelClicked() {

                    StaticMethods.openBrowser(ChaptersActivity.this,"https://www.mangaviewer.example/");

                }
            });
        }
    }

    /**
     * Nothing is shown for a finishing or destroyed activity, and no second dialog is stacked on
     * one that is already showing.
     */
    private void showLoadingDialog() {


        if (isFinishing() || isDestroyed()) return;

        if (loadingDialog != null && loadingDialog.isShowing()) return;

        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Exceptions from dismiss are swallowed, and the field is always cleared, so the next
     * showLoadingDialog builds a fresh dialog.
     */
    private void hideLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {

        } finally {
            loadingDialog = null;
        }
    }

    /**
     * Doc ids of chapters the user has read for this manga. It stays null until loaded, or if the
     * user document has no such field, and then no chapter is flagged.
     */
    private List<String> chaptersWatched;

    /**
     * Reads users/{userId}/chapters_watched/{mangaDocId} to get the read-chapter ids and the
     * last-read chapter id. Every path, including a failed read or no user id, ends in exactly one
     * call to loadSummeryDoc, so the list always loads.
     */
    private void loadChaptersWatched() {

        String docRef = "users/" + userId + "/chapters_watched/" + mangaDocId;

        if (userId != null && !userId.equals("")) {

            FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {

                        if (task.getResult() != null) {
                            chaptersWatched = (List<String>) task.getResult().get("chapters_watched");
                            // lastChapterWatchedId is overwritten only by a non-null value, so a
                            // missing field keeps any earlier id.
                            if (task.getResult().getString("last_chapter_watched_id") != null) {
                                lastChapterWatchedId = task.getResult().getString("last_chapter_watched_id");
                            }
                            loadSummeryDoc();
                        } else {
                            loadSummeryDoc();
                        }

                    } else {
                        loadSummeryDoc();
                    }
                }
            });


        } else {
            loadSummeryDoc();
        }
    }

    /**
     * Toggles a chapter's read flag locally and in Firestore. Users who aren't logged in according
     * to preferences only get a toast.
     */
    private void checkWatchStatus(int position) {

        if (!SharedPrefHelper.getBooleanData(this, SharedPrefHelper.logged_in)) {
            Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!items.get(position).isWatched()) {
            // Only marking as read counts toward the prompt, and the counter is never reset. For
            // example, the fifth chapter marked shows the dialog, and the sixth doesn't.
            chaptersWatchedCounter++;
            if (chaptersWatchedCounter == 5) {
                showAddChaptersToWatchedDialog();
            }
            items.get(position).setWatched(true);
            FireStoreHelper.updateChaptersWatched(userId, mangaDocId, items.get(position).getDocId(), true);
        } else {
            items.get(position).setWatched(false);
            FireStoreHelper.updateChaptersWatched(userId, mangaDocId, items.get(position).getDocId(), false);
        }

        adapter.notifyItemChanged(position);
    }

    /**
     * Asks whether to mark every chapter as read. Confirming merges all_chapters_watched true into
     * the user's document for this manga and flags every item shown. Cancelling only closes the
     * dialog.
     */
    private void showAddChaptersToWatchedDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("التأشير علي الكل");
        alertMessage.setText("هل تريد التأشير علي جميع الفصول بتم مشاهدتها؟");

        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                HashMap<String, Object> map = new HashMap<>();
                map.put("all_chapters_watched", true);
                // This local variable shadows the field of the same name and points to the user's
                // read-chapters collection, not to the manga's chapters.
                String collectionRef = "users/" + userId + "/chapters_watched";
                FirebaseFirestore.getInstance().collection(collectionRef)
                        .document(mangaDocId).set(map, SetOptions.merge());

                refreshAllItemsWatchedStatus(true);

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

    /**
     * Sets the flag on the items currently shown and redraws the list. While a search filter is
     * active, only the matching chapters change. Because both lists share the same instances,
     * originalItems sees those changes too.
     */
    public void refreshAllItemsWatchedStatus(boolean watched) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setWatched(watched);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the list, shows the progress bar, and tries the single chapters_summery/summery
     * document, which lists every chapter at once. That path needs no paging, so no scroll
     * listener is added. A missing document, a failed read, or any exception while parsing falls
     * back to the paged loadChapters.
     */
    private void loadSummeryDoc() {

        items.clear();
        adapter.notifyDataSetChanged();
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        isLastItemReached = false;

        FirebaseFirestore.getInstance().collection("manga_list/" + mangaDocId + "/chapters_summery")
                .document("summery").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        if (task.isSuccessful()) {


                            if (task.getResult().exists()) {

                                try {

                                    addChapter(task);

                                    // The summary list is taken to be in ascending order, so the
                                    // descending choice is met by reversing it in place.
                                    if (queryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING))
                                        Collections.reverse(items);
                                    // Finds the index of the last-read chapter. If no chapter
                                    // matches, positionToJump keeps its previous value.
                                    for (ChapterModel chapterModel : items) {
                                        if (chapterModel.getDocId().equals(lastChapterWatchedId)) {
                                            positionToJump = items.indexOf(chapterModel);
                                        }
                                    }
                                    showResults();

                                } catch (Exception e) {
                                    // addChapter may have added some chapters before it threw, and
                                    // loadChapters clears items first, so no partial list is left
                                    // behind.
                                    loadChapters();
                                }

                            } else {

                                loadChapters();
                            }


                        } else {

                            loadChapters();
                        }
                    }
                });


    }


    /**
     * Turns each map in the summary's chapters array into a ChapterModel and appends it to items.
     * A missing chapters array, or a missing name, doc_id or (when no poster was passed)
     * thumb_uri, throws a NullPointerException, which loadSummeryDoc catches.
     */
    private void addChapter(Task<DocumentSnapshot> task) {


        List<Map<String, Object>> eps = new ArrayList<>();
        eps.addAll((List<Map<String, Object>>) task.getResult().get("chapters"));

        for (Map<String, Object> map : eps) {


            ChapterModel chapterModel = new ChapterModel();
            if (mangaPoster != null) {
                chapterModel.setThumb_url(mangaPoster);
            }else {
                chapterModel.setThumb_url(map.get("thumb_uri").toString());
            }
            chapterModel.setName(map.get("name").toString());
            chapterModel.setDocId(map.get("doc_id").toString());

            // The chapter's document path is built from collectionRef plus the entry's doc_id, the
            // same form loadChapters builds from snapshot ids.
            chapterModel.setDocRef(collectionRef + "/" + map.get("doc_id").toString());

            // Linear scan of the read ids for each chapter, so the cost grows with chapters times
            // read ids.
            if (chaptersWatched != null) {
                for (String docId : chaptersWatched) {
                    if (docId.equals(chapterModel.getDocId())) {
                        chapterModel.setWatched(true);
                    }
                }
            }
            items.add(chapterModel);

        }

    }

    /**
     * Sets the manga name as the title, makes back navigation finish the activity, and handles the
     * menu actions: sort toggle, mark all read and mark all unread.
     */
    private void initToolbar() {

        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(mangaName);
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

                if (item.getItemId() == R.id.list_action) {

                    // Flips the order: descending becomes ascending, and any other value,
                    // including an unset preference, becomes descending. The choice is saved and
                    // the list is reloaded from scratch.
                    if (currentQueryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)) {
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_ASCENDING;
                        SharedPrefHelper.saveStringData(ChaptersActivity.this,SharedPrefHelper.LISTING_CHOICE_KEY,SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                    } else {
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_DESCENDING;
                        SharedPrefHelper.saveStringData(ChaptersActivity.this,SharedPrefHelper.LISTING_CHOICE_KEY,SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                    }
                    loadSummeryDoc();
                }
                if (item.getItemId() == R.id.all_chapters_watched_action) {
                    // The bulk actions need a user id. A null id only shows a toast, and an empty
                    // id is not rejected here.
                    if (userId == null) {
                        Toast.makeText(ChaptersActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showAddChaptersToWatchedDialog();

                } else if (item.getItemId() == R.id.all_chapters_not_watched_action) {
                    if (userId == null) {
                        Toast.makeText(ChaptersActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showRemoveAllChaptersDialog();
                }

                return false;
            }
        });


    }

    /**
     * Asks whether to clear every read mark. Confirming deletes the chapters_watched field from
     * the user's document for this manga and clears the flag on the items shown. The
     * all_chapters_watched and last_chapter_watched_id fields are left as they are.
     */
    private void showRemoveAllChaptersDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("تنبيه");
        alertMessage.setText("هل تريد الغاء التأشير علي جميع الفصول بتم مشاهدتها؟");

        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                HashMap<String, Object> map = new HashMap<>();
                map.put("chapters_watched", FieldValue.delete());
                String collectionRef = "users/" + userId + "/chapters_watched";
                // update, unlike set with merge, applies only to an existing document. No listener
                // is attached, so the local list is cleared whatever the outcome.
                FirebaseFirestore.getInstance().collection(collectionRef)
                        .document(mangaDocId).update(map);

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


    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }


    /**
     * Paged fallback: requests the first page for the current order and builds each ChapterModel
     * from the snapshot. The id and docRef come from the document, and the thumbnail is always the
     * passed poster, which may be null. An empty result shows a no-data message, and a failed
     * query shows the loading-error layout.
     */
    private void loadChapters() {

        items.clear();

         getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {

                            if (task.getResult() != null) {
                                if (task.getResult().size() == 0){
                                    showErrorLayout("لا يوجد بيانات!",R.drawable.icon_close);
                                    return;
                                }
                                for (DocumentSnapshot snapshot : task.getResult()) {

                                    ChapterModel chapterModel = snapshot.toObject(ChapterModel.class);
                                    if (chapterModel != null) {
                                        chapterModel.setDocId(snapshot.getId());

                                        chapterModel.setDocRef("manga_list/" + mangaDocId + "/chapters/" +
                                                snapshot.getId());
                                        chapterModel.setThumb_url(mangaPoster);

                                        if (chaptersWatched != null) {
                                            for (String docId : chaptersWatched) {
                                                if (docId.equals(chapterModel.getDocId())) {
                                                    chapterModel.setWatched(true);
                                                }
                                            }
                                        }
                                        items.add(chapterModel);
                                    }

                                }
                                // Decides whether more pages may exist before the list is shown,
                                // and attaches the scroll listener only when they might.
                                updateLastVisible(task);
                                showResults();

                            }


                        } else {
                            StaticMethods.printError(task.getException().getMessage());
                            showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                        }
                    }
                });

    }


    /**
     * Adds a scroll listener that requests the next page with getQuery(true) when the last item
     * comes into view. Results are appended to both items and originalItems, and the paging state
     * is updated the same way as in updateLastVisible.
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
                if (layoutType == 0) {
                    firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                } else {
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                }

                // Fires when the last item is on screen. For example, with the first visible item
                // at 14, 6 children and 20 total, 14 + 6 == 20, so the next page is requested.
                // isScrolling acts as an in-flight guard and is set back to true once the response
                // arrives, whether it succeeded or failed.
                if (isScrolling && (firstVisibleItem + visibleItemCount == totalItemCount) && !isLastItemReached) {

                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;

                    getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                    if (task.isSuccessful()) {

                                        if (task.getResult() != null) {
                                            for (DocumentSnapshot snapshot : task.getResult()) {

                                                ChapterModel chapterModel = snapshot.toObject(ChapterModel.class);
                                                if (chapterModel != null) {

                                                    chapterModel.setDocId(snapshot.getId());
                                                    chapterModel.setDocRef("manga_list/" + mangaDocId + "/chapters/" +
                                                            snapshot.getId());
                                                    chapterModel.setThumb_url(mangaPoster);

                                                    if (chaptersWatched != null) {
                                                        for (String docId : chaptersWatched) {
                                                            if (docId.equals(chapterModel.getDocId())) {
                                                                chapterModel.setWatched(true);
                                                            }
                                                        }
                                                    }
                                                    items.add(chapterModel);
                                                    originalItems.add(chapterModel);
                                                }

                                            }

                                        }

                                        loadMoreProgressBar.setVisibility(View.GONE);
                                        adapter.notifyDataSetChanged();

                                        // A short page means the collection is exhausted. A full
                                        // page moves the cursor to its last document for the next
                                        // request.
                                        if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS) {
                                            isLastItemReached = true;
                                        } else {
                                            if (task.getResult().getDocuments().size() > 0)
                                                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                        }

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
     * Ends any pull-to-refresh spinner and shows the list. It also snapshots items into
     * originalItems, so a later search filters the full list just loaded.
     */
    private void showResults() {

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }



        // Once shown, the jump button is never hidden again by this method.
        if (items.size() > 20) {
            jumpToPositionButton.setVisibility(View.VISIBLE);
        }

        originalItems.clear();
        originalItems.addAll(items);

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();




    }

    /**
     * A page shorter than the limit means there is nothing more to fetch. For example, if the
     * limit were 30, 30 results would keep paging open and 12 would close it. A full page stores
     * its last document as the cursor and attaches the scroll listener.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {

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
     * Replaces the list with the error layout. A null message or a zero icon keeps whatever text
     * or image the layout already shows.
     */
    private void showErrorLayout(String s, int icon) {

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (s != null) {
            errorText.setText(s);
        }

        if (icon != 0) {
            errorImage.setImageResource(icon);
        }

        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

    }

    /**
     * Inflates the chapter menu and wires its search view. Each submit or keystroke filters the
     * list, and collapsing the search runs an empty query, which restores the full list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {

        menu = m;
        getMenuInflater().inflate(R.menu.chapters_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.search_chapter_action);
        if (menuItem != null) {
            SearchView searchView = (SearchView) menuItem.getActionView();
            searchView.setQueryHint("ابحث عن فصل...");

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchChapters(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    searchChapters(newText);
                    return true;
                }
            });

            menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    searchChapters("");

                    return true;
                }
            });
        }

        return true;
    }


    /**
     * Builds the Firestore query for the first page or, when loadMore is true, for the page after
     * lastVisible. Ascending uses no orderBy, so results follow Firestore's default order by
     * document id. Descending orders by the doc_id field. If queryType matches neither case label,
     * the method returns null.
     */
    public Query getQuery(boolean loadMore) {

        Query query = null;

        if (loadMore) {

            switch (queryType) {
                case "episodes_listing_ascending":

                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "episodes_listing_descending":

                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .orderBy("doc_id", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);

                    break;
            }


        } else {

            switch (queryType) {
                case "episodes_listing_ascending":

                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
                case "episodes_listing_descending":

                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .orderBy("doc_id", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
            }


        }

        return query;
    }

    /**
     * Filters originalItems into items, ignoring case and surrounding spaces. A chapter matches
     * when its doc id equals the query or starts with the query plus a dot, or when its name
     * contains the query. For example, "12" matches ids "12" and "12.5" but not "120". A blank
     * query restores the full list.
     */
    private void searchChapters(String searchQuery) {


        items.clear();

        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            String query = searchQuery.trim().toLowerCase();

            for (ChapterModel chapter : originalItems) {

                boolean matches = false;


                if (chapter.getDocId() != null) {
                    String docId = chapter.getDocId().trim().toLowerCase();


                    if (docId.equals(query) || docId.startsWith(query + ".")) {
                        matches = true;
                    }
                }

                if (!matches && chapter.getName() != null) {
                    String chapterName = chapter.getName().trim().toLowerCase();


                    if (chapterName.contains(query)) {
                        matches = true;
                    }

                }

                if (matches) {
                    items.add(chapter);
                }
            }

        } else {

            items.addAll(originalItems);
        }

        adapter.notifyDataSetChanged();


        // No match shows the error layout in place of the list. Any match hides the error layout
        // again, so typing past a no-result query brings the list back.
        if (items.isEmpty()) {

            showErrorLayout("لا يوحد فصول", R.drawable.error_icon);
            recyclerView.setVisibility(View.GONE);


        } else {

            errorLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * getPackageInfo throws NameNotFoundException when the package isn't visible to this app,
     * which is read here as not installed.
     */
    private boolean isAwPlayerInstalled() {
        try {
            getPackageManager().getPackageInfo("com.awystudio.awplayer", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries the market scheme, which a store app handles, and falls back to the Play Store web
     * page when no activity can handle that scheme.
     */
    public void openPlayStore(String appPackageName) {
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

}
