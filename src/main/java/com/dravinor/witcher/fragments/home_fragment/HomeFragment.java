/*
 * Builds the home screen: a swipeable carousel and several horizontal rows (continue watching,
 * recent episodes, most popular, top ranked, most watched, latest added, news), each backed by a
 * list field and an adapter created in onCreateView. resetList and the pull-to-refresh listener
 * clear every list and call loadData, which starts one Firestore query and up to six Algolia
 * searches at the same time. Each callback appends the parsed hits to its list and notifies that
 * row's adapter. Only the carousel callback ends the loading state, and any search error goes
 * through checkErrorType to the shared error layout. Click listeners look up the tapped position
 * in the matching list and open a details, player, comments or full-list screen.
 */
package com.dravinor.witcher.fragments.home_fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ContinueWatchListActivity;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.news.NewsListActivity;
import com.dravinor.witcher.activites.news.NewsListAdapter;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.adapters.CarouselAdapter;
import com.dravinor.witcher.adapters.ContinueWatchAdapter;
import com.dravinor.witcher.adapters.RecentListAdapter;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.models.ContinueWatchModel;
import com.dravinor.witcher.models.RecentModel;
import com.dravinor.witcher.models.news.NewsModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields below are assigned in onCreateView, so every setup, load and click method here
 * relies on onCreateView having already run for the current view.
 */
public class HomeFragment extends Fragment {

    private CarouselAdapter carouselAdapter;
    /**
     * Items for the ViewPager carousel. loadCarouselData fills this list, and the same hits are
     * also copied into mostPopularItems.
     */
    private final List<AnimeModel> carouselItems = new ArrayList<>();
    private RecyclerView recentEpisodesRecyclerView;
    private final List<RecentModel> recentEpisodesItems = new ArrayList<>();
    private RecyclerView mostPopularRecycler;
    private ContinueWatchAdapter continueWatchAdapter;
    private RecyclerView continueWatchRecyclerView;
    private final List<ContinueWatchModel> continueWatchItems = new ArrayList<>();
    private AnimeListAdapter mostPopularAdapter;
    /**
     * Most-popular row. No request of its own fills it: loadCarouselData copies the carousel hits
     * into it before shuffling them.
     */
    private final List<AnimeModel> mostPopularItems = new ArrayList<>();
    private NewsListAdapter newsListAdapter;
    private RecyclerView newsRecyclerView;
    private RecentListAdapter recentEpisodesAdapter;
    private RecyclerView bestMalRankedRecycler;
    private AnimeListAdapter bestMalRankedAdapter;
    private final List<AnimeModel> bestMalRankedItems = new ArrayList<>();
    private RecyclerView bestAnimationsRankedRecycler;
    private AnimeListAdapter bestAnimationsRankedAdapter;
    private final List<AnimeModel> bestAnimationsRankedItems = new ArrayList<>();
    private RecyclerView latestAddedAnimeRecyclerView;
    private AnimeListAdapter latestAddedAnimeAdapter;
    private final List<AnimeModel> latestAddedAnimeItems = new ArrayList<>();
    private final List<NewsModel> newsItems = new ArrayList<>();
    private ViewPager2 viewPager;
    private RelativeLayout continueWatchLayout;
    private DotsIndicator dotsIndicator;
    /**
     * Each loader replaces client, index and query with new ones, so these fields only hold the
     * ones built most recently. Every searchAsync call is made right after its own query is built,
     * so a request already has its query before the next loader overwrites the fields.
     */
    private Client client;
    private Index index;
    private Query query;
    /**
     * Section header pairs. textViewN holds a section's title, and textViewN_2 is the tappable
     * view that opens the full list for that section, passing textViewN's text as the title.
     */
    private TextView textView1, textView2, textView3, textView4, textView5, textView6, textView7;
    private TextView textView1_2, textView2_2, textView3_2, textView4_2, textView5_2, textView6_2, textView7_2;
    private SmartRefreshLayout pullToRefresh;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private Button errorBtn;
    private TextView errorText;
    /**
     * Read once per onCreateView. It builds the continue-watching collection path, decides whether
     * the hide-tag filter applies, and is passed to the watched-episode updates.
     */
    private String userId;

    ///LifeCycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // If the helper returns null, the continue-watching path becomes
        // "users/null/continue_watching" and the tag filter in both add-item methods is skipped.
        userId = SharedPrefHelper.getUserId(getActivity());

        recentEpisodesRecyclerView = view.findViewById(R.id.recyclerRecent);
        continueWatchRecyclerView = view.findViewById(R.id.continue_watch_recycler);
        mostPopularRecycler = view.findViewById(R.id.most_popular_recycler);
        bestMalRankedRecycler = view.findViewById(R.id.best_mal_ranked_recycler);
        bestAnimationsRankedRecycler = view.findViewById(R.id.best_animations_ranked_recycler);
        latestAddedAnimeRecyclerView = view.findViewById(R.id.latest_added_anime_recycler);
        newsRecyclerView = view.findViewById(R.id.news_recycler);
        dotsIndicator = view.findViewById(R.id.dotsIndicator);
        viewPager = view.findViewById(R.id.viewPagerCarousel);
        progressBar = view.findViewById(R.id.progress_bar);

        textView1 = view.findViewById(R.id.text1);
        textView2 = view.findViewById(R.id.text2);
        textView3 = view.findViewById(R.id.text3);
        textView4 = view.findViewById(R.id.text4);
        textView5 = view.findViewById(R.id.text5);
        textView6 = view.findViewById(R.id.text6);
        textView7 = view.findViewById(R.id.text7);
        continueWatchLayout = view.findViewById(R.id.continue_watch_layout);
        textView1_2 = view.findViewById(R.id.text1_2);
        textView2_2 = view.findViewById(R.id.text2_2);
        textView3_2 = view.findViewById(R.id.text3_2);
        textView4_2 = view.findViewById(R.id.text4_2);
        textView5_2 = view.findViewById(R.id.text5_2);
        textView6_2 = view.findViewById(R.id.text6_2);
        textView7_2 = view.findViewById(R.id.text7_2);

        pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);

        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        // The retry button reruns the full reset: it hides the headers, shows the spinner, clears
        // the lists, hides this error layout and reloads.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetList();
            }
        });

        // Every adapter has to exist before resetList starts the loaders, because their callbacks
        // notify these adapters. They also have to exist before the listener assignments below,
        // which call methods on them.
        setUpCarousel();
        setUpContinueWatchRecycler();
        setUpRecentEpisodesRecyclerView();
        setupMostPopularRecycler();
        setUpBestMalRankedRecycler();
        setUpBestAnimationsRankedRecycler();
        setUpLatestAddedAnimeRecycler();
        setUpNewsRecycler();
        // resetList calls clearData, and clearData runs setUpCarousel again. So by this point
        // carouselAdapter is a new instance, and the listener set just below goes on that
        // instance.
        resetList();

        carouselAdapter.setOnItemClickListener(new CarouselAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                // The tapped item's docId becomes the Firestore document reference that the
                // details screen opens. The display name is passed separately.
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(carouselItems.get(position).getDocId()));
                intent.putExtra("name", carouselItems.get(position).getName());
                startActivity(intent);
            }
        });

        continueWatchAdapter.setOnItemClickListener(new ContinueWatchAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Resumes playback straight on the servers screen. The poster extra is added only
                // when the saved entry has one, so the receiving screen has to cope with it being
                // absent.
                Intent intent = new Intent(getActivity(), ServersActivity.class);
                intent.putExtra("anime_id", continueWatchItems.get(position).getAnime_id());
                intent.putExtra("anime_name", continueWatchItems.get(position).getAnime_name());
                intent.putExtra("episode_id", continueWatchItems.get(position).getEpisode_id());
                intent.putExtra("episode_name", continueWatchItems.get(position).getEpisode_name());
                intent.putExtra("anime_type", continueWatchItems.get(position).getAnime_type());
                if (continueWatchItems.get(position).getPoster() != null) {
                    intent.putExtra("poster", continueWatchItems.get(position).getPoster());
                }
                intent.putExtra("bunny_server", "");
                startActivity(intent);
            }

            @Override
            public void onDeleteItemClickListener(int position) {

            }

            // A long press opens the anime page instead of resuming. Anime_id can serve as the
            // document id because loadContinueWatchingData sets it from the Firestore document id.
            @Override
            public void onLongItemClickListener(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(continueWatchItems.get(position).getAnime_id()));
                intent.putExtra("name", continueWatchItems.get(position).getAnime_name());
                startActivity(intent);
            }

        });

        // The continue-watching "more" view opens its own list activity instead of the generic
        // ViewMoreHostActivity that the other sections use.
        textView1_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ContinueWatchListActivity.class);
                startActivity(intent);
            }
        });

        // Each ViewMoreHostActivity launch passes the same Algolia index name as the loader for
        // that row. Here it is "recent", the index loadRecentEpisodesData queries, with an empty
        // search text.
        textView2_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ViewMoreHostActivity.class);
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_NAME, "recent");
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_SEARCH_TEXT, "");
                intent.putExtra(ViewMoreHostActivity.EXTRA_TITLE, textView2.getText().toString());
                intent.putExtra(ViewMoreHostActivity.EXTRA_SECTION_TYPE, "recent");
                startActivity(intent);
            }
        });

        // The most-popular "more" list searches series_fav_count_desc with the stored
        // season_current text. This is the same index and text loadCarouselData uses, so the full
        // list continues the row it came from.
        textView3_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ViewMoreHostActivity.class);
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_NAME, "series_fav_count_desc");
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_SEARCH_TEXT, SharedPrefHelper.getStringData(getContext(), "season_current"));
                intent.putExtra(ViewMoreHostActivity.EXTRA_TITLE, textView3.getText().toString());
                intent.putExtra(ViewMoreHostActivity.EXTRA_SECTION_TYPE, "anime");
                startActivity(intent);
            }
        });

        // best_mal_ranked matches the index loadBestMalRankedData queries.
        textView4_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ViewMoreHostActivity.class);
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_NAME, "best_mal_ranked");
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_SEARCH_TEXT, "");
                intent.putExtra(ViewMoreHostActivity.EXTRA_TITLE, textView4.getText().toString());
                intent.putExtra(ViewMoreHostActivity.EXTRA_SECTION_TYPE, "anime");
                startActivity(intent);
            }
        });

        // series_date_created matches the index loadLatestAddedAnimeData queries.
        textView5_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ViewMoreHostActivity.class);
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_NAME, "series_date_created");
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_SEARCH_TEXT, "");
                intent.putExtra(ViewMoreHostActivity.EXTRA_TITLE, textView5.getText().toString());
                intent.putExtra(ViewMoreHostActivity.EXTRA_SECTION_TYPE, "anime");
                startActivity(intent);
            }
        });

        // Header 7 belongs to the most_watched_animations index, the one
        // loadBestAnimationsRankedData fills its row from.
        textView7_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ViewMoreHostActivity.class);
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_NAME, "most_watched_animations");
                intent.putExtra(ViewMoreHostActivity.EXTRA_INDEX_SEARCH_TEXT, "");
                intent.putExtra(ViewMoreHostActivity.EXTRA_TITLE, textView7.getText().toString());
                intent.putExtra(ViewMoreHostActivity.EXTRA_SECTION_TYPE, "anime");
                startActivity(intent);
            }
        });

        recentEpisodesAdapter.setOnItemClickListener(new RecentListAdapter.onItemClickListener() {
            @Override
            public void onEpisodeNameClicked(int position) {

            }

            @Override
            public void onItemClick(int position) {
                // A thumbnail separates an episode entry from one without episode data. With a
                // thumbnail, the episode dialog opens. Without one, the tap goes straight to the
                // anime page, as in the else branch.
                if (recentEpisodesItems.get(position).getThumb_uri() != null) {
                    EpisodeDetailsDialog.show((AppCompatActivity) getActivity(), recentEpisodesItems.get(position).getAnime_id(), recentEpisodesItems.get(position).getType(), recentEpisodesItems.get(position).getEpisode_id(),
                                    recentEpisodesItems.get(position).getThumb_uri(), recentEpisodesItems.get(position).getAnimeItem().getPoster_uri(), recentEpisodesItems.get(position).getEpisode_name(),
                                    recentEpisodesItems.get(position).getTitle(), true, true, recentEpisodesItems.get(position).isFiller(), recentEpisodesItems.get(position).getNote()).
                            setOnClickListener(new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
                                @Override
                                public void onCommentsClicked() {
                                    // A comments_closed flag from the search hit blocks opening
                                    // comments and shows a toast instead. The flag defaults to
                                    // whatever RecentModel starts with when the hit lacked the
                                    // key.
                                    if (recentEpisodesItems.get(position).isComments_closed()) {
                                        Toast.makeText(getContext(), "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent i = new Intent(getContext(), CommentsActivity.class);
                                        // The comments collection is nested under the episode
                                        // document. For example, doc_ref "anime_list/a1" with
                                        // episode_id "e7" gives
                                        // "anime_list/a1/episodes/e7/comments".
                                        i.putExtra("commentsColRef", recentEpisodesItems.get(position).getDoc_ref() + "/episodes/" + recentEpisodesItems.get(position).getEpisode_id() + "/comments");
                                        i.putExtra("animeId", recentEpisodesItems.get(position).getAnime_id());
                                        i.putExtra("anime_name", recentEpisodesItems.get(position).getAnimeItem().getName());
                                        i.putExtra("episode_name", recentEpisodesItems.get(position).getEpisode_name());
                                        i.putExtra("episode_id", recentEpisodesItems.get(position).getEpisode_id());
                                        startActivity(i);
                                    }
                                }

                                @Override
                                public void onWatchClicked() {
                                    // Builds the player intent from the recent hit. The name and
                                    // poster come from the nested anime item that
                                    // addItemToRecentEpisodesList filled.
                                    Intent intent = new Intent(getActivity(), ServersActivity.class);
                                    intent.putExtra("anime_id", recentEpisodesItems.get(position).getAnime_id());
                                    intent.putExtra("anime_name", recentEpisodesItems.get(position).getAnimeItem().getName());
                                    intent.putExtra("episode_id", recentEpisodesItems.get(position).getEpisode_id());
                                    intent.putExtra("episode_name", recentEpisodesItems.get(position).getEpisode_name());
                                    intent.putExtra("anime_type", recentEpisodesItems.get(position).getType());
                                    intent.putExtra("poster", recentEpisodesItems.get(position).getAnimeItem().getPoster_uri());
                                    intent.putExtra("bunny_server", "");
                                    // The episode is marked as watched before the player starts,
                                    // but only when the fragment is attached, a user id exists and
                                    // the save-watched-episodes preference is on. Otherwise the
                                    // player opens with nothing recorded.
                                    if (getActivity() != null && userId != null) {
                                        if (SharedPrefHelper.getBooleanData(getActivity(), SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                                            FireStoreHelper.updateEpisodesWatched(userId, recentEpisodesItems.get(position).getAnime_id(), recentEpisodesItems.get(position).getType(),
                                                    recentEpisodesItems.get(position).getEpisode_id(), true);
                                        }
                                    }
                                    startActivity(intent);
                                }

                                @Override
                                public void onWatchedMarkClicked(boolean marked) {
                                    // The dialog's watched toggle writes the new state directly,
                                    // true or false, with the same anime, type and episode ids the
                                    // watch button uses.
                                    FireStoreHelper.updateEpisodesWatched(userId, recentEpisodesItems.get(position).getAnime_id(), recentEpisodesItems.get(position).getType(),
                                            recentEpisodesItems.get(position).getEpisode_id(), marked);
                                }

                                @Override
                                public void onAnimePageClicked() {
                                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(recentEpisodesItems.get(position).getAnime_id()));
                                    intent.putExtra("name", recentEpisodesItems.get(position).getAnimeItem().getName());
                                    startActivity(intent);
                                }
                            });
                } else {
                    // This branch and the long press below both open the anime page, built from
                    // anime_id with the same document reference helper.
                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(recentEpisodesItems.get(position).getAnime_id()));
                    intent.putExtra("name", recentEpisodesItems.get(position).getAnimeItem().getName());
                    startActivity(intent);
                }
            }

            @Override
            public void onLongItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(recentEpisodesItems.get(position).getAnime_id()));
                intent.putExtra("name", recentEpisodesItems.get(position).getAnimeItem().getName());
                startActivity(intent);
            }
        });

        // The four anime rows share AnimeListAdapter and the same navigation. Each one differs
        // only in the list it reads the tapped position from.
        mostPopularAdapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(mostPopularItems.get(position).getDocId()));
                intent.putExtra("name", mostPopularItems.get(position).getName());
                startActivity(intent);
            }
        });

        bestMalRankedAdapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(bestMalRankedItems.get(position).getDocId()));
                intent.putExtra("name", bestMalRankedItems.get(position).getName());
                startActivity(intent);
            }
        });

        bestAnimationsRankedAdapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(bestAnimationsRankedItems.get(position).getDocId()));
                intent.putExtra("name", bestAnimationsRankedItems.get(position).getName());
                startActivity(intent);
            }
        });

        latestAddedAnimeAdapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(latestAddedAnimeItems.get(position).getDocId()));
                intent.putExtra("name", latestAddedAnimeItems.get(position).getName());
                startActivity(intent);
            }
        });

        newsListAdapter.setOnItemClickListener(new NewsListAdapter.onItemClickListener() {
            @Override
            public void onCommentsClicked(int position) {
                Intent i = new Intent(getContext(), CommentsActivity.class);
                // News comments live in a subcollection under the news document. docRef is built
                // as "news/<objectID>" in loadNewsData, so the collection becomes
                // "news/<objectID>/comments".
                i.putExtra("commentsColRef", newsItems.get(position).getDocRef() + "/comments");
                i.putExtra("new_id", newsItems.get(position).getDocId());
                if (newsItems.get(position).getAnime_id() != null) {
                    // The linked anime id is added only when the news hit carried one.
                    // loadNewsData sets it only when the key is present.
                    i.putExtra("linked_anime_id", newsItems.get(position).getAnime_id());
                }
                startActivity(i);
            }

            @Override
            public void onAnimeLinkClicked(int position) {
                Intent intent = new Intent(getContext(),AnimeDetailsActivity.class);
                // The path is built from the literal "anime_list/" prefix, the same one
                // addItemToList uses for docRef, and no name extra is passed.
                intent.putExtra("doc_ref","anime_list/"+newsItems.get(position).getAnime_id());
                startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                // Tapping a card does nothing when the item has no link. Otherwise the link goes
                // to openBrowser.
                if (newsItems.get(position).getNews_link() != null) {
                    openBrowser(newsItems.get(position).getNews_link());
                }
            }
        });

        textView6_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), NewsListActivity.class);
                startActivity(intent);
            }
        });

        // Unlike resetList, a pull only clears and reloads. It does not hide the headers or show
        // the progress bar, and the spinner stops when the carousel callback or showMessage calls
        // finishRefresh.
        pullToRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                clearData();
                loadData();
            }
        });

        return view;
    }

    /// Set up Adapters

    private void setUpCarousel() {
        // The carousel adapter is rebuilt on every clearData, so the ViewPager and the dots
        // indicator are re-bound to the new instance each time this runs.
        carouselAdapter = new CarouselAdapter(carouselItems, getContext());
        carouselAdapter.setOnItemClickListener(new CarouselAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(carouselItems.get(position).getDocId()));
                intent.putExtra("name", carouselItems.get(position).getName());
                startActivity(intent);
            }
        });
        viewPager.setAdapter(carouselAdapter);

        // Turning off clipping together with side padding lets the neighbouring pages show at the
        // edges. The offscreen limit of 3 keeps pages further away already laid out, so they can
        // be scaled before they scroll in.
        viewPager.setClipToPadding(false);
        viewPager.setClipChildren(false);
        viewPager.setOffscreenPageLimit(3);

        ((RecyclerView) viewPager.getChildAt(0)).setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // Both sizes are resource dimensions in pixels. The padding sets how much of each
        // neighbouring page shows, and MarginPageTransformer adds the gap between pages.
        int sidePadding =
                getResources().getDimensionPixelSize(R.dimen.carousel_side_padding);
        int pageSpacing =
                getResources().getDimensionPixelSize(R.dimen.carousel_page_spacing);

        viewPager.setPadding(sidePadding, 0, sidePadding, 0);

        // The composite applies the margin shift first and then the scale and fade lambda to each
        // page on every scroll frame.
        CompositePageTransformer transformer = new CompositePageTransformer();

        transformer.addTransformer(
                new MarginPageTransformer(pageSpacing)
        );

        transformer.addTransformer((page, position) -> {
            // Position is the page's offset from the centre in page widths. Position 0 gives scale
            // 0.92 + 1 × 0.08 = 1.0, ±1 gives 0.92, ±0.5 gives 0.96, and a page two away gives
            // 0.92 − 0.08 = 0.84.
            float scale = 0.92f + (1 - Math.abs(position)) * 0.08f;

            page.setScaleY(scale);
            page.setScaleX(scale);
            // Alpha follows the same curve from 1.0 at the centre down to 0.8 for direct
            // neighbours, and 0.6 for a page two positions away.
            page.setAlpha(
                    0.8f + (1 - Math.abs(position)) * 0.2f
            );
        });

        viewPager.setPageTransformer(transformer);

        // The indicator is attached after setAdapter so that it reads the page count from the
        // adapter set above.
        dotsIndicator.setViewPager2(viewPager);
    }

    private void setUpContinueWatchRecycler() {
        // All rows scroll horizontally and are not reversed. The adapters receive the field lists
        // that the loaders later fill and notify.
        continueWatchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        continueWatchAdapter = new ContinueWatchAdapter(getContext(), continueWatchItems, 0);
        continueWatchRecyclerView.setAdapter(continueWatchAdapter);
    }

    /**
     * Recent episodes use RecentListAdapter, which takes RecentModel items, unlike the AnimeModel
     * rows.
     */
    private void setUpRecentEpisodesRecyclerView() {
        recentEpisodesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recentEpisodesAdapter = new RecentListAdapter(getContext(), recentEpisodesItems);
        recentEpisodesRecyclerView.setAdapter(recentEpisodesAdapter);
    }

    /**
     * The most-popular row gets its items only through loadCarouselData, which notifies this
     * adapter after copying the carousel hits.
     */
    private void setupMostPopularRecycler() {
        mostPopularRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mostPopularAdapter = new AnimeListAdapter(getContext(), mostPopularItems);
        mostPopularRecycler.setAdapter(mostPopularAdapter);

    }

    /**
     * Filled by loadBestMalRankedData from the best_mal_ranked index.
     */
    private void setUpBestMalRankedRecycler() {
        bestMalRankedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        bestMalRankedAdapter = new AnimeListAdapter(getContext(), bestMalRankedItems);
        bestMalRankedRecycler.setAdapter(bestMalRankedAdapter);
    }

    /**
     * Filled by loadBestAnimationsRankedData from the most_watched_animations index.
     */
    private void setUpBestAnimationsRankedRecycler() {
        bestAnimationsRankedRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        bestAnimationsRankedAdapter = new AnimeListAdapter(getContext(), bestAnimationsRankedItems);
        bestAnimationsRankedRecycler.setAdapter(bestAnimationsRankedAdapter);
    }

    /**
     * Filled by loadLatestAddedAnimeData from the series_date_created index.
     */
    private void setUpLatestAddedAnimeRecycler() {
        latestAddedAnimeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        latestAddedAnimeAdapter = new AnimeListAdapter(getContext(), latestAddedAnimeItems);
        latestAddedAnimeRecyclerView.setAdapter(latestAddedAnimeAdapter);
    }

    /**
     * Filled by loadNewsData, which builds NewsModel objects field by field from the search hits.
     */
    private void setUpNewsRecycler() {
        newsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        newsListAdapter = new NewsListAdapter(getContext(), newsItems, 1);
        newsRecyclerView.setAdapter(newsListAdapter);
    }

    /// Load Data

    public void loadContinueWatchingData() {
        // Reads the user's continue-watching subcollection, newest date_updated first, capped at 3
        // documents, so the row never shows more than three entries.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users/" + userId + "/continue_watching").
                orderBy("date_updated", com.google.firebase.firestore.Query.Direction.DESCENDING).limit(3).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // An empty result hides the whole section, header included. A failed
                            // task leaves the section's visibility unchanged and only prints the
                            // error.
                            if (task.getResult().isEmpty()) {
                                continueWatchLayout.setVisibility(View.GONE);
                            } else {
                                if (task.getResult() != null) {
                                    List<DocumentSnapshot> snapshots = task.getResult().getDocuments();
                                    for (DocumentSnapshot snapshot : snapshots) {
                                        ContinueWatchModel continueWatchModel = snapshot.toObject(ContinueWatchModel.class);
                                        // The document id is the anime id, so it is copied into
                                        // the model. The row's click and long-press handlers rely
                                        // on it.
                                        continueWatchModel.setAnime_id(snapshot.getId());
                                        continueWatchItems.add(continueWatchModel);
                                    }
                                    continueWatchLayout.setVisibility(View.VISIBLE);
                                    // The layout is made visible again here in case an earlier
                                    // empty result hid it.
                                    continueWatchAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if (task.getException() != null) {
                            StaticMethods.printError(task.getException().getMessage());
                        }
                    }
                });
    }

    public void loadCarouselData() {
        // Each Algolia loader runs only when the is_search_active flag is set and both stored keys
        // are non-null. Otherwise no request is made, and nothing in that loader ends the loading
        // state.
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
            String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
            if (algoliaApiKey != null && algoliaAppId != null) {
                client = new Client(algoliaAppId, algoliaApiKey);
                index = client.getIndex("series_fav_count_desc");
                // Searches the stored current-season text in series_fav_count_desc, which returns
                // the first page of 10 hits. cover_uri is fetched only for this query, since the
                // carousel cards are the ones that use it.
                query = new Query(SharedPrefHelper.getStringData(getContext(), "season_current"))
                        .setAttributesToRetrieve("objectID", "name", "tags", "poster_uri", "order", "path", "type", "poster", "details", "cover_uri")
                        .setHitsPerPage(10);
                query.setPage(0);
                index.searchAsync(query, new CompletionHandler() {
                    @Override
                    public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                        try {
                            if (e != null) {
                                // An Algolia error from any loader shows the shared error layout
                                // through checkErrorType, even if other rows loaded fine.
                                checkErrorType();
                                return;
                            }
                            JSONArray array = jsonObject.getJSONArray("hits");
                            // An empty hit list ends the loading state and returns before
                            // anything is notified, so the carousel and the most-popular row
                            // stay as they were.
                            if (array.length() == 0) {
                                hideProgress();
                                pullToRefresh.finishRefresh();
                                showViews();
                                return;
                            }
                            for (int i = 0; i < array.length(); i++) {
                                addItemToList(array.getJSONObject(i), "carousel_anime");
                            }
                            // Only the carousel callback ends the loading state: it hides the
                            // progress bar, stops the pull-to-refresh spinner and shows the
                            // section headers. If this request fails, or throws
                            // while parsing, the headers stay hidden and the spinner keeps going
                            // until showMessage runs.
                            hideProgress();
                            pullToRefresh.finishRefresh();
                            showViews();
                            // The copy is taken before the shuffle, so the most-popular row keeps
                            // the index's ranking order while only the carousel order is
                            // randomised. For example, hits A, B, C stay A, B, C in the row, but
                            // the carousel might show C, A, B.
                            mostPopularItems.addAll(carouselItems);
                            Collections.shuffle(carouselItems);
                            carouselAdapter.notifyDataSetChanged();
                            mostPopularAdapter.notifyDataSetChanged();
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public void loadRecentEpisodesData() {
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
            String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
            if (algoliaApiKey != null && algoliaAppId != null) {
                client = new Client(algoliaAppId, algoliaApiKey);
                index = client.getIndex("recent");
                // The empty query returns the index's default ranking. The retrieved attributes
                // include thumb_uri, title and comments_closed, which the dialog branch and the
                // comments toast depend on.
                query = new Query("").setAttributesToRetrieve("name", "date", "doc_ref", "episode_id", "anime_id",
                        "episode_name", "title", "poster_uri", "type", "tags", "thumb_uri", "comments_closed").setHitsPerPage(10);
                query.setPage(0);
                index.searchAsync(query, new CompletionHandler() {
                    @Override
                    public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                        try {
                            if (e != null) {
                                checkErrorType();
                                return;
                            }
                            JSONArray array = jsonObject.getJSONArray("hits");
                            // Zero hits return without notifying, so the row stays as clearData
                            // left it.
                            if (array.length() == 0) return;
                            for (int i = 0; i < array.length(); i++) {
                                // A hit missing one of the keys read with getString throws a
                                // JSONException that ends this loop. Hits already added stay in
                                // the list, but the adapter is not notified.
                                addItemToRecentEpisodesList(array.getJSONObject(i));
                            }
                            recentEpisodesAdapter.notifyDataSetChanged();
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    public void loadBestMalRankedData() {
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
            String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
            if (algoliaApiKey != null && algoliaAppId != null) {
                client = new Client(algoliaAppId, algoliaApiKey);
                index = client.getIndex("best_mal_ranked");
                // This projection has no cover_uri and no dubbed, so for these items addItemToList
                // leaves both fields unset.
                query = new Query("").setAttributesToRetrieve("objectID", "name", "tags", "poster_uri", "order", "path", "type", "poster", "details")
                        .setHitsPerPage(10);
                query.setPage(0);
                index.searchAsync(query, new CompletionHandler() {
                    @Override
                    public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                        try {
                            if (e != null) {
                                checkErrorType();
                                return;
                            }
                            JSONArray array = jsonObject.getJSONArray("hits");
                            if (array.length() == 0) return;
                            for (int i = 0; i < array.length(); i++) {
                                // The type string picks the destination list in addItemToList's
                                // switch, so it has to match one of the case labels exactly.
                                addItemToList(array.getJSONObject(i), "best_mal_ranked");
                            }
                            bestMalRankedAdapter.notifyDataSetChanged();
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private void loadBestAnimationsRankedData() {
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
            String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
            if (algoliaApiKey != null && algoliaAppId != null) {
                client = new Client(algoliaAppId, algoliaApiKey);
                index = client.getIndex("most_watched_animations");
                query = new Query("").setAttributesToRetrieve("objectID", "name", "tags", "poster_uri", "order", "path", "type", "poster", "details")
                        .setHitsPerPage(10);
                query.setPage(0);
                index.searchAsync(query, new CompletionHandler() {
                    @Override
                    public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                        try {
                            if (e != null) {
                                checkErrorType();
                                return;
                            }
                            JSONArray array = jsonObject.getJSONArray("hits");
                            if (array.length() == 0) return;
                            for (int i = 0; i < array.length(); i++) {
                                // The "most_watched_animations" type routes hits into
                                // bestAnimationsRankedItems, which backs the row under header 7.
                                addItemToList(array.getJSONObject(i), "most_watched_animations");
                            }
                            bestAnimationsRankedAdapter.notifyDataSetChanged();
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public void loadLatestAddedAnimeData() {
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
            String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
            if (algoliaApiKey != null && algoliaAppId != null) {
                client = new Client(algoliaAppId, algoliaApiKey);
                index = client.getIndex("series_date_created");
                // Only this query fetches dubbed, so only latest-added items get the dubbed flag
                // set.
                query = new Query("").setAttributesToRetrieve("objectID", "name", "tags", "poster_uri", "order", "path", "type", "poster", "details", "dubbed")
                        .setHitsPerPage(10);
                query.setPage(0);
                index.searchAsync(query, new CompletionHandler() {
                    @Override
                    public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                        try {
                            if (e != null) {
                                checkErrorType();
                                return;
                            }
                            JSONArray array = jsonObject.getJSONArray("hits");
                            if (array.length() == 0) return;
                            for (int i = 0; i < array.length(); i++) {
                                addItemToList(array.getJSONObject(i), "latest_anime");
                            }
                            latestAddedAnimeAdapter.notifyDataSetChanged();
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public void loadNewsData() {
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
            String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
            if (algoliaApiKey != null && algoliaAppId != null) {
                client = new Client(algoliaAppId, algoliaApiKey);
                index = client.getIndex("news");
                query = new Query("").setAttributesToRetrieve("objectID", "date_created", "news_link",
                                "thumb_link", "title", "anime_id").setHitsPerPage(10);
                query.setPage(0);
                index.searchAsync(query, new CompletionHandler() {
                    @Override
                    public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                        try {
                            if (e != null) {
                                checkErrorType();
                                return;
                            }
                            JSONArray array = jsonObject.getJSONArray("hits");
                            if (array.length() == 0) return;
                            for (int i = 0; i < array.length(); i++) {
                                NewsModel newsModel = new NewsModel();
                                // news_link, thumb_link and title are read with getString, so any
                                // hit missing one throws. The catch below then stops the loop and
                                // skips the notify.
                                newsModel.setNews_link(array.getJSONObject(i).getString("news_link"));
                                newsModel.setThumb_link(array.getJSONObject(i).getString("thumb_link"));
                                newsModel.setTitle(array.getJSONObject(i).getString("title"));
                                // date_created is an object, and only its _seconds value is
                                // stored, as epoch seconds.
                                newsModel.setDate(array.getJSONObject(i).getJSONObject("date_created").getLong("_seconds"));
                                // anime_id is optional. When it is absent, the model's value stays
                                // unset, and the news click handler checks for null before passing
                                // it.
                                if (array.getJSONObject(i).has("anime_id")){
                                    newsModel.setAnime_id(array.getJSONObject(i).getString("anime_id"));
                                }
                                newsModel.setDocId(array.getJSONObject(i).getString("objectID"));
                                // The document path is built from objectID. The comments handler
                                // appends "/comments" to it.
                                newsModel.setDocRef("news/"+array.getJSONObject(i).getString("objectID"));
                                newsItems.add(newsModel);
                            }
                            newsListAdapter.notifyDataSetChanged();
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    ///Utils

    private void addItemToRecentEpisodesList(JSONObject object) throws JSONException {
        // Maps one recent-episodes hit onto a RecentModel plus its nested anime item, then adds it
        // unless the tag filter rejects it. episode_name, doc_ref, type, name, poster_uri and date
        // are required: if one is missing, the JSONException goes to the caller's catch.
        RecentModel recentModel = new RecentModel();
        recentModel.setEpisode_name(object.getString("episode_name"));
        recentModel.setDoc_ref(object.getString("doc_ref"));
        recentModel.setType(object.getString("type"));
        try {
            // org.json's getString throws instead of returning null, so a hit without episode_id
            // lands in the empty catch. Neither the episode id nor the anime id is set then,
            // because the anime id is only read after the episode id succeeds.
            if (object.getString("episode_id") != null) {
                recentModel.setEpisode_id(object.getString("episode_id"));
                recentModel.setAnime_id(object.getString("anime_id"));
            }
        } catch (Exception e) {
        }
        // The date is stored as the _seconds value of the nested timestamp object.
        recentModel.setDate(object.getJSONObject("date").getLong("_seconds"));
        // The nested anime item gets its own name, type and poster. The click handlers read the
        // anime name and poster from it, not from the RecentModel.
        recentModel.getAnimeItem().setName(object.getString("name"));
        recentModel.getAnimeItem().setType(object.getString("type"));
        recentModel.getAnimeItem().setPoster_uri(object.getString("poster_uri"));

        try {
            // Each optional key is checked with has before it is read. A wrong type, such as a
            // non-boolean comments_closed, goes into the empty catch and skips the checks after
            // it.
            if (object.has("thumb_uri")) {
                recentModel.setThumb_uri(object.getString("thumb_uri"));
            }
            if (object.has("title")) {
                recentModel.setTitle(object.getString("title"));
            }
            if (object.has("comments_closed")) {
                recentModel.setComments_closed(object.getBoolean("comments_closed"));
            }
        } catch (Exception e) {
        }

        try {
            // When a user id exists and the hide preference is on, finding the fixed tag string in
            // the hit's tags returns early, so the built model is dropped. For example, tags ["x",
            // "ايتشي"] stop at index 1 and nothing is added.
            if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && object.has("tags")) {
                JSONArray tagsArray = object.getJSONArray("tags");
                for (int j = 0; j < tagsArray.length(); j++) {
                    if (tagsArray.getString(j).equals("ايتشي")) {
                        return;
                    }
                }
            }
        } catch (NullPointerException ignored) {
        }

        // Only reached when the filter didn't match or didn't apply, so the list holds just the
        // items that passed.
        recentEpisodesItems.add(recentModel);
    }

    /**
     * Maps one anime hit to an AnimeModel and appends it to the list chosen by type. poster_uri,
     * name, type and objectID are required, while poster, cover_uri, details.year and dubbed are
     * each read only if present.
     */
    private void addItemToList(JSONObject object, String type) throws JSONException {
        AnimeModel animeModel = new AnimeModel();
        animeModel.setPoster_uri(object.getString("poster_uri"));
        // The poster object is copied into a map with exactly two keys, large and medium. If
        // either one is missing, the JSONException goes to the caller.
        if (object.has("poster")) {
            Map<String, Object> posterMap = new HashMap<>();
            posterMap.put("large", object.getJSONObject("poster").getString("large"));
            posterMap.put("medium", object.getJSONObject("poster").getString("medium"));
            animeModel.setPoster(posterMap);
        }
        animeModel.setName(object.getString("name"));
        animeModel.setType(object.getString("type"));
        animeModel.setDocId(object.getString("objectID"));
        // Both the bare id and the "anime_list/<id>" path are stored. Click handlers build
        // references from docId through FireStoreHelper.
        animeModel.setDocRef("anime_list/" + object.getString("objectID"));
        if (object.has("cover_uri")) {
            animeModel.setCover_uri(object.getString("cover_uri"));
        }
        // The year is set only when details exists and its year isn't JSON null. In every other
        // case the model's details stay unset.
        if (object.has("details") && !object.getJSONObject("details").isNull("year")) {
            Details details = new Details();
            details.setYear(object.getJSONObject("details").getString("year"));
            animeModel.setDetails(details);
        }
        if (object.has("dubbed")) {
            animeModel.setDubbed(object.getBoolean("dubbed"));
        }

        try {
            // Same filter as the recent-episodes list: with a user id and the hide preference on,
            // a hit tagged with the fixed string returns before the switch and is never added.
            if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && object.has("tags")) {
                JSONArray tagsArray = object.getJSONArray("tags");
                for (int j = 0; j < tagsArray.length(); j++) {
                    if (tagsArray.getString(j).equals("ايتشي")) {
                        return;
                    }
                }
            }

        } catch (NullPointerException ignored) {
        }

        // A type that matches none of the labels falls through the switch, and the item is built
        // but added to no list.
        switch (type) {
            case "latest_anime":
                latestAddedAnimeItems.add(animeModel);
                break;
            case "carousel_anime":
                carouselItems.add(animeModel);
                break;
            case "best_mal_ranked":
                bestMalRankedItems.add(animeModel);
                break;
            case "most_watched_animations":
                bestAnimationsRankedItems.add(animeModel);
                break;
        }
    }

    /**
     * Public, so callers outside this method set can show the spinner too. resetList calls it
     * before clearing.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Uses GONE, which removes the bar from layout, while showMessage uses INVISIBLE, which keeps
     * its space.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Hides all fourteen header and "more" views at once, including the continue-watching header,
     * no matter whether that section has data.
     */
    private void hideViews() {
        textView1.setVisibility(View.GONE);
        textView2.setVisibility(View.GONE);
        textView3.setVisibility(View.GONE);
        textView4.setVisibility(View.GONE);
        textView5.setVisibility(View.GONE);
        textView6.setVisibility(View.GONE);
        textView7.setVisibility(View.GONE);
        textView1_2.setVisibility(View.GONE);
        textView2_2.setVisibility(View.GONE);
        textView3_2.setVisibility(View.GONE);
        textView4_2.setVisibility(View.GONE);
        textView5_2.setVisibility(View.GONE);
        textView6_2.setVisibility(View.GONE);
        textView7_2.setVisibility(View.GONE);
    }

    /**
     * Restores all fourteen header views together. It is called only from the carousel callback,
     * for both empty and non-empty results.
     */
    private void showViews() {
        textView1.setVisibility(View.VISIBLE);
        textView2.setVisibility(View.VISIBLE);
        textView3.setVisibility(View.VISIBLE);
        textView4.setVisibility(View.VISIBLE);
        textView5.setVisibility(View.VISIBLE);
        textView6.setVisibility(View.VISIBLE);
        textView7.setVisibility(View.VISIBLE);
        textView1_2.setVisibility(View.VISIBLE);
        textView2_2.setVisibility(View.VISIBLE);
        textView3_2.setVisibility(View.VISIBLE);
        textView4_2.setVisibility(View.VISIBLE);
        textView5_2.setVisibility(View.VISIBLE);
        textView6_2.setVisibility(View.VISIBLE);
        textView7_2.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only while the fragment is attached. A connectivity check then picks between the
     * no-connection message, which keeps the current icon, and a second message with
     * error_icon_outline.
     */
    private void checkErrorType() {
        if (getActivity() != null) {
            if (!StaticMethods.checkConnection(getActivity())) {
                showMessage("لا يوجد اتصال بالانترنت!", 0);
            } else {
                showMessage("جاري تحديث قائمة اخر التحديثات \n وسوف تعود للعمل مجددا في خلال ساعة!", R.drawable.error_icon_outline);
            }
        }
    }

    private void showMessage(String message, int icon) {
        // Stops the pull spinner if a pull started this load. Otherwise it would keep spinning,
        // because the carousel callback that normally stops it doesn't reach that point on error.
        if (pullToRefresh.isRefreshing()) {
            pullToRefresh.finishRefresh();
        }
        // A null message keeps the previous text, and icon 0 keeps the previous image. For
        // example, a no-connection call with icon 0 reuses whatever image the layout already
        // shows.
        if (message != null) {
            errorText.setText(message);
        }
        if (icon != 0) {
            errorImage.setImageResource(icon);
        }
        // The error layout is shown but the header views are left as they were, so after a reset
        // they stay hidden behind the error.
        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Empties every row's list and then rebuilds the carousel adapter, which also re-binds the
     * ViewPager and dots indicator. The other adapters are not notified here, so their rows update
     * when the loaders notify them.
     */
    public void clearData() {
        carouselItems.clear();
        latestAddedAnimeItems.clear();
        recentEpisodesItems.clear();
        newsItems.clear();
        continueWatchItems.clear();
        bestMalRankedItems.clear();
        mostPopularItems.clear();
        bestMalRankedItems.clear();
        bestAnimationsRankedItems.clear();
        setUpCarousel();
    }

    /**
     * Order matters: headers are hidden and the spinner shown before the lists are cleared, and
     * any old error is dismissed before loadData can show a new one.
     */
    public void resetList() {
        hideViews();
        showLoading();
        clearData();
        // The null check guards a call made before the error views are found. In onCreateView they
        // are looked up before the first resetList.
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        loadData();
    }

    /**
     * One connectivity check guards all loaders. Without a connection, none of them runs and the
     * error message is shown right away.
     */
    private void loadData() {
        // requireContext throws IllegalStateException if the fragment is not attached, for example
        // when a pull-to-refresh fires after detach.
        if (!StaticMethods.checkConnection(requireContext())) {
            showMessage("لا يوجد اتصال بالانترنت!", 0);
            return;
        }
        // The calls only start requests. The callbacks finish in any order, so rows fill
        // independently, and only the carousel's callback ends the loading state.
        loadCarouselData();
        loadContinueWatchingData();
        loadRecentEpisodesData();
        loadLatestAddedAnimeData();
        loadBestMalRankedData();
        loadBestAnimationsRankedData();
        loadNewsData();
    }

    private void openBrowser(String url) {
        try {
            // First tries Chrome's launcher activity by explicit component with the URL as data,
            // so the link opens in that browser without a chooser when it is installed.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If that component isn't installed, startActivity throws ActivityNotFoundException,
            // and a plain ACTION_VIEW lets the system pick any handler for the URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Hashes the app's first signing certificate with SHA-1, Base64-encodes it without line
     * breaks, and returns true only on an exact match with the stored string. Any exception
     * returns false, including a missing package, an unavailable algorithm or an empty signatures
     * array.
     */
    public static boolean isSignatureValid(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            MessageDigest md = MessageDigest.getInstance("SHA1");
            // Only signatures[0] is hashed, so any other certificates in the array don't affect
            // the result.
            md.update(signatures[0].toByteArray());

            String base64 = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            // The computed Base64 value is shown in a short toast before the comparison, whatever
            // the result.
            Toast.makeText(context, base64, Toast.LENGTH_SHORT).show();
            return base64.equals("YOUR_APP_SIGNATURE_SHA1");

        } catch (Exception e) {
            // The broad catch turns every failure into false, so a caller can't tell a mismatch
            // from an error.
            return false;
        }
    }

}
