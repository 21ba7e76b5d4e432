/*
 * Shows one anime's episodes in a list, marks the ones the current user has watched, and handles
 * per-episode actions. onCreateView wires the views and the shared adapter, reads the arguments
 * and preferences, then starts a chain: loadEpisodesWatched fetches the user's watched IDs, then
 * load0000000Doc tries to build the whole list from a single summary document. If that document is
 * missing, fails or cannot be parsed, loadEpisodes fetches the first page of the episode
 * collection through getQuery and, when the summary is absent, create000000Doc writes one. Paging
 * via activateScrolling shares lastVisible, isScrolling and isLastItemReached, and reloadData
 * resets that state before running the chain again.
 */
package com.example.animewitcher.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.EpisodesActivity;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.adapters.EpisodesAdapter;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.models.EpisodeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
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

public class EpisodesListFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter by reference, so every mutation here must be followed
     * by a notify call on the adapter for the rows to update.
     */
    private final List<EpisodeModel> items = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private EpisodesAdapter adapter;
    private ProgressBar progressBar;
    private ProgressBar loadMoreProgressBar;
    /**
     * Gate for load-more requests: it starts true, is cleared while a page request runs, and is
     * set back when that request completes either way.
     */
    private boolean isScrolling = true;
    /**
     * Set once a page returns fewer than FireStoreHelper.EPISODES_NUMBER_OF_ITEMS documents;
     * reloadData clears it.
     */
    private boolean isLastItemReached;
    /**
     * Path of the episodes collection, taken from the arguments; each episode's docRef is this
     * path plus "/" plus the episode ID.
     */
    private String collectionRef;
    private String animeDocId;
    private String animeName;
    /**
     * Listing order from preferences; getQuery recognises only the ascending and descending
     * listing strings.
     */
    private String queryType;
    /**
     * Last document of the most recent full page, used as the startAfter cursor by getQuery(true).
     */
    private DocumentSnapshot lastVisible;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    /**
     * Counts episodes marked watched with the row button during this fragment's life; the host
     * dialog fires only when it reaches exactly 5.
     */
    private int episodesWatchedCounter = 0;
    private String userId;
    /**
     * Episode IDs stored in the user's episodes_watched document; stays null when there is no user
     * ID, the read fails or the field is absent.
     */
    private List<String> episodesWatched;
    /**
     * Episode IDs in summary order, filled only on the summary path and passed to ServersActivity
     * as all_ids.
     */
    private ArrayList<String> idsArray;
    /**
     * Kept so reloadData can remove it; without removal each reload would add another listener
     * that pages with the old state.
     */
    private RecyclerView.OnScrollListener onScrollListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episodes_list, container, false);

        recyclerView = view.findViewById(R.id.anime_episodes_recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        loadMoreProgressBar = view.findViewById(R.id.load_more_progressBar);

        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reruns the whole load chain from the watched-IDs fetch.
                reloadData();
            }
        });

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter receives the same list instance that the loaders append to.
        adapter = new EpisodesAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);


        // The three identifiers are read only when collection_ref is present; otherwise they stay
        // null.
        if (getArguments() != null && getArguments().getString("collection_ref") != null) {
            collectionRef = getArguments().getString("collection_ref");
            animeDocId = getArguments().getString("anime_doc_id");
            animeName = getArguments().getString("anime_name");
        }


        // May be null or empty when no user is stored; loadEpisodesWatched then skips the user
        // lookup.
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        queryType = SharedPrefHelper.getListChoice(getContext(), SharedPrefHelper.LISTING_CHOICE_KEY);
        adapter.setOnItemClickListener(new EpisodesAdapter.onItemClickListener() {

            @Override
            public void onItemClick(int position) {
                if (getActivity() != null) {
                    // The dialog gets the tapped episode's current fields; each callback below
                    // reads items.get(position) again at click time.
                    EpisodeDetailsDialog.show((AppCompatActivity) getActivity(), animeDocId, "", items.get(position).getDoc_id(), items.get(position).getThumb_uri(), items.get(position).getName(), items.get(position).isWatched(), false, items.get(position).getNote()).setOnClickListener(new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
                        @Override
                        public void onCommentsClicked() {
                            // Closed comments only produce a toast; otherwise CommentsActivity
                            // opens.
                            if (items.get(position).isComments_closed())
                                Toast.makeText(getContext(), "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                            else {
                                Intent i = new Intent(getContext(), CommentsActivity.class);
                                // The comments path is derived from the episode's docRef, so a
                                // docRef of X/e1 gives X/e1/comments.
                                i.putExtra("commentsColRef", items.get(position).getDocRef() + "/comments");
                                i.putExtra("animeId", animeDocId);
                                i.putExtra("anime_name", animeName);
                                i.putExtra("episode_name", items.get(position).getName());
                                i.putExtra("episode_id", items.get(position).getDoc_id());
                                startActivity(i);
                            }
                        }

                        @Override
                        public void onAnimePageClicked() {
                            Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                            intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(animeDocId));
                            intent.putExtra("name", animeName);
                            startActivity(intent);
                        }

                        @Override
                        public void onWatchClicked() {
                            Intent i = new Intent(getContext(), ServersActivity.class);
                            i.putExtra("anime_id", animeDocId);
                            i.putExtra("anime_name", animeName);
                            i.putExtra("episode_id", items.get(position).getDoc_id());
                            i.putExtra("episode_name", items.get(position).getName());
                            i.putExtra("bunny_server", items.get(position).getBunny_video_id());
                            i.putExtra("comments_closed", items.get(position).isComments_closed());
                            // all_ids is attached only when the summary path filled idsArray with
                            // at least one ID.
                            if (idsArray != null && idsArray.size() > 0) {
                                i.putStringArrayListExtra("all_ids",idsArray);
                            }
                            startActivity(i);
                            // Auto-marking needs both a user ID and the SAVE_WATCHED_EPISODES
                            // preference; the local model and row change as soon as the write is
                            // issued, without waiting for it to finish.
                            if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                                FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), true);
                                items.get(position).setWatched(true);
                                adapter.notifyItemChanged(position);
                            }
                        }

                        @Override
                        public void onWatchedMarkClicked(boolean watched) {
                            // Local state, the Firestore write and the row refresh all follow the
                            // flag the dialog reports.
                            items.get(position).setWatched(watched);
                            FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), watched);
                            adapter.notifyItemChanged(position);
                        }
                    });
                }
            }

            @Override
            public void onItemMenuClick(int position, View view) {
                initEpisodeMenu(position, view);
            }

            @Override
            public void onWatchedClick(int position) {
                // Row button toggle; login and counter rules are applied in checkWatchStatus.
                checkWatchStatus(position);
            }

            @Override
            public void onCommentsClicked(int position) {

                if (items.get(position).isComments_closed())
                    Toast.makeText(getContext(), "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                else {
                    Intent i = new Intent(getContext(), CommentsActivity.class);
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
                showFillerDialog();
            }
        });

        // Starts the load chain; the progress bar stays visible until showResults or
        // showErrorLayout runs.
        loadEpisodesWatched();

        return view;
    }

    /**
     * Requires the logged_in preference and then flips the watched flag, writing the new value
     * with updateEpisodesWatched. Only unwatched-to-watched flips count, so the fifth such flip
     * casts the host to EpisodesActivity and shows its dialog, while the sixth and later do not.
     * The cast means this branch needs an EpisodesActivity host.
     */
    private void checkWatchStatus(int position) {
        //check if the watched button in watched status or not & switch between each other
        if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
            Toast.makeText(getContext(), "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
            return;
        } else if (!items.get(position).isWatched()) {
            episodesWatchedCounter++;
            if (episodesWatchedCounter == 5) {
                ((EpisodesActivity) getActivity()).showAddEpisodesToWatchedDialog();
            }
            items.get(position).setWatched(true);
            FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), true);
        } else {
            items.get(position).setWatched(false);
            FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), false);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Builds a titleless dialog from alert_dialog with a fixed explanation of filler episodes.
     */
    private void showFillerDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);

        header.setText("ما هو الفلر؟");
        alertMessage.setText("هي الحلقات الخارجة عن محتوى القصة الأصلي ولا علاقة لها بسير الأحداث؛ وإنما هي حلقات ضعيفة الجودة غالباً مقارنة بالحلقات المقتبسة من المحتوى الأصلي، وهي من صنع كتاب الأستديو المنتج للعمل وليس الكاتب الأصلي للمانجا.");
        confirmText.setText("اغلاق");

        // Not cancelable, so the confirm text is the only way to close it.
        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Skips showing when the activity is gone or finishing, since the dialog needs a live
        // window.
        if (getActivity() != null && !getActivity().isFinishing())
            dialog.show();
    }

    /**
     * Reads users/{userId}/episodes_watched/{animeDocId}. A failed read or a missing user ID still
     * continues to load0000000Doc, just without watched marks.
     */
    private void loadEpisodesWatched() {
        String docRef = "users/" + userId + "/episodes_watched/" + animeDocId;
        if (userId != null && !userId.equals(""))
            FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            // The field is null when absent, which addEpisodes and loadEpisodes
                            // treat as nothing watched.
                            episodesWatched = (List<String>) task.getResult().get("episodes_watched");
                            load0000000Doc();
                        }
                    } else {
                        load0000000Doc();
                    }
                }
            });
        else
            load0000000Doc();
    }

    /**
     * Popup for one episode row; report_episode_item is its only handled entry and returns true to
     * consume the click.
     */
    private void initEpisodeMenu(final int position, View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.inflate(R.menu.episode_popup_menu);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.report_episode_item) {
                    showReportDialog(position);
                    return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Confirmation dialog built on the host activity, so getContext() must be an Activity here.
     */
    private void showReportDialog(final int position) {

        MaterialDialog mDialog = new MaterialDialog.Builder(((Activity) getContext()))
                .setTitle(getString(R.string.report_title_dialog))
                .setMessage(getString(R.string.report_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.dialog_send), R.drawable.icon_send, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        uploadErrorData(position);
                        // The toast appears right after the write is issued, not after it
                        // succeeds.
                        Toast.makeText(getContext(), getString(R.string.dialog_report_done), Toast.LENGTH_SHORT).show();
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
        mDialog.show();

    }

    /**
     * Adds one auto-ID document holding the episode's docRef to the error collection named by
     * FireStoreHelper; the result is not observed.
     */
    private void uploadErrorData(int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("episode_ref", items.get(position).getDocRef());
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getEpisodesErrorCollection()).add(map);
    }

    /**
     * Reads anime_list/{animeDocId}/episodes_summery/summery. When it exists, the whole list is
     * built from it in one pass and no paging listener is attached. A missing document, a failed
     * read or any exception during parsing falls back to paged loading.
     */
    private void load0000000Doc() {

        FirebaseFirestore.getInstance().collection("anime_list/" + animeDocId + "/episodes_summery").document("summery").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        try {
                            addEpisodes(task);
                            // The summary order is used as stored and reversed only for the
                            // descending choice; a null queryType throws here and lands in the
                            // catch branch.
                            if (queryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)) {
                                Collections.reverse(items);
                            }
                            showResults();
                        } catch (Exception e) {
                            // addEpisodes may have added some items before throwing, so they are
                            // cleared before loadEpisodes appends to the same list.
                            items.clear();
                            loadEpisodes();
                        }
                    } else {
                        loadEpisodes();
                    }
                } else {
                    loadEpisodes();
                }
            }
        });
    }

    /**
     * Hides the spinner, reveals the list and redraws all rows; used by both load paths.
     */
    private void showResults() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each entry of the episodes array must carry thumb_uri, name and doc_id, because a missing
     * key makes toString throw; the caller then clears items and falls back. idsArray is replaced
     * on every call. A watched match is a linear scan of episodesWatched for each episode, so n
     * episodes and m watched IDs cost n times m comparisons.
     */
    private void addEpisodes(Task<DocumentSnapshot> task) {
        List<Map<String, Object>> eps = new ArrayList<>();
        eps.addAll((Collection<? extends Map<String, Object>>) task.getResult().get("episodes"));
        idsArray = new ArrayList<>();

        for (Map<String, Object> m : eps) {
            EpisodeModel episodeModel = new EpisodeModel();
            episodeModel.setThumb_uri(m.get("thumb_uri").toString());
            episodeModel.setName(m.get("name").toString());
            episodeModel.setDoc_id(m.get("doc_id").toString());
            idsArray.add(m.get("doc_id").toString());
            episodeModel.setDocRef(collectionRef + "/" + m.get("doc_id").toString());
            if (m.get("filler") != null) {
                // filler is optional; when present it must be a Boolean or the cast throws.
                episodeModel.setFiller((Boolean) m.get("filler"));
            }
            if (episodesWatched != null)
                for (String episode_id : episodesWatched) {
                    if (episode_id.equals(episodeModel.getDoc_id())) {
                        episodeModel.setWatched(true);
                    }
                }
            items.add(episodeModel);
        }
    }

    /**
     * First-page loader: it sets doc_id and docRef from the document ID, marks watched entries,
     * then updates the paging cursor before showing results.
     */
    private void loadEpisodes() {

        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // An empty page shows the no-data layout only when the view exists; with
                        // no view the else branch runs over zero documents, marks the last page
                        // and calls showResults.
                        if (task.getResult().size() == 0 && getView() != null)
                            showErrorLayout("لا يوجد بيانات!", R.drawable.icon_close);
                        else {

                            for (DocumentSnapshot d : task.getResult()) {

                                EpisodeModel episodeModel = d.toObject(EpisodeModel.class);

                                if (episodeModel != null) {
                                    episodeModel.setDoc_id(d.getId());
                                    episodeModel.setDocRef(collectionRef + "/" + d.getId());
                                    if (episodesWatched != null)
                                        for (String episode_id : episodesWatched) {
                                            try {
                                                if (episode_id.equals(d.getId())) {
                                                    episodeModel.setWatched(true);
                                                }
                                            } catch (Exception e) {
                                                //do nothing
                                            }
                                        }
                                    items.add(episodeModel);
                                }
                            }

                            // Must run before the scroll listener can page, since it sets
                            // lastVisible and attaches the listener.
                            updateLastVisible(task);
                            showResults();
                        }
                    }

                } else {
                    // On failure the error layout shows the generic loading error, again only
                    // while a view exists.
                    StaticMethods.printError(task.getException().getMessage());
                    if (getView() != null)
                        showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                }

            }
        });

        // Runs alongside the page query; when no summary document exists, one is built so later
        // opens can take the summary path.
        FirebaseFirestore.getInstance().collection("anime_list/" + animeDocId + "/episodes_summery").document("summery").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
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

    /**
     * A short page means no more data. For example, with a page size of N, a page of N documents
     * sets the cursor to the last one and attaches the scroll listener, while N minus 1 documents
     * only marks the end.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS)
            isLastItemReached = true;
        else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                activateScrolling();
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Reads the whole episode collection without a limit, in the query's default order, and
     * overwrites the summary with one map per episode. doc_id, name and thumb_uri come from
     * document fields rather than document IDs, and filler is stored only when it equals true.
     * Nothing is written when the read fails or the collection is empty.
     */
    private void create000000Doc() {
        FirebaseFirestore.getInstance().collection(collectionRef).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult().size() > 0) {
                    ArrayList<Map<String, Object>> arrayList = new ArrayList<>();
                    for (int i = 0; i < task.getResult().size(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        String id = (String) task.getResult().getDocuments().get(i).getData().get("doc_id");
                        String name = (String) task.getResult().getDocuments().get(i).getData().get("name");
                        String thumb_uri = (String) task.getResult().getDocuments().get(i).getData().get("thumb_uri");
                        if (task.getResult().getDocuments().get(i).getData().get("filler") != null && task.getResult().getDocuments().get(i).getData().get("filler").equals(true))
                            map.put("filler", true);
                        map.put("doc_id", id);
                        map.put("name", name);
                        map.put("thumb_uri", thumb_uri);
                        arrayList.add(map);
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("episodes", arrayList);
                    FirebaseFirestore.getInstance().collection("anime_list/" + animeDocId + "/episodes_summery").document("summery").set(map);
                }
            }
        });
    }

    private void activateScrolling() {
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // No extra handling; paging is decided entirely in onScrolled.
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // Bottom detection: the first visible index plus the visible count equals the
                // total count. For example, 12 + 8 == 20 means the last item is on screen.
                // isScrolling is cleared before the request and restored once the request completes,
                // so scroll events during the fetch cannot start a second request.
                if (isScrolling && (firstVisibleItem + visibleItemCount == totalItemCount) && !isLastItemReached) {

                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;

                    // Fetches the page after lastVisible in the current listing order.
                    getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null)
                                    for (DocumentSnapshot d : task.getResult()) {

                                        EpisodeModel episodeModel = d.toObject(EpisodeModel.class);
                                        if (episodeModel != null) {
                                            episodeModel.setDocRef(collectionRef + "/" + d.getId());
                                            if (episodesWatched != null)
                                                for (String episode_id : episodesWatched) {
                                                    if (episode_id.equals(d.getId())) {
                                                        episodeModel.setWatched(true);
                                                    }
                                                }
                                            // Appended after the existing rows, so the descending
                                            // reversal done on the summary path never applies to
                                            // paged items.
                                            items.add(episodeModel);
                                        }

                                    }

                                loadMoreProgressBar.setVisibility(View.GONE);
                                adapter.notifyDataSetChanged();

                                // Same end-of-data rule as updateLastVisible; the cursor moves
                                // only when the page is full and non-empty.
                                if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS)
                                    isLastItemReached = true;
                                else if (task.getResult().getDocuments().size() > 0)
                                    lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                isScrolling = true;

                            } else {
                                // A failed page request also releases the gate, so the next scroll
                                // to the bottom retries it.
                                loadMoreProgressBar.setVisibility(View.GONE);
                                isScrolling = true;
                            }
                        }
                    });
                }
            }
        };
        // Listener is attached once per full first page and removed only by reloadData.
        recyclerView.addOnScrollListener(onScrollListener);
    }

    /**
     * Clears the list and the visible error, shows the spinner, detaches the scroll listener and
     * reruns the chain from the watched-IDs fetch. A queryType set through setQueryType therefore
     * takes effect here, and lastVisible is replaced when the next full first page arrives.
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
        if (onScrollListener != null) {
            recyclerView.removeOnScrollListener(onScrollListener);
            onScrollListener = null;
        }
        isLastItemReached = false;
        loadEpisodesWatched();
    }

    /**
     * Changes only the local watched flags and redraws; no Firestore write happens here.
     */
    public void refreshAllItemsWatchedStatus(boolean status) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setWatched(status);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * A null message or a zero image keeps whatever the error views already show.
     */
    private void showErrorLayout(String message, int imgSrc) {

        if (message != null) {
            errorText.setText(message);
        }

        if (imgSrc != 0) {
            errorImage.setImageResource(imgSrc);
        }

        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Descending orders by the doc_id field; ascending adds no orderBy and relies on Firestore's
     * default document-ID order. loadMore adds startAfter(lastVisible), so a full first page must
     * have set the cursor first. Any queryType other than the two listing strings leaves the query
     * null.
     */
    public Query getQuery(boolean loadMore) {

        Query query = null;

        if (loadMore) {
            switch (queryType) {
                case "episodes_listing_descending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).orderBy("doc_id", Query.Direction.DESCENDING).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
            }
        } else {
            switch (queryType) {
                case "episodes_listing_descending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).orderBy("doc_id", Query.Direction.DESCENDING).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
            }
        }

        return query;
    }

    /**
     * Only stores the value; the list keeps its current order until reloadData or the next
     * getQuery call.
     */
    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

}
