package com.fennorix.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Only the token refresh callback is handled; the token is just logged.
 */
public class StyleGPSNotificationsService extends FirebaseMessagingService {

    private static final String TAG = "StyleGPSMsgService";

    // called when the FCM registration token is updated
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
    }
}
