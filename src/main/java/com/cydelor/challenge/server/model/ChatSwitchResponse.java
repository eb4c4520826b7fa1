/*
 * Carries three feature switches as strings, plus a helper that tests a switch value against the
 * open code.
 */
package com.cydelor.challenge.server.model;

import java.io.Serializable;

/**
 * 聊天切换的功能
 */
public class ChatSwitchResponse implements Serializable {
    public static final String SWITCH_TYPE_OPEN = "0";
    public static final String SWITCH_TYPE_CLOSE = "1";
    private static final long serialVersionUID = 2330485979037498949L;


    /**
     * Each switch defaults to the close code "1", so isOpen reports false for gift, voice and game
     * until a "0" is assigned.
     */
    public String gift = "1";

    public String voice = "1";

    public String game = "1";

    public static boolean isOpen(String str) {
        return SWITCH_TYPE_OPEN.equals(str);
    }
}
