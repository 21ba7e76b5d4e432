/*
 * Shows the seasons of an anime in a spinner and the episodes of the chosen season in a fragment
 * below it. onCreate sets the toolbar title from the anime name and reads the collection path. It
 * then loads every season document from Firestore into two lists that share the same indexes. Once
 * loading finishes, the spinner is filled and shown in place of the loading animation. The first
 * selection creates the fragment for the first season, and later selections broadcast the chosen
 * season's episodes collection path.
 */
package com.example.animewitcher.episodes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.example.animewitcher.R;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.FragmentHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class SeasonsActivity extends AppCompatActivity {

    /**
     * Filled together with seasonItems, so spinner index i names the season at seasonItems index
     * i.
     */
    private final List<String> spinnerList = new ArrayList<>();
    private EpisodesListFragment episodesListFragment;
    private String collectionRef;


    private LottieAnimationView lottieAnimationView;
    private final List<SeasonItem> seasonItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seasons);

        lottieAnimationView = findViewById(R.id.lottie_animation_view);

        if (getIntent().getStringExtra("anime_name") != null) {
            // The title is a fixed prefix followed by the anime name from the intent.
            initToolbar("حلقات " + getIntent().getStringExtra("anime_name"));
        }

        if (getIntent().getStringExtra("collection_ref") != null){
            collectionRef = getIntent().getStringExtra("collection_ref");
        }


        loadSeasonsCol();



    }

    private void initToolbar(String animeName) {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(animeName);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    /**
     * Called only from the load callback, after both lists are filled; it replaces the loading
     * animation with the spinner.
     */
    private void initSpinner() {
        SmartMaterialSpinner<String> smartMaterialSpinner = findViewById(R.id.spinner1);
        smartMaterialSpinner.setItem(spinnerList);
        smartMaterialSpinner.setSelection(0);
        lottieAnimationView.setVisibility(View.GONE);
        smartMaterialSpinner.setVisibility(View.VISIBLE);

        // first selection creates the fragment, later ones notify it of the new season
        smartMaterialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               // The first selection only creates the fragment, which always opens on the first
               // season whatever i is.
               if (episodesListFragment == null){
                   initFragment();
               }else {
                   // The intent goes out through LocalBroadcastManager, so only receivers in this
                   // app that are registered for "my-event" get the new path.
                   Intent intent = new Intent("my-event");
                   intent.putExtra("collection_ref", FireStoreHelper.getEpisodesCollection(seasonItems.get(i).getDoc_ref()));
                   LocalBroadcastManager.getInstance(SeasonsActivity.this).sendBroadcast(intent);
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }


    /**
     * Needs at least one loaded season, since it reads seasonItems index 0.
     */
    private void initFragment() {
        episodesListFragment = new EpisodesListFragment();
        // pass the args
        Bundle bundle = new Bundle();
        bundle.putString("collection_ref",
                FireStoreHelper.getEpisodesCollection(seasonItems.get(0).getDoc_ref())
        );


        episodesListFragment.setArguments(bundle);
        FragmentHelper.initFragment(SeasonsActivity.this, episodesListFragment,
                R.id.frame_layout, "tag");
    }

    /**
     * Reads every document in collectionRef once; documents that map to null are skipped, so they
     * get no spinner entry and the two lists stay aligned.
     */
    private void loadSeasonsCol() {
        FirebaseFirestore.getInstance().collection(collectionRef).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()){
                            if (task.getResult() != null){
                                for (DocumentSnapshot snapshot : task.getResult()){
                                    SeasonItem seasonItem = snapshot.toObject(SeasonItem.class);
                                    if (seasonItem != null) {
                                        // Builds the season's full path, for example collectionRef
                                        // "a/b" and ID "s1" give "a/b/s1", which FireStoreHelper
                                        // turns into that season's episodes collection path.
                                        seasonItem.setDoc_ref(collectionRef + "/" + snapshot.getId());
                                        seasonItems.add(seasonItem);
                                        spinnerList.add(seasonItem.getName());
                                    }
                                }

                                // Runs after the loop, so the spinner gets the full list; an empty
                                // result still shows an empty spinner.
                                initSpinner();
                            }
                        }else if (task.getException() != null){
                            // On failure the message is only printed, the spinner stays hidden and
                            // the loading animation keeps showing.
                            StaticMethods.printError(task.getException().getMessage());
                        }
                    }
                });
    }
}
