/*
 * Callbacks PlaylandPresenter uses to push rankings, online counts, invite and loading states, and
 * token or room errors to the screen.
 */
package com.cydelor.challenge.playland

import com.cydelor.challenge.rank.RankTypeModel

interface PlaylandView {
    fun showFirstRank(model: RankTypeModel?)
    fun showSecondRank(model: RankTypeModel?)
    fun onTokenInvalid()
    fun onGameInviteAccepted()
    fun onChatGameUpdate()
    fun showInviteLoading()
    fun hideInviteLoading()
    fun hideLoading()
    fun isActivityInvalid(): Boolean
    fun onGameRoomFull()
    fun onOnlineCountUpdated()
}
