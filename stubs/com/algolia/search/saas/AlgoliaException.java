// Small working replacement for the Algolia search client (com.algolia.search.saas): the error
// handed to a CompletionHandler when a request to the in-memory indexes fails.
package com.algolia.search.saas;

public class AlgoliaException extends Exception {
    public AlgoliaException(String message) {
        super(message);
    }
}
