/*
 * Robolectric tests for the ranking and weekly schedule screens reached from the drawer. Both find
 * their fragment by tag and change the shown page, either a tab in the ranking pager or a day chip
 * in the schedule. They then idle and lay out HomeActivity before reading the titles in the list.
 * The ranking helper takes the page fragment straight from the FragmentPagerAdapter at the
 * selected position. The schedule test keeps one RecyclerView reference across days because each
 * chip refills that same list.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseRankingTest extends BrowseBase {

    /**
     * Selects the tab and reads the page from the adapter at the same position; the select, idle
     * and layout steps come first so the page's list is filled before it is read.
     */
    private static List<String> tab(HomeActivity home, View ranking, int position) {
        TabLayout tabs = ranking.findViewById(R.id.user_anime_tab_layout);
        tabs.getTabAt(position).select();
        idle();
        layout(home);
        ViewPager pager = ranking.findViewById(R.id.user_anime_view_pager);
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        return rows(page.getView().findViewById(R.id.anime_list_recycler_view), R.id.anime_item_name);
    }

    @Test
    public void rankingTabsListTheirAnimeByRank() {
        HomeActivity home = startHome(null);
        drawer(home, R.id.drawer_anime_ranking);
        View ranking = home.getSupportFragmentManager().findFragmentByTag("anime_ranking_fragment").getView();
        TabLayout tabs = ranking.findViewById(R.id.user_anime_tab_layout);
        // Only the first four of the six tabs are checked. Each list for tabs 1 to 3 is a subset
        // of tab 0 and keeps its relative order; tab 3, for example, keeps Frieren before Spy x
        // Family.
        assertEquals(6, tabs.getTabCount());
        assertEquals("أفضل الأنميات", tabs.getTabAt(0).getText().toString());

        // mal_rank ascending; the unaired one has no rank and is left out.
        assertEquals(Arrays.asList("Sousou no Frieren", "Kimi no Na wa.", "Spy x Family Season 3"), tab(home, ranking, 0));
        assertEquals(Collections.singletonList("Spy x Family Season 3"), tab(home, ranking, 1));
        assertEquals(Collections.singletonList("Kimi no Na wa."), tab(home, ranking, 2));
        assertEquals(Arrays.asList("Sousou no Frieren", "Spy x Family Season 3"), tab(home, ranking, 3));
    }

    /**
     * Clicks a day chip and lays the screen out again. It returns the same schedule view, so
     * callers keep reading the list they already hold.
     */
    private static View day(HomeActivity home, View schedule, int chipId) {
        schedule.findViewById(chipId).performClick();
        idle();
        layout(home);
        return schedule;
    }

    @Test
    public void theScheduleListsEachDaysAnimeAndSaysWhenADayHasNone() {
        HomeActivity home = startHome(null);
        drawer(home, R.id.drawer_shows_time);
        View schedule = home.getSupportFragmentManager().findFragmentByTag("showsTimeFragment").getView();
        RecyclerView list = schedule.findViewById(R.id.recycler_view);

        // Friday and Saturday each hold one title. Sunday holds none, so the last checks look at
        // visibility as well as text: the empty-day message shows and the list is GONE.
        day(home, schedule, R.id.friday_chip);
        assertEquals(Collections.singletonList("Sousou no Frieren"), rows(list, R.id.anime_item_name));
        day(home, schedule, R.id.saturday_chip);
        assertEquals(Collections.singletonList("Spy x Family Season 3"), rows(list, R.id.anime_item_name));
        day(home, schedule, R.id.sunday_chip);
        TextView empty = schedule.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("لا توجد أنميات في هذا اليوم", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }
}
