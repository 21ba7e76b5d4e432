package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.TestScreens;
import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.SplashActivity;
import com.dravinor.witcher.TestUsers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** Shared steps of the browsing tests: the program's start, the drawer, and what a list shows. */
public abstract class BrowseBase extends TestScreens {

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

    /** Picks a drawer item, then lays Home out on a phone-sized screen. */
    public static void drawer(HomeActivity home, int itemId) {
        TestScreens.drawer(home, itemId);
        layout(home);
    }

    protected static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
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
