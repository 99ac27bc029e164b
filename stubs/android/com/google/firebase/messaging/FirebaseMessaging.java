// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no push service here; the token task fails.
package com.google.firebase.messaging;

import tasks.AssetItem;

public class FirebaseMessaging {

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public AssetItem getToken() {
        return new AssetItem();
    }
}
