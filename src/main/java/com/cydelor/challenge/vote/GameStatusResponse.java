/*
 * Serializable holder of a friendType value and the room's expiry time.
 */
package com.cydelor.challenge.vote;

import java.io.Serializable;

public class GameStatusResponse implements Serializable {
    private static long versionId = 1L;

    public int friendType;

    // 房间到期时间
    public long expireTime;
}
