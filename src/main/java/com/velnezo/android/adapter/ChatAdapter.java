/*
 * Shows chat messages in two bubble styles. getItemViewType marks a message 0 when it is the
 * user's own and 1 otherwise. onCreateViewHolder inflates my_bubble_message or their_message for
 * those two types, and onBindViewHolder fills in the message text and its time.
 */
package com.velnezo.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.Message;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<Message> listChat;
    private SharedPreference pref;

    public ChatAdapter(Context context, ArrayList<Message> listChat){
        this.context = context;
        this.listChat = listChat;
        pref = new SharedPreference(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 is another user's message and gets the their_message layout. Any type other than
        // 0 or 1 falls through to null, but getItemViewType only ever returns those two.
        if(viewType ==1) {
            View view = LayoutInflater.from(context).inflate(R.layout.their_message, parent, false);

            return new ItemMessageFriendHolder(view);

        }else if(viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.my_bubble_message, parent, false);

            return new ItemMessageUserHolder(view);
        }

        return null;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

       // The timestamp is taken as milliseconds since the epoch. Timestamp.toString prints it in
       // the default time zone as year-month-day, hours:minutes:seconds, then a fraction.
       Date date = new Timestamp(listChat.get(position).timestamp);

        // Both holder types expose the same two fields, so the branches differ only in the class
        // they cast to; the layout chosen earlier decides the look.
        if (holder instanceof ItemMessageFriendHolder) {
            ((ItemMessageFriendHolder) holder).txtContent.setText(listChat.get(position).msg);
            ((ItemMessageFriendHolder) holder).txtTime.setText(date.toString());

        } else if (holder instanceof ItemMessageUserHolder) {
            ((ItemMessageUserHolder) holder).txtContent.setText(listChat.get(position).msg);
            ((ItemMessageUserHolder) holder).txtTime.setText(date.toString());
        }

    }

    @Override
    public int getItemViewType(int position) {

       // Own messages are those whose from equals the name stored under Config.USERNAME; from
       // must not be null.
       return listChat.get(position).from.equals(pref.getString(Config.USERNAME)) ? 0 : 1;

    }

    @Override
    public int getItemCount() {

        // listChat must not be null, since its size is read without a check.
        return listChat.size();
    }


}
