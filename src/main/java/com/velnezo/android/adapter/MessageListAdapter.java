/*
 * Lists the saved chat members and listens to the newest message of each under
 * messages/<own>/<member id>. onBindViewHolder draws a row from the member, the cached text in
 * mapLastMessage and the mark in mapMark. It registers that member's listener the first time the
 * row is bound. Each listener event updates both maps and redraws the whole list. A tap opens
 * ChatActivity for a result through the fragment, and a long press broadcasts a delete request.
 * removeListeners detaches all listeners so that a discarded adapter stops redrawing.
 */
package com.velnezo.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;
import com.velnezo.android.activity.ChatActivity;
import com.velnezo.android.activity.ui.message.MessagesFragment;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.ListMembers;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Saved chats with the newest message of each, kept live from messages/<own>/<member id>. A row is
 * bold while its mark is true: a message from the member came after the list was shown.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ItemMessageHolder> {

    /**
     * Static, so marks outlive this adapter: when a new adapter is built, rows marked earlier stay
     * bold. This class only ever stores true here.
     */
    public static Map<String, Boolean> mapMark = new HashMap<>();
    private Map<String, ChildEventListener> mapChildListener;
    private Map<String, String> mapLastMessage;
    private ListMembers listMembers;
    private Context context;
    private MessagesFragment fragment;
    private SharedPreference pref;
    /**
     * A message counts as unread only if its timestamp is strictly later than this. For example, a
     * message stamped 1000 ms is older than any current clock reading and is never marked.
     */
    private long shownSince;

    public MessageListAdapter(Context context, ListMembers listMembers, MessagesFragment fragment) {
        this.context = context;
        this.listMembers = listMembers;
        this.fragment = fragment;
        pref = new SharedPreference(context);
        mapChildListener = new HashMap<>();
        mapLastMessage = new HashMap<>();
        shownSince = System.currentTimeMillis();
    }

    @NonNull
    @Override
    public ItemMessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_message_list, parent, false);
        return new ItemMessageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemMessageHolder holder, int position) {
        final ChatMember member = listMembers.getListMember().get(position);
        final String ownId = pref.getString(Config.USERNAME);

        holder.txtName.setText(member.name);
        // Until the member's listener reports, there is no entry, and the null text leaves the
        // TextView empty.
        holder.txtMessage.setText(mapLastMessage.get(member.id));
        // A missing entry reads as not unread.
        boolean unread = Boolean.TRUE.equals(mapMark.get(member.id));
        holder.txtName.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.txtMessage.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

        // Rows are bound many times, on scroll and after each notifyDataSetChanged. The map keeps
        // one listener per member id rather than adding one per bind.
        if (mapChildListener.get(member.id) == null) {
            mapChildListener.put(member.id, new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    HashMap value = (HashMap) dataSnapshot.getValue();
                    mapLastMessage.put(member.id, (String) value.get("msg"));
                    // Own messages never mark a row. A member's message marks it only if it is
                    // stamped after shownSince.
                    if (!ownId.equals(value.get("from")) && (Long) value.get("timestamp") > shownSince) {
                        mapMark.put(member.id, true);
                    }
                    // The whole list is redrawn, because no row position is kept for a member id.
                    notifyDataSetChanged();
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
            // limitToLast(1) makes the first onChildAdded report the current newest message, then
            // each newer one as it arrives.
            FirebaseDatabase.getInstance().getReference().child("messages").child(ownId).child(member.id)
                    .limitToLast(1).addChildEventListener(mapChildListener.get(member.id));
        }

        // Starting through the fragment sends the chat's result, the member id, to
        // MessagesFragment under ACTION_START_CHAT.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra(Config.INTENT_KEY_CHAT_FRIEND, member.name);
            ArrayList<CharSequence> idList = new ArrayList<>();
            idList.add(member.id);
            intent.putCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID, idList);
            fragment.startActivityForResult(intent, MessagesFragment.ACTION_START_CHAT);
        });

        // The fragment's receiver removes the chat from the list.
        holder.itemView.setOnLongClickListener(v -> {
            Intent intent = new Intent(MessagesFragment.ACTION_DELETE_FRIEND);
            intent.putExtra("idFriend", member.id);
            context.sendBroadcast(intent);
            return true;
        });
    }

    /**
     * Detaches every message listener that onBindViewHolder registered; MessagesFragment calls it
     * when its view goes.
     */
    public void removeListeners() {
        // The path is rebuilt from the current user name, so it matches the registered listeners
        // only while that name is unchanged.
        String ownId = pref.getString(Config.USERNAME);
        for (String id : mapChildListener.keySet()) {
            FirebaseDatabase.getInstance().getReference().child("messages").child(ownId).child(id)
                    .removeEventListener(mapChildListener.get(id));
        }
        // Clearing the map lets later binds register fresh listeners.
        mapChildListener.clear();
    }

    @Override
    public int getItemCount() {
        return listMembers.getListMember().size();
    }

    static class ItemMessageHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtMessage;

        ItemMessageHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtMessage = itemView.findViewById(R.id.txt_message);
        }
    }
}
