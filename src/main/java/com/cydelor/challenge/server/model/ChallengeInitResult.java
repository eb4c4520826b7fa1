/*
 * Plain serializable holder for the counters and time values returned when a session starts; it
 * has no behavior, and callers read the public fields directly.
 */
package com.cydelor.challenge.server.model;

import java.io.Serializable;

public class ChallengeInitResult implements Serializable {

    private static final long serialVersionUID = 1L;
    public long currentTime;
    public long ttl;
    public int likeNum;
    public int matchNum;
    public int superLikeNum;
    public int cancelNum;
    public int buyLikeNum;
    public int buySuperLikeNum;
    public int buyCancelNum;
    public int beLikedNum;
    public int beSuperLikedNum;
    public boolean headIllegal = false;
    public int sentSuperLIkedNum;
    public int activity2019TaskRemain;
    public int activity2019Times;
}
