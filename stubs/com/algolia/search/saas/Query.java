// Small working replacement for the Algolia search client (com.algolia.search.saas): the search
// parameters the app sets, read by Index when it answers a search or browse request.
package com.algolia.search.saas;

public class Query {
    final String text;
    String[] attributesToRetrieve;
    int hitsPerPage = 20;
    int page;
    String filters;

    public Query() {
        this(null);
    }

    public Query(String query) {
        text = query;
    }

    public Query setAttributesToRetrieve(String... attributes) {
        attributesToRetrieve = attributes;
        return this;
    }

    public Query setHitsPerPage(int hitsPerPage) {
        this.hitsPerPage = hitsPerPage;
        return this;
    }

    public Query setPage(int page) {
        this.page = page;
        return this;
    }

    public Query setFilters(String filters) {
        this.filters = filters;
        return this;
    }
}
