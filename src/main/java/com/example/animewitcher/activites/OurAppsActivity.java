/*
 * Shows a list of apps read from the Firestore collection "OurApps", sorted by the numeric "order"
 * field, in a RecyclerView, with an error panel when nothing can be shown. onCreate wires the
 * views and starts an asynchronous query whose callback fills the shared items list. The callback
 * then either reveals the list or shows the error panel. Tapping an item's download button opens
 * its link, in Chrome when it is installed.
 */
package com.example.animewitcher.activites;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.our_apps.OurAppsAdapter;
import com.example.animewitcher.activites.our_apps.OurAppsModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class OurAppsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private OurAppsAdapter adapter;
    /**
     * Backing list handed to the adapter; it starts empty and loadData appends to it, so adapter
     * positions index straight into it.
     */
    private final List<OurAppsModel> items = new ArrayList<>();

//    error views
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_our_apps);
        initToolbar();

        recyclerView = findViewById(R.id.our_apps_recycler_view);
        progressBar = findViewById(R.id.progress_bar);

        // A vertical linear layout; setHasFixedSize only tells RecyclerView that item changes do
        // not resize the view itself.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new OurAppsAdapter(this, items);
        recyclerView.setAdapter(adapter);

//        error views initialize
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The query is asynchronous, so the list stays empty until the callback runs and calls
        // showResults.
        loadData();

        adapter.setOnItemClickListener(new OurAppsAdapter.onItemClickListener() {
            @Override
            public void onDownloadClicked(int position) {
                // The position comes from the adapter and is used directly as an index into items,
                // so the two must stay in the same order.
                openBrowser(items.get(position).getLink());
            }
        });

    }

    /**
     * Tries Chrome's launcher activity by explicit component with the URL as data; if that
     * component is not installed, startActivity throws ActivityNotFoundException and a plain
     * ACTION_VIEW intent lets the system pick a handler.
     */
    private void openBrowser(String url){
        try
        {
            Intent i;
            i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
        catch(ActivityNotFoundException e)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * The navigation icon just finishes this activity, returning to the previous screen.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("تطبيقاتنا");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadData() {
        FirebaseFirestore.getInstance().collection("OurApps").orderBy("order", Query.Direction.ASCENDING).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // A failed task and an empty successful result both end in the same error panel.
                if(task.isSuccessful()){
                    // A null result skips the loop and falls through to showResults, which then
                    // displays an empty list.
                    if (task.getResult() != null){
                        if (task.getResult().size() == 0){
                            showErrorLayout("لا يوجد تطبيقات!", R.drawable.icon_close);
                            return;
                        }
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            OurAppsModel ourAppsModel = documentSnapshot.toObject(OurAppsModel.class);
                            // toObject can return null for a document that does not exist; such
                            // entries are skipped, not added.
                            if (ourAppsModel != null) {
                                items.add(ourAppsModel);
                            }
                        }
                    }
                    showResults();
                }else {
                    showErrorLayout("لا يوجد تطبيقات!", R.drawable.icon_close);
                }
            }
        });

    }

    /**
     * A null text or a zero drawable id leaves the current message or image unchanged. The
     * progress bar becomes invisible but still takes up layout space.
     */
    private void showErrorLayout(String text, int drawableCode){
        if(text != null)errorText.setText(text);
        if(drawableCode != 0)errorImage.setImageResource(drawableCode);
        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showResults(){
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Re-binds every row, because the whole list was filled at once with no finer change
        // notifications.
        adapter.notifyDataSetChanged();
    }
}
