/*
 * Holds a user's settings response: a top-level hide flag, a settings flag compared against the
 * SETTING_FLAG constants, and a nested config. The nested config can copy itself and compare
 * itself field by field. It also decides whether the match card is hidden, based on its pause
 * state or its own hide flag.
 */
package com.cydelor.challenge.server.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserSettingRespond implements Serializable {

    public static final int ACCOUNT_STATE_NORMAL = 0;
    public static final int ACCOUNT_STATE_PAUSE = 1;

    public static final int SETTING_FLAG_NO = 0;
    public static final int SETTING_FLAG_HAS = 1;

    private static long settingVersion = 1;

    /**
     * Separate from userSetting.hideMe; nothing here keeps the two in step.
     */
    public boolean hideMe;

    public int settingFlag;

    public UserSettingConfig userSetting;

    public static class UserSettingConfig implements Serializable {
        private static long userSettingConfigVersion = 1;
        public boolean hideMe;
        public int showMeGender;
        public int maxDistance;
        public int minAge;
        public int maxAge;

        @SerializedName("autoLoading")
        public int loadImageNonWifi;

        @SerializedName("pauseAccount")
        public int mPauseAccount = ACCOUNT_STATE_NORMAL;

        /**
         * copy and equals cover the same seven fields, so any new field must be added to both.
         */
        public UserSettingConfig copy() {
            UserSettingConfig user = new UserSettingConfig();
            user.hideMe = this.hideMe;
            user.showMeGender = this.showMeGender;
            user.maxDistance = this.maxDistance;
            user.minAge = this.minAge;
            user.maxAge = this.maxAge;
            user.loadImageNonWifi = this.loadImageNonWifi;
            user.mPauseAccount = this.mPauseAccount;
            return user;
        }

        public boolean hideMatchCard() {
            // The card is hidden when the account is paused or when hideMe is set.
            return mPauseAccount == ACCOUNT_STATE_PAUSE || hideMe;
        }

        @Override
        public boolean equals(Object obj) {
            // A null argument, or one that is not a UserSettingConfig, throws inside the try, and
            // the method then returns false.
            try {
                UserSettingConfig other = (UserSettingConfig) obj;

                return other.hideMe == this.hideMe
                        && other.showMeGender == this.showMeGender
                        && other.maxDistance == this.maxDistance
                        && other.minAge == this.minAge
                        && other.maxAge == this.maxAge
                        && other.loadImageNonWifi == this.loadImageNonWifi
                        && other.mPauseAccount == this.mPauseAccount;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
