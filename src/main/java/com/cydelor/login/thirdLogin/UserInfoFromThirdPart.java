/*
 * Gathers user details from Facebook, Google or visitor login into one Serializable object. The
 * login classes fill it and pass it to LoginController.onThirdPartLoginSuccess. Type and gender
 * use the integer constants declared here.
 */
package com.cydelor.login.thirdLogin;

import java.io.Serializable;

public class UserInfoFromThirdPart implements Serializable {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values for type, set through the constructor by each login class.
     */
    public static final int USER_TYPE_FACEBOOK = 1;
    public static final int USER_TYPE_GOOGLE = 2;
    public static final int USER_TYPE_VISITOR = 3;

    public static final int SEX_TYPE_UNKNOWN = 0;
    public static final int SEX_TYPE_MALE = 1;
    public static final int SEX_TYPE_FAMALE = 2;
    public static final int SEX_TYPE_CUSTOM = 3;

    public int type;

    /**
     * String fields default to empty, so unset values are not null. location, hometown, locale and
     * likes have no default and stay null unless filled.
     */
    public String userId = "";
    public String username = "";
    public String firstName = "";
    public String middleName = "";
    public String lastName = "";
    public String account = "";
    public String phone = "";
    public String ageRange = "";
    public String email = "";
    public String birthday = "";//格式，yyyy-mm-dd

    /**
     * 本地保存sex
     * SEX_TYPE_UNKNOWN = 0;
     * SEX_TYPE_MALE = 1;
     * SEX_TYPE_FAMALE = 2;
     * SEX_TYPE_CUSTOM = 3;
     */

    public int gender = 0;

    public String profileLink = "";

    public String photoUrl = "";

    // Facebook 用户地址
    public String location;
    // Facebook 用户故乡
    public String hometown;
    // Facebook 语言以及语言习惯
    public String locale;
    public String likes;

    /**
     * Provider credential: the Facebook access token, the Google id token, or the visitor's device
     * id.
     */
    public String thirdPartToken = "";

    public UserInfoFromThirdPart(int type) {
        this.type = type;
    }

}
