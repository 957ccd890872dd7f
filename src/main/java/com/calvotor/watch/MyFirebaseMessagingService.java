/*
 * Receives Firebase Cloud Messaging pushes and turns them into notifications. When the application
 * has no push service, onMessageReceived builds a plain notification from the data payload's title
 * and message and stops there. Otherwise it first stores any data message carrying group,
 * datetime, sender and body as a system message in the local database. It then hands the payload
 * to the push service for display.
 */
package com.calvotor.watch;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvotor.model.AllMessageModel;
import com.calvotor.util.Constant;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseInstanceService";


    private SWApplication swApplication;

    /**
     * Saves only when the map is non-empty and all four keys are present; the owner id is left
     * empty and the type is Constant.MessageType.SYSTEM.
     */
    private void createNotificationMessage(Map<String, String> map) {
        if (map != null && map.size() != 0 && map.get("group") != null) {

            String group = map.get("group");
            String datetime = map.get("datetime");
            String sender = map.get("sender");
            String body = map.get("body");

            if (group != null && datetime != null && sender != null && body != null) {
                AllMessageModel m = new AllMessageModel();
                m.setGroup(group);
                // datetime must be a decimal long; otherwise Long.parseLong throws
                // NumberFormatException, and no handler here catches it.
                m.setTime(Long.parseLong(datetime));
                m.setSendName(sender);
                m.setContent(body);
                m.setOwnerId("");
                m.setMessageType(Constant.MessageType.SYSTEM.getCode());

                SWApplication.getMyDbUtils().saveEntity(m);

                System.out.println("This is sparta");

            }
        }

    }

    @Override
    public void onCreate() {
        Log.d(TAG, "FirebaseService started");
        super.onCreate();
        // The application instance is cached because onMessageReceived reads its push service on
        // every message.
        swApplication = (SWApplication) getApplication();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        if (swApplication.getPushService() == null) {
            // Each message gets a fresh random id from 0 to 59999, so a new notification usually
            // appears beside earlier ones instead of replacing them.
            Random random = new Random();
            int id = random.nextInt(60000);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Uses the channel id from resources and the default notification sound; setAutoCancel
            // removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.notification_channel_id))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("message"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(id, notificationBuilder.build());
            return;
        }
        createNotificationMessage(remoteMessage.getData());
        // Data-only messages go to showNotification with the whole data map. A message with a
        // notification part is routed by its title: notifApp sends only the body, and any other
        // title, or none, goes through showNotificationFromNotification tagged notifOther.
        if (remoteMessage.getNotification() == null && remoteMessage.getData() != null) {
            swApplication.getPushService().showNotification(remoteMessage.getData());
        } else {
            String title = remoteMessage.getNotification().getTitle();
            switch (title == null ? "" : title) {
                case "notifApp":
                    swApplication.getPushService().showNotification(remoteMessage.getNotification().getBody());
                    break;
                default:
                    swApplication.getPushService().showNotificationFromNotification(remoteMessage.getNotification(), "notifOther");
                    break;
            }
        }

    }
}
