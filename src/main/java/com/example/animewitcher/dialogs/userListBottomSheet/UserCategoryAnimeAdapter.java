/*
 * Shows category rows in a RecyclerView, each with a name, an icon and a check mark that may be
 * hidden, all taken from UserCategoryAnimeModel. onCreateViewHolder inflates a row, the holder
 * looks up its three views once, and onBindViewHolder fills them for a position. A tap reports the
 * row's adapter position to the listener set through setOnItemClickListener. If no listener is
 * set, taps do nothing.
 */
package com.example.animewitcher.dialogs.userListBottomSheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;

import java.util.List;

public class UserCategoryAnimeAdapter extends RecyclerView.Adapter<UserCategoryAnimeAdapter.CategoryViewHolder> {
    /**
     * getItemCount reads this list directly, so it must not be null. The adapter must be told
     * about changes to it before they appear on screen.
     */
    public List<UserCategoryAnimeModel> items;
    private final Context context;

    public UserCategoryAnimeAdapter(Context context, List<UserCategoryAnimeModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, final int position) {

        holder.name.setText(items.get(position).getName());
        // The model's icon id is used as a drawable resource id.
        holder.icon.setImageResource(items.get(position).getIconId());

        if (items.get(position).isShowCheckMark()) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE still takes up layout space, so a row keeps the same shape whether or not
            // its check mark shows.
            holder.checkMark.setVisibility(View.INVISIBLE);
        }


    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_view_holder, parent, false);
        return new CategoryViewHolder(view);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView icon;
        ImageView checkMark;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.bottom_sheet_holder_icon);
            name = itemView.findViewById(R.id.bottom_sheet_holder_text);
            checkMark = itemView.findViewById(R.id.bottom_sheet_holder_check);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The position is read when the tap happens, so it matches the row's place
                        // in the adapter at that moment.
                        listener.onItemClick(getAdapterPosition());
                    }


                }
            });

        }
    }

    /**
     * Stays null until setOnItemClickListener is called. The click handler checks for null first.
     */
    private onItemClickListener listener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public interface onItemClickListener {
        public void onItemClick(int position);
    }
}
