// Stand-in for the Firebase Messaging service base: a plain android Service whose subclass gets
// pushed messages through onMessageReceived and new tokens through onNewToken (a test or the
// start calls them, as the push service would). Not bindable.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
