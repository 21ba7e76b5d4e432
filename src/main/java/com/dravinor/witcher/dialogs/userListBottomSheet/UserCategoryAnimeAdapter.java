/*
 * RecyclerView adapter that renders a list of UserCategoryAnimeModel rows, each with a name, an
 * icon resource and an optional check mark, and reports taps by position. The list is held by
 * reference and is public, so callers that change it must notify the adapter themselves. Clicks
 * flow from each view holder's item view to the single listener set by setOnItemClickListener;
 * with none set, taps are ignored.
 */
package com.dravinor.witcher.dialogs.userListBottomSheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;

import java.util.List;

public class UserCategoryAnimeAdapter extends RecyclerView.Adapter<UserCategoryAnimeAdapter.CategoryViewHolder> {
    public List<UserCategoryAnimeModel> items;
    private final Context context;

    private onItemClickListener listener;

    public UserCategoryAnimeAdapter(Context context, List<UserCategoryAnimeModel> items){
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bottom_sheet_view_holder, parent, false);

        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        holder.name.setText(items.get(position).getName());
        holder.icon.setImageResource(items.get(position).getIconId());

        // Both branches set visibility because holders are recycled and would otherwise keep a
        // previous row's state. INVISIBLE rather than GONE keeps the mark's space, so rows stay
        // aligned whether checked or not.
        if (items.get(position).isShowCheckMark()) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            holder.checkMark.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Non-static inner class, so its click handler reads the adapter's listener at click time; a
     * listener set after binding still takes effect.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        ImageView checkMark;
        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.bottom_sheet_holder_icon);
            name = itemView.findViewById(R.id.bottom_sheet_holder_text);
            checkMark = itemView.findViewById(R.id.bottom_sheet_holder_check);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        // getAdapterPosition can return NO_POSITION (-1) while a layout is
                        // pending, and that value is passed through unchanged.
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });

        }
    }

    public void setOnItemClickListener(onItemClickListener mListener){
        listener = mListener;
    }

    public interface onItemClickListener{
        void onItemClick(int position);
    }
}
