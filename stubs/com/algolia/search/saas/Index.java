// Small working replacement for the Algolia search client (com.algolia.search.saas): the search
// service can't be reached here, so each named index is a list of JSON objects kept in memory for
// the application, seeded from the class path resource /seed/algolia.json (index name -> array of
// objects with an objectID, or of "index/objectID" references to another index's objects; the
// key "index_settings" holds the optionalWords that the service's settings give some indexes).
// Searches match the words of the query text against the objects' string values (every word
// that is not optional, and at least one, most matched words first), apply the filters, and page
// the hits; answers reach the handler on the main thread. An index missing from the seed answers
// with an error, as the service does. The seed is read anew when the current Application changes
// (as it does between Robolectric tests), as the Firestore replacement is.
// The backend keeps the records in step with Firestore in one way only: when the Firestore
// replacement recomputes anime_list/{id}.rating or manga_list/{id}.rating, putRating puts that
// rating into the record with objectID {id} of every index that holds it (an "index/objectID"
// reference shares its primary's record).
package com.algolia.search.saas;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class Index {
    private static Map<String, Index> indexes;
    private static Application application;

    private final String name;
    private final JSONArray objects;
    private final List<String> optionalWords = new ArrayList<>();

    private Index(String name, JSONArray objects) {
        this.name = name;
        this.objects = objects;
    }

    static synchronized Index named(String name) {
        load();
        Index index = indexes.get(name);
        if (index == null) {
            index = new Index(name, null);
            indexes.put(name, index);
        }
        return index;
    }

    /** The backend's step after Firestore recomputes a title's rating (see the header). */
    public static synchronized void putRating(String objectID, Map<String, Object> rating) {
        load();
        for (Index index : indexes.values()) {
            JSONObject object = index.objects == null ? null : index.find(objectID);
            if (object != null) {
                try {
                    object.put("rating", new JSONObject(rating));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void load() {
        Application current = ActivityThread.currentApplication();
        if (indexes == null || application != current) {
            application = current;
            indexes = new HashMap<>();
            try (InputStream in = Index.class.getResourceAsStream("/seed/algolia.json")) {
                JSONObject seed = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                JSONObject settings = (JSONObject) seed.remove("index_settings");
                for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                    String key = it.next();
                    indexes.put(key, new Index(key, seed.getJSONArray(key)));
                }
                for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONArray words = settings.getJSONObject(key).getJSONArray("optionalWords");
                    for (int i = 0; i < words.length(); i++) {
                        indexes.get(key).optionalWords.add(words.getString(i).toLowerCase(Locale.ROOT));
                    }
                }
                // An entry "index/objectID" stands for that object of another index, so a sorted
                // replica lists its primary's objects in its own order.
                for (Index index : indexes.values()) {
                    for (int i = 0; i < index.objects.length(); i++) {
                        if (index.objects.get(i) instanceof String) {
                            String[] ref = index.objects.getString(i).split("/", 2);
                            index.objects.put(i, indexes.get(ref[0]).find(ref[1]));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read /seed/algolia.json", e);
            }
        }
    }

    public void searchAsync(final Query query, CompletionHandler handler) {
        answer(handler, () -> search(query));
    }

    public void browseAsync(final Query query, CompletionHandler handler) {
        // Browsing is answered as a paged search with no cursor in the answer, unlike the
        // service's browse, which pages with a cursor.
        answer(handler, () -> search(query));
    }

    public void getObjectAsync(final String objectID, final List<String> attributesToRetrieve,
                               CompletionHandler handler) {
        answer(handler, () -> {
            objects();
            JSONObject object = find(objectID);
            if (object == null) {
                throw new AlgoliaException("ObjectID does not exist");
            }
            return copy(object, attributesToRetrieve == null ? null
                    : attributesToRetrieve.toArray(new String[0]));
        });
    }

    private interface Work {
        JSONObject run() throws AlgoliaException, JSONException;
    }

    private static void answer(final CompletionHandler handler, Work work) {
        JSONObject content = null;
        AlgoliaException error = null;
        try {
            // The work runs at once on the calling thread and only the answer is posted, where the
            // library sends the request from a background thread.
            content = work.run();
        } catch (AlgoliaException e) {
            error = e;
        } catch (JSONException e) {
            error = new AlgoliaException(e.getMessage());
        }
        final JSONObject finalContent = content;
        final AlgoliaException finalError = error;
        new Handler(Looper.getMainLooper()).post(() -> handler.requestCompleted(finalContent, finalError));
    }

    private JSONObject search(Query query) throws AlgoliaException, JSONException {
        String text = query.text == null ? "" : query.text.trim().toLowerCase(Locale.ROOT);
        String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
        Filter filter = query.filters == null || query.filters.trim().isEmpty()
                ? null : new Filter(query.filters);
        JSONArray all = objects();
        List<JSONObject> found = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject object = all.getJSONObject(i);
            StringBuilder values = new StringBuilder();
            collectStrings(object, values);
            String strings = values.toString().toLowerCase(Locale.ROOT);
            boolean matches = filter == null || filter.matches(object);
            int count = 0;
            for (String word : words) {
                count += strings.contains(word) ? 1 : 0;
                // Each word matches as a substring anywhere in any string value, without the
                // service's typo tolerance or prefix matching; hits are ranked only by the count
                // of matched words, and ties keep seed order.
                matches &= strings.contains(word) || optionalWords.contains(word);
            }
            if (matches && (count > 0 || words.length == 0)) {
                int at = 0;
                while (at < counts.size() && counts.get(at) >= count) {
                    at++;
                }
                found.add(at, object);
                counts.add(at, count);
            }
        }
        JSONArray hits = new JSONArray();
        int end = Math.min(found.size(), (query.page + 1) * query.hitsPerPage);
        for (int i = query.page * query.hitsPerPage; i < end; i++) {
            hits.put(copy(found.get(i), query.attributesToRetrieve));
        }
        return new JSONObject()
                .put("hits", hits)
                .put("nbHits", found.size())
                .put("page", query.page)
                .put("nbPages", (found.size() + query.hitsPerPage - 1) / query.hitsPerPage)
                .put("hitsPerPage", query.hitsPerPage)
                .put("query", query.text == null ? "" : query.text);
    }

    private JSONObject find(String objectID) {
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.optJSONObject(i);
            if (object != null && objectID.equals(object.optString("objectID"))) {
                return object;
            }
        }
        return null;
    }

    private JSONArray objects() throws AlgoliaException {
        if (objects == null) {
            throw new AlgoliaException("Index " + name + " does not exist");
        }
        return objects;
    }

    private static void collectStrings(Object value, StringBuilder out) throws JSONException {
        if (value instanceof String) {
            out.append(value).append('\n');
        } else if (value instanceof JSONObject) {
            JSONArray names = ((JSONObject) value).names();
            for (int i = 0; names != null && i < names.length(); i++) {
                collectStrings(((JSONObject) value).get(names.getString(i)), out);
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                collectStrings(((JSONArray) value).get(i), out);
            }
        }
    }

    /** A deep copy the caller may change, keeping only the wanted attributes and the objectID. */
    private static JSONObject copy(JSONObject object, String[] attributes) throws JSONException {
        JSONObject copy = new JSONObject(object.toString());
        if (attributes != null) {
            List<String> wanted = Arrays.asList(attributes);
            JSONArray names = object.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i);
                if (!key.equals("objectID") && !wanted.contains(key)) {
                    copy.remove(key);
                }
            }
        }
        return copy;
    }
}
