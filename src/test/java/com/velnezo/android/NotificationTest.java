/*
 * Checks the three notification paths: the chat service watching incoming messages, the push
 * service handling new-member and chat pushes, and device-token handoff through a local broadcast
 * to the sign-in screen. Each test signs a member in, drives a service directly and reads the
 * shadow notification manager. Notifications are looked up either by a per-member id or as the
 * first entry in the manager's list. Tapping a notification is checked through the intent saved in
 * its PendingIntent.
 */
package com.velnezo.android;

import static com.velnezo.android.ChatTest.*;
import static com.velnezo.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velnezo.android.activity.ChatActivity;
import com.velnezo.android.activity.LoginActivity;
import com.velnezo.android.activity.ProfileDetailsActivity;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.services.ChatService;
import com.velnezo.android.services.FCMNotificationService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Returns entry 0 of the shadow manager's list; the push test below expects that entry to be
     * the one posted last.
     */
    private static Notification latest() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static Notification shown(String member) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the member id's hashCode, so each member has one slot,
        // and a later post for the same member replaces the earlier one.
        return shadowOf(manager).getNotification(member.hashCode());
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void chatServiceNotifiesEachMembersMessagesButNotOwnOnesNorTheOpenChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedIn("alice", Config.KEY_FEMALE);
        saved("bob", "Bob");
        saved("ravi", "Ravi");
        // History stamped OLD exists before the service starts; only the messages stamped NEW
        // afterwards feed the notifications checked below.
        message("alice", "bob", "bob", "Earlier", OLD);
        message("alice", "ravi", "ravi", "Earlier", OLD);
        ChatService service = Robolectric.setupService(ChatService.class);
        idle();

        message("alice", "ravi", "ravi", "Hello", NEW);
        message("alice", "bob", "bob", "Are you there?", NEW);
        idle();
        // Each sender gets its own notification titled with the saved display name, and tapping it
        // opens ChatActivity with that member's id first in the chat-id list.
        Notification notification = shown("bob");
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ChatActivity.class.getName(), opens(notification).getComponent().getClassName());
        assertEquals("bob", opens(notification).getCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID).get(0));
        assertEquals("ravi", opens(shown("ravi")).getCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID).get(0));

        // Alice's own reply in bob's chat must leave bob's notification text unchanged.
        message("alice", "bob", "alice", "Yes", NEW + 1);
        idle();
        assertEquals("Are you there?", shown("bob").extras.getString(Notification.EXTRA_TEXT));

        // Makes the service appear running and bindable, so the chat screen launched next can bind
        // to this service instance.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(app).setComponentNameAndServiceForBindService(running.service, service.onBind(null));
        launch(ChatActivity.class, chatWith("bob", "Bob"));
        idle();
        // With bob's chat open on screen, his new message must not update the notification.
        message("alice", "bob", "bob", "Seen in the chat", NEW + 2);
        idle();
        assertEquals("Are you there?", shown("bob").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newMemberPushOpensTheProfileAndOtherPushesOpenTheChat() throws Exception {
        signedIn("bob", Config.KEY_MALE);
        FCMNotificationService fcm = Robolectric.setupService(FCMNotificationService.class);
        Bundle data = new Bundle();
        // A NEW_REG push carries the new member's name and id; its notification opens that
        // member's profile.
        data.putString("type", "NEW_REG");
        data.putString("name_user", "Priya");
        data.putString("id_user", "priya");
        fcm.onMessageReceived(new RemoteMessage(data));
        Notification notification = latest();
        assertEquals("New User Registered", notification.extras.getString(Notification.EXTRA_TITLE));
        ProfileDetailsActivity profile = launch(ProfileDetailsActivity.class, opens(notification));
        assertEquals("Priya", ((TextView) profile.findViewById(R.id.member_name)).getText().toString());
        // The name is shown from the intent at once, while the age arrives later, so it is polled
        // for.
        waitFor(() -> "29".contentEquals(((TextView) profile.findViewById(R.id.member_age)).getText()));

        // Two chat pushes arrive in order; the newer one, from Alice, is expected as the latest
        // notification, and its chat id is the lower-cased sender name used as senderId.
        for (String sender : new String[]{"Meera", "Alice"}) {
            data = new Bundle();
            data.putString("senderName", sender);
            data.putString("senderId", sender.toLowerCase());
            data.putString("msg", "Call me");
            fcm.onMessageReceived(new RemoteMessage(data));
        }
        notification = latest();
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call me", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("alice", opens(notification).getCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID).get(0));
    }

    @Test
    public void newTokenIsBroadcastAndTheSignInKeepsIt() throws Exception {
        Application app = freshInstall();
        Intent[] heard = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { heard[0] = intent; }
        }, new android.content.IntentFilter(Config.ACTION_FCM_TOKEN));
        // A new FCM token must be sent as an ACTION_FCM_TOKEN local broadcast.
        Robolectric.setupService(FCMNotificationService.class).onNewToken("new-token");
        idle();
        assertNotNull(heard[0]);

        launch(LoginActivity.class, null);
        // Once the sign-in screen is open, a token broadcast is expected to be stored under
        // DEVICE_TOKEN in preferences.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Config.ACTION_FCM_TOKEN).putExtra("token", "token-1"));
        idle();
        assertEquals("token-1", new SharedPreference(app).getString(Config.DEVICE_TOKEN));
    }
}
