/*
 * Records one voice call invitation between the current user and a friend, with times kept in
 * seconds. The constructor stamps the current user id and a 60-second expiry. hasExpired compares
 * a millisecond time against that expiry, and copy clones every field into a new instance.
 */
package com.cydelor.challenge.server.model;

import com.cydelor.challenge.data.UserManager;
import com.cydelor.common.network.TimeUtils;

import java.io.Serializable;

public class VoiceCallsInviteInfo implements Serializable {
    private static final long serialVersionUID = -5648939313989772084L;


    public String userId;       // 本地用户id
    public String friendId;      // 目标用户id
    public long inviteTime;     // 邀请时间(s)
    public long expiredTime;    // 过期时间(s)
    public int state;           // 状态：
                                // 1：邀请中
    public String roomId;       //  通讯房间号
    public String voiceCallsBody;   // IM body体
    public String msgId;            // 取消音视频通话请求语音消息id
    public int connectTime;           // 通话时长，挂电话时计时
    public boolean isMyInvite;          //是否为主动方
    public boolean isMyRequest;       //是否为请求方
    public boolean isMatchUser; //判断是否为匹配用户通话

    public VoiceCallsInviteInfo() {
        // An empty string stands in when UserManager has no current user.
        userId = UserManager.getInstance().getCurrentUser() == null ? ""
                : UserManager.getInstance().getCurrentUser().uid;
        inviteTime = TimeUtils.getCurrentTimeMillis() / 1000;
        // The expiry is 60 seconds after creation; for example, a clock of 5000 ms gives
        // inviteTime 5 and expiredTime 65.
        expiredTime = TimeUtils.getCurrentTimeMillis() / 1000 + 60;
        state = 1;
    }

    public boolean hasExpired(long time){
        // The time is taken in milliseconds and truncated to whole seconds before comparing, so
        // with expiredTime 65 a time of 64999 ms is still valid while 65000 ms has expired.
        long seconds = time / 1000;
        if(seconds >= expiredTime){
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "VoiceCallsInviteInfo{, userId='" + userId + '\'' + ", friendId='"
                + friendId + '\'' + ", inviteTime=" + inviteTime + ", expiredTime="
                + expiredTime + ", state=" + state + ", roomId=" + roomId + ", msgId=" + msgId
                + ", connectTime=" + connectTime
                + ", isMyInvite=" + isMyInvite + ", isMyRequest=" + isMyRequest + ", isMatch="+isMatchUser+'}';
    }


    public VoiceCallsInviteInfo copy(){
        // The constructor's fresh user id and timestamps are overwritten below, so the copy keeps
        // the original's times rather than new ones.
        VoiceCallsInviteInfo copy = new VoiceCallsInviteInfo();
        copy.userId = this.userId;
        copy.friendId = this.friendId;
        copy.inviteTime = this.inviteTime;
        copy.expiredTime = this.expiredTime;
        copy.state = this.state;
        copy.roomId = this.roomId;
        copy.voiceCallsBody = this.voiceCallsBody;
        copy.isMyInvite = this.isMyInvite;
        copy.msgId = this.msgId;
        copy.connectTime = this.connectTime;
        copy.isMyRequest = this.isMyRequest;
        copy.isMatchUser = this.isMatchUser;
        return copy;
    }
}
