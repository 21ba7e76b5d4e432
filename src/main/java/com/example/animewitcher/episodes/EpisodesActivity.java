/*
 * Hosts a list of episodes for one anime in a fragment, using the collection, anime ID and name
 * passed in through the intent. onCreate reads the extras, sets up the toolbar, loads the saved
 * sort choice, then builds the fragment with those extras as arguments. A toolbar menu tap flips
 * the sort between ascending and descending, saves the new choice, and tells the fragment to
 * reload.
 */
package com.example.animewitcher.episodes;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.example.animewitcher.R;
import com.example.animewitcher.utils.FragmentHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;

public class EpisodesActivity extends AppCompatActivity {

    private String collectionRef;
    private String animeDocId;
    private String animeName;
    private String currentQueryType;


    private EpisodesListFragment episodesListFragment;
    private AppLovinInterstitialAdDialog interstitialAd;
    private AppLovinAd loadedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes);

        // The three extras are read only when collection_ref is present; otherwise all three stay
        // null and are passed to the fragment as null.
        if (getIntent().getStringExtra("collection_ref") != null) {
            collectionRef = getIntent().getStringExtra("collection_ref");
            animeDocId = getIntent().getStringExtra("anime_doc_id");
            animeName = getIntent().getStringExtra("anime_name");
        }


        // Runs after the extras are read because the toolbar title uses animeName.
        initToolbar();


        // Holds the saved sort choice in memory so the menu handler can flip it without reading
        // preferences again.
        currentQueryType = SharedPrefHelper.getListChoice(this,
                SharedPrefHelper.LISTING_CHOICE_key);


        episodesListFragment = new EpisodesListFragment();
        // pass the args
        Bundle bundle = new Bundle();
        bundle.putString("collection_ref", collectionRef);
        bundle.putString("anime_doc_id", animeDocId);
        bundle.putString("anime_name", animeName);
        episodesListFragment.setArguments(bundle);
        // Places the fragment in frame_layout under the tag "tag".
        FragmentHelper.initFragment(EpisodesActivity.this, episodesListFragment,
                R.id.frame_layout, "tag");

    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(animeName);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // toggles the episode order between ascending and descending
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // If the current choice is descending, the order becomes ascending, and any other
                // value becomes descending. The new choice is then saved, so it still holds on the
                // next launch.
                if (currentQueryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)) {
                    episodesListFragment.setQueryType(SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                    currentQueryType = SharedPrefHelper.LISTING_CHOICE_ASCENDING;

                    SharedPrefHelper.saveStringData(EpisodesActivity.this,
                            SharedPrefHelper.LISTING_CHOICE_key,
                            SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                } else {
                    episodesListFragment.setQueryType(SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                    currentQueryType = SharedPrefHelper.LISTING_CHOICE_DESCENDING;

                    SharedPrefHelper.saveStringData(EpisodesActivity.this,
                            SharedPrefHelper.LISTING_CHOICE_key,
                            SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                }

                // Runs after setQueryType so the reload uses the new order.
                episodesListFragment.reloadData();

                return false;
            }
        });
    }

    private void loadAds() {
        AppLovinSdk.getInstance( this ).getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener()
        {
            @Override
            public void adReceived(final AppLovinAd ad)
            {
                interstitialAd.showAndRender(ad);
            }

            @Override
            public void failedToReceiveAd(final int errorCode)
            {
            }
        } );
        interstitialAd = AppLovinInterstitialAd.create( AppLovinSdk.getInstance( this ), this );
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

}
