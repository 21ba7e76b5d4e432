/*
 * Lists season names loaded from the Firestore document /Settings/all_seasons and opens a tag
 * search for the one tapped. onCreateView builds a reverse-ordered linear list bound to the shared
 * items list, then starts an asynchronous load. When the load succeeds, the list is replaced with
 * the document's all_seasons array, the spinner is hidden and the view is scrolled. A tap passes
 * the season name and the tag type "season" to TagSearchActivity.
 */
package com.dravinor.witcher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.adapters.AllSeasonsAdapter;
import com.dravinor.witcher.tags_search.TagSearchActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

public class AllSeasonsFragment extends Fragment {

    private RecyclerView recyclerView;
    private AllSeasonsAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    /**
     * Created in the constructor and never reassigned, so the adapter, the click handler and the
     * Firestore callback all work on this same list instance.
     */
    private List<String> items;

    public static AllSeasonsFragment newInstance() {
        AllSeasonsFragment fragment = new AllSeasonsFragment();
        return fragment;
    }

    public AllSeasonsFragment() {
        this.items = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_all_seasons, container, false);

        recyclerView = view.findViewById(R.id.all_seasons_recyclerview);
        progressBar = view.findViewById(R.id.progress_bar);

        layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout puts the last element at the top, so the array's last season appears
        // first and the first appears at the bottom.
        layoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new AllSeasonsAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);
        loadData();

        adapter.setOnItemClickListener(new AllSeasonsAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(getContext(), TagSearchActivity.class);
                // position indexes items directly, which matches the adapter's rows because both
                // share the same list.
                i.putExtra("tag_name", items.get(position));
                i.putExtra("tag_type", "season");

                startActivity(i);
            }
        });

        return view;
    }

    private void loadData() {
        FirebaseFirestore.getInstance()
                .document("/Settings/all_seasons")
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {

                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // On failure nothing in this callback runs, so the progress bar stays
                        // visible and the list stays empty.
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                // Clearing first keeps a repeat load from duplicating seasons. The
                                // cast is unchecked: a missing field yields null, which makes
                                // addAll throw, and non-string elements fail only when read as
                                // strings.
                                items.clear();
                                items.addAll((List<String>) task.getResult().get("all_seasons"));
                            }

                            progressBar.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            // With reverse layout, scrolling to the last index shows the top of
                            // the list. On an empty list this asks for position -1.
                            recyclerView.scrollToPosition(items.size()-1);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });

    }
}
