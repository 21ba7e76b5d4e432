// Small working replacement for the Algolia search client (com.algolia.search.saas): receives the
// answer of an asynchronous request on the main thread, either content or an error.
package com.algolia.search.saas;

import org.json.JSONObject;

public interface CompletionHandler {
    void requestCompleted(JSONObject content, AlgoliaException error);
}
