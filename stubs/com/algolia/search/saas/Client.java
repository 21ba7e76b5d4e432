// Small working replacement for the Algolia search client (com.algolia.search.saas): the search
// service can't be reached here, so a client only hands out the in-memory indexes of this process
// (see Index); the application id and API key are not needed for that.
package com.algolia.search.saas;

public class Client {
    /**
     * Both arguments are ignored, while the real client uses them to authenticate its requests.
     */
    public Client(String applicationID, String apiKey) {
    }

    public Index getIndex(String indexName) {
        return Index.named(indexName);
    }
}
