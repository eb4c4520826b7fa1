/*
 * Gson model for one page of a paged photo listing. The outer fields carry the paging counters and
 * the list of Photo entries, each bound to its JSON key through @SerializedName. Photo adds the
 * review-status codes that its mStatus field is compared against. Both classes are Serializable,
 * so a whole page or a single photo can be passed as one object.
 */
package com.cydelor.challenge.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PhotoList implements Serializable {

    private static final long serialVersionUID = -5093642809194125473L;

    @SerializedName("currPage")
    public int mCurrPage;

    @SerializedName("pageSize")
    public int mPageSize;

    @SerializedName("totalCount")
    public int mTotalCount;

    @SerializedName("totalPage")
    public int mTotalPage;

    @SerializedName("list")
    public List<Photo> mList;

    public static class Photo implements Serializable {

        private static final long serialVersionUID = 4829125831382846663L;

        //照片审核状态
        public static final int STATE_UNAUDITED = 0;    // 未审核
        public static final int STATE_AUDIT_PASS = 1;   // 审核通过
        public static final int STATE_AUDIT_FAILURE = 2;    // 审批失败
        public static final int STATE_AUDIT_ERROR = 3;  // 审核出错
        public static final int STATE_APPEAL_ING = 4;   // 申述中

        @SerializedName("id")
        public int mId; // id

        @SerializedName("url")
        public String mUrl; // 照片 url

        @SerializedName("type")
        public int mType;   // 类型

        @SerializedName("createTime")
        public long mCreateTime;    // 上传时间戳

        @SerializedName("isVisible")
        public int mIsVisible;  // 是否可见

        /**
         * Expected to hold one of the STATE_ constants above, 0 to 4.
         */
        @SerializedName("status")
        public int mStatus; // 照片审核状态
    }
}
