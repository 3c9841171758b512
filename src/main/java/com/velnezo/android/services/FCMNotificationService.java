/*
 * Firebase Cloud Messaging receiver that sorts each push by its data payload. Sinch payloads go to
 * SinchService, pushes whose type is NEW_REG announce a new registration, and everything else is
 * shown as a chat message. For a Sinch push the payload is parked in the bundle field before
 * binding, because onServiceConnected relays that saved payload once the binding completes. Both
 * notification paths post with the fixed id 0, so a newer push replaces the previous notice.
 * onNewToken sends the current token in a local broadcast under Config.ACTION_FCM_TOKEN.
 */
package com.velnezo.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnezo.android.R;
import com.velnezo.android.activity.ChatActivity;
import com.velnezo.android.activity.ProfileDetailsActivity;
import com.velnezo.android.config.Config;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sinch.android.rtc.NotificationResult;
import com.sinch.android.rtc.SinchHelpers;

import java.util.ArrayList;
import java.util.Map;

public class FCMNotificationService extends FirebaseMessagingService implements ServiceConnection {
    /**
     * Payload of the latest Sinch push, read later in onServiceConnected; a second push that
     * arrives before the connection completes overwrites it.
     */
    private Map<String, String> bundle = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Sinch's helper decides from the data map alone whether the push belongs to Sinch.
        if (SinchHelpers.isSinchPushPayload(remoteMessage.getData())) {
            bundle = remoteMessage.getData();
            // Binding with BIND_AUTO_CREATE through the application context creates SinchService
            // if needed; the payload is relayed asynchronously once onServiceConnected runs.
            this.getApplicationContext().bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
        } else if ("NEW_REG".equals(remoteMessage.getData().get("type"))) {
            notifyNewReg(remoteMessage.getData());
        } else {
            // Any push that is neither Sinch nor NEW_REG is treated as a chat message; missing
            // senderName, senderId or msg keys become null in the notification.
            notifyIncomingMessage(remoteMessage.getData());
        }
    }

    /**
     * Reads name_user and id_user from the push and opens ProfileDetailsActivity with them as the
     * memberName and memberId extras.
     */
    private void notifyNewReg(Map<String, String> remoteMessage) {
        String userName = remoteMessage.get("name_user");
        String userId = remoteMessage.get("id_user");
        String msg = "A new User " + userName + " Registered on VelneZo";
        Intent intent = new Intent(this, ProfileDetailsActivity.class);
        intent.putExtra("memberName", userName);
        intent.putExtra("memberId", userId);
        // With FLAG_ONE_SHOT the pending intent can be sent only once; FLAG_UPDATE_CURRENT gives it
        // this push's extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence adminChannelName = getString(R.string.NOTIF_CHANNEL_NAME);
            String adminChannelDescription = getString(R.string.channel_desc);

            // Same channel id as ChatService but IMPORTANCE_HIGH instead of IMPORTANCE_DEFAULT; a
            // channel that already exists is not raised to a higher importance by this call.
            NotificationChannel adminChannel = new NotificationChannel(getString(R.string.NOTIF_CHANNEL_ID), adminChannelName, NotificationManager.IMPORTANCE_HIGH);
            adminChannel.setDescription(adminChannelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(adminChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.NOTIF_CHANNEL_ID));
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_user))
                .setContentTitle("New User Registered")
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_user);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is shared with notifyIncomingMessage, so a registration notice and a chat notice
        // replace each other.
        notificationManager.cancel(0);
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void notifyIncomingMessage(Map<String, String> remoteMessage) {
        String userName = remoteMessage.get("senderName");
        String userId = remoteMessage.get("senderId");
        String msg = remoteMessage.get("msg");

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(Config.INTENT_KEY_CHAT_FRIEND, userName);
        ArrayList<CharSequence> l = new ArrayList<>();
        l.add(userId);
        intent.putCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID, l);

        // Request code 0 is also used by notifyNewReg, but PendingIntents only match when the
        // Intent's target class matches, so the two stay separate. FLAG_UPDATE_CURRENT puts the
        // latest sender's extras into the ChatActivity one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence adminChannelName = getString(R.string.NOTIF_CHANNEL_NAME);
            String adminChannelDescription = getString(R.string.channel_desc);

            NotificationChannel adminChannel = new NotificationChannel(getString(R.string.NOTIF_CHANNEL_ID), adminChannelName, NotificationManager.IMPORTANCE_HIGH);
            adminChannel.setDescription(adminChannelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(adminChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.NOTIF_CHANNEL_ID));
        // The large icon is the bundled ic_user drawable, since only the sender name, sender id
        // and text are read from the push.
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_user))
                .setContentTitle(userName)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_user);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        // Reads the token from FirebaseInstanceId rather than from the parameter, then sends it as
        // the token extra; only receivers registered with LocalBroadcastManager see it.
        String token = FirebaseInstanceId.getInstance().getToken();
        Intent intent = new Intent(Config.ACTION_FCM_TOKEN);
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to SinchServiceInterface, so SinchService's onBind has to return that
        // type for this cast to succeed.
        SinchService.SinchServiceInterface sinchService = (SinchService.SinchServiceInterface) iBinder;
        if (sinchService != null) {
            // Passes the payload saved in onMessageReceived to Sinch through the bound service and
            // gets back a NotificationResult describing it.
            NotificationResult result = sinchService.relayRemotePushNotificationPayload(bundle);
            if (result.isCall()) {
                result.getCallResult().getHeaders();
            }
            if (result.isValid()) {
                if (result.isCall()) {
                    result.getCallResult().isCallCanceled();
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

}
