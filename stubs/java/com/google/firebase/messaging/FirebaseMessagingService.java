// Stand-in for Firebase Cloud Messaging's service (a push service, not rebuilt): a plain Service whose
// onNewToken the push host calls when the device's token changes.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
