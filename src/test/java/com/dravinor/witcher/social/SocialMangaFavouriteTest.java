package com.dravinor.witcher.social;

import static com.dravinor.witcher.social.SocialScreens.doc;
import static com.dravinor.witcher.social.SocialScreens.idle;
import static com.dravinor.witcher.social.SocialScreens.start;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.manga.MangaDetailsActivity;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SocialMangaFavouriteTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFavouritedMangaCarriesTheNameAndImageFavFragmentReads() {
        TestUsers.signIn(context, "user1");
        FirebaseFirestore.getInstance().document("users/user1/fav_manga/berserk").delete();
        idle();
        // The extra MangaListFragment sends.
        MangaDetailsActivity details = start(MangaDetailsActivity.class,
                new Intent(context, MangaDetailsActivity.class).putExtra("manga_doc_id", "berserk"));
        details.findViewById(R.id.user_add_to_fav_layout).performClick();
        idle();
        DocumentSnapshot favourite = doc("users/user1/fav_manga/berserk");
        assertEquals("berserk", favourite.getString("manga_id"));
        assertEquals("Berserk", favourite.getString("name"));
        assertEquals(doc("manga_list/berserk").getString("poster_uri"), favourite.getString("image"));
    }
}
