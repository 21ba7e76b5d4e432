/*
 * Binds a list of AnimeModel entries into RecyclerView poster cards, loading each poster with
 * Glide and falling back to the item's medium AniList poster when the first load fails. The card
 * layout is picked from type when a holder is created, and with showMoreItem set the last position
 * becomes a separate "more" cell. Selection comes from a set of doc ids given to setSelectedItems,
 * which rebinds every row to show the overlay, check mark and shrunken scale. Clicks, long clicks
 * and more-cell taps go to three optional listeners, read at click time.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.AnimeModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * View type ids returned by getItemViewType and checked in onCreateViewHolder and
   * onBindViewHolder.
   */
  private static final int TYPE_ANIME = 1;
  private static final int TYPE_MORE = 2;
  private onItemClickListener listener;
  private onItemLongClickListener longClickListener;
  private onMoreClickListener moreClickListener;
public List<AnimeModel> items;
/**
 * Changing type or showMoreItem does not trigger a rebind, and type only affects holders created
 * afterwards, so set both before the list is attached or refreshed.
 */
public int type = 0;
public boolean showMoreItem = false;
  private final Context context;
  /**
   * Doc ids of the selected items. This is never null after construction or setSelectedItems, and
   * it is matched against AnimeModel.getDocId in onBindViewHolder.
   */
  private Set<String> selectedItems = new HashSet<>();


  public AnimeListAdapter(Context context, List<AnimeModel> items ) {

    this.items = items;
    this.context = context;
  }

  /**
   * Keeps a reference to the caller's set, not a copy, so later changes to that set show up on the
   * next bind. Null clears the selection. notifyDataSetChanged rebinds every row so the overlays
   * and scale follow the new set.
   */
  public void setSelectedItems(Set<String> selectedItems) {
    if (selectedItems == null) {
      this.selectedItems = new HashSet<>();
    } else {
      this.selectedItems = selectedItems;
    }
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {

    // With showMoreItem on, the final entry of items is drawn as the more cell rather than as an
    // anime card, and the item count does not grow. For a list of 10, positions 0-8 are cards and
    // position 9 is the more cell.
    if (position == items.size() - 1 && showMoreItem) return TYPE_MORE;
    return TYPE_ANIME;
  }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ANIME) {
          View view;
          // Type 0 gives the full-size card; any other value gives the small one.
          if (type == 0) {
              view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder, parent, false);
          }else{
              view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder_small, parent, false);
          }
          return new AnimeViewHolder(view);
        } else {
          View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder_small_more, parent, false);
          return new MoreViewHolder(view);
        }
    }
  public void setType(int type){
    this.type = type;
  }
  public void setShowMoreItem(boolean showMoreItem){

    this.showMoreItem = showMoreItem;
  }
  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
      // The more cell has nothing to bind; its click listener is set once in MoreViewHolder.
      if (holder.getItemViewType() == TYPE_MORE) return;
      AnimeViewHolder viewHolder = (AnimeViewHolder) holder;
      final int position = i;

      AnimeModel item = items.get(position);

      // Both callbacks return false, so Glide goes on with its normal handling and the listener
      // only adds the fallback below.
      RequestListener<Drawable> imageListener = new RequestListener<Drawable>() {

        @Override
        public boolean onResourceReady(
          Drawable resource,
          Object model,
          Target<Drawable> target,
          DataSource dataSource,
          boolean isFirstResource
        ) {

          return false;
        }

        @Override
        public boolean onLoadFailed(
          @Nullable GlideException e,
          Object model,
          Target<Drawable> target,
          boolean isFirstResource
        ) {
          // The fallback runs later on the main looper, outside Glide's failure callback. By then
          // the holder may have been recycled or its item removed, so the position is read again
          // from the holder and checked against the current list before the medium AniList poster
          // loads. Any exception is swallowed, leaving the failed image as it is.
          new Handler(Looper.getMainLooper())
            .post(() -> {
              int adapterPosition = viewHolder.getBindingAdapterPosition();
              if (adapterPosition == RecyclerView.NO_POSITION) return;
              if (adapterPosition >= items.size()) return;
              try {
                AnimeModel currentItem = items.get(adapterPosition);
                if (
                  currentItem.getAniList_poster() != null &&
                  currentItem.getAniList_poster().get("medium") != null
                ) {
                  Glide
                    .with(context)
                    .setDefaultRequestOptions(
                      new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
                    )
                    .load(currentItem.getAniList_poster().get("medium"))
                    .into(viewHolder.image);
                }
              } catch (Exception ignored) {}
            });

          return false;
        }
      };

      // Primary load of the poster URI. Both this load and the fallback cache to disk with
      // DiskCacheStrategy.ALL and fit-center the image.
      Glide
        .with(context)
        .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
        .load(item.getPoster_uri())
        .listener(imageListener)
        .into(viewHolder.image);

      viewHolder.name.setText(item.getName());

      if (item.getType() != null) {
        viewHolder.type.setVisibility(View.VISIBLE);
        viewHolder.type.setText(item.getType());
      } else {
        viewHolder.type.setVisibility(View.GONE);
      }

      // The year is hidden when details or year is null, or when the year is the string "0".
      if (
        item.getDetails() != null && item.getDetails().getYear() != null && !item.getDetails().getYear().equals("0")
      ) {
        viewHolder.year.setVisibility(View.VISIBLE);
        viewHolder.year.setText(item.getDetails().getYear());
      } else {
        viewHolder.year.setVisibility(View.GONE);
      }

      if (item.getTag() != null) {
        viewHolder.tag.setVisibility(View.VISIBLE);
        viewHolder.tag.setText(item.getTag());
      } else {
        viewHolder.tag.setVisibility(View.GONE);
      }

      if (item.isDubbed()) {
        viewHolder.dubbedTag.setVisibility(View.VISIBLE);
      } else {
        viewHolder.dubbedTag.setVisibility(View.GONE);
      }

      String docId = item.getDocId();
      // Items without a doc id never appear selected.
      boolean selected = docId != null && selectedItems != null && selectedItems.contains(docId);
      // The overlay and check mark are null-checked because findViewById returns null when a
      // layout lacks those ids.
      if (viewHolder.selectionOverlay != null) {
        viewHolder.selectionOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
      }
      if (viewHolder.selectionCheck != null) {
        viewHolder.selectionCheck.setVisibility(selected ? View.VISIBLE : View.GONE);
      }
      viewHolder.itemView.setActivated(selected);
      // Any running scale animation is cancelled first so a recycled view does not carry over the
      // previous item's animation. Selected cards sit at 96% scale and the rest at full size.
      viewHolder.itemView.animate().cancel();
      viewHolder.itemView.setScaleX(selected ? 0.96f : 1f);
      viewHolder.itemView.setScaleY(selected ? 0.96f : 1f);
      viewHolder.itemView.animate()
        .scaleX(selected ? 0.96f : 1f)
        .scaleY(selected ? 0.96f : 1f)
        .setDuration(120)
        .start();


  }

  @Override
  public int getItemCount() {
    // A null list reports zero rows.
    return items != null ? items.size() : 0;
  }



  /**
   * Click handlers are attached once per holder and read the position when the click happens, so
   * they stay correct after moves. Clicks are dropped while the position is NO_POSITION, such as
   * during removal.
   */
  class AnimeViewHolder extends RecyclerView.ViewHolder {

    ImageView image;
    ImageView selectionCheck;
    View selectionOverlay;
    TextView name, type, tag, year, dubbedTag;

    public AnimeViewHolder(@NonNull View itemView) {
      super(itemView);

      image = itemView.findViewById(R.id.anime_item_image);
      selectionCheck = itemView.findViewById(R.id.selection_check);
      selectionOverlay = itemView.findViewById(R.id.selection_overlay);
      name = itemView.findViewById(R.id.anime_item_name);
      type = itemView.findViewById(R.id.anime_item_type);
      tag = itemView.findViewById(R.id.anime_view_holder_tag);
      dubbedTag = itemView.findViewById(R.id.anime_view_holder_dubbed_tag);

      year = itemView.findViewById(R.id.anime_view_holder_year);

      itemView.setOnClickListener(
        v -> {
          if (listener == null) return;

          int position = getBindingAdapterPosition();
          if (position == RecyclerView.NO_POSITION) return;

          listener.onItemClick(position);
        }
      );

      // This returns true even with no listener, so a long press never also fires the normal
      // click.
      itemView.setOnLongClickListener(
        v -> {
          if (longClickListener == null) return true;
          int position = getBindingAdapterPosition();
          if (position == RecyclerView.NO_POSITION) return true;
          longClickListener.onItemLongClick(position);
          return true;
        }
      );
    }
  }

  /**
   * A tap on the more cell reports no position, only that the cell was tapped.
   */
  class MoreViewHolder extends RecyclerView.ViewHolder {

    public MoreViewHolder(@NonNull View itemView) {
      super(itemView);
      itemView.setOnClickListener(
        v -> {
          if (moreClickListener != null) moreClickListener.onMoreClicked();
        }
      );
    }
  }

  /**
   * The listener setters only store the reference. Holders read these fields on each click, so
   * changing a listener needs no rebind.
   */
  public void setOnItemClickListener(onItemClickListener mListener) {
    this.listener = mListener;
  }

  public void setOnItemLongClickListener(onItemLongClickListener mListener) {
    this.longClickListener = mListener;
  }
  public interface onItemClickListener {
    void onItemClick(int position);
  }
  public interface onItemLongClickListener {
    void onItemLongClick(int position);
  }
  public void setOnMoreClickListener(onMoreClickListener mListener) {
    this.moreClickListener = mListener;
  }

  public interface onMoreClickListener {
    void onMoreClicked();
  }
}
