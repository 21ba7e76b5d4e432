/*
 * Tests how anime are browsed by season and by tag: the seasons tabs under Home's drawer, the
 * all-seasons list opening a season tag search, genre and studio tags on an anime's details page,
 * and related anime shown by id. A tag search runs in TagSearchActivity, whose fragment tagged
 * "tag" lists the anime found. tagList builds that screen from whatever intent the tap started.
 * Tests that need odd data copy Spy x Family's document under a wt10_ id and change one field.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.tags_search.TagSearchActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseSeasonsTest extends BrowseBase {

    private static List<String> tabLabels(TabLayout tabs) {
        List<String> labels = new ArrayList<>();
        // Reads each tab's text in order, so the test checks both the labels and their positions.
        for (int i = 0; i < tabs.getTabCount(); i++) labels.add(tabs.getTabAt(i).getText().toString());
        return labels;
    }

    private static View page(HomeActivity home, ViewPager pager, TabLayout tabs, int position) {
        // Selecting the tab, then idling and laying out, creates the page's fragment view and lets
        // its query answer before the page is read.
        tabs.getTabAt(position).select();
        idle();
        layout(home);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static List<String> tagList(Intent intent) {
        TagSearchActivity tags = Robolectric.buildActivity(TagSearchActivity.class, intent).setup().get();
        idle();
        layout(tags);
        // The result list lives in the fragment tagged "tag", not in the activity's own layout.
        Fragment list = tags.getSupportFragmentManager().findFragmentByTag("tag");
        return rows(list.getView().findViewById(R.id.anime_list_recycler_view), R.id.anime_item_name);
    }

    @Test
    public void seasonTabsListTheirSeasonAndAllSeasonsOpenATagSearch() {
        HomeActivity home = startHome(null);
        drawer(home, R.id.drawer_anime_seasons);
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        ViewPager pager = home.findViewById(R.id.user_anime_view_pager);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(Arrays.asList("الموسم السابق", "الموسم الحالي", "الموسم القادم", "جميع المواسم"), tabLabels(tabs));
        // Four tabs in the order past, current, next, all. The current season, index 1, is
        // selected when the screen opens.
        assertEquals(1, tabs.getSelectedTabPosition());

        View current = page(home, pager, tabs, 1);
        assertEquals("خريف عام 2025", ((TextView) current.findViewById(R.id.season_name_text_view)).getText().toString());
        assertEquals(Collections.singletonList("Spy x Family Season 3"),
                rows(current.findViewById(R.id.anime_list_recycler_view), R.id.anime_item_name));
        View next = page(home, pager, tabs, 2);
        assertEquals(Collections.singletonList("Jujutsu Kaisen: Shimetsu Kaiyuu - Zenpen"),
                rows(next.findViewById(R.id.anime_list_recycler_view), R.id.anime_item_name));
        View past = page(home, pager, tabs, 0);
        // The past season has no seeded anime, so its page shows the no-results message rather
        // than an empty list.
        assertEquals("لا يوجد نتائج!", ((TextView) past.findViewById(R.id.loading_error_message)).getText().toString());

        View all = page(home, pager, tabs, 3);
        RecyclerView seasons = all.findViewById(R.id.all_seasons_recyclerview);
        List<String> names = rows(seasons, R.id.season_view_holder_name);
        // Row 1 of the all-seasons list is a season whose tag search is expected to list only
        // Sousou no Frieren.
        assertEquals("خريف عام 2023", names.get(1));
        row(seasons, 1).performClick();
        Intent tag = next(home, TagSearchActivity.class);
        // The season row starts the tag search with tag_type "season".
        assertEquals("season", tag.getStringExtra("tag_type"));
        assertEquals(Collections.singletonList("Sousou no Frieren"), tagList(tag));
    }

    private static AnimeDetailsActivity details(String docRef, String name) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AnimeDetailsActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("doc_ref", docRef);
        AnimeDetailsActivity activity = Robolectric.buildActivity(AnimeDetailsActivity.class, intent).setup().get();
        idle();
        layout(activity);
        return activity;
    }

    private static TextView chip(AnimeDetailsActivity activity, int cloudId, String label) {
        ViewGroup cloud = activity.findViewById(cloudId);
        // Each child of the tag cloud is cast to TextView and matched by its exact text. The first
        // match is returned.
        for (int i = 0; i < cloud.getChildCount(); i++) {
            if (((TextView) cloud.getChildAt(i)).getText().toString().equals(label)) return (TextView) cloud.getChildAt(i);
        }
        // A missing label fails the test by name, rather than with a null click further on.
        throw new AssertionError("no tag " + label);
    }

    @Test
    public void genreAndStudioTagsOfTheDetailsPageOpenTheirLists() {
        startHome(null);
        AnimeDetailsActivity spy = details("anime_list/spy_family", "Spy x Family Season 3");

        chip(spy, R.id.anime_tags, "اكشن").performClick();
        Intent genre = next(spy, TagSearchActivity.class);
        // Genre chips send tag_type "Genre" with a capital G, while studio chips send lowercase
        // "studio". The test pins both spellings.
        assertEquals("Genre", genre.getStringExtra("tag_type"));
        // The genre search lists both seeded anime, in the order the list shows them.
        assertEquals(Arrays.asList("Jujutsu Kaisen: Shimetsu Kaiyuu - Zenpen", "Spy x Family Season 3"), tagList(genre));

        chip(spy, R.id.studio_tags, "Wit Studio").performClick();
        Intent studio = next(spy, TagSearchActivity.class);
        assertEquals("studio", studio.getStringExtra("tag_type"));
        assertEquals(Collections.singletonList("Spy x Family Season 3"), tagList(studio));
    }

    @Test
    public void relatedAnimeOfTheDetailsPageOpenTheirOwnPage() {
        startHome(null);
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().document("anime_list/spy_family").get();
        idle();
        Map<String, Object> doc = new HashMap<>(read.getResult().getData());
        Map<String, Object> prequel = new HashMap<>();
        // One related entry, a prequel with mal_id 52991, which the list is expected to show as
        // Sousou no Frieren.
        prequel.put("mal_id", 52991);
        prequel.put("relation_type", "prequel");
        doc.put("related_anime_ids", Collections.singletonList(prequel));
        // The copy's own mal_id is changed, so it is a separate anime from the Spy x Family it was
        // copied from.
        doc.put("mal_id", "99999");
        FirebaseFirestore.getInstance().document("anime_list/wt10_related").set(doc);
        idle();

        AnimeDetailsActivity activity = details("anime_list/wt10_related", "Spy x Family Season 3");
        TabLayout tabs = activity.findViewById(R.id.anime_details_tab_layout);
        // Tab 1 is the related page. It is selected and laid out so its list is built.
        tabs.getTabAt(1).select();
        idle();
        layout(activity);
        ViewPager pager = activity.findViewById(R.id.anime_details_view_pager);
        View related = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        RecyclerView list = related.findViewById(R.id.related_anime_recycler);
        assertEquals("Sousou no Frieren", rows(list, R.id.anime_item_name).get(0));
        row(list, 0).performClick();
        Intent frieren = next(activity, AnimeDetailsActivity.class);
        // Tapping the related row opens that anime's details page by its document path.
        assertEquals("anime_list/frieren", frieren.getStringExtra("doc_ref"));
    }

    @Test
    public void theRelatedListOpenedOfflineReloadsItsOwnAnimeOnRetry() {
        startHome(null);
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // Keeps the current network info so it can be restored for the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the screen opens offline, so the first load must end on the error
        // layout.
        network.setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagSearchActivity.class)
                .putStringArrayListExtra("related_anime", new ArrayList<>(Collections.singletonList("52991")))
                .putExtra("tag_type", "related_anime").putExtra("tag_name", "ذات صلة");
        TagSearchActivity tags = Robolectric.buildActivity(TagSearchActivity.class, intent).setup().get();
        idle();
        View list = tags.getSupportFragmentManager().findFragmentByTag("tag").getView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.loading_error_layout).getVisibility());

        network.setActiveNetworkInfo(online);
        // The retry button must load the same id again from the intent, which now resolves to
        // Frieren with the network back.
        list.findViewById(R.id.loading_error_btn).performClick();
        idle();
        assertEquals(Collections.singletonList("Sousou no Frieren"),
                rows(list.findViewById(R.id.anime_list_recycler_view), R.id.anime_item_name));
    }
}
