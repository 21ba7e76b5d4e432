/*
 * Shows manga pages as a vertical list, one zoomable PhotoView per page, loaded from each model's
 * image URL with Glide. Binding always cancels any earlier request and blanks the image before a
 * new load starts, and onViewRecycled does the same when a holder leaves the screen, so a reused
 * holder never shows a late or stale bitmap. The progress bar is shown at bind time and hidden by
 * whichever Glide callback fires, or at once when the URL is blank. Each page's zoom listener
 * tells the shared RecyclerView, passed in by the caller, whether to hold back its own touch
 * handling.
 */
package com.dravinor.witcher.activites.manga;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class MangaReaderAdapter extends RecyclerView.Adapter<MangaReaderAdapter.PageViewHolder> {

    /**
     * Held by reference, so the caller must notify this adapter after changing the list;
     * getItemCount treats a null list as empty.
     */
    private final List<MangaPageModel> pageList;
    private final Context context;
    /**
     * Needed only so the zoom listener can pass the page's zoom state to the list.
     */
    private final RecyclerView recyclerView;

    public MangaReaderAdapter(Context context, List<MangaPageModel> pageList, RecyclerView recyclerView) {
        this.context = context;
        this.pageList = pageList;
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manga_page, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        MangaPageModel model = pageList.get(position);
        String imageUrl = model.getImage_url();

        holder.progressBar.setVisibility(View.VISIBLE);

        // Cancels a request still running from the holder's previous page, so its result cannot
        // land on this page after the new load.
        Glide.with(holder.pageImage).clear(holder.pageImage);
        holder.pageImage.setImageDrawable(null);

        if (imageUrl != null && !imageUrl.trim().isEmpty()) {

            int screenWidth = holder.itemView.getResources().getDisplayMetrics().widthPixels;
            // Requests a decode width of twice the screen, e.g. a 1080 px wide screen gives 2160
            // px, while the height stays at the image's own size.
            int targetWidth = screenWidth * 2;

            Glide.with(holder.pageImage)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(targetWidth, Target.SIZE_ORIGINAL)
                    .dontAnimate()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {

                            // Returning false in both callbacks lets Glide go on and set the error
                            // or loaded drawable on the view as usual; the listener only hides the
                            // spinner.
                            holder.progressBar.setVisibility(View.GONE);

                            if (e != null) {
                                e.logRootCauses("MANGA_GLIDE");
                            }

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {

                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.pageImage);

            // Kept in ascending order, minimum 1.0 below medium 2.5 below maximum 5.0, since
            // PhotoView checks the three levels against each other.
            holder.pageImage.setMinimumScale(1.0f);
            holder.pageImage.setMediumScale(2.5f);
            holder.pageImage.setMaximumScale(5.0f);

            // keep the list from scrolling while the page is zoomed in
            holder.pageImage.setOnMatrixChangeListener(rect -> {
                // The 1.01 threshold, just above the minimum scale of 1.0, keeps float rounding at
                // the resting scale from counting as zoomed.
                boolean isZoomed = holder.pageImage.getScale() > 1.01f;
                recyclerView.requestDisallowInterceptTouchEvent(isZoomed);
            });

        } else {
            // A null or blank URL leaves the page empty, with no load and no spinner.
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewRecycled(@NonNull PageViewHolder holder) {
        super.onViewRecycled(holder);
        // Frees the image as the holder leaves the screen, so an off-screen holder keeps no bitmap
        // or running request.
        Glide.with(holder.pageImage).clear(holder.pageImage);
        holder.pageImage.setImageDrawable(null);
        holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return pageList == null ? 0 : pageList.size();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        PhotoView pageImage;
        ProgressBar progressBar;

        public PageViewHolder(@NonNull View itemView) {
            super(itemView);
            pageImage   = itemView.findViewById(R.id.page_image);
            progressBar = itemView.findViewById(R.id.page_progress);
        }
    }
}
