/*
 * Shows one conversation and sends into it. onCreate reads the member's name and id from the
 * intent, saves the member locally, sets the result and attaches a ChildEventListener to
 * messages/<own>/<member>. That listener is the only way rows reach listChat, for history and new
 * messages alike. sendMessage writes each message under both users' paths, so the copy under the
 * own path comes back through the listener and appears. For a MALE user sendMessage also checks
 * and debits chat coins. onDestroy detaches the listener and calls startServiceFireChat, which
 * pairs with the stopRoom call made in onCreate.
 */
package com.velnezo.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;
import com.velnezo.android.adapter.ChatAdapter;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.ChatDatabaseManager;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.Coins;
import com.velnezo.android.model.Message;
import com.velnezo.android.services.FireChatUtilService;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One-to-one chat with the member named by the intent, kept live from messages/<own>/<member>.
 */
public class ChatActivity extends AppCompatActivity {

    private SharedPreference pref;
    private String ownId, idFriend;
    private EditText editWriteMessage;
    private ChatAdapter adapter;
    private RecyclerView recyclerChat;
    private final ArrayList<Message> listChat = new ArrayList<>();
    private DatabaseReference chatRef;
    private ChildEventListener chatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        pref = new SharedPreference(this);
        // The signed-in user name, stored by LoginActivity on success, is the own key in every
        // message path.
        ownId = pref.getString(Config.USERNAME);

        String nameFriend = getIntent().getStringExtra(Config.INTENT_KEY_CHAT_FRIEND);
        // The id comes as a CharSequence list and only its first element is used;
        // MessageListAdapter builds such a one-element list.
        idFriend = getIntent().getCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID).get(0).toString();
        setTitle(nameFriend);

        ChatMember member = new ChatMember();
        member.id = idFriend;
        member.name = nameFriend;
        // Saving on open puts the member into ChatDatabaseManager's list before any message is
        // sent.
        ChatDatabaseManager.getInstance(this).addMember(member);
        FireChatUtilService.stopRoom(getApplicationContext(), idFriend);
        // The result is set up front, so however the screen closes, the caller gets RESULT_OK with
        // the member id under "idMember".
        setResult(RESULT_OK, new Intent().putExtra("idMember", idFriend));

        recyclerChat = findViewById(R.id.recycler_chat);
        recyclerChat.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(this, listChat);
        recyclerChat.setAdapter(adapter);

        // Only the own copy of the conversation is read. A reply written by the member's
        // sendMessage lands in this path as well.
        chatRef = FirebaseDatabase.getInstance().getReference().child("messages").child(ownId).child(idFriend);
        chatListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                HashMap value = (HashMap) dataSnapshot.getValue();
                Message message = new Message();
                message.from = (String) value.get("from");
                message.to = (String) value.get("to");
                message.msg = (String) value.get("msg");
                message.timestamp = (Long) value.get("timestamp");
                listChat.add(message);
                // Each message is announced as one insertion at the end, then the list scrolls to
                // it, so the newest message stays in view.
                adapter.notifyItemInserted(listChat.size() - 1);
                recyclerChat.scrollToPosition(listChat.size() - 1);
            }

            // Edits, removals, moves and cancellation are ignored, so in this code the list only
            // grows.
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
        };
        chatRef.addChildEventListener(chatListener);

        editWriteMessage = findViewById(R.id.edit_write_message);
        Button btnSend = findViewById(R.id.btn_send);
        btnSend.setOnClickListener(view -> sendMessage());
    }

    /**
     * A MALE user needs more chat coins than the chat rate, and each message debits that rate.
     */
    private void sendMessage() {
        // Input is trimmed, so a blank or whitespace-only entry sends nothing and costs nothing.
        String content = editWriteMessage.getText().toString().trim();
        if (content.isEmpty()) return;
        boolean paid = pref.getUserType().equals(Config.KEY_MALE);
        // Coins must be strictly more than the rate. With 200 chat coins and a rate of 100, the
        // first message goes and leaves 100. The second is refused, since 100 is not more than
        // 100. A refusal writes nothing, debits nothing and offers the package screen instead.
        if (paid && CoinsDatabaseManager.getInstance(this).getAvailChatCoins() <= pref.getChatRate()) {
            showMessageOKCancel((dialog, which) -> startActivity(new Intent(this, BPackageActivity.class)));
            return;
        }

        Message message = new Message();
        message.from = ownId;
        message.to = idFriend;
        message.msg = content;
        message.timestamp = System.currentTimeMillis();
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference().child("messages");
        // Each copy gets its own push() key, so the two copies are not linked. The write to the
        // own path is what makes the message show here through chatListener.
        messages.child(ownId).child(idFriend).push().setValue(message);
        messages.child(idFriend).child(ownId).push().setValue(message);
        editWriteMessage.setText("");

        // The debit is recorded locally once the writes are issued, not when they are confirmed.
        // call_coins is zero because only chat coins are spent.
        if (paid) {
            Coins coins = new Coins();
            coins.mid = ownId;
            coins.call_coins = 0;
            coins.chat_coins = pref.getChatRate();
            coins.txnType = Config.DEBIT;
            coins.description = "Chat With: " + idFriend;
            coins.txnDatetime = System.currentTimeMillis();
            CoinsDatabaseManager.getInstance(this).addCoinTxn(coins);
        }
    }

    /**
     * OK runs the given listener; Cancel has no listener and only closes the dialog.
     */
    private void showMessageOKCancel(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.coins_not_avail_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        // Detaching stops onChildAdded from touching this closed screen's list and adapter.
        chatRef.removeEventListener(chatListener);
        FireChatUtilService.startServiceFireChat(getApplicationContext());
        super.onDestroy();
    }
}
