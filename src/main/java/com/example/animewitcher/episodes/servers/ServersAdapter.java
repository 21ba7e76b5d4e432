/*
 * Renders the mixed list built by ServersActivity, quality header rows and server rows, telling
 * them apart by each element's runtime type. It keeps the caller's list by reference and reads it
 * on every bind, so the activity changes rows in place and then calls a notify method. Button taps
 * on server rows are forwarded as adapter positions to the one registered listener.
 */
package com.example.animewitcher.episodes.servers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;

import java.util.List;

public class ServersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<Object> items;
    private final Context context;
    private onItemClickListener listener;

    public ServersAdapter(Context context, List<Object> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // QualityModel elements become type 1 and everything else type 2, which onBindViewHolder
        // casts to ServerModel, so the list may hold only these two types.
        if(items.get(position) instanceof QualityModel){
            return 1;
        }else {
            return 2;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.server_list_quality_item,
                                parent, false);
                return new QualityViewHolder(view);

            // Handles type 2 and any other value with the server row layout.
            default:
                View view2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.server_list_item,
                                parent, false);
                return new ServerViewHolder(view2);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case 1:
                QualityViewHolder qualityViewHolder = (QualityViewHolder) holder;
                qualityViewHolder.quality.setText(((QualityModel) items.get(position)).getQuality());

                break;
            case 2:
                ServerViewHolder serverViewHolder = (ServerViewHolder) holder;
                // The backup row shows its name alone; other servers get a label prefix before the
                // name.
                if (((ServerModel) items.get(position)).getName().equals("سيرفر احتياطي")) {
                    serverViewHolder.name.setText(((ServerModel) items.get(position)).getName());
                } else {
                    serverViewHolder.name.setText("سيرفر : " + ((ServerModel) items.get(position)).getName());
                }
                // A status id of 0 means no status yet; INVISIBLE hides the icon while keeping its
                // space in the layout.
                if (((ServerModel) items.get(position)).getStatusImageId() != 0) {
                    serverViewHolder.serverState.setVisibility(View.VISIBLE);
                    serverViewHolder.serverState.setImageResource(((ServerModel) items.get(position)).getStatusImageId());
                } else {
                    serverViewHolder.serverState.setVisibility(View.INVISIBLE);
                }
                // The background only reflects isBtnEnabled; taps are forwarded either way, and
                // the activity decides what a disabled row does.
                if (((ServerModel) items.get(position)).isBtnEnabled()) {
                    serverViewHolder.choose.setBackground(context.getResources().getDrawable(R.drawable.text_view_border_selected));
                } else {
                    serverViewHolder.choose.setBackground(context.getResources().getDrawable(R.drawable.text_view_border_grey));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }

    public interface onItemClickListener {
        void onItemClick(int position);
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {

        ImageView serverState;
        TextView name, quality;
        Button choose;

        public ServerViewHolder(@NonNull final View itemView) {
            super(itemView);
            serverState = itemView.findViewById(R.id.server_state_image);
            name = itemView.findViewById(R.id.server_name);
            choose = itemView.findViewById(R.id.server_choose_btn);
            // The listener is attached once per holder, and getAdapterPosition is read at tap
            // time, so a recycled holder reports the row it currently shows. Header rows have no
            // click handler.
            choose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    class QualityViewHolder extends RecyclerView.ViewHolder {

        TextView quality;

        public QualityViewHolder(View itemView) {
            super(itemView);

            quality = itemView.findViewById(R.id.quality);

        }
    }
}
