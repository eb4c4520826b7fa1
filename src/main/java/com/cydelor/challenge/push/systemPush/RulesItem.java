/*
 * Holds one rule: a name, a min and a max count, and an optional window in hours and minutes, plus
 * string constants for action names. toString renders the rule as a readable bound.
 */
package com.cydelor.challenge.push.systemPush;

import java.io.Serializable;

public class RulesItem implements Serializable {
    private static final Long VERSION_ID = 1L;
    public String ruleName;
    public int min;
    public int max;

    /**
     * For example, min 2, ruleName "send_like", max 5, hours 1 and minutes 30 print "2 < send_like
     * <= 5 in 1 hours 30minutes".
     */
    @Override
    public String toString() {
        return min + " < " + ruleName + " <= " + max + " in " + hours + " hours " + minutes + "minutes";
    }

    /**
     * Both fields default to -1, and toString prints -1 as it is when no value has been assigned.
     */
    public int hours = -1;
    public int minutes = -1;
    public static final String ACTION_TYPE_MATCH = "match";
    public static final String ACTION_TYPE_JOIN_STICKERS_INDIA  = "join_stickers_india";
    public static final String ACTION_TYPE_JOIN_STICKERS_NORMAL  = "join_stickers_normal";

    public static final String ACTION_TYPE_JOIN_PK = "join_pk";
    public static final String ACTION_TYPE_JOIN_RING = "join_ring";
    public static final String ACTION_TYPE_SEND_LIKE = "send_like";
    public static final String ACTION_TYPE_RECEIVE_LIKE = "receive_like";
    public static final String ACTION_TYPE_SEND_MESSAGE = "send_message";
    public static final String ACTION_TYPE_RECEIVE_MESSAGE = "receive_message";
    public static final String ACTION_TYPE_SEND_GIFT = "send_gift";
    public static final String ACTION_TYPE_RECEIVE_GIFT = "receive_gift";
    public static final String ACTION_TYPE_SEND_SUPER_LIKE = "send_super_like";
    public static final String ACTION_TYPE_RECEIVE_SUPER_LIKE = "receive_super_like";
    public static final String ACTION_TYPE_JOIN_POST_OFFICE = "join_post_office";
    public static final String ACTION_TYPE_JOIN_DNA_TEST = "join_dna_test";
    public static final String ACTION_TYPE_JOIN_SWIPE = "join_swipe";
    public static final String ACTION_TYPE_JOIN_WINK = "join_wink";
    public static final String ACTION_TYPE_SEND_DISLIKE = "send_dislike";
    public static final String ACTION_TYPE_CREATE_ACCOUNT = "create_account";
    public static final String ACTION_TYPE_JOIN_MONEY_TREE = "join_money_tree";
}
