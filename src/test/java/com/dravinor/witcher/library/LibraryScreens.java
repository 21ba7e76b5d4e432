package com.dravinor.witcher.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.TestScreens;
import com.dravinor.witcher.HomeActivity;


/** Reaching screens as a user does: Home's drawer, laid-out list rows, the Intent a screen fired. */
final class LibraryScreens extends TestScreens {

    private LibraryScreens() {
    }

    /** Home as the launcher leaves it, with the drawer item {@code itemId} picked. */
    static Fragment homeDrawer(int itemId, String fragmentTag) {
        HomeActivity home = home();
        drawer(home, itemId);
        return home.getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }

    /** Lays a list out on a phone-sized screen, so its rows exist and its scroll listeners run. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        idle();
    }

    /** The row at {@code position}, laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
