// Stand-in for Firebase Auth's per-provider account data: the app reads only the provider id.
package com.google.firebase.auth;

public interface UserInfo {

    String getProviderId();
}
