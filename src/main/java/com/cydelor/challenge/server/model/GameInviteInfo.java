/*
 * Describes a game invitation from the current user to a friend, with times stamped in seconds at
 * creation. Creating an instance reads the signed-in user's uid and the clock. hasExpired compares
 * a millisecond time with the stored expiry, and copy produces a separate instance with the same
 * field values.
 */
package com.cydelor.challenge.server.model;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.im.emoji.GameAdapter;
import com.cydelor.common.network.TimeUtils;

import java.io.Serializable;

public class GameInviteInfo implements Serializable {
    private static final long serialVersionUID = -9062528143319629248L;
    /**
     * Evaluated at every construction, including inside copy, so a current user must exist
     * whenever an instance is made.
     */
    public String userId = UserManager.getInstance().getCurrentUser().uid;
    public String friendId;

    public String gameId = "";
    public String gameName;

    public long inviteTime = TimeUtils.currentTimeMillis() / 1000;
    /**
     * Expiry is the current second plus GameAdapter.MAX_PROGRESS, so that constant counts as
     * seconds here; this clock read is separate from the one for inviteTime.
     */
    public long expiredTime = TimeUtils.currentTimeMillis() / 1000 + GameAdapter.MAX_PROGRESS;

    public int state = 1;

    public String roomId;

    public boolean isMyInvite;

    public GameInviteInfo() {

    }

    public GameInviteInfo(String gameId) {
        this.gameId = gameId;
    }

    /**
     * Takes milliseconds and truncates them to seconds: with expiredTime 1000, 999999 ms gives 999
     * and is not expired, while 1000000 ms gives 1000 and is.
     */
    public boolean hasExpired(long currentTime) {
        return currentTime / 1000 >= expiredTime;
    }

    @Override
    public String toString() {

        String str =
                "GameInviteInfo{" +
                ", userId='" + userId + '\'' +
                ", friendId='" + friendId + '\'' +
                ", gameId='" + gameId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", inviteTime=" + inviteTime +
                ", expiredTime=" + expiredTime +
                ", state=" + state +
                '}';
        return str;
    }

    /**
     * The new instance first runs the field initializers, which read the user and the clock, and
     * then every field is overwritten from this one.
     */
    public GameInviteInfo copy() {
        GameInviteInfo copy = new GameInviteInfo();
        copy.userId = this.userId;
        copy.friendId = this.friendId;
        copy.gameId = this.gameId;
        copy.gameName = this.gameName;
        copy.inviteTime = this.inviteTime;
        copy.expiredTime = this.expiredTime;
        copy.state = this.state;
        copy.roomId = this.roomId;
        copy.isMyInvite = this.isMyInvite;
        return copy;
    }
}
