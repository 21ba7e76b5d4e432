/*
 * Lists DownloadItem entries with the anime name, an episode label, the size in megabytes and a
 * thumbnail loaded from the item's URI. Tapping a row hands that URI to any app that can view
 * video. Tapping the delete control passes the item to the OnDeleteListener given at construction.
 */
package com.example.animewitcher.adapters;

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

import com.bumptech.glide.Glide;
import com.example.animewitcher.R;
import com.example.animewitcher.models.DownloadItem;

import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.Holder> {

    Context ctx;
    List<DownloadItem> list;
    OnDeleteListener listener;

    public interface OnDeleteListener {
        void onDelete(DownloadItem item);
    }

    public DownloadsAdapter(Context ctx, List<DownloadItem> list, OnDeleteListener listener){
        this.ctx = ctx;
        this.list = list;
        this.listener = listener;
    }

    @Override public int getItemCount(){ return list.size(); }

    @NonNull
    @Override public Holder onCreateViewHolder(@NonNull ViewGroup p, int v){
        View view = LayoutInflater.from(ctx).inflate(R.layout.download_item,p,false);
        return new Holder(view);
    }

    @Override public void onBindViewHolder(@NonNull Holder h,int i){

        DownloadItem d = list.get(i);

        h.animeName.setText(d.animeName);

        String episodeLabel;
        // When episodeText equals this literal, the same literal becomes the label. Any other
        // value shows the episode prefix followed by episodeNumber, so episodeText itself appears
        // only in the first case.
        if(d.episodeText.equals("فيلم")){
            episodeLabel = "فيلم";
        }else{
            episodeLabel = "الحلقة " + d.episodeNumber;
        }

        h.episodeName.setText(episodeLabel);

        // Divides by 1024 twice to get megabytes; for a size of 5,242,880 the quotient is 5.
        h.size.setText((d.size/1024/1024)+" MB");

        Glide.with(ctx)
                .load(d.uri)
                .into(h.thumb);

        // The lambda captures this position's item d, so each rebind replaces the listener with
        // one bound to the new item.
        h.itemView.setOnClickListener(v->{
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(d.uri,"video/*");
            // Lets the receiving player read the content URI without holding its own permission to
            // it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ctx.startActivity(intent);
        });

        // listener is called without a null check, so the constructor needs a non-null
        // OnDeleteListener before any delete tap.
        h.delete.setOnClickListener(v->listener.onDelete(d));
    }

    class Holder extends RecyclerView.ViewHolder{

        TextView animeName,episodeName,size;
        ImageView thumb;
        RelativeLayout delete;

        Holder(View v){
            super(v);

            animeName=v.findViewById(R.id.anime_name);
            episodeName=v.findViewById(R.id.episode_name);
            size=v.findViewById(R.id.episode_size);
            thumb=v.findViewById(R.id.episode_thumb);
            delete=v.findViewById(R.id.delete_layout);
        }
    }
}
