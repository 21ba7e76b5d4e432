/*
 * Lists downloaded episode videos from the device's media store, reads the anime name, episode
 * number and quality from each file name, and lets the user delete one file or all of them.
 * onCreate sets up the toolbar and views, then checkStoragePermission either asks for video-read
 * permission or goes straight to loadEpisodes. The permission result, the retry button and
 * swipe-to-refresh all lead back into that same path. loadEpisodes rebuilds the shared items list
 * from loadDownloads, which queries MediaStore and passes each row through parseFile. Every
 * deletion goes through the content resolver and then reloads the whole list.
 */
package com.example.animewitcher.activites;

import android.Manifest;
import android.app.Dialog;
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

import com.example.animewitcher.R;
import com.example.animewitcher.adapters.DownloadsAdapter;
import com.example.animewitcher.models.DownloadItem;
import com.example.animewitcher.utils.WitcherDialog;

import java.util.ArrayList;
import java.util.List;

public class DownloadsActivity extends AppCompatActivity {
    /**
     * Replaced with a fresh list on each load, not refilled; each adapter keeps the list that was
     * current when it was created, and deleteAllItems iterates this field.
     */
    List<DownloadItem> items = new ArrayList<>();
    /**
     * Request code that onRequestPermissionsResult checks to recognise the answer to this
     * activity's own storage request.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 101;

    DownloadsAdapter adapter;
    RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        initToolbar();
        initViews();
        // The first load only happens through the permission check, so nothing is queried before
        // access is confirmed.
        checkStoragePermission();
    }


    /**
     * Joins the tokens before the quality token, or all tokens when qualityIndex is -1; for
     * example ["Naruto","720p"] with qualityIndex 1 gives endIndex 0 and the result "Naruto".
     */
    private String removeQuality(String[] parts, int qualityIndex) {
        int endIndex = (qualityIndex == -1) ? parts.length - 1 : qualityIndex - 1;
        return buildName(parts, 0, endIndex).trim();
    }

    /**
     * Joins parts[start..end] inclusive with single spaces; returns an empty string when start >
     * end, which happens when the episode number is the first token.
     */
    private String buildName(String[] parts, int start, int end) {
        if (start > end) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = start; i <= end; i++) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(parts[i]);
        }
        return sb.toString().trim();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu supplies the delete_all_action item that the toolbar listener handles.
        getMenuInflater().inflate(R.menu.continue_watch_list_menu, menu);
        return true;
    }


    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("تحميلاتي");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.delete_all_action) {
                WitcherDialog witcherDialog = new WitcherDialog();
                Dialog confirmDialog = witcherDialog.openConfirmDialog(this, "حذف الكل", "هل انت متأكد من حذف الكل؟",
                        "نعم", true, true, true);
                confirmDialog.show();
                // Deletion runs only from onConfirmClicked; cancelling just leaves the files as
                // they are.
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onCancelClicked() {

                    }

                    @Override
                    public void onConfirmClicked() {
                        deleteAllItems();
                    }
                });
            }


            return false;
        });
    }

    private void initViews() {
        recyclerView = findViewById(R.id.downloads_recycler);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(ll);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        // Retry and pull-to-refresh both go back through the permission check, so a granted
        // permission reloads at once and a denied one prompts again.
        errorBtn.setOnClickListener(v -> checkStoragePermission());

        swipeRefreshLayout.setOnRefreshListener(this::checkStoragePermission);
    }

    /**
     * Stops the refresh spinner first, so a pull-to-refresh that ends in an error or an empty
     * result does not keep spinning.
     */
    private void showMessage(String message, int drawable) {
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        errorText.setText(message);
        errorImage.setImageResource(drawable);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout() {
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        errorLayout.setVisibility(View.GONE);
    }


    private void checkStoragePermission() {
        // From API 33 reading other apps' videos needs READ_MEDIA_VIDEO; older versions use
        // READ_EXTERNAL_STORAGE. Both use the same request code.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                        STORAGE_PERMISSION_REQUEST
                );
            } else {
                loadEpisodes();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(
                        this,

                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST
                );


            } else {
                loadEpisodes();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            // An empty grantResults array, which a cancelled request returns, counts as denied and
            // shows the permission message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadEpisodes();
            } else {


                showMessage("تحتاج السماح للتطبيق للوصول إلى التحميلات لعرضها.", R.drawable.error_icon);
            }
        }
    }

    private void loadEpisodes() {
        if (!errorLayout.isShown()) {
            errorLayout.setVisibility(View.GONE);
        }
        // Clearing the old list also empties the list the current adapter still points to, so when
        // the new result is empty, the notify call below makes the previous rows disappear.
        if (items.size() > 0) items.clear();
        items = loadDownloads(this);
        if (items.isEmpty()) {
            if (adapter != null) adapter.notifyDataSetChanged();
            showMessage("لا يوجد تحميلات!", R.drawable.download_icon);
        } else {
            hideErrorLayout();
            // A new adapter is built on every load; its item callback asks for confirmation before
            // deleting that single file.
            adapter = new DownloadsAdapter(this, items, item -> {
                WitcherDialog witcherDialog = new WitcherDialog();
                Dialog confirmDialog = witcherDialog.openConfirmDialog(this, "حذف؟", "هل انت متأكد من الحذف؟",
                        "نعم", true, true, true);
                confirmDialog.show();
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onCancelClicked() {

                    }

                    @Override
                    public void onConfirmClicked() {
                        deleteEpisode(item);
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
     * Deletes each file by its content URI. An exception stops the loop, shows the failure toast
     * and skips the reload, so files deleted before the error stay deleted while the list still
     * shows them.
     */
    private void deleteAllItems() {
        try {
            for (DownloadItem item : items) {
                getContentResolver().delete(item.uri, null, null);

            }
            Toast.makeText(this, "تم حذف الكل", Toast.LENGTH_SHORT).show();
            loadEpisodes();
        } catch (Exception error) {
            Toast.makeText(this, "فشل الحذف", Toast.LENGTH_SHORT).show();
        }

    }

    private void deleteEpisode(DownloadItem item) {
        try {
            getContentResolver().delete(item.uri, null, null);
            Toast.makeText(this, "تم الحذف", Toast.LENGTH_SHORT).show();
            loadEpisodes();
        } catch (Exception error) {
            Toast.makeText(this, "فشل الحذف", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Returns newest-first items whose RELATIVE_PATH contains the app's download folder. The
     * wildcards on both sides also match subfolders. A null cursor gives an empty list.
     */
    private List<DownloadItem> loadDownloads(Context context) {
        List<DownloadItem> listItems = new ArrayList<>();
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,

                MediaStore.Video.Media.RELATIVE_PATH
        };

        String selection =
                MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";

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
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                // The content URI is built from the row _ID, so the delete calls can later remove
                // exactly this media entry.
                DownloadItem item = parseFile(name, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), size);
                if (item != null) listItems.add(item);

            }
            cursor.close();
        }
        return listItems;
    }

    // Splits a file name such as "Name 12 720p.mp4" into anime name, episode number and quality
    private DownloadItem parseFile(String fileName, Uri uri, long size) {


        // Removes only the last extension, so "Show.S1.12.mp4" becomes "Show.S1.12".
        String name = fileName.replaceAll("\\.[^.]+$", "").trim();
        // Underscores and hyphens become spaces, so "One_Piece-1071_1080p" splits into [One,
        // Piece, 1071, 1080p].
        name = name.replace("_", " ").replace("-", " ");
        String[] parts = name.split("\\s+");

        int qualityIndex = -1;
        int episodeIndex = -1;
        String quality = "";


        // Quality is detected only when the last token is digits followed by p, in either case;
        // the token keeps its original case.
        if (parts[parts.length - 1].toLowerCase().matches("\\d+p")) {
            qualityIndex = parts.length - 1;
            quality = parts[qualityIndex];
        }


        int start;
        // Searches backwards from the token before the quality for a 1 to 4 digit token. In
        // "Attack on Titan 2 25 720p" the search starts at "25" and takes it as the episode,
        // leaving "Attack on Titan 2" as the name. Tokens between the episode and the quality are
        // dropped, so "Name 12 END 720p" gives "Name" and episode 12.
        for (start = (qualityIndex != -1) ? qualityIndex - 1 : parts.length - 1; start >= 0; start--) {
            if (parts[start].matches("^\\d{1,4}$")) {
                episodeIndex = start;
                break;
            }
        }


        // A quality with no number is treated as a film, with episode 0 and the film label in
        // place of an episode number.
        if (qualityIndex != -1 && episodeIndex == -1) {
            String animeName = removeQuality(parts, qualityIndex);
            return new DownloadItem(fileName, uri, size, animeName, 0, "فيلم", quality);
        }

        if (episodeIndex != -1) {
            // The matched token has at most four digits, so parseInt cannot overflow here.
            int episodeNumber = Integer.parseInt(parts[episodeIndex]);
            // The name is everything before the episode token; it is empty when the number comes
            // first.
            String animeName = buildName(parts, 0, episodeIndex - 1);
            return new DownloadItem(fileName, uri, size, animeName, episodeNumber, String.valueOf(episodeNumber), quality);
        }


        // With neither a quality nor a number, the whole cleaned name becomes the title, the
        // quality stays empty, and the item is labelled as a film.
        String animeName = removeQuality(parts, qualityIndex);
        return new DownloadItem(fileName, uri, size, animeName, 0, "فيلم", quality);
    }


}
