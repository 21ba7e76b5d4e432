package com.dravinor.witcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.Client;
import com.algolia.search.saas.Index;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Steps that every area's tests share: letting the stand-ins answer, starting a screen and taking
 * the one it starts, Home and its drawer, reading and writing a document, a list, a dialog, a popup.
 */
public class TestScreens {

    protected TestScreens() {
    }

    /** Runs what is posted to the main looper, where the stand-ins complete their tasks. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen that the activity started last (passing over system requests), checked against the class expected. */
    public static Intent next(Activity from, Class<?> expected) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        } while (intent.getComponent() == null);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static HomeActivity home() {
        return start(HomeActivity.class, null);
    }

    /** Picks a drawer item of Home, as a tap on it does. */
    public static void drawer(HomeActivity home, int itemId) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Picks item {@code id} of the screen's toolbar menu. */
    public static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.material_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The app's own preferences, where Splash and Home store what they load. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_pref", Context.MODE_PRIVATE);
    }

    public static DocumentSnapshot doc(String path) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        idle();
        return task.getResult();
    }

    public static void put(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().document(path).set(data);
        idle();
    }

    public static void update(String path, Map<String, Object> fields) {
        FirebaseFirestore.getInstance().document(path).update(fields);
        idle();
    }

    /** Lays a view out on a phone-sized screen, so that a list's rows exist and its scroll listeners run. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        idle();
    }

    public static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    /** The row at {@code position}, scrolled into a phone-sized screen and laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** View {@code id} of the row at {@code position}. */
    public static View row(RecyclerView list, int position, int id) {
        return row(list, position).findViewById(id);
    }

    /** Lays the whole list out (across for a horizontal one) and returns the text of view textId in each row. */
    public static List<String> rows(RecyclerView list, int textId) {
        boolean across = list.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) list.getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL;
        list.measure(View.MeasureSpec.makeMeasureSpec(across ? 20000 : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(across ? 1000 : 20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Clicks view {@code id} of the dialog shown last (a bottom sheet item, a confirm button). */
    public static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    public static void confirm() {
        clickInDialog(R.id.confirm_text);
    }

    /** The list of the popup menu shown last. */
    public static ListView popup() {
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Picks item {@code position} of the popup menu shown last. */
    public static void chooseInPopup(int position) {
        ListView list = popup();
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The anime ids in the local favourites table. */
    public static List<String> localFavourites() {
        List<String> ids = new ArrayList<>();
        for (FavAnime row : LitePal.findAll(FavAnime.class)) {
            ids.add(row.getAnime_doc_id());
        }
        return ids;
    }

    /** The search service answers every request on index {@code name} with an error, as it does for a missing index. */
    public static void failSearchIndex(String name) throws ReflectiveOperationException {
        new Client("", "").getIndex(name);
        Field indexes = Index.class.getDeclaredField("indexes");
        indexes.setAccessible(true);
        ((Map<?, ?>) indexes.get(null)).remove(name);
    }
}
