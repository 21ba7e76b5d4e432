/*
 * Runs the app from its launcher activity and follows the chain of screens it starts, then prints
 * the final screen's texts and saves a picture of it. The loop builds each activity from the
 * Intent the previous one started and runs the main looper in steps. It stops after ten hops, when
 * nothing more is started, or when the next Intent names no component. Layout and drawing use a
 * fixed 1080 by 1920 size, and native graphics mode makes the draw produce real pixels for the
 * PNG.
 */
package com.dravinor.witcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): Robolectric hosts the app. It launches the launcher activity the way
 * a launcher does, lets the app run on the data that stubs/ ships, follows the activities it
 * starts, prints the texts of the screen it ends on and writes a screenshot to target/.
 * Not a test of the app: surefire's default run leaves it out (its name has no "Test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).get(0);
        // Setting the explicit class name makes getComponent non-null for the first hop.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity screen = null;
        // The limit of 10 hops stops a chain of screens that keep starting one another.
        for (int hop = 0; hop < 10 && intent != null; hop++) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // asSubclass throws ClassCastException if the named class is not an Activity.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Twenty steps of 500 ms advance the looper by ten seconds of simulated time, running
            // work posted with delays up to that long.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            // The application's record is checked first and the activity's second, since a start
            // can go through either context.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(screen).getNextStartedActivity();
            }
            // An Intent without a component is an implicit one that leaves the app, so it is
            // printed and ends the loop.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("start: leaves the app for " + intent);
                intent = null;
            }
        }
        // screen is never null here, because the first hop always runs with the launcher Intent.
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // The rows laid out just now ask Glide for their pictures, which load on its own threads.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second measure and layout give views that changed after their pictures arrived their
        // final sizes before the texts are read and the picture drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("screen: " + screen.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children, so only what is
        // visible is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
