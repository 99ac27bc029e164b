// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no push service here; the token task fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    public static FirebaseMessaging getInstance() {
        // A new object on every call, whereas Firebase returns one shared instance.
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        return Tasks.forException(new Exception("No push service"));
    }
}
