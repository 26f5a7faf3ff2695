/*
 * Holds the views of one chat-list row, looked up once when the holder is created so that binding
 * a row never searches the layout again. The fields are public for the adapter to fill in; any id
 * missing from the inflated layout leaves its field null.
 */
package com.chat.android.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.app.widget.CircleImageView;

/**
 * Row holder of the chat list (layout secret_chat_list_items).
 */
public class ViewHolderChat extends RecyclerView.ViewHolder {

    public RelativeLayout rlChat;
    public CircleImageView storeImage;
    public TextView storeName, newMessage, newMessageDate, newMessageCount, tvTyping;
    public ImageView ivMsgType, mute_chatlist, tick;

    public ViewHolderChat(View view) {
        super(view);
        rlChat = view.findViewById(R.id.rlChat);
        storeImage = view.findViewById(R.id.storeImage);
        storeName = view.findViewById(R.id.storeName);
        newMessage = view.findViewById(R.id.newMessage);
        newMessageDate = view.findViewById(R.id.newMessageDate);
        newMessageCount = view.findViewById(R.id.newMessageCount);
        tvTyping = view.findViewById(R.id.tvTyping);
        ivMsgType = view.findViewById(R.id.ivMsgType);
        mute_chatlist = view.findViewById(R.id.mute_chatlist);
        tick = view.findViewById(R.id.tick);
    }
}
