/*
 * Feeds a RecyclerView of notification cards from a list of NotificationModel objects.
 * onCreateViewHolder inflates each card, and onBindViewHolder fills it with the sender's picture
 * through Glide, a sentence that setSpannableToText builds from the notification type, a relative
 * time, and a background color that depends on whether the notification was clicked. Taps on the
 * text, the picture and the two entries of each card's popup menu reach the single
 * onItemClickListener as adapter positions. The menu callbacks call that listener without a null
 * check, so it has to be set through setOnItemClickListener before the menu is used.
 */
package com.dravinor.witcher.user.notifications;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {
    /**
     * The adapter keeps the caller's own list rather than a copy. getItemCount and
     * onBindViewHolder read this same list, so edits to it change what the adapter shows.
     */
    public List<NotificationModel> items;
    /**
     * Receives all four callbacks and stays null until setOnItemClickListener is called.
     */
    private onItemClickListener listener;
    private final Context context;

    /**
     * Every callback gets the adapter position of the card involved rather than a notification
     * object, so the receiver has to map it back to items.
     */
    public interface onItemClickListener {
        void onItemClick(int position);

        void onUserImageClicked(int position);

        void onDoneWatchingClicked(int position);

        void onDeleteClicked(int position);
    }


    /**
     * The stored context serves Glide and the color lookups in onBindViewHolder, while inflation
     * uses the parent's own context.
     */
    public NotificationsAdapter(Context context, List<NotificationModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public NotificationsAdapter.NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_view_holder, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
        // Any exception while binding is swallowed, such as putAll throwing on a null user map or
        // getDate returning null. The card then keeps whatever a recycled holder showed before.
        try {
            // Copies the user map so the pic and name lookups below read one local HashMap.
            Map<String, Object> userMap = new HashMap<>();
            userMap.putAll(items.get(position).getUser());

            // Disk caching covers both the original and the transformed image, and profile_icon
            // shows until the picture loads or if loading fails.
            Glide.with(context)
                    .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter())
                    .load((String) userMap.get("pic"))
                    .into(holder.userImage);

            holder.notifText.setText(setSpannableToText(position, items.get(position).getType(), userMap));

            // Converts the stored timestamp to epoch milliseconds, the form
            // StaticMethods.getTimeAgo takes.
            long millisecond = items.get(position).getDate().toDate().getTime();

            holder.notifTimeAgo.setText(StaticMethods.getTimeAgo(millisecond));

            // Both branches set a color because holders are recycled, and a color left from an
            // earlier item would otherwise remain. Clicked notifications get colorPrimary and
            // unclicked ones get colorPrimaryDark.
            if (items.get(position).isClicked()) {
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
            }

        } catch (Exception ignored) {

        }
    }

    /**
     * Builds an Arabic sentence in which Html.fromHtml bolds the sender's name from userMap and,
     * where present, the anime or character name. Several types share a case and so a sentence.
     * For example, anime_comment_like and episode_comment_like both produce the comment-like
     * sentence with getAnime_name, while the character_ types use getCharacter_name instead.
     */
    private Spannable setSpannableToText(int position, String notifType, Map<String, Object> userMap) {
        SpannableString s;
        // A null notifType makes this switch throw NullPointerException, which ends in the catch
        // of onBindViewHolder.
        switch (notifType) {
            case "review_like":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بمراجعتك في <b>" + items.get(position).getAnime_name() + "</b>"));
                break;

            case "review_reply":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالرد علي مراجعتك في <b>" + items.get(position).getAnime_name() + "</b>"));
                break;
            case "review_reply_tag":
            case "anime_comment_reply_tag":
            case "episode_comment_reply_tag":
                s = new SpannableString((Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بذكرك في الرد الخاص به <b>" + items.get(position).getAnime_name() + "</b>")));
                break;
            case "character_comment_reply_tag":
                s = new SpannableString((Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بذكرك في الرد الخاص به في شخصية <b>" + items.get(position).getCharacter_name() + "</b>")));
                break;
            case "review_reply_like":
            case "episode_comment_reply_like":
            case "anime_comment_reply_like":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بردك في <b>" + items.get(position).getAnime_name() + "</b>"));
                break;
            case "character_comment_reply_like":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بردك في شخصية <b>" + items.get(position).getCharacter_name() + "</b>"));
                break;
            case "anime_comment_reply":
            case "episode_comment_reply":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالرد علي تعليقك في <b>" + items.get(position).getAnime_name() + "</b>"));
                break;
            case "character_comment_reply":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالرد علي تعليقك في شخصية <b>" + items.get(position).getCharacter_name() + "</b>"));
                break;

            case "episode_comment_like":
            case "anime_comment_like":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بتعليقك في <b>" + items.get(position).getAnime_name() + "</b>"));
                break;
            case "character_comment_like":
                s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بتعليقك في شخصية <b>" + items.get(position).getCharacter_name() + "</b>"));
                break;
            // The news types test getAnime_name. With a name, for example a like on a comment
            // under a story tied to an anime, the sentence ends with that bolded anime name. With
            // null, a shorter sentence ends after the action, so the word null is never shown.
            case "news_comment_like":
                if (items.get(position).getAnime_name() != null) {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بتعليقك في الخبر المرتبط بانمي <b>" + items.get(position).getAnime_name() + "</b>"));
                } else {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بتعليقك."));
                }
                break;
            case "news_comment_reply":
                if (items.get(position).getAnime_name() != null) {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالرد علي تعليقك في الخبر المرتبط بانمي <b>" + items.get(position).getAnime_name() + "</b>"));
                } else {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالرد علي تعليقك."));
                }
                break;
            case "news_comment_reply_tag":
                if (items.get(position).getAnime_name() != null) {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بذكرك في الرد الخاص به."));
                } else {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بذكرك في الرد الخاص به."));
                }
                break;
            case "news_comment_reply_like":
                if (items.get(position).getAnime_name() != null) {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بردك في الخبر المرتبط بانمي <b>" + items.get(position).getAnime_name() + "</b>"));
                } else {
                    s = new SpannableString(Html.fromHtml("قام <b>" + (String) userMap.get("name") + "</b> بالاعجاب بردك."));
                }
                break;
            // Any type not listed above gets a fixed bold message that carries neither the user's
            // nor the anime's name.
            default:
                s = new SpannableString(Html.fromHtml("<b>قم بتحديث التطبيق من الموقع الرسمي لمعرفة هذا الاشعار.</b>"));
                break;
        }
        s.setSpan(new RelativeSizeSpan(1.2f), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    @Override
    public int getItemCount() {
        // Reads the list size on every call, so the adapter has no separate count to keep in sync.
        return items.size();
    }


    /**
     * The holder is an inner class rather than a static one, so its click handlers can reach the
     * adapter's listener field and initMoreMenu.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        TextView notifText, notifTimeAgo;
        RelativeLayout textLayout, userImageLayout;
        CardView cardView;
        ImageView moreIcon;

        public NotificationViewHolder(View itemView) {
            super(itemView);

            userImage = itemView.findViewById(R.id.notification_user_image);
            notifText = itemView.findViewById(R.id.notification_text);
            notifTimeAgo = itemView.findViewById(R.id.notification_time_ago);
            textLayout = itemView.findViewById(R.id.notif_text_layout);
            userImageLayout = itemView.findViewById(R.id.notif_item_image_layout);
            cardView = itemView.findViewById(R.id.notif_card_view);
            moreIcon = itemView.findViewById(R.id.more_icon);

            // getAdapterPosition is read at click time rather than at bind time, so it gives the
            // holder's current place. It is RecyclerView.NO_POSITION (-1) when the holder has no
            // place.
            textLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            userImageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserImageClicked(getAdapterPosition());
                    }
                }
            });

            // The more icon opens a popup menu instead of calling the listener directly. The menu
            // entry then chosen decides which callback runs.
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initMoreMenu(view, getAdapterPosition());
                }
            });
        }

    }

    /**
     * position is captured when the icon is tapped and reused when an entry is chosen later.
     */
    private void initMoreMenu(View view, final int position) {
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        menu.inflate(R.menu.notif_more_menu);
        menu.show();

        // notif_menu_option1 maps to onDoneWatchingClicked and notif_menu_option2 maps to
        // onDeleteClicked. Returning true marks those clicks as handled, and any other item
        // returns false.
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.notif_menu_option1) {
                    listener.onDoneWatchingClicked(position);
                    return true;
                } else if (item.getItemId() == R.id.notif_menu_option2) {
                    listener.onDeleteClicked(position);
                    return true;
                } else return false;
            }
        });
    }

    /**
     * Replaces any earlier listener. Passing null turns off the text and picture callbacks, since
     * those handlers check for null.
     */
    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }

}
