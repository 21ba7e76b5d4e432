// Stand-in for Firestore's choice of where a count is computed; the in-memory store is the server.
package com.google.firebase.firestore;

public enum AggregateSource {
    SERVER
}
