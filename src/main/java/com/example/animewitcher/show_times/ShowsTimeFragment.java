/*
 * Shows anime grouped by day of the week. On creation it checks connectivity: when offline it
 * shows the error layout, and when online it shows the loading indicator and loads data. loadData
 * builds one ShowsTimeModel for each entry of a fixed seven-name daysList. It then runs a single
 * Firestore whereIn query on show_time against those names, files each result under its matching
 * day, and refreshes the adapter. The items list is shared with ShowTimesAdapter, so it is changed
 * in place instead of being replaced.
 */
package com.example.animewitcher.show_times;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class ShowsTimeFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.OnScrollListener onScrollListener;
    private ShowTimesAdapter adapter;
    /**
     * Passed to the adapter by reference in initRecyclerView, so it must be cleared and refilled
     * in place and never reassigned.
     */
    private List<ShowsTimeModel> items = new ArrayList<>();
    private List<String> daysList;
    /**
     * Loading indicator that showLoading, showResults and the query's failure path switch on and
     * off.
     */
    private ProgressBar lottieAnimationView;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private boolean showSeasonTitle = false;
    public ShowsTimeFragment(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shows_time_fragment,container,false);
        lottieAnimationView = view.findViewById(R.id.lottie_animation_view);
        // Both views must be bound before the branch below, because showLoading and the offline
        // path use recyclerView and errorLayout.
        initRecyclerView(view);
        initErrorLayout(view);
        // When offline, only the error layout is shown and loadData is skipped.
        if (!StaticMethods.checkConnection(getContext())){
            errorLayout.setVisibility(View.VISIBLE);
        }else {
            showLoading();
            loadData();
        }
        return view;
    }
    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.shows_times_fragment_recycler_view);
        // Uses a one-column grid so that each day row spans the full width.
        layoutManager = new GridLayoutManager(getContext(),1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ShowTimesAdapter(getContext(),items);
        recyclerView.setAdapter(adapter);
    }

    public void showLoading(){
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }
    public void showResults(){
        // Notifies a full data change, because addObjectToItems edits the nested lists without
        // sending per-item notifications.
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

    }
    private void loadData() {
        // Clearing first keeps repeated calls from adding duplicate day rows.
        items.clear();
        daysList = new ArrayList<>();
        daysList.add("السبت");
        daysList.add("الأحد");
        daysList.add("الإثنين");
        daysList.add("الثلاثاء");
        daysList.add("الأربعاء");
        daysList.add("الخميس");
        daysList.add("الجمعة");
        // Rows follow daysList order whether or not a day has any anime, so days with no anime
        // still get a title.
        for (String c : daysList){
            items.add(new ShowsTimeModel(c));
        }
        // One query covers all seven days and returns only documents whose show_time equals one of
        // the daysList names.
        FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("show_time",daysList)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // On failure the error is logged and the error layout replaces the loading view.
                        if (task.isSuccessful()){
                            // When the task succeeds but the result is null, neither showResults
                            // nor the error path runs.
                            if (task.getResult() != null){
                                for (DocumentSnapshot s : task.getResult()){
                                    addObjectToItems(s);
                                }
                                showResults();
                            }
                        }else {
                            // Prints the message only when an exception exists; the error layout
                            // is shown either way.
                            if (task.getException() != null)
                            StaticMethods.printError(task.getException().getMessage());
                            lottieAnimationView.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
    /**
     * Converts one document, sets its docRef from the collection name and document ID, and appends
     * it to each day whose name equals the document's show_time. For example, a show_time equal to
     * the fourth daysList entry adds the anime to items.get(3) only.
     */
    private void addObjectToItems(DocumentSnapshot s){
        AnimeModel animeModel = s.toObject(AnimeModel.class);
        if (animeModel != null)
            animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION,s.getId()));
        for (int i = 0 ; i<items.size();i++){
            // The whereIn filter only returns documents that have show_time set to one of the day
            // names, so this get() is non-null for query results.
            if (s.get("show_time").equals(items.get(i).getDay()))
            items.get(i).addItemToAnimeList(animeModel);

        }
    }
}
