package com.cydelor.im.conversation

import com.cydelor.challenge.data.UserManager
import com.cydelor.challenge.server.model.MatchUser
import com.cydelor.challenge.util.TaskExecutor
import com.cydelor.im.callback.MessageCallback
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.friendship.TIMFriend
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The IM conversation list of the login user: the conversations the SDK reported, the total of
 * unread messages and its watchers, and the IM friend list turned into MatchUsers.
 */
class ConversationManager private constructor() {

    /**
     * Latest conversation object per peer, as handed over by the SDK.
     */
    private val conversations = ConcurrentHashMap<String, TIMConversation>()

    private val unreadWatchers = CopyOnWriteArrayList<MessageUnreadWatcher>()

    @Volatile
    private var unreadTotal = 0

    /**
     * Takes the conversations the SDK reported: friends get their last message and unread count,
     * and the unread total is counted again from all known conversations.
     */
    fun refreshConversations(list: List<TIMConversation>?) {
        if (list == null) {
            return
        }
        for (conversation in list) {
            conversations[conversation.peer] = conversation
        }
        UserManager.getInstance().updateConversations(list)
        var total = 0L
        for (conversation in conversations.values) {
            total += conversation.unreadMessageNum
        }
        setUnreadTotal(total.toInt())
    }

    fun clearConversations() {
        conversations.clear()
        setUnreadTotal(0)
    }

    /**
     * With reload, the SDK's conversation list is read again first; the callback then gets the
     * friends shown in the chat list. Runs off the calling thread.
     */
    fun loadConversationList(callback: UserManager.FriendListCallback?, reload: Boolean) {
        TaskExecutor.execute {
            if (reload) {
                refreshConversations(TIMManager.getInstance().conversationList)
            }
            callback?.onFriendsLoaded(UserManager.getInstance().strangerFriends)
        }
    }

    /**
     * All IM friends as MatchUsers (onResult gets a List<MatchUser>).
     */
    fun loadConversations(callback: MessageCallback?) {
        fetchFriends(null, callback)
    }

    /**
     * The IM friends among uids as MatchUsers; uids that are no friend are left out.
     */
    fun fetchFriendsByIds(uids: List<String>, callback: MessageCallback?) {
        fetchFriends(uids, callback)
    }

    private fun fetchFriends(uids: List<String>?, callback: MessageCallback?) {
        TIMFriendshipManager.getInstance().getFriendList(object : TIMValueCallBack<List<TIMFriend>> {
            override fun onSuccess(friends: List<TIMFriend>?) {
                val matches = ArrayList<MatchUser>()
                if (friends != null) {
                    for (friend in friends) {
                        if (uids == null || uids.contains(friend.identifier)) {
                            matches.add(MatchUser().covertTIMFriend(friend))
                        }
                    }
                }
                callback?.onResult(matches)
            }

            override fun onError(code: Int, desc: String?) {
                callback?.onFailure(TAG, code, desc)
            }
        })
    }

    /**
     * Drops the C2C conversation with uid from the SDK and from the unread total.
     */
    fun deleteConversation(uid: String) {
        val conversation = conversations.remove(uid)
        TIMManager.getInstance().deleteConversation(TIMConversationType.C2C, uid)
        if (conversation != null) {
            setUnreadTotal(unreadTotal - conversation.unreadMessageNum.toInt())
        }
    }

    /**
     * For messages that arrive outside the SDK's conversations (pushes).
     */
    fun addUnreadCount(count: Int) {
        setUnreadTotal(unreadTotal + count)
    }

    fun getUnreadTotal(): Int {
        return unreadTotal
    }

    fun addUnreadWatcher(watcher: MessageUnreadWatcher?) {
        if (watcher != null && !unreadWatchers.contains(watcher)) {
            unreadWatchers.add(watcher)
        }
    }

    fun removeUnreadWatcher(watcher: MessageUnreadWatcher?) {
        if (watcher != null) {
            unreadWatchers.remove(watcher)
        }
    }

    private fun setUnreadTotal(total: Int) {
        unreadTotal = if (total < 0) 0 else total
        for (watcher in unreadWatchers) {
            watcher.onUnreadChanged(unreadTotal)
        }
    }

    companion object {
        private const val TAG = "ConversationManager"

        private val instance = ConversationManager()

        @JvmStatic
        fun getInstance(): ConversationManager {
            return instance
        }
    }
}
