/*
 * Shows a mixed list in which QualityModel entries become quality header rows and all other
 * entries are treated as ServerModel rows. Each server row has a name, an optional description or
 * status icon, and a choose button. getItemViewType maps the element class to 1 or 2,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts according to the
 * holder's type. Only the choose button reports clicks, by adapter position, to the registered
 * listener. Each construction of the adapter also adds one to the "episodes_views" count in shared
 * preferences.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.episodes.servers.QualityModel;
import com.dravinor.witcher.episodes.servers.ServerModel;
import com.dravinor.witcher.utils.SharedPrefHelper;

import java.util.List;

public class ServersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    public List<Object> items;
    private onItemClickListener listener;


    public ServersAdapter(Context context, List<Object> items) {
        // Reads the stored count and writes it back plus one. Creating the adapter again counts
        // again, whether or not anything is bound.
        SharedPrefHelper.saveIntData(context, "episodes_views", SharedPrefHelper.getIntData(context, "episodes_views") + 1);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a QualityModel gets type 2 and is later cast to ServerModel, so any
        // other element type throws a ClassCastException at bind.
        if (items.get(position) instanceof QualityModel) {
            return 1;
        } else {
            return 2;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View qualityItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_list_quality_item, parent, false);
            return new QualityViewHolder(qualityItem);
        } else {
            View serverItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_list_item, parent, false);
            return new ServerViewHolder(serverItem);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type is the one getItemViewType returned for this position, so each cast
        // matches the holder created for it.
        switch (holder.getItemViewType()) {
            case 1:
                QualityViewHolder qualityViewHolder = (QualityViewHolder) holder;
                qualityViewHolder.quality.setText(((QualityModel) items.get(position)).getQuality());
                break;
            case 2:
                ServerViewHolder serverViewHolder = (ServerViewHolder) holder;
                // One specific name is shown exactly as given, and every other name is shown after
                // a fixed prefix.
                if (((ServerModel) items.get(position)).getName().equals("سيرفر احتياطي")) {
                    serverViewHolder.name.setText(((ServerModel) items.get(position)).getName());
                } else {
                    serverViewHolder.name.setText("سيرفر : " + (((ServerModel) items.get(position)).getName()));
                }
                // A null description is both hidden and cleared, so a recycled holder does not
                // keep another server's text.
                if (((ServerModel) items.get(position)).getDescription() != null) {
                    serverViewHolder.desc.setText(((ServerModel) items.get(position)).getDescription());
                    serverViewHolder.desc.setVisibility(View.VISIBLE);
                } else {
                    serverViewHolder.desc.setVisibility(View.GONE);
                    serverViewHolder.desc.setText("");
                }
                // A nonzero status image id shows the icon and hides the description even when one
                // exists. With zero, the icon becomes INVISIBLE and keeps its layout space.
                if (((ServerModel) items.get(position)).getStatusImageId() != 0) {
                    serverViewHolder.serverState.setVisibility(View.VISIBLE);
                    serverViewHolder.serverState.setImageResource(((ServerModel) items.get(position)).getStatusImageId());
                    serverViewHolder.desc.setVisibility(View.GONE);
                    serverViewHolder.desc.setText("");
                } else {
                    serverViewHolder.serverState.setVisibility(View.INVISIBLE);
                }
                // Only the background reflects isBtnEnabled. The choose click handler does not
                // check this flag.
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

    class QualityViewHolder extends RecyclerView.ViewHolder {
        TextView quality;

        public QualityViewHolder(@NonNull View itemView) {
            super(itemView);
            quality = itemView.findViewById(R.id.quality);
        }
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        TextView quality, name, desc;
        Button choose;
        ImageView serverState;

        public ServerViewHolder(@NonNull View itemView) {
            super(itemView);
            serverState = itemView.findViewById(R.id.server_state_image);
            name = itemView.findViewById(R.id.server_name);
            choose = itemView.findViewById(R.id.server_choose_btn);
            desc = itemView.findViewById(R.id.server_description);

            // The position is read at click time. It can be RecyclerView.NO_POSITION (-1) while
            // the row is being removed, and the listener receives it unchanged.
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

    /**
     * The position indexes items and should refer to a ServerModel, because only server rows have
     * a choose button.
     */
    public interface onItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }


}
