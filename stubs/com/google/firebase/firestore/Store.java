// Internal part of the Firestore replacement: the documents of this process, kept in memory by
// path, with the write rules (set, merge, update, FieldValue markers), query evaluation,
// snapshot listeners, mapping between documents and model classes, and the seed loader.
// Results are handed out through real play-services Tasks completed on the main looper, as the
// real client does.
// It also plays the backend's steps that the program relies on: a document added to a
// "comments", "replies" or "reviews" collection without "date" / "published" gets the server
// time and published: true (the moderation step, here passing every post); a write of
// users/{u}/fav_manga/{id} gets "name" and "image" (poster_uri) from manga_list/{id}; and the
// security rule that refuses (PERMISSION_DENIED) a collection-group query of another user's
// comments or reviews (user_id == that user) when their settings.show_comments_to_users /
// show_reviews_to_users is false.
// A write of users/{u}/continue_watching/{anime} gets anime_name, anime_type and poster
// (poster_uri) from anime_list/{anime}, and episode_name and title_ar (title_translated.ar) from
// that anime's episodes/{episode_id}; a write of users/{u}/settings/user_data_update carrying a
// name sets users/{u}.last_name_change_date to the server time; a write of
// users/{u}/episodes_watched/{anime} that sets all_eps_watched: true adds every document id of
// anime_list/{anime}/episodes to its episodes_watched. A rate added, changed or deleted under
// anime_list/{a}/episodes/{e}/rates keeps that episode's rate.star1..star5 counts, and one under
// anime_list/{a}/ratings or manga_list/{m}/ratings keeps its rating.count and rating.rate (the
// average), both moved from the stored totals by the old and the new rate; the new rating of an
// anime or manga is then put into the Algolia replacement's records of that title (Index.putRating),
// the only step that keeps the search indexes in step with Firestore.
// Likes and replies: a likes/{uid} document added under a comment, reply or review adds 1 to that
// post's "likes", and a document added to a comment's or review's "replies" adds 1 to its
// "replies"; deleting either takes 1 off. A new reply notifies the post's author (and the user in
// its user_tag), a new like the liked post's author: a document in
// users/{owner}/notifications with type "<thread>_reply", "<thread>_reply_tag", "<thread>_like"
// or "<thread>_reply_like" (a like on a reply), where <thread> is "review" for
// anime_list/{a}/reviews/..., else "episode_comment" (anime_list/{a}/episodes/{e}/comments/...),
// "anime_comment" (anime_list/{a}/comments/...), "character_comment" (characters_list/...) or
// "news_comment" (news/...); with user_id (the sender), clicked: false, date, anime_name (of the
// anime, or of the news item's anime_id) or character_name, and comment_doc_ref / review_doc_ref
// (the thread's comment or review). The "user" map is left to update_all_user_notifications. No
// one is notified of their own action, nor when their settings.comments_notif (comment threads)
// or settings.reviews_notif (reviews) is false. Each notification adds 1 to the owner's
// statistics.not_seen_notif.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.algolia.search.saas.Index;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

final class Store {

    /** The field name Firestore uses for a document's own key. */
    static final String DOCUMENT_ID = "__name__";
    /** Stands for a field the document does not have. */
    static final Object MISSING = new Object();
    static final int SET = 0, MERGE = 1, UPDATE = 2, DELETE = 3;

    private static final String ID_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    static final class Write {
        final String path;
        final int mode;
        final Map<String, Object> data;

        Write(String path, int mode, Map<String, Object> data) {
            this.path = path;
            this.mode = mode;
            this.data = data;
        }
    }

    private final FirebaseFirestore firestore;
    /** Document path to fields. A stored map is replaced, never changed, by each write. */
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    Store(FirebaseFirestore firestore) {
        this.firestore = firestore;
        loadSeed();
    }

    <T> Task<T> task(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        main.post(() -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
        return source.getTask();
    }

    static String autoId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // The id has the real client's form, 20 characters from these 62, but here it is drawn
            // from java.util.Random, where the real client uses SecureRandom.
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }

    synchronized DocumentSnapshot read(DocumentReference reference) {
        return new DocumentSnapshot(reference, documents.get(reference.path));
    }

    // ---- writes

    /** Applies all writes, or none when an update finds no document; returns that error. */
    @SuppressWarnings("unchecked")
    synchronized Exception commit(List<Write> writes) {
        Map<String, Boolean> exists = new HashMap<>();
        for (Write write : writes) {
            Boolean found = exists.get(write.path);
            if (write.mode == UPDATE && !(found != null ? found : documents.containsKey(write.path))) {
                return new FirebaseFirestoreException("NOT_FOUND: No document to update: " + write.path);
            }
            exists.put(write.path, write.mode != DELETE);
        }
        for (Write write : writes) {
            if (write.mode == DELETE) {
                Map<String, Object> gone = documents.remove(write.path);
                tally(write.path, gone, null);
                if (gone != null) {
                    reacted(write.path, null, -1);
                }
                continue;
            }
            Map<String, Object> old = documents.get(write.path);
            Map<String, Object> fields = write.mode != SET && old != null
                    ? (Map<String, Object>) copy(old) : new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : write.data.entrySet()) {
                if (write.mode != UPDATE) {
                    put(fields, entry.getKey(), entry.getValue(), write.mode == MERGE);
                    continue;
                }
                String[] parts = entry.getKey().split("\\.");
                Map<String, Object> target = fields;
                for (int i = 0; i < parts.length - 1; i++) {
                    if (!(target.get(parts[i]) instanceof Map)) {
                        target.put(parts[i], new LinkedHashMap<String, Object>());
                    }
                    target = (Map<String, Object>) target.get(parts[i]);
                }
                put(target, parts[parts.length - 1], encode(entry.getValue()), false);
            }
            backend(write.path, old == null, fields);
            userSteps(write.path.split("/"), write.data, fields);
            tally(write.path, old, fields);
            documents.put(write.path, fields);
        }
        for (Watch watch : new ArrayList<>(watches)) {
            watch.check();
        }
        return null;
    }

    /** The backend's steps on a written document (see the header). */
    private void backend(String path, boolean added, Map<String, Object> fields) {
        String[] parts = path.split("/");
        String collection = parts[parts.length - 2];
        if (added && (collection.equals("comments") || collection.equals("replies") || collection.equals("reviews"))) {
            if (!fields.containsKey("date")) {
                fields.put("date", new Timestamp(new Date(System.currentTimeMillis())));
            }
            if (!fields.containsKey("published")) {
                fields.put("published", true);
            }
        }
        Map<String, Object> manga = parts.length == 4 && parts[0].equals("users") && collection.equals("fav_manga")
                ? documents.get("manga_list/" + parts[3]) : null;
        if (manga != null) {
            fields.put("name", manga.get("name"));
            fields.put("image", manga.get("poster_uri"));
        }
        if (added) {
            reacted(path, fields, 1);
        }
    }

    // ---- the backend's counters and notifications on likes and replies (see the header)

    /** A like or reply added (by 1) or deleted (by -1): its post's counter and, when added, the notifications. */
    @SuppressWarnings("unchecked")
    private void reacted(String path, Map<String, Object> fields, long by) {
        String[] parts = path.split("/");
        String collection = parts[parts.length - 2];
        String post = path.substring(0, Math.max(0, path.lastIndexOf("/" + collection + "/")));
        boolean onPost = post.matches(".+/(comments|reviews)/[^/]+");
        boolean counted = collection.equals("likes") ? onPost || post.matches(".+/replies/[^/]+")
                : collection.equals("replies") && onPost;
        Map<String, Object> target = counted ? documents.get(post) : null;
        if (target == null) {
            return;
        }
        Map<String, Object> changed = (Map<String, Object>) copy(target);
        put(changed, collection, FieldValue.increment(by), false);
        documents.put(post, changed);
        Object owner = target.get("user_id");
        if (by > 0 && collection.equals("likes")) {
            notifyUser(post, owner, parts[parts.length - 1], onPost ? "like" : "reply_like");
        } else if (by > 0) {
            notifyUser(post, owner, fields.get("user_id"), "reply");
            Object tagged = fields.get("user_tag");
            if (tagged != null) {
                notifyUser(post, tagged, fields.get("user_id"), "reply_tag");
            }
        }
    }

    /** Writes users/{owner}/notifications/{id} of this kind about the thread of post (see the header). */
    @SuppressWarnings("unchecked")
    private void notifyUser(String post, Object owner, Object sender, String kind) {
        String[] parts = post.split("/");
        boolean review = parts[2].equals("reviews");
        Map<String, Object> user = documents.get("users/" + owner);
        if (user == null || owner.equals(sender)
                || Boolean.FALSE.equals(field(user, null, review ? "settings.reviews_notif" : "settings.comments_notif"))) {
            return;
        }
        String thread = review ? "review_" : parts[0].equals("news") ? "news_comment_"
                : parts[0].equals("characters_list") ? "character_comment_"
                : parts[2].equals("episodes") ? "episode_comment_" : "anime_comment_";
        Map<String, Object> notification = new LinkedHashMap<>();
        notification.put("type", thread + kind);
        notification.put("user_id", sender);
        notification.put("clicked", false);
        notification.put("date", new Timestamp(new Date()));
        if (parts[0].equals("characters_list")) {
            notification.put("character_name", name("characters_list/" + parts[1]));
        } else {
            Map<String, Object> news = documents.get("news/" + parts[1]);
            Object anime = !parts[0].equals("news") ? parts[1] : news != null ? news.get("anime_id") : null;
            notification.put("anime_name", anime == null ? null : name("anime_list/" + anime));
        }
        notification.put(review ? "review_doc_ref" : "comment_doc_ref",
                String.join("/", Arrays.copyOf(parts, parts[2].equals("episodes") ? 6 : 4)));
        documents.put("users/" + owner + "/notifications/" + autoId(), notification);
        Map<String, Object> changed = (Map<String, Object>) copy(user);
        put(changed, "statistics", Collections.singletonMap("not_seen_notif", FieldValue.increment(1)), true);
        documents.put("users/" + owner, changed);
    }

    private Object name(String path) {
        Map<String, Object> named = documents.get(path);
        return named == null ? null : named.get("name");
    }

    /** The backend's steps on a user's continue_watching, episodes_watched and settings documents (see the header). */
    @SuppressWarnings("unchecked")
    private void userSteps(String[] parts, Map<String, Object> data, Map<String, Object> fields) {
        if (parts.length != 4 || !parts[0].equals("users")) {
            return;
        }
        Map<String, Object> anime = documents.get("anime_list/" + parts[3]);
        String episodes = "anime_list/" + parts[3] + "/episodes/";
        if (parts[2].equals("continue_watching") && anime != null) {
            fields.put("anime_name", anime.get("name"));
            fields.put("anime_type", anime.get("type"));
            fields.put("poster", anime.get("poster_uri"));
            Map<String, Object> episode = documents.get(episodes + fields.get("episode_id"));
            if (episode != null) {
                Object title = field(episode, null, "title_translated.ar");
                fields.put("episode_name", episode.get("name"));
                fields.put("title_ar", title == MISSING ? null : title);
            }
        } else if (parts[2].equals("episodes_watched") && Boolean.TRUE.equals(data.get("all_eps_watched"))) {
            List<Object> ids = fields.get("episodes_watched") instanceof List
                    ? new ArrayList<>((List<Object>) fields.get("episodes_watched")) : new ArrayList<>();
            for (String path : documents.keySet()) {
                String id = path.startsWith(episodes) ? path.substring(episodes.length()) : "/";
                if (!id.contains("/") && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            fields.put("episodes_watched", ids);
        } else if (parts[2].equals("settings") && parts[3].equals("user_data_update") && data.containsKey("name")) {
            Map<String, Object> user = (Map<String, Object>) copy(documents.get("users/" + parts[1]));
            if (user != null) {
                user.put("last_name_change_date", new Timestamp(new Date()));
                documents.put("users/" + parts[1], user);
            }
        }
    }

    /**
     * The backend's counts (see the header): a rate written or deleted under an episode's "rates"
     * moves that episode's rate.star1..star5; one under an anime's or manga's "ratings" moves
     * rating.count and the average rating.rate.
     */
    @SuppressWarnings("unchecked")
    private void tally(String path, Map<String, Object> old, Map<String, Object> fields) {
        String[] parts = path.split("/");
        boolean episode = parts.length == 6 && parts[0].equals("anime_list") && parts[2].equals("episodes")
                && parts[4].equals("rates");
        boolean title = parts.length == 4 && parts[0].matches("anime_list|manga_list") && parts[2].equals("ratings");
        String parentPath = episode || title ? path.substring(0, path.lastIndexOf('/', path.lastIndexOf('/') - 1)) : null;
        Map<String, Object> parent = parentPath == null ? null : documents.get(parentPath);
        if (parent == null) {
            return;
        }
        parent = (Map<String, Object>) copy(parent);
        Object was = old == null ? null : old.get("rate");
        Object now = fields == null ? null : fields.get("rate");
        Object stored = parent.get(episode ? "rate" : "rating");
        Map<String, Object> counts = stored instanceof Map ? (Map<String, Object>) stored : new LinkedHashMap<>();
        if (episode) {
            if (was instanceof Number) {
                put(counts, "star" + ((Number) was).longValue(), FieldValue.increment(-1), false);
            }
            if (now instanceof Number) {
                put(counts, "star" + ((Number) now).longValue(), FieldValue.increment(1), false);
            }
        } else {
            long count = counts.get("count") instanceof Number ? ((Number) counts.get("count")).longValue() : 0;
            double sum = (counts.get("rate") instanceof Number ? ((Number) counts.get("rate")).doubleValue() : 0) * count;
            if (was instanceof Number) {
                sum -= ((Number) was).doubleValue();
                count--;
            }
            if (now instanceof Number) {
                sum += ((Number) now).doubleValue();
                count++;
            }
            counts.put("rate", count == 0 ? 0.0 : sum / count);
            counts.put("count", count);
        }
        parent.put(episode ? "rate" : "rating", counts);
        documents.put(parentPath, parent);
        if (title) {
            Index.putRating(parts[1], counts);
        }
    }

    /** The security rule on another user's comments or reviews (see the header), or null. */
    synchronized Exception refused(Query query) {
        String setting = !query.group ? null : query.path.equals("comments") ? "settings.show_comments_to_users"
                : query.path.equals("reviews") ? "settings.show_reviews_to_users" : null;
        for (Object[] filter : query.filters) {
            Map<String, Object> user = setting != null && filter[0].equals("user_id") && filter[1].equals("==")
                    ? documents.get("users/" + filter[2]) : null;
            if (user != null && Boolean.FALSE.equals(field(user, null, setting))) {
                FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
                if (current == null || !filter[2].equals(current.getUid())) {
                    return new FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.");
                }
            }
        }
        return null;
    }

    /** Stores one encoded value, applying FieldValue markers and merging maps if asked. */
    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> target, String key, Object value, boolean merge) {
        Object old = target.get(key);
        if (value instanceof Map) {
            Map<String, Object> nested = merge && old instanceof Map
                    ? (Map<String, Object>) old : new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                put(nested, entry.getKey(), entry.getValue(), merge);
            }
            target.put(key, nested);
        } else if (!(value instanceof FieldValue)) {
            target.put(key, value);
        } else if (((FieldValue) value).kind == FieldValue.DELETE) {
            target.remove(key);
        } else if (((FieldValue) value).kind == FieldValue.SERVER_TIMESTAMP) {
            target.put(key, new Timestamp(new Date()));
        } else if (((FieldValue) value).kind == FieldValue.INCREMENT) {
            long by = (Long) ((FieldValue) value).operand;
            if (old instanceof Long) {
                target.put(key, (Long) old + by);
            } else if (old instanceof Double) {
                target.put(key, (Double) old + by);
            } else {
                target.put(key, by);
            }
        } else {
            List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
            for (Object element : (List<?>) ((FieldValue) value).operand) {
                Object encoded = encode(element);
                if (((FieldValue) value).kind == FieldValue.ARRAY_REMOVE) {
                    for (Iterator<Object> it = list.iterator(); it.hasNext(); ) {
                        if (same(it.next(), encoded)) {
                            it.remove();
                        }
                    }
                } else if (!contains(list, encoded)) {
                    list.add(encoded);
                }
            }
            target.put(key, list);
        }
    }

    static Map<String, Object> pairs(String field, Object value, Object[] more) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        for (int i = 0; i + 1 < more.length; i += 2) {
            map.put((String) more[i], more[i + 1]);
        }
        return map;
    }

    // ---- values

    /** Converts an app value to its stored form (Long, Double, Timestamp, maps, lists...). */
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double || value instanceof Timestamp
                || value instanceof DocumentReference || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            return value instanceof Float ? (Object) number.doubleValue() : (Object) number.longValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(encode(element));
            }
            return list;
        }
        // Any other value is read as a model through its getters and public fields. An array has
        // neither, so it becomes an empty map, and an enum is read through its getters. The real
        // mapper refuses arrays and writes an enum as its name.
        return encodeObject(value);
    }

    /** A map, or a model read through its public getters and fields. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeObject(Object data) {
        if (data instanceof Map) {
            return (Map<String, Object>) encode(data);
        }
        Class<?> type = data.getClass();
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method method : type.getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3
                        : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class) {
                    encodeProperty(map, type, method, propertyName(name.substring(prefix)), method.invoke(data));
                }
            }
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !map.containsKey(field.getName())) {
                    encodeProperty(map, type, null, field.getName(), field.get(data));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return map;
    }

    private static void encodeProperty(Map<String, Object> map, Class<?> type, Method getter, String property, Object value) {
        if (annotated(type, getter, property, Exclude.class) || annotated(type, getter, property, DocumentId.class)) {
            return;
        }
        boolean now = value == null && annotated(type, getter, property, ServerTimestamp.class);
        map.put(property, now ? FieldValue.serverTimestamp() : encode(value));
    }

    /** Fills a new model from stored fields through its setters, or its fields where it has none. */
    static <T> T decodeObject(Map<String, Object> data, Class<T> type, DocumentReference reference) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method method : type.getMethods()) {
                if (method.getName().startsWith("set") && method.getName().length() > 3
                        && method.getParameterTypes().length == 1 && !Modifier.isStatic(method.getModifiers())) {
                    setters.put(propertyName(method.getName().substring(3)), method);
                }
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                assign(object, type, setters.get(entry.getKey()), entry.getKey(), entry.getValue());
            }
            // The id is assigned after the stored fields, so it overwrites a stored field of the
            // same name. The real mapper refuses a document whose data already has the @DocumentId
            // property's field.
            for (Class<?> c = type; reference != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(DocumentId.class)) {
                        Object id = field.getType() == DocumentReference.class ? reference : reference.getId();
                        assign(object, type, setters.get(field.getName()), field.getName(), id);
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map a document onto " + type.getName(), e);
        }
    }

    private static void assign(Object object, Class<?> type, Method setter, String property, Object value)
            throws ReflectiveOperationException {
        if (annotated(type, setter, property, Exclude.class)) {
            return;
        }
        Field field = setter == null ? fieldNamed(type, property) : null;
        if (setter == null && (field == null || Modifier.isStatic(field.getModifiers()))) {
            return;
        }
        Type target = setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
        Object decoded = decode(value, target);
        if (decoded == null && target instanceof Class && ((Class<?>) target).isPrimitive()) {
            return;
        }
        if (setter != null) {
            setter.invoke(object, decoded);
        } else {
            field.setAccessible(true);
            field.set(object, decoded);
        }
    }

    /** Converts a stored value to the type a model property declares. */
    @SuppressWarnings("unchecked")
    private static Object decode(Object value, Type type) throws ReflectiveOperationException {
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : null;
        Type rawType = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        Class<?> raw = rawType instanceof Class ? (Class<?>) rawType : Object.class;
        if (value == null || raw == Object.class) {
            return copy(value);
        }
        if (value instanceof Number && raw != String.class) {
            Number number = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                // A Long outside int's range wraps around through intValue() here, while the real
                // mapper throws for a value out of the 32-bit range.
                return number.intValue();
            } else if (raw == long.class || raw == Long.class) {
                return number.longValue();
            } else if (raw == double.class || raw == Double.class) {
                return number.doubleValue();
            } else if (raw == float.class || raw == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(decode(element, arguments != null ? arguments[0] : Object.class));
            }
            return list;
        }
        if (value instanceof Map && raw.isAssignableFrom(LinkedHashMap.class)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), decode(entry.getValue(), arguments != null ? arguments[1] : Object.class));
            }
            return map;
        }
        if (raw.isInstance(value) || raw == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (raw == Date.class && value instanceof Timestamp) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof Map && !raw.isPrimitive() && !raw.getName().startsWith("java.")) {
            return decodeObject((Map<String, Object>) value, raw, null);
        }
        throw new RuntimeException("Could not convert a " + value.getClass().getName() + " to " + raw.getName());
    }

    /** "Poster_uri" -> "poster_uri", "DocId" -> "docId", "URL" -> "url". */
    private static String propertyName(String suffix) {
        int upper = 0;
        while (upper < suffix.length() && Character.isUpperCase(suffix.charAt(upper))) {
            upper++;
        }
        return suffix.substring(0, upper).toLowerCase(Locale.US) + suffix.substring(upper);
    }

    private static boolean annotated(Class<?> type, Method method, String property,
                                     Class<? extends java.lang.annotation.Annotation> annotation) {
        if (method != null && method.isAnnotationPresent(annotation)) {
            return true;
        }
        Field field = fieldNamed(type, property);
        return field != null && field.isAnnotationPresent(annotation);
    }

    private static Field fieldNamed(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Deep copy of stored maps and lists, so callers never change stored data. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value;
    }

    /** The value at a dotted field path, the document's reference for DOCUMENT_ID, or MISSING. */
    static Object field(Map<String, Object> data, DocumentReference reference, String path) {
        if (path.equals(DOCUMENT_ID)) {
            return reference;
        }
        Object value = data;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    // ---- queries

    synchronized List<QueryDocumentSnapshot> run(Query query) {
        // A != filter orders by its field when no order is given; after the query's own orders,
        // documents are ordered by path in the last order's direction.
        List<Object[]> orders = new ArrayList<>(query.orders);
        for (Object[] filter : query.filters) {
            if (orders.isEmpty() && filter[1].equals("!=")) {
                orders.add(new Object[]{filter[0], Query.Direction.ASCENDING});
            }
        }
        Object last = orders.isEmpty() ? Query.Direction.ASCENDING : orders.get(orders.size() - 1)[1];
        orders.add(new Object[]{DOCUMENT_ID, last});
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            String parent = path.substring(0, Math.max(0, path.lastIndexOf('/')));
            if (query.group ? parent.equals(query.path) || parent.endsWith("/" + query.path) : parent.equals(query.path)) {
                QueryDocumentSnapshot snapshot =
                        new QueryDocumentSnapshot(new DocumentReference(firestore, path), entry.getValue());
                if (matches(snapshot, query, orders)) {
                    found.add(snapshot);
                }
            }
        }
        Collections.sort(found, (a, b) -> compare(values(a, orders), values(b, orders), orders));
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot snapshot : found) {
            if ((query.cursor == null || compare(values(snapshot, orders), values(query.cursor, orders), orders) > 0)
                    && (query.limit < 0 || result.size() < query.limit)) {
                result.add(snapshot);
            }
        }
        return result;
    }

    private static boolean matches(DocumentSnapshot snapshot, Query query, List<Object[]> orders) {
        for (Object[] order : orders) {
            if (field(snapshot.data, snapshot.getReference(), (String) order[0]) == MISSING) {
                return false;
            }
        }
        for (Object[] filter : query.filters) {
            Object value = field(snapshot.data, snapshot.getReference(), (String) filter[0]);
            Object operand = filter[2];
            boolean match;
            switch ((String) filter[1]) {
                case "==":
                    match = value != MISSING && same(value, operand);
                    break;
                case "!=":
                    match = value != MISSING && value != null && !same(value, operand);
                    break;
                case "in":
                    match = value != MISSING && contains((List<?>) operand, value);
                    break;
                // Every operator other than ==, != and in is evaluated here as array-contains.
                // Firestore's range, not-in and array-contains-any tests are never applied.
                default:
                    match = value instanceof List && contains((List<?>) value, operand);
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> values(DocumentSnapshot snapshot, List<Object[]> orders) {
        List<Object> values = new ArrayList<>();
        for (Object[] order : orders) {
            values.add(field(snapshot.data, snapshot.getReference(), (String) order[0]));
        }
        return values;
    }

    private static int compare(List<Object> a, List<Object> b, List<Object[]> orders) {
        for (int i = 0; i < a.size(); i++) {
            int result = compare(a.get(i), b.get(i));
            if (result != 0) {
                return orders.get(i)[1] == Query.Direction.DESCENDING ? -result : result;
            }
        }
        return 0;
    }

    private static boolean contains(List<?> list, Object value) {
        for (Object element : list) {
            if (same(element, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        return rank(a) == rank(b) && compare(a, b) == 0;
    }

    /** Firestore's order of value types: null, booleans, numbers, timestamps, strings, references, arrays, maps. */
    private static int rank(Object value) {
        // Blob and GeoPoint values are not listed, so they get rank 0 together with null and sort
        // first. Firestore places blobs between strings and references, and geopoints between
        // references and arrays. NaN also sorts after every number through Double.compare, where
        // Firestore puts NaN before all numbers.
        Class<?>[] types = {Boolean.class, Number.class, Timestamp.class, String.class,
                DocumentReference.class, List.class, Map.class};
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(value)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static int compare(Object a, Object b) {
        int rank = rank(a);
        if (rank != rank(b)) {
            return Integer.compare(rank, rank(b));
        }
        if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        } else if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Timestamp) {
            return ((Timestamp) a).toDate().compareTo(((Timestamp) b).toDate());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        } else if (a instanceof DocumentReference) {
            return ((DocumentReference) a).path.compareTo(((DocumentReference) b).path);
        } else if (a instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            for (int i = 0; i < x.size() && i < y.size(); i++) {
                int result = compare(x.get(i), y.get(i));
                if (result != 0) {
                    return result;
                }
            }
            return Integer.compare(x.size(), y.size());
        }
        // Two maps reach this line and compare by their toString() text unless they are equal,
        // whereas Firestore orders maps key by key. Any other unlisted type compares the same way.
        return a == null || a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    // ---- listeners

    @SuppressWarnings("unchecked")
    synchronized ListenerRegistration watch(DocumentReference document, Query query, EventListener<?> listener) {
        Watch watch = new Watch(document, query, (EventListener<Object>) listener);
        watches.add(watch);
        watch.check();
        return watch;
    }

    /** Posts a snapshot at once and then whenever what the listener sees changes. */
    private final class Watch implements ListenerRegistration {
        private final DocumentReference document;
        private final Query query;
        private final EventListener<Object> listener;
        private Object seen = MISSING;
        private volatile boolean removed;

        Watch(DocumentReference document, Query query, EventListener<Object> listener) {
            this.document = document;
            this.query = query;
            this.listener = listener;
        }

        void check() {
            Object snapshot;
            Object state;
            if (document != null) {
                DocumentSnapshot documentSnapshot = read(document);
                snapshot = documentSnapshot;
                state = documentSnapshot.data;
            } else {
                List<QueryDocumentSnapshot> found = run(query);
                List<Object> contents = new ArrayList<>();
                for (QueryDocumentSnapshot each : found) {
                    contents.add(each.getReference().path);
                    contents.add(each.data);
                }
                snapshot = new QuerySnapshot(found);
                state = contents;
            }
            if (seen != MISSING && Objects.equals(seen, state)) {
                return;
            }
            seen = state;
            main.post(() -> {
                if (!removed) {
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (Store.this) {
                watches.remove(this);
            }
        }
    }

    // ---- seed

    /*
     * Seed format, resource /seed/firestore.json: one JSON object whose keys are document paths
     * ("Settings/constants", "anime_list/frieren/episodes/ep1") and whose values are the
     * documents' fields. JSON integers load as Long and decimals as Double, as Firestore stores
     * numbers. Two special objects stand for other Firestore types:
     *   {"__timestamp": "2024-05-01T10:00:00Z"}  a Timestamp (ISO-8601 instant)
     *   {"__ref": "users/user1"}                 a DocumentReference
     */
    @SuppressWarnings("unchecked")
    private void loadSeed() {
        try (Scanner scanner = new Scanner(Store.class.getResourceAsStream("/seed/firestore.json"), "UTF-8")) {
            JSONObject root = new JSONObject(scanner.useDelimiter("\\A").next());
            for (Iterator<String> paths = root.keys(); paths.hasNext(); ) {
                String path = paths.next();
                documents.put(path, (Map<String, Object>) fromJson(root.get(path)));
            }
        } catch (JSONException e) {
            throw new RuntimeException("Bad seed file /seed/firestore.json", e);
        }
    }

    private Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.has("__timestamp")) {
                return new Timestamp(Date.from(Instant.parse(object.getString("__timestamp"))));
            }
            if (object.has("__ref")) {
                return new DocumentReference(firestore, object.getString("__ref"));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        return json instanceof Number ? (Object) ((Number) json).doubleValue() : json;
    }
}
