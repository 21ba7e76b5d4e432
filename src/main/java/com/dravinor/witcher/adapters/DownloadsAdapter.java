/*
 * Lists downloaded episodes and films with the show name, an episode label, the size in megabytes
 * and a Glide thumbnail drawn from the file's own uri. Tapping a row hands the uri to whichever
 * installed app can view video. Tapping the delete area passes the bound DownloadItem itself, not
 * its position, to the OnDeleteListener supplied at construction.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.DownloadItem;
import com.bumptech.glide.Glide;

import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.Holder> {

    Context ctx;
    List<DownloadItem> list;
    OnDeleteListener listener;

    public DownloadsAdapter(Context ctx, List<DownloadItem> list, OnDeleteListener listener){
        this.ctx = ctx;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.download_item, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {

        DownloadItem item = list.get(pos);

        h.animeName.setText(item.animeName);

        String now;

        // When episodeText equals the film literal, that literal becomes the label. Any other
        // value shows the episode prefix followed by episodeNumber.
        if (item.episodeText.equals("فيلم")) {
            now = "فيلم";
        } else {
            now = "الحلقة " + item.episodeNumber;
        }

        h.episodeName.setText(now);

        // Divides the byte count by 1,048,576. If size is an integral type the result is
        // truncated; for example, 3,000,000 bytes shows as 2 MB.
        h.size.setText((item.size / (1024 * 1024)) + " MB");

        Glide.with(ctx)
                .load(item.uri)
                .into(h.thumb);

        h.itemView.setOnClickListener(v -> {

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(item.uri, "video/*");
            // Grants the receiving app read access to this uri, which it might otherwise be unable
            // to open.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ctx.startActivity(i);
        });

        // The lambda captures this row's item, so the callback receives the object rather than an
        // index.
        h.delete.setOnClickListener(v -> {
            listener.onDelete(item);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView animeName, episodeName, size;
        ImageView thumb;
        RelativeLayout delete;

        Holder(View v) {
            super(v);

            animeName = v.findViewById(R.id.anime_name);
            episodeName = v.findViewById(R.id.episode_name);
            size = v.findViewById(R.id.episode_size);
            thumb = v.findViewById(R.id.episode_thumb);
            delete = v.findViewById(R.id.delete_layout);
        }
    }

    public interface  OnDeleteListener {
        void onDelete(DownloadItem item);
    }
}
