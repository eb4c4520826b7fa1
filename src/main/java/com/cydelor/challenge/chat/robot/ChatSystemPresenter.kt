/*
 * Connects the push message handler to a ChatView. register builds a ChatMessageListener the first
 * time and adds it to PushMessageHandler, and unregister removes the same instance. System
 * messages from the current chat user are converted and appended to the view. Send errors refresh
 * the view, and code 301 also marks the chat as unauthorized.
 */
package com.cydelor.challenge.chat.robot

import android.content.Context
import com.facebook.FacebookSdk
import com.cydelor.challenge.push.im.ChatMessageHelper
import com.cydelor.challenge.push.im.ChatMessageListener
import com.cydelor.challenge.push.im.server.ChatMessageModel
import com.cydelor.challenge.push.pushCore.FireBaseMessage
import com.cydelor.challenge.push.pushCore.PushMessageHandler

class ChatSystemPresenter(private val context: Context, val view: ChatView) {
    private var listener: ChatMessageListener? = null

    fun createListener() {
        listener = object : ChatMessageListener {
            // Returns true whenever the sender is the chat user, even for non-system messages that
            // are not added. The one exception is when conversion yields null, which returns
            // false.
            override fun onReceive(message: FireBaseMessage): Boolean {
                // A message is added only if it is a system message and comes from the uid
                // returned by getChatUser().
                if (message.fromUid == view.getChatUser().uid && message.isSystemMessage) {
                    val model = ChatMessageHelper.toChatMessageModel(FacebookSdk.getApplicationContext(), message)
                            ?: return false
                    view.addMessage(model)
                }
                return view.getChatUser().uid == message.fromUid
            }

            override fun onError(errorCode: Int, chatMessageModel: ChatMessageModel) {
                // Error 301 notifies the view and sets the user's sendType to 3. Every error
                // refreshes the messages.
                if (errorCode == 301) {
                    view.onUnauthorized()
                    view.getChatUser().sendType = 3
                }
                view.refreshMessages()
            }

            override fun onSendSuccess(chatMessageModel: ChatMessageModel) {
            }
        }
    }

    fun register() {
        // The listener is created only once, so repeated registers add the same object that
        // unregister removes.
        if (listener == null) {
            createListener()
        }
        PushMessageHandler.addListener(listener)
    }

    fun unregister() {
        PushMessageHandler.removeListener(listener)
    }

}
