/*
 * Lists downloaded videos found in the device media store under a downloads folder, and lets the
 * user delete one or all of them after a confirmation dialog. Startup, the retry button and
 * swipe-to-refresh all go through checkStoragePermission, which asks for the video-read permission
 * when it is missing and otherwise calls loadEpisodes; the permission result callback resumes that
 * same path. loadEpisodes replaces the shared items list with a fresh media-store query, whose
 * file names parseFile splits into title, episode and quality, and then either binds a new adapter
 * or shows the message layout. Each successful delete reloads the list so the rows match the media
 * store again.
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
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.R;
import com.dravinor.witcher.adapters.DownloadsAdapter;
import com.dravinor.witcher.models.DownloadItem;
import com.dravinor.witcher.utils.WitcherDialog;

import java.util.ArrayList;
import java.util.List;

public class DownloadsActivity extends AppCompatActivity {

    DownloadsAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Request code matched in onRequestPermissionsResult to tell this activity's storage request
     * apart from any other permission result.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 101;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;

    /**
     * Holds the rows currently shown; loadEpisodes replaces it with a new list and deleteAllItems
     * iterates it, so delete-all acts on whatever the last load returned.
     */
    List<DownloadItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        initToolbar();
        initViews();
        // Loading waits on the permission check, so with the permission missing the list stays
        // empty until the user answers the system prompt.
        checkStoragePermission();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.downloads_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);

        // Retry repeats the whole permission-then-load path, so after a denial it prompts again
        // rather than loading directly.
        errorBtn.setOnClickListener(view -> {
            checkStoragePermission();
        });

        // The refresh spinner is stopped by showMessage, hideErrorLayout or loadEpisodes, so while
        // a permission prompt is pending it keeps spinning until the answer arrives.
        swipeRefreshLayout.setOnRefreshListener(this::checkStoragePermission);

    }

    private void initToolbar() {
        Toolbar materialToolbar = findViewById(R.id.material_toolbar);
        materialToolbar.setTitle("تحميلاتي");
        setSupportActionBar(materialToolbar);
        materialToolbar.setNavigationOnClickListener(v -> finish());
        // Delete-all runs only after the dialog's confirm button; cancel does nothing. Returning
        // false leaves the click unconsumed by this listener.
        materialToolbar.setOnMenuItemClickListener(item -> {
           if (item.getItemId() == R.id.delete_all_action) {
               WitcherDialog witcherDialog = new WitcherDialog();
               witcherDialog.openConfirmDialog(this,
                       "حذف الكل",
                       "هل انت متأكد من حذف الكل؟",
                       "نعم",
                       true,
                       true,
                       true)
                       .show();
               witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                   @Override
                   public void onConfirmClicked() {
                       deleteAllItems();
                   }

                   @Override
                   public void onCancelClicked() {

                   }
               });
           }
            return false;
        });
    }

    private void checkStoragePermission() {
        // Android 13 (API 33) and later gate video reads behind READ_MEDIA_VIDEO; earlier versions
        // use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {
                        Manifest.permission.READ_MEDIA_VIDEO};
                ActivityCompat.requestPermissions(this, permissions, STORAGE_PERMISSION_REQUEST);
                // Return so the list is loaded only from onRequestPermissionsResult once the user
                // answers.
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST
                );
                return;
            }
        }
        loadEpisodes();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // An empty result array, as when the request is interrupted, is treated like a denial
            // and shows the permission message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadEpisodes();
            } else {
                showMessage("تحتاج السماح للتطبيق للوصول إلى التحميلات لعرضها.", R.drawable.error_icon);
            }
        }
    }

    private void deleteAllItems() {
        try {
            // URIs are deleted one by one; if a delete throws, those before it stay deleted, the
            // failure toast shows and the list is not reloaded.
            for (DownloadItem item : items) {
                getContentResolver().delete(item.uri, null, null);
            }
            Toast.makeText(this, "تم حذف الكل", Toast.LENGTH_SHORT).show();
            loadEpisodes();
        } catch (Exception e) {
            Toast.makeText(this, "فشل الحذف", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadEpisodes() {

        if (!errorLayout.isShown()) {
            errorLayout.setVisibility(View.GONE);
        }

        if (items.size() > 0) {
            items.clear();
        }

        // items is replaced wholesale, so the adapter created below always wraps the list from
        // this query.
        items = loadDownloads(this);

        if (items.isEmpty()) {
            // Detaching the adapter removes rows left from the previous load, e.g. after the last
            // file is deleted.
            recyclerView.setAdapter(null);
            showMessage("لا يوجد تحميلات!", R.drawable.download_icon);
        } else {
            hideErrorLayout();

            // Each row's click opens its own confirmation dialog; only confirm deletes that item,
            // which reloads and rebuilds the adapter.
            adapter = new DownloadsAdapter(this, items, item -> {
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(this,
                        "حذف؟",
                        "هل انت متأكد من الحذف؟",
                        "نعم",
                        true,
                        true,
                        true)
                        .show();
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
    }

    /**
     * Shared by the empty-list and permission-denied cases: stops any refresh spinner, fills the
     * message layout with the given text and drawable, and shows it.
     */
    private void showMessage(String message, int resId) {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        errorText.setText(message);
        errorImage.setImageResource(resId);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Deletes one media-store entry by its content URI and reloads so the removed row disappears;
     * any exception only shows the failure toast, without reloading.
     */
    private void deleteEpisode(DownloadItem item) {
        try {
            getContentResolver().delete(item.uri, null, null);
            Toast.makeText(this, "تم الحذف", Toast.LENGTH_SHORT).show();
            loadEpisodes();
        } catch (Exception e) {
            Toast.makeText(this, "فشل الحذف", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Queries the external video collection for files whose relative path contains the downloads
     * folder, newest first by DATE_ADDED, and turns each row into a DownloadItem.
     */
    private List<DownloadItem> loadDownloads(Context context) {
        List<DownloadItem> list = new ArrayList<>();

        Uri collection;

        collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.RELATIVE_PATH
        };

        // The leading and trailing % wildcards match the folder under any prefix and any file or
        // subfolder inside it; the pattern is passed as a bound argument, not spliced into the
        // SQL.
        String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = new String[]{
                "%Movies/Anime Witcher Downloads/%"
        };

        Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                MediaStore.Video.Media.DATE_ADDED + " DESC"
        );

        // A null cursor yields an empty list, which loadEpisodes shows as the no-downloads
        // message.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                // The row URI is the collection URI with the _ID appended; this is what the delete
                // methods hand to the content resolver.
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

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
     * Derives title, episode and quality from the display name. Example: "Show_Name-12-720p.mkv"
     * loses ".mkv", becomes "Show Name 12 720p" and splits into four words; "720p" is the quality
     * at index 3, the scan from index 2 finds "12", so the title is "Show Name", episode 12 with
     * label "12", quality "720p".
     */
    private DownloadItem parseFile(String fileName, Uri uri, long size) {

        // Removes only the last dot and what follows it, so "a.b.mp4" keeps "a.b".
        String cleanName = fileName.replaceAll("\\.[^.]+$", "");

        // Trim runs before underscores and hyphens become spaces, so a name starting with one of
        // them leaves an empty first word after the split.
        cleanName = cleanName
                .trim()
                .replace("_", " ")
                .replace("-", " ");

        String[] words = cleanName.split("\\s+");

        int qualityIndex = -1;

        // تحديد الجودة
        boolean isQuality = words[words.length - 1]
                .toLowerCase()
                .matches("\\d+p");

        if (isQuality) {
            qualityIndex = words.length - 1;
        }

        // البحث عن الأرقام (الحلقات)
        int episodeIndex = -1;

        // The scan starts left of the quality word so its digits are never read as an episode, and
        // takes the rightmost plain number of one to four digits: "Film 2019 1080p" yields episode
        // 2019 titled "Film".
        int start = isQuality ? qualityIndex - 1 : words.length - 1;

        for (int i = start; i >= 0; i--) {
            if (words[i].matches("^\\d{1,4}$")) {
                episodeIndex = i;
                break;
            }
        }

        String quality = isQuality ? words[qualityIndex] : "";

        // 🎬 حالة: فيلم
        if (isQuality && episodeIndex == -1) {
            // Quality but no number: a movie titled by every word before the quality, with episode
            // 0 and the movie label.
            String title = removeQuality(words, qualityIndex);

            return new DownloadItem(
                    fileName,
                    uri,
                    size,
                    title,
                    0,
                    "فيلم",
                    quality
            );
        }

        // 📺 حالة: حلقة
        if (episodeIndex != -1) {
            // The matched word has at most four digits, so it always fits an int.
            int episode = Integer.parseInt(words[episodeIndex]);

            // Only the words before the episode number form the title; words between it and the
            // quality are dropped, and a number in first place gives an empty title.
            String title = buildName(words, 0, episodeIndex - 1);

            return new DownloadItem(
                    fileName,
                    uri,
                    size,
                    title,
                    episode,
                    String.valueOf(episode),
                    quality
            );
        }

        // أي حاجة مش واضحة = فيلم
        String title = removeQuality(words, qualityIndex);

        // No quality and no number: the whole cleaned name becomes a movie title with an empty
        // quality string.
        return new DownloadItem(
                fileName,
                uri,
                size,
                title,
                0,
                "فيلم",
                quality
        );
    }

    /**
     * Joins words[start..end] inclusive with single spaces; an empty range such as end = -1
     * returns an empty string.
     */
    private String buildName(String[] words, int start, int end) {
        if (start > end) return "";

        StringBuilder name = new StringBuilder();
        for (int i = start; i <= end; i++) {
            if (name.length() > 0) name.append(" ");
            name.append(words[i]);
        }

        return name.toString().trim();
    }

    private String removeQuality(String[] words, int qualityIndex) {
        // qualityIndex -1 means no quality word, so all words are kept; otherwise the title stops
        // just before it.
        int end = qualityIndex == -1 ? words.length - 1 : qualityIndex - 1;
        return buildName(words, 0, end).trim();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.continue_watch_list_menu, menu);
        // Returning true shows the inflated menu in the toolbar set as the action bar.
        return true;
    }
}
