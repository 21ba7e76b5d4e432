/*
 * Shows a server list in which quality headers and server rows share one RecyclerView.
 * getItemViewType marks QualityModel items as type 1 and everything else as type 2.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the item back to
 * fill the row. Only the choose button of a server row reports clicks, by position, to the
 * optional listener.
 */
package com.example.animewitcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;
import com.example.animewitcher.episodes.servers.QualityModel;
import com.example.animewitcher.episodes.servers.ServerModel;
import com.example.animewitcher.utils.SharedPrefHelper;

import java.util.List;

public class ServersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Mixes QualityModel and ServerModel objects; any item that is not a QualityModel is cast to
     * ServerModel when bound, so any other type throws ClassCastException.
     */
    public List<Object> items;
    private onItemClickListener listener;
    private final Context context;

    public ServersAdapter(Context context, List<Object> items1) {


        //count used in app
        SharedPrefHelper.saveIntData(context,"episodes_views", SharedPrefHelper.getIntData(context,"episodes_views")+1);

        this.items = items1;
        this.context = context;


    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof QualityModel) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's view type, which onCreateViewHolder chose from getItemViewType,
        // so each cast matches its holder class.
        switch (holder.getItemViewType()) {
            case 1:
                ((QualityViewHolder) holder).quality.setText(((QualityModel) items.get(position)).getQuality());
                break;

            case 2:
                ServerViewHolder itemHolder = (ServerViewHolder) holder;
                // One fixed server name is shown as is; every other name gets a label prefix.
                if(((ServerModel) items.get(position)).getName().equals("سيرفر احتياطي")){
                    itemHolder.name.setText(((ServerModel) items.get(position)).getName());

                }else{
                    itemHolder.name.setText("سيرفر : " + ((ServerModel) items.get(position)).getName());

                }
                // A status image id of 0 means no status. INVISIBLE hides the icon but keeps its
                // space in the layout.
                if (((ServerModel) items.get(position)).getStatusImageId() != 0) {
                    itemHolder.serverState.setVisibility(View.VISIBLE);
                    itemHolder.serverState.setImageResource(((ServerModel) items.get(position)).getStatusImageId());
                } else {
                    itemHolder.serverState.setVisibility(View.INVISIBLE);
                }

                // Both branches set the background, so a reused row never keeps the previous
                // item's look.
                if(((ServerModel) items.get(position)).isBtnEnabled()){
                    itemHolder.choose.setBackground(context.getResources().getDrawable(R.drawable.text_view_border_selected));
                }else{
                    itemHolder.choose.setBackground(context.getResources().getDrawable(R.drawable.text_view_border_grey));

                }



                break;
        }


    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_list_quality_item, parent, false);
            return new QualityViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_list_item, parent, false);
        return new ServerViewHolder(view);
    }

    public interface onItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }


    class QualityViewHolder extends RecyclerView.ViewHolder {
        TextView quality;

        public QualityViewHolder(View view) {
            super(view);
            quality = view.findViewById(R.id.quality);
        }
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        TextView name, quality;
        ImageView serverState;
        Button choose;

        public ServerViewHolder(View view) {
            super(view);

            serverState = view.findViewById(R.id.server_state_image);
            name = view.findViewById(R.id.server_name);
            choose = view.findViewById(R.id.server_choose_btn);

            // Only the choose button, not the whole row, sends the click; quality headers have no
            // click handling.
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
}
