/*
 * Shows one list category for a user, with a chip group that switches a child container between an
 * anime list and a manga list. onCreate reads the factory arguments and restores
 * selectedMediaType, and onViewCreated checks the matching chip. The chip listener ignores events
 * until the fragment is resumed, so the first child list is always loaded by onResume and later
 * switches come from chip taps. Both show methods skip the replace when the container already
 * holds a child whose "media_type" argument matches.
 */
package com.dravinor.witcher.activites.user.user_list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dravinor.witcher.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public class UserListCategoryFragment extends Fragment {

    private static final String ARG_QUERY_TYPE = "query_type";
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_ANIME_ITEMS_COUNT = "anime_items_count";
    private static final String ARG_MANGA_ITEMS_COUNT = "manga_items_count";
    private static final String ARG_DELETE_ITEMS = "delete_items";

    private static final String TAG_ANIME = "user_list_anime";
    private static final String TAG_MANGA = "user_list_manga";

    private String queryType;
    private String userId;
    private int animeItemsCount;
    private int mangaItemsCount;
    private boolean deleteItems;
    /**
     * Saved under "selected_media_type" and read back in onCreate with default 0; the listener and
     * onResume compare it against the raw values 0 and 1.
     */
    private int selectedMediaType = UserListItemsFragment.MEDIA_ANIME; // 0 = Anime, 1 = Manga

    /**
     * Instance fields are not saved, so this is false again after recreation; onResume then calls
     * a show method, which returns early if the restored child already has the requested type.
     */
    private boolean childFragmentLoaded = false;

    public UserListCategoryFragment() {
        // Required empty public constructor
    }

    // Factory method
    public static UserListCategoryFragment newInstance(String queryType, String userId, 
                                                      int animeItemsCount, int mangaItemsCount, 
                                                      boolean deleteItems) {
        // Values go into the arguments Bundle rather than fields, so the framework can recreate
        // the fragment through the empty constructor and onCreate reads them back.
        UserListCategoryFragment fragment = new UserListCategoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY_TYPE, queryType);
        args.putString(ARG_USER_ID, userId);
        args.putInt(ARG_ANIME_ITEMS_COUNT, animeItemsCount);
        args.putInt(ARG_MANGA_ITEMS_COUNT, mangaItemsCount);
        args.putBoolean(ARG_DELETE_ITEMS, deleteItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            queryType = getArguments().getString(ARG_QUERY_TYPE);
            userId = getArguments().getString(ARG_USER_ID);
            animeItemsCount = getArguments().getInt(ARG_ANIME_ITEMS_COUNT);
            mangaItemsCount = getArguments().getInt(ARG_MANGA_ITEMS_COUNT);
            deleteItems = getArguments().getBoolean(ARG_DELETE_ITEMS);
        }
        // Restore saved state first
        if (savedInstanceState != null) {
            // If the key is absent, the default 0 selects the anime branch everywhere.
            selectedMediaType = savedInstanceState.getInt("selected_media_type", 0);
        }
    }

    /**
     * Assigned in onViewCreated, so they refer to the current view only.
     */
    Chip animeChip, mangaChip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup Material Chips
        com.google.android.material.chip.ChipGroup chipGroup = view.findViewById(R.id.media_type_chip_group);
        animeChip = view.findViewById(R.id.anime_chip);
        mangaChip = view.findViewById(R.id.manga_chip);

        // Display item counts on chips if available
        if (animeItemsCount > 0) {
            // Only a positive count changes the label, e.g. 12 gives the label followed by "(12)".
            // A count of 0 keeps the layout's own text, and counts never change after creation
            // because they come from the arguments.
            animeChip.setText("انمي (" + animeItemsCount + ")");
        }
        if (mangaItemsCount > 0) {
            mangaChip.setText("مانجا (" + mangaItemsCount + ")");
        }

        // Setup chip selection listener
        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // The chipGroup.check call at the end of onViewCreated fires this listener before
            // resume; the guard drops that event so onResume does the first load. Empty ids mean
            // nothing is checked.
            if (checkedIds.isEmpty() || !isResumed()) {
                return;
            }

            // Only the first checked id is used.
            int checkedId = checkedIds.get(0);
            if (checkedId == R.id.anime_chip) {
                // Re-checking the chip that is already selected does not rebuild the child list.
                if (selectedMediaType != 0) {
                    selectedMediaType = 0;
                    showAnimeFragment();
                }
            } else if (checkedId == R.id.manga_chip) {
                if (selectedMediaType != 1) {
                    selectedMediaType = 1;
                    showMangaFragment();
                }
            }
        });

        // Set initial state - restore selected type
        if (selectedMediaType == 1) {
            chipGroup.check(R.id.manga_chip);
        } else {
            chipGroup.check(R.id.anime_chip);
        }
    }

    private void showAnimeFragment() {
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.media_fragment_container);
        if (currentFragment instanceof UserListItemsFragment) {
            // Check if current fragment is already anime
            Bundle args = currentFragment.getArguments();
            // A child with no "media_type" argument counts as anime here, so no replace happens.
            if (args != null && args.getInt("media_type", UserListItemsFragment.MEDIA_ANIME) == UserListItemsFragment.MEDIA_ANIME) {
                return; // Already showing anime
            }
        }
        
        // replace removes whatever child is in the container. The tag lets the fragment be found
        // by tag later, while the checks above look it up by container id.
        UserListItemsFragment fragment = UserListItemsFragment.newInstance(userId, queryType, UserListItemsFragment.MEDIA_ANIME);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.media_fragment_container, fragment, TAG_ANIME)
                .commit();
    }

    private void showMangaFragment() {
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.media_fragment_container);
        if (currentFragment instanceof UserListItemsFragment) {
            // Check if current fragment is already manga
            Bundle args = currentFragment.getArguments();
            // A missing "media_type" defaults to anime, so it never matches manga and the child is
            // replaced.
            if (args != null && args.getInt("media_type", UserListItemsFragment.MEDIA_ANIME) == UserListItemsFragment.MEDIA_MANGA) {
                return; // Already showing manga
            }
        }
        
        UserListItemsFragment fragment = UserListItemsFragment.newInstance(userId, queryType, UserListItemsFragment.MEDIA_MANGA);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.media_fragment_container, fragment, TAG_MANGA)
                .commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selection is written before super, so it is stored with the rest of the fragment
        // state.
        outState.putInt("selected_media_type", selectedMediaType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Ensure the child fragment is loaded once the fragment is resumed
        if (!childFragmentLoaded) {
            childFragmentLoaded = true;
            if (selectedMediaType == 1) {
                showMangaFragment();
            } else {
                showAnimeFragment();
            }
        }
    }

}
