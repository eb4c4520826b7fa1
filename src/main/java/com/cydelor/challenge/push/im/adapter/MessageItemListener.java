package com.cydelor.challenge.push.im.adapter;

import android.view.View;

import com.cydelor.challenge.push.im.server.ChatMessageModel;

/**
 * Implementers receive emoji inserts and deletes, message clicks and selections, and panel hide.
 */
public interface MessageItemListener {
    void onDelete();

    void onItemClick(View view, int position, ChatMessageModel message);

    void onMessageSelected(ChatMessageModel message);

    void onTextInsert(String text, boolean isManual);

    void onPanelHide();
}
