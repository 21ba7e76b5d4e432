// Stand-in for Firestore's count() query, counted over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class AggregateQuery {

    private final Query query;

    AggregateQuery(Query query) {
        this.query = query;
    }

    public Task<AggregateQuerySnapshot> get(AggregateSource source) {
        Store store = query.firestore.store;
        return store.task(new AggregateQuerySnapshot(store.run(query).size()), null);
    }
}
