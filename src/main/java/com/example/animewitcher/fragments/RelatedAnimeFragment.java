/*
 * Shows a horizontal list of anime related to the current one and tags each entry with its
 * relation, such as prequel or sequel. The constructor receives the related ids and relation
 * records, and onCreateView builds the views and adapter and then starts loadAnimeList.
 * loadAnimeList fetches the matching documents from Firestore, and its callback sends each one
 * through addObjectToItems into the shared items list before showResults refreshes the adapter.
 * When there are more than ten ids, showMore is set before the adapter is created, so the list
 * ends with an extra "more" entry that opens a tag search for the full id list.
 */
package com.example.animewitcher.fragments;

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

import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.animelist.RelatedAnimeModel;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.tags_search.TagSearchActivity;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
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
     * Defaults to an empty list, so a fragment built with the no-argument constructor returns from
     * loadAnimeList before any query runs.
     */
    private List<String> mal_ids = new ArrayList<>();
    /**
     * Relation records matched by mal_id in addObjectToItems. It is only read once a non-empty
     * query result arrives, and that needs a non-empty mal_ids passed through the second
     * constructor.
     */
    private List<RelatedAnimeModel> related_anime_ids;
    /**
     * Backing list that is shared by reference with the adapter, so each change must be followed
     * by a notifyDataSetChanged call.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private AnimeListAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar lottieAnimationView;
    private TextView errorMessage;
    /**
     * Read from shared preferences in onCreateView before any load starts; a null value means the
     * hide-ecchi preference is never checked.
     */
    private String userId;
    /**
     * Set only in onCreateView and handed to the adapter in initRecyclerView, so it has to be set
     * before that call for the adapter to see it.
     */
    private boolean showMore = false;

    public RelatedAnimeFragment() {
    }


    public RelatedAnimeFragment(List<String> mal_ids, List<RelatedAnimeModel> related_anime_ids) {
        this.mal_ids = mal_ids;
        this.related_anime_ids = related_anime_ids;
    }

    /**
     * Converts one snapshot into an AnimeModel, attaches its document reference and a relation
     * label, and appends it to items unless the hide filter rejects it.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        AnimeModel model = documentSnapshot.toObject(AnimeModel.class);
        if (model != null) {
            model.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION, documentSnapshot.getId()));

            // Every relation record is checked against the model, and the model's string mal_id is
            // compared with the record's id through String.valueOf. If several records match, the
            // label from the last matching record is the one kept.
            for (int i = 0; i < related_anime_ids.size(); i++) {
                if (model.getMal_id().equals(String.valueOf(related_anime_ids.get(i).getMal_id()))) {
                    if (related_anime_ids.get(i).getRelation_type().equals("prequel")) {
                        model.setTag("السابق");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("sequel")) {
                        model.setTag("التالي");
                    }
                    // Both parent_story and full_story map to the same label, and relation types
                    // not listed here leave the tag unset.
                    if (related_anime_ids.get(i).getRelation_type().equals("parent_story") || related_anime_ids.get(i).getRelation_type().equals("full_story")) {
                        model.setTag("القصة الرئيسية");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("side_story")) {
                        model.setTag("قصة جانبية");
                    }
                    if (related_anime_ids.get(i).getRelation_type().equals("summary")) {
                        model.setTag("ملخص");
                    }

                    if (related_anime_ids.get(i).getRelation_type().equals("other")) {
                        model.setTag("اخري");
                    }
                }
            }
            //skipping ecchi anime for a logged in user who chose to hide it
            try {
                // The filter needs all three conditions: a stored user id, the hide preference
                // turned on, and a non-null tag list. Any tag that equals the checked string makes
                // the method return before the model is added.
                if (userId != null) {
                    if (SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                        if (model.getTags() != null) {
                            for (int i = 0; i < model.getTags().size(); i++) {
                                if (model.getTags().get(i).equals("ايتشي")) {
                                    return;
                                }
                            }
                        }

                    }
                }
            } catch (NullPointerException ignored) {

            }

            items.add(model);
        }
    }


    /**
     * Needs the adapter, so it may only run after initRecyclerView.
     */
    private void clearData() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.related_anime_recycler);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // With item animations turned off, the full notifyDataSetChanged refreshes used elsewhere
        // show no change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        adapter = new AnimeListAdapter(getContext(), items);
        adapter.setShowMoreItem(showMore);
        adapter.setType(1);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Only called from onCreateView after a non-null check on mal_ids. So the null branch here
     * simply falls through, and the only early exit is an empty list.
     */
    private void loadAnimeList() {
        if (mal_ids != null) {
            if (mal_ids.size() == 0) {
                return;
            }
        }

        Query query;
        // With more than ten ids, only subList(0, 9) is queried, which is indices 0 to 8, or nine
        // ids. For example, 14 ids fetch the first nine, and the full 14 are reached only through
        // the "more" entry.
        if (mal_ids.size() > 10) {
            List<String> ids = mal_ids.subList(0, 9);
            query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("mal_id", ids);
        } else {
            query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("mal_id", mal_ids);
        }

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // An empty result shows the error text and hides the progress bar, while
                        // the recycler stays hidden from showLoading.
                        if (task.getResult().size() != 0) {
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                if (documentSnapshot != null) {
                                    addObjectToItems(documentSnapshot);
                                }
                            }

                            // An empty AnimeModel goes at the end as the "more" entry, after all
                            // real items, so it always takes the last adapter position.
                            if (showMore) {
                                AnimeModel model = new AnimeModel();
                                items.add(model);
                            }
                            showResults();
                        } else {
                            errorMessage.setVisibility(View.VISIBLE);
                            lottieAnimationView.setVisibility(View.GONE);
                        }
                    }
                } else if (task.getException() != null) {
                    StaticMethods.printError(task.getException().getMessage());

                }
            }
        });

    }

    private void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }



    private void showMessage(String message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }

    public boolean isShowMore() {
        return showMore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.related_anime_fragment, container, false);
        // Both views are looked up before the null check on mal_ids, so they exist even when the
        // method returns early.
        lottieAnimationView = view.findViewById(R.id.progress_bar);
        errorMessage = view.findViewById(R.id.error_text);
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        if (mal_ids == null) {

            return view;
        }

        // Must come before initRecyclerView, because that call copies showMore into the adapter.
        if (mal_ids.size() > 10) {
            showMore = true;
        }
        initRecyclerView(view);
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes straight into items, and the details screen receives that
                // entry's name and document reference.
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);

            }
        });

        adapter.setOnMoreClickListener(new AnimeListAdapter.onMoreClickListener() {
            @Override
            public void onMoreClicked() {
                // The full id list is copied into an ArrayList, which putStringArrayListExtra
                // requires. The search screen therefore gets every id, not just the nine that were
                // queried.
                ArrayList<String> ids = new ArrayList<>(mal_ids);
                Intent intent = new Intent(getContext(), TagSearchActivity.class);
                intent.putStringArrayListExtra("related_anime", ids);
                intent.putExtra("tag_type", "related_anime");
                intent.putExtra("tag_name", "ذات صلة");
                startActivity(intent);
            }
        });

        // This order matters: the adapter has to exist before clearData, and the loading state is
        // set before the asynchronous query can finish and call showResults.
        clearData();
        showLoading();
        loadAnimeList();
        return view;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void showResults() {
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

    }
}
