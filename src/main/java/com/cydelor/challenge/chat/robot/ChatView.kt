/*
 * Callbacks the presenter uses to read the chat partner and update the message list.
 */
package com.cydelor.challenge.chat.robot

import com.cydelor.challenge.push.im.server.ChatMessageModel
import com.cydelor.challenge.server.model.MatchUser

interface ChatView {
    fun getChatUser(): MatchUser
    fun onUnauthorized()
    fun refreshMessages()
    fun addMessage(message: ChatMessageModel)
}
