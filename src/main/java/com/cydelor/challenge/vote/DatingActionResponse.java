/*
 * Serializable reply data for a like action, telling whether it produced a match, with both
 * timestamps defaulting to -1 and both message IDs to empty strings until set.
 */
package com.cydelor.challenge.vote;

import java.io.Serializable;

/**
 * 喜欢动作时，服务器端返回的补充信息
 */

public class DatingActionResponse implements Serializable {
    private static long versionId = 1L;
    /**
     * true: 匹配成功，false/缺省： 收到喜欢
     */
    public boolean ifMatch;

    /**
     * 收到喜欢时时间，毫秒
     */
    public long timestamp = -1;
    /**
     * 匹配成功时间，毫秒
     */
    public long matchTimestamp = -1;

    /**
     * 收到喜欢时消息ID
     */
    public String msgId = "";

    /**
     * 匹配成功时消息ID
     */
    public String matchMsgId = "";
}
