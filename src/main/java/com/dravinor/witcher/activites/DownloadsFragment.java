/*
 * Lists downloaded video files found through MediaStore under a fixed downloads folder in Movies,
 * after checking the read permission that suits the Android version. onCreateView wires
 * pull-to-refresh and the error button to checkStoragePermission. That method either requests the
 * permission, with onRequestPermissionsResult resuming the flow, or calls loadEpisodes.
 * loadEpisodes queries the media store through loadDownloads, which turns each file name into a
 * title, episode number and quality with parseFile, and then either shows an empty-state message
 * or binds a DownloadsAdapter. A delete passes through a confirm dialog, removes the file through
 * the ContentResolver and reloads the list.
 */
package com.dravinor.witcher.activites;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.R;
import com.dravinor.witcher.adapters.DownloadsAdapter;
import com.dravinor.witcher.models.DownloadItem;
import com.dravinor.witcher.utils.WitcherDialog;

import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment {

    DownloadsAdapter adapter;
    /**
     * Rows the adapter shows; loadEpisodes replaces this with a fresh list on each load, and
     * deleteAllItems walks it to delete each URI.
     */
    List<DownloadItem> items = new ArrayList<>();

    RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;

    /**
     * Request code that onRequestPermissionsResult matches to pick this fragment's storage request
     * out of any other result.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 101;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloads, container, false);

        recyclerView = view.findViewById(R.id.downloads_recycler);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        swipeRefreshLayout =  view.findViewById(R.id.swipe_refresh_layout);
        errorLayout =  view.findViewById(R.id.loading_error_layout);
        errorImage =  view.findViewById(R.id.loading_error_image);
        errorText =  view.findViewById(R.id.loading_error_message);
        errorBtn =  view.findViewById(R.id.loading_error_btn);

        // The retry button and pull-to-refresh both re-run the permission check, so a denied
        // permission can be asked for again and a granted one simply reloads.
        errorBtn.setOnClickListener(v -> checkStoragePermission());
        swipeRefreshLayout.setOnRefreshListener(this::checkStoragePermission);

        // The view fields above must already be assigned, since loading and showMessage both touch
        // them.
        checkStoragePermission();

        return view ;
    }

    /**
     * Android 13 (TIRAMISU) and later split media permissions, so READ_MEDIA_VIDEO is checked
     * there and READ_EXTERNAL_STORAGE below it. If the permission is missing it is requested and
     * the method returns, leaving the load to onRequestPermissionsResult; otherwise the list loads
     * at once.
     */
    private void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                        new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                        STORAGE_PERMISSION_REQUEST);

                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST);

                return;
            }
        }

        loadEpisodes();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);

        // Each request here asks for exactly one permission, so only the first result is checked;
        // an empty result array counts as a denial and shows the message.
        if (requestCode == STORAGE_PERMISSION_REQUEST) {

            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                loadEpisodes();

            } else {
                showMessage("تحتاج السماح للتطبيق للوصول إلى التحميلات لعرضها.", R.drawable.error_icon);
            }
        }
    }

    /**
     * Deletes each listed item's content URI in turn, then shows one toast and reloads. An
     * exception stops the loop at that item and shows only the failure toast, and the deletes made
     * before it stay done.
     */
    private void deleteAllItems() {
        try {
            for (DownloadItem i : items) {
                getContext().getContentResolver().delete(i.uri, null, null);
            }

            Toast.makeText(requireContext(), "تم حذف الكل", Toast.LENGTH_SHORT).show();

            loadEpisodes();

        } catch (Exception e) {
            Toast.makeText(
                    requireContext(),
                    "فشل الحذف",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Rebuilds the list from the media store on every call, so after a delete or a refresh the
     * screen matches the files that exist now.
     */
    private void loadEpisodes() {

        if (!errorLayout.isShown()) {
            errorLayout.setVisibility(View.GONE);
        }
        if (items.size() > 0) {
            items.clear();
        }

        // A new list object is assigned rather than filled, and the adapter built below receives
        // that new list.
        items = loadDownloads(requireContext());

        // With no matching videos, the empty-state message is shown and the adapter is detached.
        if (items.isEmpty()) {
            recyclerView.setAdapter(null);
            showMessage("لا يوجد تحميلات!", R.drawable.download_icon);
            return;
        }

        hideErrorLayout();

        // The callback gets the tapped item and asks for confirmation before deleteEpisode runs;
        // cancelling does nothing.
        adapter = new DownloadsAdapter(getContext(), items, (item) -> {

            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(getContext(), "حذف؟", "هل انت متأكد من الحذف؟", "نعم", true, true, true).show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    deleteEpisode(item);
                }

                @Override
                public void onCancelClicked() {

                }
            });



        });

        recyclerView.setAdapter(adapter);

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Used for both the permission-denied case and the empty case: it stops any pull-to-refresh
     * spinner so it cannot keep spinning, then shows the error layout with the given text and
     * icon.
     */
    private void showMessage(String message, int icon) {

        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        errorText.setText(message);
        errorImage.setImageResource(icon);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        if(swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Deletes one media row by its content URI and reloads so the removed file disappears. If the
     * resolver throws, only the failure toast shows and the list is not reloaded.
     */
    private void deleteEpisode(DownloadItem item) {

        try {

            requireContext()
                    .getContentResolver()
                    .delete(item.uri, null, null);

            Toast.makeText(
                    requireContext(),
                    "تم الحذف",
                    Toast.LENGTH_SHORT
            ).show();

            loadEpisodes();

        } catch (Exception e) {
            Toast.makeText(
                    requireContext(),
                    "فشل الحذف",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Queries video rows whose RELATIVE_PATH contains the downloads folder, newest first by
     * DATE_ADDED. The LIKE pattern has % on both sides, so files in subfolders also match. Each
     * row's _ID becomes a content URI, and parseFile gets the name, URI and size. A null cursor
     * yields an empty list.
     */
    private List<DownloadItem> loadDownloads(Context ctx) {

        List<DownloadItem> list = new ArrayList<>();

        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RELATIVE_PATH
        };

        String selection =
                MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";

        String[] args = {
                "%Movies/Anime Witcher Downloads/%"
        };

        Cursor cursor = ctx.getContentResolver().query(
                collection,
                projection,
                selection,
                args,
                MediaStore.Video.Media.DATE_ADDED + " DESC"
        );

        if (cursor != null) {

            while (cursor.moveToNext()) {

                int id = cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                                MediaStore.Video.Media._ID
                        )
                );

                String name = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                MediaStore.Video.Media.DISPLAY_NAME
                        )
                );

                long size = cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                                MediaStore.Video.Media.SIZE
                        )
                );

                // This URI is the one deleteEpisode and deleteAllItems later pass to
                // ContentResolver.delete.
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                );

                DownloadItem item = parseFile(name, uri, size);

                if (item != null) {
                    list.add(item);
                }
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Splits the name into words after stripping the extension and turning underscores and hyphens
     * into spaces. A last word like 720p is the quality, the nearest one-to-four-digit word before
     * it is the episode, and the words before that form the name. Example: "Naruto_-_12_720p.mp4"
     * gives words [Naruto, 12, 720p], quality 720p, episode 12 and name "Naruto". With no episode
     * number, the item gets episode 0 and a fixed label instead.
     */
    private DownloadItem parseFile(
            String fileName,
            Uri uri,
            long size) {

        String clean = fileName
                .replaceAll("\\.[^.]+$", "")
                .trim()
                .replace("_", " ")
                .replace("-", " ");

        String[] words = clean.split("\\s+");

        int qualityIndex = -1;
        int episodeIndex = -1;

        String quality = "";

        // toLowerCase lets a word like 1080P count as the quality too.
        if (words[words.length - 1]
                .toLowerCase()
                .matches("\\d+p")) {

            qualityIndex = words.length - 1;

            quality = words[qualityIndex];
        }

        // The search starts just before the quality word and walks backwards, so the last number
        // wins. In "Show 2 05" the episode is "05", parsed as 5, and the name is "Show 2".
        int start = qualityIndex == -1
                ? words.length - 1
                : qualityIndex - 1;

        for (int i = start; i >= 0; i--) {

            // Allowing only one to four digits keeps longer runs of digits from being read as
            // episodes and keeps parseInt within int range.
            if (words[i].matches("^\\d{1,4}$")) {

                episodeIndex = i;
                break;
            }
        }

        if (qualityIndex != -1 &&
                episodeIndex == -1) {

            String movieName =
                    removeQuality(words, qualityIndex);

            return new DownloadItem(
                    fileName,
                    uri,
                    size,
                    movieName,
                    0,
                    "فيلم",
                    quality
            );
        }

        if (episodeIndex != -1) {

            int episodeNumber =
                    Integer.parseInt(words[episodeIndex]);

            String animeName =
                    buildName(words, 0, episodeIndex - 1);

            return new DownloadItem(
                    fileName,
                    uri,
                    size,
                    animeName,
                    episodeNumber,
                    String.valueOf(episodeNumber),
                    quality
            );
        }

        // Reached only when there is neither a quality word nor an episode; removeQuality with -1
        // keeps every word, so the whole cleaned name becomes the title.
        String fallback =
                removeQuality(words, qualityIndex);

        return new DownloadItem(
                fileName,
                uri,
                size,
                fallback,
                0,
                "فيلم",
                quality
        );
    }

    private String buildName(
            String[] words,
            int start,
            int end) {

        // Gives an empty name for an empty range; "12 720p" yields episode 12 with the name "".
        if (start > end) return "";

        StringBuilder sb =
                new StringBuilder();

        for (int i = start; i <= end; i++) {

            if (sb.length() > 0) {
                sb.append(" ");
            }

            sb.append(words[i]);
        }

        return sb
                .toString()
                .trim();
    }

    /**
     * Joins every word before the quality word, or all the words when qualityIndex is -1.
     */
    private String removeQuality(
            String[] words,
            int qualityIndex) {

        int end = qualityIndex == -1
                ? words.length - 1
                : qualityIndex - 1;

        return buildName(
                words,
                0,
                end
        ).trim();
    }

    /**
     * The menu provider is tied to the view lifecycle at RESUMED, so it is added while the
     * fragment is resumed and removed when it is not. menu.clear() drops items placed earlier, and
     * returning false leaves item clicks to other handlers.
     */
    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);


        MenuHost menuHost = requireActivity();
        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
                menuInflater.inflate(R.menu.continue_watch_list_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }
}
