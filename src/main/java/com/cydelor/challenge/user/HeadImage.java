/*
 * Holds one avatar entry read through Gson: its URL, local index, audit state and a map of extras.
 * The audit helpers treat a failed audit and an appeal in progress as illegal. Two entries are
 * equal by URL alone, and a clone gets its own copy of the extras map.
 */
package com.cydelor.challenge.user;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户头像模型
 */


public class HeadImage implements Serializable {

    private static final long serialVersionUID = 4754005802394776694L;

    /**
     * 头像本地选中的position
     */
    @SerializedName("index")
    public int mIndex;

    /**
     * 头像的url
     */
    @SerializedName("headImg")
    public String mUrl;

    //state 0未审核  1:审核通过 2:审核失败 3:秒拍拍摄异常 4：已申诉,照片审核中
    /**未审核*/
    public static final int STATE_UNAUDITED = 0;//未审核
    /**人工审核通过*/
    public static final int STATE_AUDIT_PASS = 1;
    /**人工审核 不通过*/
    public static final int STATE_AUDIT_FAILURE = 2;
    /* Snapshot shooting anomaly*/
    public static final int STATE_AUDIT_ERROR = 3;
    /* Appealed, the audit is underway*/
    public static final int STATE_APPEAL_ING = 4;

    /**
     * 头像的审核状态
     */
    @SerializedName("status")
    public int mState = STATE_UNAUDITED;

    public Map<String, String> mExtras = new HashMap<>();

    public HeadImage() {
    }

    /**
     * True for states 2 and 4. A failed photo that is under appeal still counts as illegal, while
     * state 3 does not.
     */
    public boolean isIllegal() {
        return mState == STATE_AUDIT_FAILURE || mState == STATE_APPEAL_ING;
    }

    public void setIllegal() {
        mState = STATE_AUDIT_FAILURE;
    }

    /**
     * Illegal state clear 0
     */
    public void clearIllegal() {
        mState = STATE_UNAUDITED;
    }

    /**
     * Only the URL is set; the index stays 0 and the state stays unaudited.
     */
    public static HeadImage create(String filepath) {
        HeadImage instance = new HeadImage();
        instance.mUrl = filepath;
        return instance;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only mUrl, ignoring index, state and extras. Two entries whose URLs are both
        // null or empty count as equal; one empty URL against a non-empty one does not.
        if (obj instanceof HeadImage) {
            HeadImage another = (HeadImage) obj;
            if (TextUtils.isEmpty(another.mUrl) && TextUtils.isEmpty(this.mUrl)) {
                return true;
            } else if (TextUtils.isEmpty(another.mUrl) || TextUtils.isEmpty(this.mUrl)) {
                return false;
            } else if (another.mUrl.equals(this.mUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HeadImage clone() {
        HeadImage instance = new HeadImage();
        instance.mUrl = this.mUrl;
        instance.mIndex = this.mIndex;
        instance.mState = this.mState;
        // A new map keeps the clone's extras changes away from the original; a null map stays
        // null.
        instance.mExtras = this.mExtras == null ? null : new HashMap<>(this.mExtras);
        return instance;
    }
}
