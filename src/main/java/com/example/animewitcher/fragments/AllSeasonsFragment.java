/*
 * Lists season names read from one Firestore document and opens a tag search for the season the
 * user taps. onCreateView builds a reversed list bound to the items field, starts the read, then
 * sets the tap handler. When the read completes, loadData refills that same items list and tells
 * the adapter. A tap sends the tapped season string and the tag type "season" to
 * TagSearchActivity.
 */
package com.example.animewitcher.fragments;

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

import com.example.animewitcher.R;
import com.example.animewitcher.adapters.AllSeasonsAdapter;
import com.example.animewitcher.tags_search.TagSearchActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AllSeasonsFragment extends Fragment {

    private RecyclerView recyclerView;
    private List<String> items = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private AllSeasonsAdapter adapter;
    private ProgressBar progressBar;

    private void loadData() {
        // Results replace the contents of items, the same list the adapter shows.
        FirebaseFirestore.getInstance().document("/Settings/all_seasons").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // If the read fails, nothing changes: the list keeps its old contents and the
                // progress bar stays visible.
                if (task.isSuccessful()) {
                    DocumentSnapshot snapshot = task.getResult();

                    // A null snapshot skips the copy, but the code below still hides the progress
                    // bar and refreshes the list.
                    if (snapshot != null) {
                        items.clear();
                        // The all_seasons field is cast to a collection of strings and copied in
                        // its stored order.
                        items.addAll((Collection<? extends String>) snapshot.get("all_seasons"));
                    }
                    progressBar.setVisibility(View.GONE);

                    adapter.notifyDataSetChanged();
                    // In the reversed layout the last position is drawn at the top. With ten
                    // seasons this scrolls to position 9, the last entry in all_seasons.
                    recyclerView.scrollToPosition(items.size() - 1);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }


    public AllSeasonsFragment() {
        // Required empty public constructor
    }


    /**
     * Takes no arguments, because the fragment gets its data only from Firestore.
     */
    public static AllSeasonsFragment newInstance() {
        AllSeasonsFragment fragment = new AllSeasonsFragment();
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_all_seasons, container, false);

        //seasons list
        recyclerView = view.findViewById(R.id.all_seasons_recyclerview);
        progressBar = view.findViewById(R.id.progress_bar);
        layoutManager = new LinearLayoutManager(getContext());

        // Reverse layout puts position 0 at the bottom, so later entries in all_seasons appear
        // higher up the screen.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to the adapter's contents do not change the
        // RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        adapter = new AllSeasonsAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);
        // Runs after the adapter and recyclerView fields are set, so the completion handler can
        // use them.
        loadData();
        adapter.setOnItemClickListener(new AllSeasonsAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), TagSearchActivity.class);
                // The position indexes items, the list the adapter shows, so this extra is the
                // tapped season's name.
                intent.putExtra("tag_name", items.get(position));
                intent.putExtra("tag_type", "season");
                startActivity(intent);
            }
        });

        return view;
    }
}
