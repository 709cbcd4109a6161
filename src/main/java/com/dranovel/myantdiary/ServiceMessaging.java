/*
 * Handles Firebase Cloud Messaging events. A new registration token is saved to shared preferences
 * and set as the Crashlytics user identifier. A message with a notification payload becomes a
 * local notification whose tap launches ActivitySplashScreen, with the message's openActivity and
 * value data entries as extras.
 */
package com.dranovel.myantdiary;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ServiceMessaging extends FirebaseMessagingService{

    /**
     * For messages with a notification payload, FCM calls this only while the app is in the
     * foreground; data-only messages produce no notification here.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if ( message.getData().size() > 0) {
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            // openActivity and value are null when the message's data lacks them; they are only
            // forwarded as extras.
            String openActivity = message.getData().get("openActivity");
            String value = message.getData().get("value");
            sendNotification(message.getNotification().getBody(),openActivity,value);
        }
    }


    @Override
    public void onNewToken(@NonNull String token) {
        // apply() saves the token asynchronously under "device_token" in myPrefs, the same file
        // the fragments read the API token from.
        SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
        editor.putString("device_token",token).apply();
        Crashlytics.setUserIdentifier(token);
    }

    private void sendNotification(String messageBody, String openActivity, String value) {
        // Taps always go through ActivitySplashScreen; CLEAR_TOP removes activities above an
        // existing instance of it.
        Intent intent = new Intent(this, ActivitySplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("openActivity",openActivity);
        intent.putExtra("value",value);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent works only once;
        // FLAG_UPDATE_CURRENT gives an unused one the extras of this message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new notification replaces the one shown before.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
