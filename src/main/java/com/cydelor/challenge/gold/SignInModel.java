/*
 * Holds one sign-in result, parsed by Gson and passed to SignInDialog as a Serializable intent
 * extra. The JSON key ifFirst maps to mIsFirst.
 */
package com.cydelor.challenge.gold;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 签到信息的封装
 */

public class SignInModel implements Serializable {
    private static final long serialVersionUID = -1635089930280974309L;
    public static final int RESULT_SUCCESS = 1;
    @SerializedName("ifFirst")
    public boolean mIsFirst;// 第一次签到
    public long time; //签到时间
    public int gold = 0;
    public double reward; //签到获取的金币数
    /**
     * Gold per day for the seven circles; the dialog has exactly seven day layouts, so longer
     * arrays overrun them.
     */
    public int[] config = {10, 10, 30, 30, 30, 30, 100};
    public boolean ifDuplicate;
    public String taskNo;
    public int id;
    public int total; //累计签到天数
    public int count; //连续签到天数
    public int status;
    public int countdown; // 签到的倒计时
    public boolean isSignIn =false; // 是否已签到
}
