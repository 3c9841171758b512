/*
 * Background service that watches Firebase for new chat messages and raises notifications for
 * them. For each saved chat member it follows the newest message under messages/<own
 * username>/<member id> and posts a notification when one arrives from the other side. onCreate
 * loads the members from ChatDatabaseManager, builds one limitToLast(1) query and one child
 * listener per id, and starts a timer that keeps refreshing the user's own online status. mapMark
 * switches notifications per member: the first onChildAdded only arms it, stopNotify turns it off,
 * and FireChatUtilService turns it on for everyone through LocalBinder. onDestroy detaches every
 * listener and cancels the timer.
 */
package com.velnezo.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velnezo.android.R;
import com.velnezo.android.activity.ChatActivity;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.ChatDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.ListMembers;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ChatService extends Service {
    /**
     * Returned by onBind; bound clients cast it to LocalBinder to reach this service object and
     * its public maps.
     */
    public final IBinder mBinder = new LocalBinder();
    private static String TAG = "VelneZoChatService";
    private SharedPreference pref;
    public ListMembers listMember;
    public CountDownTimer updateOnline;

    /**
     * Ids that already have a query and listener. onDestroy looks up each id here in both maps, so
     * every id added here needs entries in mapQuery and mapChildEventListenerMap.
     */
    public ArrayList<String> listKey;
    /**
     * Per-member notification switch. When the value is null or false, the next onChildAdded
     * produces no notification and only sets the value to true. When it is true, onChildAdded
     * produces a notification.
     */
    public Map<String, Boolean> mapMark;
    public Map<String, Query> mapQuery;
    /**
     * Large icons by member id; createNotify gets whatever is stored here, or null when the id has
     * no entry.
     */
    public Map<String, Bitmap> mapBitmap;
    public Map<String, ChildEventListener> mapChildEventListenerMap;


    public class LocalBinder extends Binder {
        public ChatService getService() {
            return ChatService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mapMark = new HashMap<>();
        mapQuery = new HashMap<>();
        mapChildEventListenerMap = new HashMap<>();
        pref = new SharedPreference(ChatService.this);
        listMember = ChatDatabaseManager.getInstance(this).getListMembers();
        listKey = new ArrayList<>();
        mapBitmap = new HashMap<>();

        // The countdown length is the current epoch time in milliseconds, so in practice it never
        // finishes. onTick fires every Config.TIME_TO_REFRESH ms for as long as the service lives
        // and rewrites the user's own online flag and timestamp.
        updateOnline = new CountDownTimer(System.currentTimeMillis(), Config.TIME_TO_REFRESH) {
            @Override
            public void onTick(long l) {
                FireChatUtilService.updateUserStatus(getApplicationContext());
            }

            @Override
            public void onFinish() {
            }
        };
        updateOnline.start();

        // With no saved members there is nothing to watch, so the service stops itself straight
        // away.
        if (listMember.getListMember().size() > 0) {
            for (final ChatMember member : listMember.getListMember()) {
                //Tambahkan key
                if (!listKey.contains(member.id)) {
                    // Only the newest message of this conversation is queried. onChildAdded first
                    // reports the message already stored there, then each message added later.
                    mapQuery.put(member.id,
                            FirebaseDatabase.getInstance().getReference()
                                    .child("messages")
                                    .child(pref.getString(Config.USERNAME))
                                    .child(member.id).limitToLast(1));

                    mapChildEventListenerMap.put(member.id, new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            // The first callback is the message already stored, so it only arms
                            // the mark. Example: the mark is null and the old message arrives, so
                            // the mark becomes true and nothing is shown. The next message from
                            // the member shows a notification. After stopNotify sets the mark to
                            // false, the next message is again swallowed and re-arms it.
                            if (mapMark.get(member.id) != null && mapMark.get(member.id)) {
                                // The snapshot value is cast to HashMap, so each message node must
                                // be a map with from and msg children; messages whose from equals
                                // the own username are skipped.
                                if (!Objects.equals(((HashMap) dataSnapshot.getValue()).get("from"),
                                        pref.getString(Config.USERNAME))) {
                                    // member.id.hashCode() as the notification id gives each
                                    // member one notification, replaced by each newer message.
                                    createNotify(member.name,
                                            member.id,
                                            (String) ((HashMap) dataSnapshot.getValue()).get("msg"),
                                            member.id.hashCode(),
                                            mapBitmap.get(member.id));
                                }
                            } else {
                                mapMark.put(member.id, true);
                            }

                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {

                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Recording the id means a repeated member id reuses the stored query and
                    // listener instead of building new ones.
                    listKey.add(member.id);
                }
                // Adding the listener is what starts delivery to onChildAdded for this member.
                mapQuery.get(member.id).addChildEventListener(mapChildEventListenerMap.get(member.id));
            }
        } else {
            ChatService.this.stopSelf();
        }
    }

    /**
     * Reached through the binder from FireChatUtilService.stopRoom; false makes this member's next
     * onChildAdded re-arm silently instead of notifying.
     */
    public void stopNotify(String id) {
        mapMark.put(id, false);
    }

    /**
     * Builds a notification that opens ChatActivity with the friend's name and a one-element id
     * list as extras. notifId serves as the PendingIntent request code as well, so members get
     * separate intents, and FLAG_ONE_SHOT lets each be sent once.
     */
    public void createNotify(String name, String id, String msg, int notifId, Bitmap btm) {
        Intent intent = new Intent(ChatService.this, ChatActivity.class);
        intent.putExtra(Config.INTENT_KEY_CHAT_FRIEND, name);
        ArrayList<CharSequence> l = new ArrayList<>();
        l.add(id);
        intent.putCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID, l);
        final PendingIntent pendingIntent = PendingIntent.getActivity(ChatService.this, notifId, intent, PendingIntent.FLAG_ONE_SHOT);
        // Notification channels exist only from Android O on; creating the same channel id again
        // does not reset a channel that already exists, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence adminChannelName = getString(R.string.NOTIF_CHANNEL_NAME);
            String adminChannelDescription = getString(R.string.channel_desc);

            NotificationChannel adminChannel = new NotificationChannel(getString(R.string.NOTIF_CHANNEL_ID), adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            adminChannel.setDescription(adminChannelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(adminChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ChatService.this, getString(R.string.NOTIF_CHANNEL_ID));
        notificationBuilder.setLargeIcon(btm)
                .setContentTitle(name)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{1000, 1000})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.ic_user);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first removes any earlier notification with this id before the new one is
        // posted.
        notificationManager.cancel(notifId);
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * rebuilds every query and listener.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(ChatService.TAG, "OnStartService");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(ChatService.TAG, "OnBindService");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each id in listKey was given both a query and a listener in onCreate, so both lookups
        // succeed; clearing the maps afterwards drops those references.
        for (String id : listKey) {
            mapQuery.get(id).removeEventListener(mapChildEventListenerMap.get(id));
        }
        mapQuery.clear();
        mapChildEventListenerMap.clear();
        mapBitmap.clear();
        updateOnline.cancel();
        Log.d(ChatService.TAG, "OnDestroyService");
    }
}
