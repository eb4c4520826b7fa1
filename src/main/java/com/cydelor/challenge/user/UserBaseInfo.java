/*
 * Holds the logged-in user's profile: identity, profile text, images, token, login type and
 * subscription type. copyFromLoginResult builds it from a login response and, when the stored user
 * has the same uid, keeps that user's locally held profile fields. toLoginModel maps a subset back
 * to a login model. clone copies the head image list shallowly, and equals compares profile fields
 * only.
 */
package com.cydelor.challenge.user;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.AppUtils;
import com.cydelor.challenge.util.CompareUtils;
import com.cydelor.common.utils.StringUtils;
import com.cydelor.login.server.LoginResultModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户基本信息实体类
 * <p>我的信息</p>
 */


public class UserBaseInfo implements Serializable {

    public static final int SEX_TYPE_UNKNOWN = 0;
    public static final int SEX_TYPE_MALE = 1;
    public static final int SEX_TYPE_FAMALE = 2;
    public static final int SEX_TYPE_CUSTOM = 3;
    //最小使用年龄
    public static final int MIN_AGE_TO_USE = 13;

    public static final int USER_TYPE_FACEBOOK = 1;
    public static final int USER_TYPE_GOOGLE = 2;
    public static final int USER_TYPE_VISITOR = 3;

    /**
     * isVipUser treats any value other than 0 as VIP, not only 1.
     */
    public static final int USER_SUBSCRIPTION_TYPE_NORMAL = 0;
    public static final int USER_SUBSCRIPTION_TYPE_VIP = 1;

    //uid
    public String uid = "";

    //用户名
    public String userName = "";

    //性别 0：未知 1：男 2：女
    public int gender = SEX_TYPE_UNKNOWN;

    //简介
    public String description = "";

    //时间戳
    public long birthTime = Long.MIN_VALUE;

    // 地点
    public String location = "";

    //家乡
    public String hometown = "";

    //用户订阅类型 1:vip 0:普通用户
    public int subType = 0;

    //年龄
    public int age = 0;

    //头像
    public String headImg = "";

    @SerializedName(value = "firstImg")
    public String firstImage = "";

    //头像
    @SerializedName(value = "heads")
    public List<HeadImage> mHeadImageList;

    //token
    public String token = "";

    // 第三方登录 1-facebook 2-google 3-游客登录
    public int thirdPartType = USER_TYPE_VISITOR;

    public boolean ifNewUser;

    /**
     * The default age of 0 also counts as under the minimum age of 13.
     */
    public boolean isNonage(){
        return age < MIN_AGE_TO_USE;
    }

    public boolean isVipUser(){
        return subType != USER_SUBSCRIPTION_TYPE_NORMAL;
    }

    /**
     * For example, a normal-subscription user with gender 2 returns true.
     */
    public boolean isVipOrFemale(){
        return isVipUser() || gender == SEX_TYPE_FAMALE;
    }

    public boolean isHeadImageValid() {
        return !StringUtils.isEmpty(headImg);
    }


    private static long schemaVersion = 1;

    /**
     * Age comes from model.age when it is positive, else from birthTime when that is positive,
     * else 0. For example, age 0 with a positive birthTime gives AppUtils.getAge(birthTime).
     */
    public static UserBaseInfo copyFromLoginResult(LoginResultModel model) {
        UserBaseInfo result = new UserBaseInfo();
        result.uid = model.uid;
        result.userName = model.userName;
        result.gender = model.gender;
        result.birthTime = model.birthTime;
        result.token = model.token;
        result.headImg = model.headImg;
        result.thirdPartType = model.type;
        result.ifNewUser = model.isNewUser;
        result.firstImage = model.firstImg;
        if (model.age > 0) {
            result.age = model.age;
        } else if (model.birthTime > 0) {
            result.age = AppUtils.getAge(result.birthTime);
        } else {
            result.age = 0;
        }

        // When a stored user exists, model.uid must be non-null or equals throws. A matching uid
        // makes the stored firstImage, age, description, location, hometown and subType replace
        // the login values, so the login's firstImg is discarded.
        UserBaseInfo old = UserManager.getInstance().getLoggedInUser();
        if (old != null && model.uid.equals(old.uid)) {
            result.firstImage = old.firstImage;
            result.age = old.age;
            // A stored age of 0 is recomputed from the login birthTime when that is positive.
            if (result.age == 0 && result.birthTime > 0) {
                result.age = AppUtils.getAge(result.birthTime);
            }
            result.description = old.description;
            result.location = old.location;
            result.hometown = old.hometown;
            result.subType = old.subType;
            // The first stored head image fills headImg and firstImage only where they are still
            // empty. The stored list itself is not copied.
            if (old.mHeadImageList != null && old.mHeadImageList.size() > 0) {
                String headImg = old.mHeadImageList.get(0).mUrl;
                if (TextUtils.isEmpty(result.headImg)) {
                    result.headImg = headImg;
                }
                if (TextUtils.isEmpty(result.firstImage)) {
                    result.firstImage = headImg;
                }
            }
        }
        return result;
    }

    @Override
    public UserBaseInfo clone() {
        UserBaseInfo result = new UserBaseInfo();
        result.uid = this.uid;
        result.userName = this.userName;
        result.gender = this.gender;
        result.description = this.description;
        result.birthTime = this.birthTime;
        result.location = this.location;
        result.hometown = this.hometown;
        result.subType = this.subType;
        result.age = this.age;
        result.headImg = this.headImg;
        result.firstImage = this.firstImage;
        // The list is new, but it holds the same HeadImage objects, so editing an entry affects
        // both copies.
        result.mHeadImageList = this.mHeadImageList == null ? null : new ArrayList<>(this.mHeadImageList);
        result.token = this.token;
        result.thirdPartType = this.thirdPartType;
        result.ifNewUser = this.ifNewUser;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserBaseInfo)) {
            return false;
        }
        UserBaseInfo other = (UserBaseInfo) o;
        // subType, token, thirdPartType, ifNewUser and the head image list are not compared, so
        // users differing only in those are equal.
        return CompareUtils.stringsEqual(other.uid, this.uid) &&
                CompareUtils.stringsEqual(other.userName, this.userName) &&
                CompareUtils.intsEqual(other.gender, this.gender) &&
                CompareUtils.stringsEqual(other.firstImage, this.firstImage) &&
                CompareUtils.stringsEqual(other.headImg, this.headImg) &&
                CompareUtils.stringsEqual(other.description, this.description) &&
                CompareUtils.longsEqual(other.birthTime, this.birthTime) &&
                CompareUtils.stringsEqual(other.location, this.location) &&
                CompareUtils.stringsEqual(other.hometown, this.hometown) &&
                CompareUtils.intsEqual(other.age, this.age);
    }

    /**
     * age, firstImage, the profile text and subType are not carried into the login model.
     */
    public LoginResultModel toLoginModel() {
        LoginResultModel loginModel = new LoginResultModel();
        loginModel.uid = this.uid;
        loginModel.userName = this.userName;
        loginModel.gender = this.gender;
        loginModel.birthTime = this.birthTime;
        loginModel.token = this.token;
        loginModel.headImg = this.headImg;
        loginModel.type = this.thirdPartType;
        loginModel.isNewUser = this.ifNewUser;
        return loginModel;
    }
}
