package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.SplashActivity;
import com.dravinor.witcher.TestUsers;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the browsing tests: the program's start, the drawer, and what a list shows. */
public abstract class BrowseBase {

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launcher → Splash → Home, as a guest or as a seed user. */
    protected static HomeActivity startHome(String seedUser) {
        if (seedUser != null) TestUsers.signIn(RuntimeEnvironment.getApplication(), seedUser);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idle();
        // The sign-in screen a guest is sent to at start is not followed.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    protected static void drawer(HomeActivity home, int itemId) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        home.onNavigationItemSelected(item);
        idle();
        layout(home);
    }

    protected static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
    }

    /** The texts of view id textId in each laid-out row of the list. */
    protected static List<String> rows(RecyclerView list, int textId) {
        boolean across = list.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) list.getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL;
        list.measure(View.MeasureSpec.makeMeasureSpec(across ? 20000 : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(across ? 1000 : 20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    protected static View row(RecyclerView list, int position) {
        rows(list, View.NO_ID);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The activity that the program asked to start last, checked against the class expected. */
    protected static Intent started(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
