/*
 * Splits one month between two signs: days before the stored cutoff day belong to left, and the
 * cutoff day and later belong to right.
 */
package com.cydelor.challenge.vote;

import java.io.Serializable;

public class MonthHoroscope implements Serializable {
    public int month;
    public int day;
    public String left; // 左边星座
    public String right; // 右边星座

    private static final long serialVersionUID = -6462341495457901094L;

    /**
     * Example: with day set to 21, getHoroscope(20) returns left and getHoroscope(21) returns
     * right.
     */
    public String getHoroscope(int day) {
        if (day < this.day) {
            return left;
        } else {
            return right;
        }
    }
}
