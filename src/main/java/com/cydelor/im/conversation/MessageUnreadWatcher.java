package com.cydelor.im.conversation;

/**
 * Told the new total of unread chat messages whenever ConversationManager changes it. Calls may
 * come from any thread.
 */
public interface MessageUnreadWatcher {
    void onUnreadChanged(int unreadCount);
}
