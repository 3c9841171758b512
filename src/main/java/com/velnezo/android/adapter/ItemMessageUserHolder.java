/*
 * Keeps the text and time views of the user's own chat bubble (type 0 in ChatAdapter), so binding
 * can fill them without looking them up again.
 */
package com.velnezo.android.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.R;

class ItemMessageUserHolder extends RecyclerView.ViewHolder {
    public TextView txtContent, txtTime;

    public ItemMessageUserHolder(View itemView) {
        super(itemView);
        txtContent = itemView.findViewById(R.id.message_body);
        txtTime = itemView.findViewById(R.id.message_time);
    }
}
