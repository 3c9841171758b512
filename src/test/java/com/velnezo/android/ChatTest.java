/*
 * Robolectric tests of chatting: opening a chat from a member card and from a profile, the coin
 * rule for a MALE sender, and the Messages tab's last message, unread mark, refresh and removal.
 * Helpers write messages straight into the own user's path, save chat members locally and build
 * the ChatActivity intent. Each test sets up its data before launching screens and calls idle to
 * let database callbacks run.
 */
package com.velnezo.android;

import static com.velnezo.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnezo.android.activity.BPackageActivity;
import com.velnezo.android.activity.ChatActivity;
import com.velnezo.android.activity.MainActivity;
import com.velnezo.android.activity.ProfileDetailsActivity;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.ChatDatabaseManager;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.Coins;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * OLD, 1000 ms after the epoch, is earlier than any adapter's shownSince and so never marks a
     * row. NEW is later than the current clock.
     */
    static final long OLD = 1000, NEW = 4_000_000_000_000L;

    /** The member's part: a message written where the signed-in user reads it. */
    static void message(String own, String member, String from, String text, long time) {
        Map<String, Object> m = new HashMap<>();
        m.put("from", from);
        // The to field is the other side: the member when the own user sent it, otherwise the own
        // user.
        m.put("to", from.equals(own) ? member : own);
        m.put("msg", text);
        m.put("timestamp", time);
        // Only the own path is written, which is the path ChatActivity and MessageListAdapter
        // listen to.
        FirebaseDatabase.getInstance().getReference().child("messages").child(own).child(member).push().setValue(m);
    }

    static Intent chatWith(String id, String name) {
        ArrayList<CharSequence> ids = new ArrayList<>();
        ids.add(id);
        // These are the same extras MessageListAdapter builds: the name, and the id as a
        // one-element list.
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(Config.INTENT_KEY_CHAT_FRIEND, name).putCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID, ids);
    }

    static void saved(String id, String name) {
        ChatMember member = new ChatMember();
        member.id = id;
        member.name = name;
        ChatDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addMember(member);
    }

    private static boolean bold(TextView view) {
        // A view with no typeface set counts as not bold.
        return view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_write_message)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        // idle lets the database writes and listener callbacks run before the test checks
        // anything.
        idle();
    }

    @Test
    public void chatFromMemberCardShowsHistorySendsAndReceivesLive() throws Exception {
        // A female user sends without any coin check.
        signedIn("alice", Config.KEY_FEMALE);
        message("alice", "bob", "bob", "Hi Alice", OLD);
        MainActivity main = launch(MainActivity.class, null);
        RecyclerView members = main.findViewById(R.id.recycle_view_members_list);
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        // The first member card is Bob's here; its chat button starts ChatActivity, which
        // Robolectric records.
        laidOut(members).getChildAt(0).findViewById(R.id.btn_chat_user).performClick();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("Bob", opened.getStringExtra(Config.INTENT_KEY_CHAT_FRIEND));
        ChatActivity chat = launch(ChatActivity.class, opened);
        idle();
        assertEquals("Bob", chat.getTitle().toString());
        RecyclerView list = chat.findViewById(R.id.recycler_chat);
        // The stored message arrives through onChildAdded as history.
        assertEquals("Hi Alice", ((TextView) laidOut(list).getChildAt(0).findViewById(R.id.message_body)).getText().toString());

        send(chat, "Hello Bob");
        // A whitespace-only entry is trimmed to empty and sends nothing, so only one new row
        // appears.
        send(chat, "   ");
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is alice's own message and row 2 is bob's; the test expects view types 0 and 1 for
        // them.
        assertEquals(0, list.getAdapter().getItemViewType(1));
        message("alice", "bob", "bob", "How are you?", NEW);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(2));
        // Opening the chat saved bob as a chat member.
        assertEquals("bob", ChatDatabaseManager.getInstance(chat).getListMembers().getListMember().get(0).id);
        chat.finish();
        // The result was set in onCreate, so finishing returns bob's id.
        assertEquals("bob", shadowOf(chat).getResultIntent().getStringExtra("idMember"));
    }

    @Test
    public void maleUserPaysEachMessageAndNeedsMoreChatCoinsThanTheRate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signedIn("bob", Config.KEY_MALE);
        Coins coins = new Coins();
        coins.mid = "bob";
        // 200 chat coins are credited; the sends below show a rate of 100.
        coins.chat_coins = 200;
        coins.txnType = Config.CREDIT;
        CoinsDatabaseManager.getInstance(app).addCoinTxn(coins);
        ChatActivity chat = launch(ChatActivity.class, chatWith("alice", "Alice"));

        send(chat, "Hi");
        // One message debits the rate: 200 - 100 = 100.
        assertEquals(100, CoinsDatabaseManager.getInstance(app).getAvailChatCoins());
        // 100 is not more than the rate of 100, so this send is refused with the dialog.
        send(chat, "Again");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BPackageActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // The refused message was never written and no debit was recorded.
        assertEquals(1, ((RecyclerView) chat.findViewById(R.id.recycler_chat)).getAdapter().getItemCount());
        assertEquals(100, CoinsDatabaseManager.getInstance(app).getAvailChatCoins());
    }

    @Test
    public void chatFromProfileOpensTheChatWithTheMember() throws Exception {
        signedIn("alice", Config.KEY_FEMALE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileDetailsActivity.class)
                .putExtra("memberId", "bob").putExtra("memberName", "Bob");
        ProfileDetailsActivity profile = launch(ProfileDetailsActivity.class, intent);
        // The profile's chat button must pass the same id list and name extras as a member card.
        profile.findViewById(R.id.btn_chat).performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals("bob", opened.getCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID).get(0));
        assertEquals("Bob", opened.getStringExtra(Config.INTENT_KEY_CHAT_FRIEND));
    }

    @Test
    public void messagesTabListsChatsMarksUnreadRefreshesAndRemoves() throws Exception {
        signedIn("alice", Config.KEY_FEMALE);
        saved("bob", "Bob");
        // Stamped OLD, before the adapter's shownSince, so the row stays normal.
        message("alice", "bob", "bob", "Old news", OLD);
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.btn_messages).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.recycle_view_message_fragment);
        TextView name = laidOut(list).getChildAt(0).findViewById(R.id.txt_name);
        assertEquals("Old news", ((TextView) list.getChildAt(0).findViewById(R.id.txt_message)).getText().toString());
        assertFalse(bold(name));

        // The mark needs a timestamp strictly later than shownSince; sleeping 2 ms keeps the new
        // stamp from equalling it.
        Thread.sleep(2);
        message("alice", "bob", "bob", "New one", System.currentTimeMillis());
        idle();
        int[] redrawn = {0};
        // The observer watches the first adapter, which is replaced when the tab is shown again.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { redrawn[0]++; }
        });
        main.findViewById(R.id.btn_home).performClick();
        main.findViewById(R.id.btn_messages).performClick();
        idle();
        list = main.findViewById(R.id.recycle_view_message_fragment);
        name = laidOut(list).getChildAt(0).findViewById(R.id.txt_name);
        // The mark is kept in the static mapMark, so the new adapter still draws the row bold.
        assertTrue(bold(name));
        message("alice", "bob", "bob", "Newer", System.currentTimeMillis());
        idle();
        // The first adapter's listeners were detached when its view went, so the newer message no
        // longer redraws it.
        assertEquals(0, redrawn[0]);

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("bob", opened.getCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID).get(0));
        ChatActivity chat = launch(ChatActivity.class, opened);
        chat.finish();
        // The chat's result, idMember bob, goes through the activity to MessagesFragment, which
        // started it; after that the row is expected to be normal again.
        shadowOf(main).receiveResult(opened, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        name = laidOut(list).getChildAt(0).findViewById(R.id.txt_name);
        assertFalse(bold(name));

        saved("ravi", "Ravi");
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refreshl_message_fragment);
        swipe.setRefreshing(true);
        // SwipeRefreshLayout offers no public call that fires its listener, so the listener is
        // read from the private mListener field and called, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(2, list.getAdapter().getItemCount());
        // The refresh picks up ravi, saved above, and turns the spinner off.
        assertFalse(swipe.isRefreshing());

        // A long press broadcasts the delete request; after idle the list holds one chat.
        laidOut(list).getChildAt(0).performLongClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
