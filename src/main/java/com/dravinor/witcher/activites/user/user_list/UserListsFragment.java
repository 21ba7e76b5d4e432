/*
 * Hosts five list categories in a ViewPager bound to a TabLayout that belongs to the activity.
 * onCreateView reads the user document id from shared preferences, builds one
 * UserListCategoryFragment per status with anime and manga counts cached in preferences, then
 * subscribes to the user's Firestore document. Each snapshot writes the latest statistics back
 * into those preference keys, which are read the next time setupViewPager runs. It adds a search
 * menu while the view is resumed. On view destruction it removes the listener and unbinds the
 * shared tab bar, hiding it unless a SeasonsFragament is the current fragment.
 */
package com.dravinor.witcher.activites.user.user_list;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.fragments.SeasonsFragament;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

public class UserListsFragment extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String userId;
    private boolean deleteItems;
    /**
     * Set in loadData and removed in onDestroyView; it stays null when no user id is stored.
     */
    private ListenerRegistration userListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_lists, container, false);
        // May be null or blank, in which case the tabs still build but loadData subscribes to
        // nothing.
        userId = SharedPrefHelper.getStringData(requireContext(), SharedPrefHelper.user_doc_id);
        deleteItems = true;

        // The tab bar lives in the activity layout, not in this fragment's view, so other screens
        // share it.
        tabLayout = requireActivity().findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.user_anime_view_pager);

        setupViewPager();
        loadData();
        return view;
    }

    private void setupViewPager() {
        // With this behavior only the visible page reaches RESUMED, so each
        // UserListCategoryFragment loads its child list (in its onResume) only when its page
        // becomes current.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // Tab order follows the addFragment order. Each query type is paired with its own pair of
        // preference keys, e.g. "on_Hold" reads "user_anime_onHold" and "user_manga_onHold", the
        // same keys saveUserAnimeStatistics writes.
        UserListCategoryFragment listFragment1 = UserListCategoryFragment.newInstance(
                "pin", userId, getSavedCount("user_anime_pin"),
                getSavedCount("user_manga_pin"), deleteItems);
        adapter.addFragment(listFragment1, "ارغب بمشاهدتها");

        UserListCategoryFragment listFragment2 = UserListCategoryFragment.newInstance(
                "watching", userId, getSavedCount("user_anime_watching"),
                getSavedCount("user_manga_watching"), deleteItems);
        adapter.addFragment(listFragment2, "اشاهدها حاليا");

        UserListCategoryFragment listFragment3 = UserListCategoryFragment.newInstance(
                "completed", userId, getSavedCount("user_anime_completed"),
                getSavedCount("user_manga_completed"), deleteItems);
        adapter.addFragment(listFragment3, "تم مشاهدتها");

        UserListCategoryFragment listFragment4 = UserListCategoryFragment.newInstance(
                "on_Hold", userId, getSavedCount("user_anime_onHold"),
                getSavedCount("user_manga_onHold"), deleteItems);
        adapter.addFragment(listFragment4, "اكملها لاحقا");

        UserListCategoryFragment listFragment5 = UserListCategoryFragment.newInstance(
                "no_watching", userId, getSavedCount("user_anime_noWatching"),
                getSavedCount("user_manga_noWatching"), deleteItems);
        adapter.addFragment(listFragment5, "لا ارغب بمشاهدتها");

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Reads counts that an earlier snapshot stored; before any snapshot has arrived the result is
     * whatever the helper returns for a missing key.
     */
    private int getSavedCount(String key) {
        return SharedPrefHelper.getIntData(requireContext(), key);
    }

    private void loadData() {
        // A whitespace-only id is treated like a missing one, so no document path is built from
        // it.
        if (userId == null || userId.trim().isEmpty()) return;
        userListener = FirebaseFirestore.getInstance()
                .document("users/" + userId)
                .addSnapshotListener((snapshot, error) -> {
                    // On a listener error nothing is written, and the cached counts remain as they
                    // were.
                    if (error != null) return;
                    // The save uses requireContext, which throws once the fragment is detached, so
                    // late snapshots are dropped here.
                    if (!isAdded()) return; // Check fragment is still attached
                    if (snapshot != null && snapshot.exists()) {
                        UserModel user = snapshot.toObject(UserModel.class);
                        // If the anime statistics are null, the manga statistics are skipped too,
                        // because the whole save is skipped.
                        if (user != null && user.getStatistics_user_anime() != null) {
                            saveUserAnimeStatistics(user);
                        }
                    }
                });
    }

    /**
     * Writes up to twelve keys; the manga keys only when manga statistics exist. The "_total"
     * keys are not read in this class.
     */
    private void saveUserAnimeStatistics(UserModel user) {
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_pin", user.getStatistics_user_anime().getPin());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_watching", user.getStatistics_user_anime().getWatching());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_completed", user.getStatistics_user_anime().getCompleted());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_onHold", user.getStatistics_user_anime().getOnHold());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_noWatching", user.getStatistics_user_anime().getNoWatching());
        SharedPrefHelper.saveIntData(requireContext(), "user_anime_total", user.getStatistics_user_anime().getZtotal());
        if (user.getStatistics_user_manga() == null) return;

        SharedPrefHelper.saveIntData(requireContext(), "user_manga_pin", user.getStatistics_user_manga().getPin());
        SharedPrefHelper.saveIntData(requireContext(), "user_manga_watching", user.getStatistics_user_manga().getWatching());
        SharedPrefHelper.saveIntData(requireContext(), "user_manga_completed", user.getStatistics_user_manga().getCompleted());
        SharedPrefHelper.saveIntData(requireContext(), "user_manga_onHold", user.getStatistics_user_manga().getOnHold());
        SharedPrefHelper.saveIntData(requireContext(), "user_manga_noWatching", user.getStatistics_user_manga().getNoWatching());
        SharedPrefHelper.saveIntData(requireContext(), "user_manga_total", user.getStatistics_user_manga().getZtotal());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing the view lifecycle owner with RESUMED shows the menu only while this view is
        // resumed and removes it when the view is destroyed.
        MenuHost menuHost = requireActivity();
        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                // Clearing first removes items that other providers put into the shared menu, so
                // only the search menu shows.
                menu.clear();
                menuInflater.inflate(R.menu.search_menu, menu);

            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.search_action) {
                    Intent intent = new Intent(requireContext(), SearchActivity.class);
                    startActivity(intent);
                    return true;
                }
                // Returning false lets other providers or the activity handle the item.
                return false;
            }

        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's tab bar is looked up again and rebound because another screen may have
        // bound it to a different pager while this one was paused.
        tabLayout = requireActivity().findViewById(R.id.tab_layout);

        if (tabLayout == null) return;
        tabLayout.setVisibility(View.VISIBLE);

        if (viewPager != null && viewPager.getAdapter() != null) {
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    @Override
    public void onDestroyView() {
        if (userListener != null) {
            // Removing the registration stops snapshots from arriving after the view is gone.
            userListener.remove();
            userListener = null;
        }
        TabLayout mainTabLayout = requireActivity().findViewById(R.id.tab_layout);
        if (mainTabLayout != null) {
            // Unbinding drops this pager's tabs from the shared bar before the pager is released.
            mainTabLayout.setupWithViewPager(null);
            Fragment currentFragment = requireActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            // The bar stays visible only when the activity's fragment_container holds a
            // SeasonsFragament; any other fragment there, or none, hides it.
            if (!(currentFragment instanceof SeasonsFragament)) {
                mainTabLayout.setVisibility(View.GONE);
            }
        }
        // Clearing the view references keeps the old views from being held between onDestroyView
        // and a later onCreateView.
        tabLayout = null;
        viewPager = null;
        super.onDestroyView();
    }
}
