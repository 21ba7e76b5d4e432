/*
 * Shows the signed-in user's five anime lists as pages of a ViewPager, each page an
 * AnimeListFragmentByIds built with the user id and the deleteItems flag. The tabs live in a
 * TabLayout owned by the host activity and not in this fragment's layout, so this fragment binds
 * it in onCreateView and onResume and unbinds and usually hides it in onDestroyView. Tab titles
 * carry per-list counts read from SharedPreferences. A Firestore snapshot listener on the user
 * document rewrites those counts and then retitles the tabs. The listener lives from onCreateView
 * until onDestroyView.
 */
package com.dravinor.witcher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

public class UserListsFragment extends Fragment {

    /**
     * Activity-level view shared with other fragments, so it is looked up again in onResume rather
     * than trusted from creation.
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Stays null when there is no stored user id, because loadData then returns before
     * registering.
     */
    private ListenerRegistration userListener;
    private boolean deleteItems;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_lists, container, false);

        // A null or empty id still builds the pages, but no live count updates follow.
        userId = SharedPrefHelper.getStringData(requireContext(), SharedPrefHelper.user_doc_id);
        deleteItems = true;

        tabLayout = requireActivity().findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.user_anime_view_pager);

        // Bound before the adapter exists; with the library's default auto-refresh the tabs are
        // filled once setAdapter runs below.
        tabLayout.setupWithViewPager(viewPager);

        // 1: only the current fragment is resumed
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // The order of these five addFragment calls fixes tab indices 0 to 4, which updateTitles
        // hard-codes: pin, watching, completed, on hold, not watching.
        AnimeListFragmentByIds pinFragment = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_PIN, userId, deleteItems);
        // Titles start from the last cached counts so the tabs show numbers before Firestore
        // answers.
        adapter.addFragment(pinFragment, "ارغب بمشاهدتها (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_pin") + ")");

        AnimeListFragmentByIds watchingFragment = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_WATCHING, userId, deleteItems);
        adapter.addFragment(watchingFragment, "اشاهدها حاليا (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_watching") + ")");

        AnimeListFragmentByIds completedFragment = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_COMPLETED, userId, deleteItems);
        adapter.addFragment(completedFragment, "تم مشاهدتها (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_completed") + ")");

        AnimeListFragmentByIds onHoldFragment = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_ON_HOLD, userId, deleteItems);
        adapter.addFragment(onHoldFragment, "اكملها لاحقا (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_onHold") + ")");

        AnimeListFragmentByIds noWatchingFragment = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_NO_WATCHING, userId, deleteItems);
        adapter.addFragment(noWatchingFragment, "لا ارغب بمشاهدتها (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_noWatching") + ")");

        viewPager.setAdapter(adapter);
        loadData();
        return view;
    }

    /**
     * Registers a listener that fires with the current document and again on every later change,
     * until it is removed in onDestroyView.
     */
    private void loadData() {
        if (userId == null || userId.isEmpty()) {
            return;
        }

        userListener = FirebaseFirestore.getInstance().document("users/" + userId)
                .addSnapshotListener((snapshot, error) -> {
                    // Errors are dropped silently and the tabs keep their previous counts.
                    if (error != null) {
                        return;
                    }

                    // A missing document or one that fails to map to UserModel leaves the stored
                    // counts untouched.
                    if (snapshot != null && snapshot.exists()) {
                        UserModel userModel = snapshot.toObject(UserModel.class);
                        if (userModel != null) {
                            saveUserAnimeStatistics(userModel);
                        }
                    }
                });
    }

    /**
     * Writes each count under the same key the titles read. For example, completed = 12 is stored
     * as "user_anime_completed" = 12, and tab 2 then ends in "(12)". The total is stored too but
     * shown on no tab here.
     */
    private void saveUserAnimeStatistics(UserModel userModel) {
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_completed", userModel.getStatistics_user_anime().getCompleted());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_watching", userModel.getStatistics_user_anime().getWatching());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_pin", userModel.getStatistics_user_anime().getPin());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_onHold", userModel.getStatistics_user_anime().getOnHold());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_noWatching", userModel.getStatistics_user_anime().getNoWatching());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_total", userModel.getStatistics_user_anime().getZtotal());

        updateTitles();
    }

    /**
     * Reads the counts back from preferences rather than from the model, so the titles always
     * match what was just saved.
     */
    private void updateTitles() {
        tabLayout.getTabAt(0).setText("ارغب بمشاهدتها (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_pin") + ")");
        tabLayout.getTabAt(1).setText("اشاهدها حاليا (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_watching") + ")");
        tabLayout.getTabAt(2).setText("تم مشاهدتها (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_completed") + ")");
        tabLayout.getTabAt(3).setText("اكملها لاحقا (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_onHold") + ")");
        tabLayout.getTabAt(4).setText("لا ارغب بمشاهدتها (" + SharedPrefHelper.getIntData(requireContext(), "user_anime_noWatching") + ")");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MenuHost menuHost = requireActivity();
        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first drops items other providers may have added, so only the search
                // menu shows here.
                menu.clear();
                menuInflater.inflate(R.menu.search_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.search_action) {
                    startActivity(new Intent(getContext(), SearchActivity.class));
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onDestroyView() {
        TabLayout mainTabLayout = requireActivity().findViewById(R.id.tab_layout);
        if (mainTabLayout != null) {
            // Detaches the shared tabs from this fragment's ViewPager before that pager is
            // destroyed.
            mainTabLayout.setupWithViewPager(null);
            Fragment currentFragment = requireActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            // The tabs stay visible only when the container now holds a SeasonsFragament;
            // otherwise they are hidden.
            if (!(currentFragment instanceof SeasonsFragament)) {
                mainTabLayout.setVisibility(View.GONE);
            }
        }
        if (userListener != null) {
            // Removed before the view goes away so no later snapshot calls requireContext or
            // touches tabs on a detached fragment.
            userListener.remove();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again and rebound because another screen may have rebound or hidden the shared
        // TabLayout while this one was paused.
        tabLayout = requireActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.VISIBLE);
        if (viewPager != null && viewPager.getAdapter() != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
    }

}
