/*
 * Shows a user's last-watched list for either anime or manga inside a child container, switched by
 * a two-chip group. The user id is read from shared preferences in onCreate, and the selected
 * media type is restored from saved state so onViewCreated can check the matching chip and load
 * its list. Both show methods follow one pattern: return early if the container already holds a
 * list of that type, otherwise reuse a tagged child fragment or create one for the right
 * collection, then replace the container's content.
 */
package com.dravinor.witcher.activites.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.user.user_list.UserListItemsFragment;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.chip.ChipGroup;

public class LastWatchedFragment extends Fragment {

    //media type
    private static final int MEDIA_ANIME = 0;
    /**
     * These values are passed as the media type to the child list and read back from its
     * "media_type" argument in isCurrentMediaFragment, so they must match what that fragment
     * stores.
     */
    private static final int MEDIA_MANGA = 1;

    //collections
    private static final String COLLECTION_ANIME = "last_watched";
    private static final String TAG_ANIME = "last_watched_anime";
     private static final String COLLECTION_MANGA = "last_watched_manga";
    /**
     * The manga tag equals its collection name, while the anime tag differs from the anime
     * collection name.
     */
    private static final String TAG_MANGA = COLLECTION_MANGA;

    private static final String STATE_SELECTED_MEDIA = "selected_media";

    private String userId;
    private ChipGroup chipGroup;
    /**
     * Defaults to anime and survives recreation through onSaveInstanceState and onCreate.
     */
    private int selectedMediaType = MEDIA_ANIME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; every child list created here is bound to this id.
        userId = SharedPrefHelper.getStringData(requireContext(), SharedPrefHelper.user_doc_id);
        if (savedInstanceState != null) {
            selectedMediaType = savedInstanceState.getInt(STATE_SELECTED_MEDIA, MEDIA_ANIME);
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_last_watched, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chipGroup = view.findViewById(R.id.last_watched_media_chip_group);
        // The listener reloads only when the type actually changes, so re-checking the already
        // selected chip does nothing.
        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty list means no chip is checked, and the current list is left in place.
            if (checkedIds.isEmpty()) return;

            int checkedId = checkedIds.get(0);
            if (checkedId == R.id.anime_chip) {
                if (selectedMediaType != MEDIA_ANIME) {
                    selectedMediaType = MEDIA_ANIME;
                    showAnimeList();
                }
            } else if (checkedId == R.id.manga_chip) {
                if (selectedMediaType != MEDIA_MANGA) {
                    selectedMediaType = MEDIA_MANGA;
                    showMangaList();
                }
            }
        });
        // check() fires the listener above, but because selectedMediaType already matches the
        // chip, the listener returns without loading; the explicit show call then loads the list
        // exactly once. For example, with manga restored, check(manga_chip) sees MEDIA_MANGA equal
        // to MEDIA_MANGA and skips, and then showMangaList runs.
        if (selectedMediaType == MEDIA_MANGA) {
            chipGroup.check(R.id.manga_chip);
            showMangaList();
        } else {
            chipGroup.check(R.id.anime_chip);
            showAnimeList();
        }
    }

    private void showAnimeList() {
        // تأكد من أن Fragment الحالي ليس نفس النوع لمنع إعادة التحميل
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.last_watched_fragment_container);
        if (isCurrentMediaFragment(currentFragment, MEDIA_ANIME)) return;

        // A fragment with this tag may already exist in the child manager, for example after
        // recreation, and is reused instead of building a new instance.
        Fragment fragmentToShow = getChildFragmentManager().findFragmentByTag(TAG_ANIME);
        if (fragmentToShow == null) {
            fragmentToShow = UserListItemsFragment.newCollectionInstance(userId, COLLECTION_ANIME, MEDIA_ANIME);
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.last_watched_fragment_container, fragmentToShow, TAG_ANIME)
                .commit();
    }

    private void showMangaList() {
        // نفس نهج showAnimeList
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.last_watched_fragment_container);
        if (isCurrentMediaFragment(currentFragment, MEDIA_MANGA)) return;

        Fragment fragmentToShow = getChildFragmentManager().findFragmentByTag(TAG_MANGA);
        if (fragmentToShow == null) {
            fragmentToShow = UserListItemsFragment.newCollectionInstance(userId, COLLECTION_MANGA, MEDIA_MANGA); // MEDIA_MANGA مُمرّر
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.last_watched_fragment_container, fragmentToShow, TAG_MANGA)
                .commit();
    }
    /**
     * Returns true only when the container holds a UserListItemsFragment whose arguments carry a
     * "media_type" equal to mediaType; a missing key counts as anime, and missing arguments count
     * as no match.
     */
    private boolean isCurrentMediaFragment(@Nullable Fragment currentFragment, int mediaType) {
        if (!(currentFragment instanceof UserListItemsFragment)) return false;

        Bundle args = currentFragment.getArguments();
        if (args == null) return false;

        return args.getInt("media_type", MEDIA_ANIME) == mediaType;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(STATE_SELECTED_MEDIA, selectedMediaType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The view and its chips no longer exist after this point, so the reference is dropped.
        chipGroup = null;
        super.onDestroyView();
    }
}
