/*
 * Shows a list of notification models as cards in a RecyclerView and reports user actions on them
 * through one registered callback interface. onCreateViewHolder inflates a row, and the holder
 * wires click handlers that pass the row's adapter position to the listener. onBindViewHolder
 * loads the sender's picture with Glide from the user map's "pic" entry, builds the message text
 * from the notification type, shows the relative time and colors the card by its clicked flag. The
 * more icon opens a popup menu whose two options go to the done-watching and delete callbacks. The
 * popup callbacks use the listener without a null check, so setOnItemClickListener must be called
 * before a menu option is chosen.
 */
package com.example.animewitcher.user.notifications;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.utils.StaticMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    /**
     * Every callback receives the holder's adapter position at click time, which the host uses to
     * index into items.
     */
    public interface onItemClickListener  {
        void onItemClick(int adapterPosition);
        void onDeleteClicked(int adapterPosition);
        void onDoneWatchingClicked(int adapterPosition);
        void onUserImageClicked(int adapterPosition);
    }

    /**
     * Stays null until setOnItemClickListener is called; the text and image click handlers then do
     * nothing.
     */
    private onItemClickListener listener;

    /**
     * Used for Glide requests and color lookups while binding rows.
     */
    private final Context context;

    /**
     * Public and not copied, so the caller owns the list and must notify the adapter after
     * changing it; getItemCount and every bind read it directly.
     */
    public List<NotificationModel> items;

    public NotificationsAdapter(Context context,List<NotificationModel> items){
        this.items = items;
        this.context = context;
    }

     /**
      * An inner, non-static class, so its handlers can reach the adapter's listener and
      * initMoreMenu.
      */
     class NotificationViewHolder extends RecyclerView.ViewHolder {
        ImageView userImage;
        TextView notifText ,notifTimeAgo;
        RelativeLayout textLayout ,userImageLayout;
        CardView cardView;
        ImageView moreIcon;
        /**
         * The click handlers are set once here rather than in onBindViewHolder, so a recycled view
         * reuses them and reads the position fresh on each click.
         */
        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            userImage = itemView.findViewById(R.id.notification_user_image);
            notifText = itemView.findViewById(R.id.notification_text);
            notifTimeAgo = itemView.findViewById(R.id.notification_time_ago);
            textLayout = itemView.findViewById(R.id.notif_text_layout);
            userImageLayout = itemView.findViewById(R.id.notif_item_image_layout);
            cardView = itemView.findViewById(R.id.notif_card_view);
            moreIcon = itemView.findViewById(R.id.more_icon);

            textLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener !=null){
                        // The position is read at click time because a recycled holder may now
                        // show a different row; it can be RecyclerView.NO_POSITION if the row is
                        // being removed.
                        int position = getAdapterPosition();
                        listener.onItemClick(position);
                    }
                }
            });

            userImageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener !=null){
                        int position = getAdapterPosition();
                        listener.onUserImageClicked(position);
                    }
                }
            });

            // Unlike the other two handlers, this one does not check the listener before opening
            // the menu.
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    initMoreMenu(v,position);
                }
            });
        }
    }

    /**
     * Builds the popup anchored to the clicked icon from the notif_more_menu resource and maps its
     * two options to listener callbacks for the given position.
     */
    private void initMoreMenu(View v,int position) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(),v);
        popupMenu.inflate(R.menu.notif_more_menu);
        popupMenu.show();
        // The click handler is attached after show(), which still works because selection only
        // happens on a later user tap.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.notif_menu_option1){
                    listener.onDoneWatchingClicked(position);
                    return true;
                }
                else if(item.getItemId() == R.id.notif_menu_option2){
                    listener.onDeleteClicked(position);
                    return true;
                }

                // Returning false for any other item leaves that menu click unhandled.
                return false;
            }
        });
    }

    /**
     * Picks an Arabic sentence by notification type, with the sender's "name" from data and the
     * anime or character name in bold, parsed from HTML into styled text.
     */
    private Spannable setSpannableToText(int position,String type , Map<String,Object> data){
        SpannableString content ;
       switch (type) {
           case "review_like":
               content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بمراجعتك في <b>" + items.get(position).getAnime_name() + "</b>"));
               break;
           case "news_comment_like":
               // For news notifications a null anime name selects a shorter sentence without the
               // anime clause.
               if(items.get(position).getAnime_name() != null)
                  content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بتعليقك في الخبر المرتبط بانمي <b>" + items.get(position).getAnime_name() + "</b>"));
               else
                  content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بتعليقك."));
               break;
           case "news_comment_reply":
               if(items.get(position).getAnime_name() != null)
                   content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالرد علي تعليقك في الخبر المرتبط بانمي <b>" + items.get(position).getAnime_name() + "</b>"));
               else
                   content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالرد علي تعليقك."));
               break;
           case "news_comment_reply_tag":
               if(items.get(position).getAnime_name() != null)
                   content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بذكرك في الرد الخاص به."));
               else
                   content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بذكرك في الرد الخاص به."));
               break;
           case "news_comment_reply_like":
               if(items.get(position).getAnime_name() != null)
                   content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بردك في الخبر المرتبط بانمي <b>" + items.get(position).getAnime_name() + "</b>"));
               else
                   content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بردك."));
               break;
          case "review_reply":
              content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالرد علي مراجعتك في <b>" + items.get(position).getAnime_name() + "</b>"));
              break;
           // These three reply-like types share one sentence built from the anime name.
           case "review_reply_like":
           case "episode_comment_reply_like":
           case "anime_comment_reply_like":
               content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بردك في <b>" + items.get(position).getAnime_name() + "</b>"));
               break;
           case "review_reply_tag":
           case "anime_comment_reply_tag":
           case "episode_comment_reply_tag":
               content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بذكرك في الرد الخاص به <b>" + items.get(position).getAnime_name() + "</b>"));
               break;
           case "episode_comment_like":
           case "anime_comment_like":
              content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بتعليقك في <b>" + items.get(position).getAnime_name() + "</b>"));
              break;
           case "episode_comment_reply":
           case "anime_comment_reply":
              content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالرد علي تعليقك في <b>" + items.get(position).getAnime_name() + "</b>"));
              break;
           // Character types use getCharacter_name instead of getAnime_name.
           case "character_comment_like":
              content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بتعليقك في شخصية <b>" + items.get(position).getCharacter_name() + "</b>"));
              break;
           case "character_comment_reply":
              content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالرد علي تعليقك في شخصية <b>" + items.get(position).getCharacter_name() + "</b>"));
              break;
           case "character_comment_reply_tag":
              content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بذكرك في الرد الخاص به في شخصية <b>" + items.get(position).getCharacter_name() + "</b>"));
              break;
           case "character_comment_reply_like":
              content = new SpannableString(Html.fromHtml("قام <b>" + (String) data.get("name") + "</b> بالاعجاب بردك في شخصية <b>" + items.get(position).getCharacter_name() + "</b>"));
              break;
           // Any type not listed, including null-safe unknown strings, gets a bold fallback
           // message instead of a sender sentence.
           default:
              content = new SpannableString(Html.fromHtml("<b>قم بتحديث التطبيق من الموقع الرسمي لمعرفة هذا الاشعار.</b>"));
              break;
       }
       content.setSpan(new RelativeSizeSpan(1.2f),0,0,33);
        return content;
    }

    @Override
    public int getItemCount() {
        // The list size is read on each call, so changes to items show up after the adapter is
        // notified.
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {

        // Any exception while binding is caught and ignored, so the steps after the failing one
        // are skipped for this row.
        try{

        // The user map's entries are copied into a new HashMap, so reads during binding do not
        // touch the model's own map.
        Map<String, Object> data = new HashMap<>();
        data.putAll(items.get(position).getUser());

        //set user image
        Glide.with(context)
                .setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.profile_icon)
                        .fitCenter())
                .load((String) data.get("pic"))
                .into(holder.userImage);

        //set text
        holder.notifText.setText(setSpannableToText(position,items.get(position).getType(),data));

        //set time

        long itemTime = items.get(position).getDate().toDate().getTime();
        // The notification date is turned into epoch milliseconds before StaticMethods.getTimeAgo
        // formats it.
        holder.notifTimeAgo.setText(StaticMethods.getTimeAgo(itemTime));

        // Both branches set the color, so a recycled card never keeps the previous row's
        // background.
        if(items.get(position).isClicked()) // change background of clicked item
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        else
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));

        }catch (Exception e){

        }

    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while still using
        // the parent's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_view_holder,parent,false);
        return new NotificationsAdapter.NotificationViewHolder(view);
    }

    /**
     * Replaces any earlier listener; passing null turns off the text and image callbacks.
     */
    public void setOnItemClickListener(onItemClickListener listener){
        this.listener = listener;
    }

}
