package com.cydelor.challenge.chat.robot

import com.cydelor.challenge.push.im.server.ChatMessageModel
import com.cydelor.challenge.server.model.MatchUser

interface ChatView {
    /**
     * Its uid filters incoming messages, and its sendType is changed on error 301.
     */
    fun resetScreenOrientation(): MatchUser
    fun onUnauthorized()
    fun isTranslucentTheme()
    fun addMessage(message: ChatMessageModel)
}
