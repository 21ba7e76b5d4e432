/*
 * Shows a horizontal list of anime related to a given set of MAL ids, fetched from Firestore only
 * when asked. loadDataIfNeeded can be called before the view exists; it then only sets
 * loadRequested, and onCreateView runs the load once the views are built. loadAnimeList queries at
 * most the first 10 ids, and addObjectToItems turns each document into an AnimeModel labelled with
 * its relation type, dropping ecchi titles if the user hides them. A blank trailing item serves as
 * the "more" cell. The flags dataLoaded, viewCreated and loadRequested are shared across these
 * calls, and failed or dropped loads clear dataLoaded so a later call retries.
 */
package com.dravinor.witcher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.animelist.RelatedAnimeModel;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.tags_search.TagSearchActivity;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class RelatedAnimeFragment extends Fragment {
    /**
     * Starts as an empty list, but the two-argument constructor may replace it with null, which
     * onCreateView treats as nothing to show.
     */
    private List<String> mal_ids = new ArrayList<>();
    private List<RelatedAnimeModel> related_anime_ids;
    private RecyclerView recyclerView;
    private AnimeListAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so changing it and calling
     * notifyDataSetChanged is how the list on screen updates.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    /**
     * True when more than 10 ids exist; it is passed to the adapter and also causes the blank
     * "more" item to be appended.
     */
    private boolean showMore = false;
    private String userId;
    /**
     * Once true, it is reset only by the failure paths in loadAnimeList, so later calls after a
     * successful or empty load do nothing.
     */
    private boolean dataLoaded = false;
    private boolean viewCreated = false;
    private boolean loadRequested = false;
    private ProgressBar lottieAnimationView;
    private TextView errorMessage;

    public RelatedAnimeFragment() {
        // Required empty public constructor
    }

    /**
     * If the framework recreates the fragment it uses the empty constructor, so these lists are
     * not restored and related_anime_ids stays null.
     */
    public RelatedAnimeFragment(List<String> mal_ids, List<RelatedAnimeModel> related_anime_ids) {
        this.mal_ids = mal_ids;
        this.related_anime_ids = related_anime_ids;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.related_anime_fragment, container, false);

        lottieAnimationView = view.findViewById(R.id.progress_bar);
        errorMessage = view.findViewById(R.id.error_text);

        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        // Returning here leaves recyclerView and adapter null and viewCreated false, so
        // loadDataIfNeeded can only record a request.
        if (mal_ids == null) return view;
        // For example, 14 ids set showMore to true; exactly 10 leave it false.
        if (mal_ids.size() > 10) {
            showMore = true;
        }

        initRecyclerView(view);
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });

        adapter.setOnMoreClickListener(new AnimeListAdapter.onMoreClickListener() {
            @Override
            public void onMoreClicked() {
                // The whole id list is copied into an ArrayList, which putStringArrayListExtra
                // requires; it is not cut to the 10 queried ids.
                ArrayList<String> newArray = new ArrayList<>(mal_ids);

                Intent i = new Intent(getContext(), TagSearchActivity.class);
                i.putStringArrayListExtra("related_anime", newArray);
                i.putExtra("tag_type", "related_anime");
                i.putExtra("tag_name", "ذات صلة");
                startActivity(i);
            }
        });

        // Set only after the recycler and listeners exist, so a pending request run here finds
        // every view it touches.
        viewCreated = true;
        if (loadRequested) {
            loadDataIfNeeded();
        }

        return view;
    }

    public void loadDataIfNeeded() {
        if (dataLoaded) return;

        if (!viewCreated) {
            loadRequested = true;
            return;
        }

        // Set before the asynchronous query starts, so repeated calls while it is in flight do not
        // start a second one.
        dataLoaded = true;
        loadRequested = false;
        clearData();

        if (mal_ids == null || mal_ids.isEmpty()) {
            showMessage("لا توجد أنميات ذات صلة");
            lottieAnimationView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            return;
        }

        showLoading();
        loadAnimeList();
    }

    private void loadAnimeList() {
        if (mal_ids == null || mal_ids.isEmpty()) {
            dataLoaded = false;
            showMessage("لا توجد أنميات ذات صلة");
            if (lottieAnimationView != null) lottieAnimationView.setVisibility(View.GONE);
            return;
        }

        // Only the first 10 ids are queried
        List<String> queryMalIds;
        // For example, with 14 ids only ids 0 to 9 are queried; the rest are reachable only
        // through the "more" cell.
        if (mal_ids.size() > 10) {
            queryMalIds = new ArrayList<>(mal_ids.subList(0, 10));
        } else {
            queryMalIds = new ArrayList<>(mal_ids);
        }

        // Matches documents whose mal_id field equals any of the query strings; results are not
        // necessarily in mal_ids order.
        Query query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("mal_id", queryMalIds);
        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // The callback can arrive after the view was destroyed, when touching the views
                // would fail.
                if (!isAdded() || getView() == null) {
                    // The result is dropped, so the next onCreateView loads again.
                    dataLoaded = false;
                    loadRequested = true;
                    return;
                }

                if (task.isSuccessful()) {
                    QuerySnapshot querySnapshot = task.getResult();
                    if (querySnapshot != null && !querySnapshot.isEmpty()) {
                        items.clear();
                        for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                            addObjectToItems(doc);
                        }
                        if (showMore) {
                            AnimeModel moreItem = new AnimeModel();
                            items.add(moreItem);
                        }
                        showResults();
                    } else {
                        lottieAnimationView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        showMessage("لا توجد أنميات ذات صلة");
                    }
                } else {
                    // Clearing dataLoaded lets the next loadDataIfNeeded call try the query again.
                    dataLoaded = false;
                    lottieAnimationView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    showMessage("حدث خطأ أثناء تحميل الأنميات");
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                }
            }
        });
    }

    private void showMessage(String message) {
        if (errorMessage == null) return;
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * A model's tag comes from the related_anime_ids entry whose mal_id, turned into a string,
     * equals the document's mal_id; if several entries match, the last one's tag wins, and unknown
     * relation types leave the tag unset.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
        if (animeModel != null) {
            animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION, documentSnapshot.getId()));
            for (int i = 0; i < related_anime_ids.size(); i++) {
                if (animeModel.getMal_id().equals(String.valueOf(related_anime_ids.get(i).getMal_id()))) {
                    if (related_anime_ids.get(i).getRelation_type().equals("prequel")) {
                        animeModel.setTag("السابق");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("sequel")) {
                        animeModel.setTag("التالي");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("parent_story") || related_anime_ids.get(i).getRelation_type().equals("full_story")) {
                        animeModel.setTag("القصة الرئيسية");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("side_story")) {
                        animeModel.setTag("قصة جانبية");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("summary")) {
                        animeModel.setTag("ملخص");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("other")) {
                        animeModel.setTag("اخري");
                    }
                }
            }
            // Returning skips the add, so a tagged title is dropped; a NullPointerException inside
            // the check is swallowed and the model is added anyway.
            try {
                // Skip ecchi anime when the user chose to hide them
                if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && animeModel.getTags() != null) {
                    for (int i = 0; i < animeModel.getTags().size(); i++) {
                        if (animeModel.getTags().get(i).equals("ايتشي")) return;
                    }
                }
            } catch (NullPointerException e) {
            }
            items.add(animeModel);
        }
    }

    public void showResults() {
        // Skips any update when the view has been torn down, since these fields are then null.
        if (!isAdded() || adapter == null || recyclerView == null || lottieAnimationView == null) return;
        errorMessage.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        if (lottieAnimationView == null || recyclerView == null || errorMessage == null) return;
        errorMessage.setVisibility(View.GONE);
        lottieAnimationView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void clearData() {
        items.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.related_anime_recycler);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        adapter = new AnimeListAdapter(getContext(), items);
        // showMore must already be decided here; later setShowMore calls never reach the adapter.
        adapter.setShowMoreItem(showMore);
        adapter.setType(1);
        recyclerView.setAdapter(adapter);
    }

    public boolean isShowMore() {
        return showMore;
    }

    /**
     * Changing this after onCreateView only affects whether a later load appends the blank item.
     */
    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    /**
     * dataLoaded is left as it is, so after the view is rebuilt a finished load is not repeated;
     * the new adapter wraps the retained items list.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        recyclerView = null;
        adapter = null;
        layoutManager = null;
        lottieAnimationView = null;
        errorMessage = null;
    }
}
