// Stand-in for the app's callable Cloud Functions (its server code), carried out in this process on
// the Firestore stand-in through Firestore's public API. The callables:
// - update_all_comments {colRef, push}: colRef is a comments, replies or reviews collection. Each
//   of its documents is written with user_id only; the screens show user.name and user.pic and ask
//   for this call when a document has no "user". For every document with a user_id it writes
//   "user" = {name: user_name, pic: pic_uri} of users/<user_id>. Answers null. Every caller sends
//   push: true, which asks for exactly this write.
// - update_all_user_notifications {colRef, push}: the same for users/<id>/notifications, whose
//   user_id is the user who caused each notification.
// - delete_continue_watching {userId}: deletes every document of users/<userId>/continue_watching.
//   Answers {message}.
// - migrate_user_anime_favorites {userId}: each favorite in users/<userId>/fav_anime names its
//   anime in anime_doc_id ("anime_list/<id>" or "<id>"). Copies name, image (poster_uri), type
//   and year (details.year, as a string) of that anime into the favorite, so FavFragment can list
//   a page without reading each anime. Favorites of missing anime are left as they are. Answers
//   {success: true}.
// Another name fails, as a call to a function that is not deployed does.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        // Data that is not a Map throws here, and null data throws for the known names, both from
        // call() itself rather than through the returned task; the Firebase client accepts any
        // encodable value, null included, and sends it over HTTPS.
        Map<?, ?> args = (Map<?, ?>) data;
        Task<?> run;
        switch (name) {
            case "update_all_comments":
            case "update_all_user_notifications":
                run = copyInto((String) args.get("colRef"), "user_id", id -> "users/" + id,
                        user -> Collections.<String, Object>singletonMap("user", userInfo(user)));
                break;
            case "delete_continue_watching":
                run = deleteContinueWatching((String) args.get("userId"));
                break;
            case "migrate_user_anime_favorites":
                run = copyInto("users/" + args.get("userId") + "/fav_anime", "anime_doc_id",
                        ref -> "anime_list/" + ref.replace("anime_list/", ""),
                        HttpsCallableReference::favoriteFields)
                        .onSuccessTask(done -> Tasks.forResult(
                                Collections.singletonMap("success", true)));
                break;
            default:
                // Firebase reports a function that is not deployed as a FirebaseFunctionsException
                // whose code is NOT_FOUND; here a plain FirebaseException only carries that word
                // in its message, so there is no code to read.
                run = Tasks.forException(new FirebaseException("NOT_FOUND: " + name));
        }
        return run.onSuccessTask(result -> Tasks.forResult(new HttpsCallableResult(result)));
    }

    private static Map<String, Object> userInfo(DocumentSnapshot user) {
        Map<String, Object> info = new HashMap<>();
        info.put("name", user.getString("user_name"));
        info.put("pic", user.getString("pic_uri"));
        return info;
    }

    private static Map<String, Object> favoriteFields(DocumentSnapshot anime) {
        Object details = anime.get("details");
        Object year = details instanceof Map ? ((Map<?, ?>) details).get("year") : null;
        Map<String, Object> fields = new HashMap<>();
        fields.put("name", anime.getString("name"));
        fields.put("image", anime.getString("poster_uri"));
        fields.put("type", anime.getString("type"));
        fields.put("year", year == null ? null : String.valueOf(year));
        return fields;
    }

    /**
     * For each document of colRef whose field refField is set, reads the document at
     * sourcePath(value) and, if it exists, updates the first document with fields(source).
     */
    private static Task<Void> copyInto(String colRef, String refField,
                                       Function<String, String> sourcePath,
                                       Function<DocumentSnapshot, Map<String, Object>> fields) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.collection(colRef).get().continueWithTask(query -> {
            List<DocumentSnapshot> targets = new ArrayList<>();
            List<Task<DocumentSnapshot>> sources = new ArrayList<>();
            for (DocumentSnapshot doc : query.getResult().getDocuments()) {
                String ref = doc.getString(refField);
                if (ref != null && !ref.trim().isEmpty()) {
                    targets.add(doc);
                    sources.add(db.document(sourcePath.apply(ref)).get());
                }
            }
            return Tasks.<DocumentSnapshot>whenAllSuccess(sources).continueWithTask(found -> {
                List<Task<Void>> writes = new ArrayList<>();
                for (int i = 0; i < targets.size(); i++) {
                    DocumentSnapshot source = found.getResult().get(i);
                    if (source.exists()) {
                        writes.add(targets.get(i).getReference().update(fields.apply(source)));
                    }
                }
                return Tasks.whenAll(writes);
            });
        });
    }

    private static Task<Map<String, Object>> deleteContinueWatching(String userId) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.collection("users/" + userId + "/continue_watching").get()
                .continueWithTask(query -> {
                    WriteBatch batch = db.batch();
                    for (DocumentSnapshot doc : query.getResult().getDocuments()) {
                        batch.delete(doc.getReference());
                    }
                    String message = "Deleted " + query.getResult().size() + " documents";
                    return batch.commit().onSuccessTask(done -> Tasks.forResult(
                            Collections.<String, Object>singletonMap("message", message)));
                });
    }
}
