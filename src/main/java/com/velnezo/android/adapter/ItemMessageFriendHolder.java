/*
 * Keeps the text and time views of another user's chat bubble (type 1 in ChatAdapter), so binding
 * can fill them without looking them up again.
 */
package com.velnezo.android.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;

class ItemMessageFriendHolder extends RecyclerView.ViewHolder {
    public TextView txtContent, txtTime;

    public ItemMessageFriendHolder(View itemView) {
        super(itemView);
        txtContent = itemView.findViewById(R.id.message_body);
        txtTime = itemView.findViewById(R.id.message_time);
    }
}
