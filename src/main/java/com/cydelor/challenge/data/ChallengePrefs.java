/*
 * Keeps the app's small persistent state in Android SharedPreferences: guidance flags, usage
 * counters that are reset per app version, cached server objects stored as JSON, and timestamps.
 * Every method is static and opens the preferences file again on each call. Values go either to
 * the shared file "challenge_config_" or to a per-user file whose name getUserPrefsName builds
 * from the current user's uid, so the same key can hold different values for different accounts.
 * Writes use apply, which commits in the background. The rating and milestone checks read counters
 * kept by recordOpenTimes and resetVersionStats, and counting only runs while the stored version
 * name equals the running one.
 */
package com.cydelor.challenge.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.challenge.gift.GiftBean;
import com.cydelor.challenge.push.NotifyConfig;
import com.cydelor.challenge.push.systemPush.PushConfigModel;
import com.cydelor.challenge.server.model.GoldTaskInfo;
import com.cydelor.challenge.server.model.UserSettingRespond;
import com.cydelor.challenge.server.model.VIPSalesBean;
import com.cydelor.challenge.server.response.SubGoodsResponse;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.BuildUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.DateUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.List;
import java.util.Locale;

public class ChallengePrefs {
    /**
     * Key in the per-user file under which saveSubGoodsList stores the subscription list as one
     * JSON array and getSubGoodsList reads it back.
     */
    private static String subGoodsListKey = "sp_key_sub_goods_list";//订阅套餐列表
    private static String gameInfoListKey = "sp_key_game_info_list";//游戏广场的game列表

    /**
     * 是否是美国的本地化语言
     */
    public static boolean isEnglishUs(){
        // True only when the language is en and the country is us, both compared
        // case-insensitively, so en_GB or es_US give false. The default locale is read on every
        // call, so a locale change is seen at once.
        return "en".equalsIgnoreCase(Locale.getDefault().getLanguage()) && "us".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /**
     * 是否是日文或者中文，snapLite和just shot使用
     */
    public static boolean isJapaneseOrSimplifiedChinese() {
        // Short-circuits on PackageHelper.isSnapPackage(): in any other package it returns false
        // without looking at the locale at all.
        return PackageHelper.isSnapPackage() && (isJapanese() || isSimplifiedChinese());
    }

    /**
     * 判断当前语言为日文
     */
    private static boolean isJapanese() {
        // Only the language is checked, so ja_JP and ja_US both pass.
        return "ja".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    /**
     * 判断当前语言为简体中文
     */
    private static boolean isSimplifiedChinese() {
        // Needs both zh and CN, so zh_TW or zh_HK return false; the debug line is logged on every
        // call.
        String country = Locale.getDefault().getCountry();
        LogUtils.debug("LanguageUtil", "isSimplifiedChinese: getLanguage = " + Locale.getDefault().getLanguage() + ", country = " + country);
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage()) && "CN".equalsIgnoreCase(country);
    }

    /**
     * A null context makes the save a no-op; the id is kept as a string in the shared file, not
     * per user.
     */
    public static void saveAreaId(Context context, String str) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("current_area_id_string", str).apply();
    }

    public static String getAreaId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // Returns "-1" when no area id has been saved, which is how callers can tell an unset id
        // from a stored one.
        return sp.getString("current_area_id_string", "-1");
    }

    /**
     * Guidance flags in the shared file default to true, meaning show, until the matching dismiss
     * method writes false; since the file is not per user, a dismissal holds for every account on
     * the device.
     */
    public static boolean shouldShowPermissionRequestTip(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_permission_request_tip", true);
    }

    public static void dismissPermissionRequestTip(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_permission_request_tip", false).apply();
    }

    public static boolean shouldShowMainSwipeGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_main_swipe_guidance", true);
    }

    public static void dismissMainSwipeGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_main_swipe_guidance", false).apply();
    }

    public static boolean shouldShowSuperLikeGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_super_like_guidance", true);
    }

    public static void dismissSuperLikeGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_super_like_guidance", false).apply();
    }

    public static boolean shouldShowCancelGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_cancel_guidance", true);
    }

    public static void dismissCancelGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_cancel_guidance", false).apply();
    }

    /**
     * Turning off the super-like dialog also turns off the plain super-like guidance, so
     * afterwards both shouldShowSuperLikeGuidanceDialog and shouldShowSuperLikeGuidance return
     * false.
     */
    public static void dismissSuperLikeGuidanceDialog(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_super_like_guidance_dialog", false).apply();
        dismissSuperLikeGuidance(context);
    }

    public static boolean shouldShowSuperLikeGuidanceDialog(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_super_like_guidance_dialog", true);
    }

    public static boolean shouldShowCancelGuidanceDialog(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_cancel_guidance_dialog", true);
    }

    /**
     * Same pairing as the super-like case: after this call both the cancel dialog flag and the
     * plain cancel guidance flag read false.
     */
    public static void dismissCancelGuidanceDialog(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_cancel_guidance_dialog", false).apply();
        dismissCancelGuidance(context);
    }

    /**
     * 按当前登录用户区分的SharedPreferences文件名
     */
    private static String getUserPrefsName() {
        // With a logged-in user the file name is "challenge_config_" followed by the uid; with no
        // user it falls back to the shared file itself. Values written before login therefore land
        // in the shared file and are not seen under the user's file afterwards. The name is
        // rebuilt on every call, so switching accounts switches files at once.
        if (UserManager.getInstance().getCurrentUser() != null){
            return "challenge_config_" + UserManager.getInstance().getCurrentUser().uid;
        }
        return "challenge_config_";
    }

    /**
     * The key embeds the current version code, so each new version code starts unmarked; the flag
     * is stored per user and only ever written as true here.
     */
    public static void markUpdatePictureShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("show_update_picture_in_" + AppUtils.getVersionCode(context), true);
        editor.apply();
    }

    public static void clearFlag(Context context, String key) {
        // Writes false rather than removing the key, so readers whose default is true still see
        // false afterwards. A null context or an empty key is reported through
        // BuildUtils.assertTrue(false) and nothing is written.
        if (context == null || TextUtils.isEmpty(key)){
            BuildUtils.assertTrue(false);
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, false).apply();
    }

    /**
     * Sets "user_profile_update" to false in the shared file, with the same null handling as
     * clearFlag.
     */
    public static void clearUserProfileUpdate(Context context) {
        if (context == null){
            BuildUtils.assertTrue(false);
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("user_profile_update", false).apply();
    }

    /**
     * Maps the current user's gender code to the other one: 1 gives 2 and 2 gives 1. Any other
     * code, or no logged-in user, gives 0. getUserSettingConfig uses this as the default
     * showMeGender.
     */
    public static int getOppositeGender() {
        UserBaseInfo user = UserManager.getInstance().getCurrentUser();
        int showMeGender = 0;
        if (user != null) {
            switch (user.gender) {
                case 1:
                    showMeGender = 2;
                    break;
                case 2:
                    showMeGender = 1;
                    break;
                default:
                    break;
            }
        }
        return showMeGender;
    }

    /**
     * Stores an int under the caller's key in the shared file; a null context or empty key is
     * rejected as in clearFlag.
     */
    public static void saveIntSetting(final Context context, final String settingKey, final int value) {
        if (context == null || TextUtils.isEmpty(settingKey)){
            BuildUtils.assertTrue(false);
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(settingKey, value).apply();
    }

    /**
     * 记录当前版本的分享次数
     * 初始化 1次
     * 当分享的时候，+1
     */
    public static void increaseShareTimes(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The stored version name defaults to "1.0.1" when none has been saved; isChanged holds
        // true when the stored and running version names match.
        String oldAppVersionCode = sp.getString("app_version", "1.0.1");
        boolean isChanged = AppUtils.getVersionName(context).equals(oldAppVersionCode);
        if (isChanged) {//保存的版本号与当前版本一致时，才统计该版本的分享次数
            // Example: right after resetVersionStats set the count to 1, the first share stores 2.
            // Until resetVersionStats has stored the running version name, shares are not counted
            // at all.
            int shareTimesThisVersion = sp.getInt("this_version_share_times", 0);
            shareTimesThisVersion = shareTimesThisVersion + 1;
            editor.putInt("this_version_share_times", shareTimesThisVersion);
            LogUtils.debug("UfotoConfig", "save this_version_share_times : " + shareTimesThisVersion);
        }
        editor.apply();
    }

    /**
     * 记录当前版本和app的打开次数，并累计当前版本的配对和like次数
     */
    public static void recordOpenTimes(Context context, int matchedNumber, int likeNumber) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String oldAppVersionCode = sp.getString("app_version", "1.0.1");
        boolean isChanged = AppUtils.getVersionName(context).equals(oldAppVersionCode);
        if (isChanged) {//保存的版本号与当前版本一致时，才统计该版本打开app的次数
            // recordMatchAndLikeTimes opens its own editor and applies first; this method's editor
            // then applies different keys, so neither write overwrites the other.
            recordMatchAndLikeTimes(context, matchedNumber, likeNumber);
            int openTimesThisVersion = sp.getInt("this_version_open_times", 0);
            openTimesThisVersion = openTimesThisVersion + 1;
            editor.putInt("this_version_open_times", openTimesThisVersion);
            LogUtils.debug("UfotoConfig", "save this_version_open_times : " + openTimesThisVersion);
        }

        // The app-wide open count grows on every call whatever the version and resetVersionStats
        // never clears it. Example: with 4 opens this version and 20 overall stored, one call
        // under a matching version stores 5 and 21.
        int openTimesThisApp = sp.getInt("this_app_open_times", 0);
        openTimesThisApp = openTimesThisApp + 1;
        editor.putInt("this_app_open_times", openTimesThisApp);
        LogUtils.debug("UfotoConfig", "save this_app_open_times : " + openTimesThisApp);
        editor.apply();
    }

    /**
     * 总计配对次数 和 发送like次数
     */
    private static void recordMatchAndLikeTimes(Context context, int matchedNumber, int likeNumber) {
        // Adds the given deltas to the per-version totals; it runs only from recordOpenTimes when
        // the stored version matches. Example: stored 3 matches and 10 likes with inputs 1 and 4
        // become 4 and 14. No range check is made on the inputs.
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int matchedTimesThisVersion = sp.getInt("this_version_matched_times", 0);
        matchedTimesThisVersion = matchedTimesThisVersion + matchedNumber;
        editor.putInt("this_version_matched_times", matchedTimesThisVersion);
        LogUtils.debug("UfotoConfig", "save this_version_matched_times : " + matchedTimesThisVersion);

        int likeTimesThisVersion = sp.getInt("this_version_like_times", 0);
        likeTimesThisVersion = likeTimesThisVersion + likeNumber;
        editor.putInt("this_version_like_times", likeTimesThisVersion);
        LogUtils.debug("UfotoConfig", "save this_version_like_times : " + likeTimesThisVersion);
        editor.apply();
    }

    /**
     * 返回当前版本号是否发生了变化
     */
    public static boolean isAppVersionChanged(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // Returns true when nothing has been saved yet, because the default "1.0.1" differs from
        // the running name unless that name is exactly "1.0.1". Version names are compared, not
        // version codes.
        String oldAppVersionCode = sp.getString("app_version", "1.0.1");
        return !AppUtils.getVersionName(context).equals(oldAppVersionCode);
    }

    /**
     * app升级后，重置记录的这个版本相关的各种统计次数
     * 还需要保存新的版本号
     */
    public static void resetVersionStats(Context context) {
        // Stores the running version name and the zeroed per-version counters in one editor, so
        // one apply writes them together. The share count restarts at 1 as the method's doc says,
        // while this_app_open_times and rate_app_version are left as they were.
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("app_version", AppUtils.getVersionName(context));
        editor.putInt("this_version_matched_times", 0);
        editor.putInt("this_version_like_times", 0);
        editor.putInt("this_version_rate_dialog_times", 0);
        //重置打开app的次数，从0开始
        editor.putInt("this_version_open_times", 0);

        editor.putInt("this_version_share_times", 1);
        LogUtils.debug("UfotoConfig", "appVersionChange, reset SharedPreferences ");
        editor.apply();
    }

    /**
     * update版本后，再评分，不弹框
     * 点击了评分，不再做弹窗判断
     */
    public static void saveRateAppVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Stores the version name at which the user rated; shouldShowRateDialog then returns false
        // for the rest of that version, and may ask again after an upgrade because only equality
        // with the running name is checked.
        editor.putString("rate_app_version", AppUtils.getVersionName(context));
        editor.apply();
        LogUtils.debug("UfotoConfig", "save rate_app_version : " + AppUtils.getVersionName(context));
    }

    /**
     * 弹框的条件
     * 1. 当前版本在前面已经版本变化逻辑里重置掉了统计项
     * 2. 当前版本没有评分过
     */
    public static boolean shouldShowRateDialog(Context context, int matchedNumber, int likeNumber) {
        if (context == null) {
            return false;
        }
        // Goes on only when PackageHelper.isTargetPackage is false and
        // PackageHelper.isOtherPackage is true; any other combination returns false before any
        // preference is read.
        if (PackageHelper.isTargetPackage(context) || !PackageHelper.isOtherPackage(context)) {
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // Both stored version names default to "1.0.1" when unset.
        String oldAppVersionCode = sp.getString("app_version", "1.0.1");
        LogUtils.debug("UfotoConfig", "app_version : " + oldAppVersionCode);
        String rateAppVersionCode = sp.getString("rate_app_version", "1.0.1");
        LogUtils.debug("UfotoConfig", "rate_app_version : " + rateAppVersionCode);
        String currentVersionCode = AppUtils.getVersionName(context);
        int openThisVersionTimes = sp.getInt("this_version_rate_dialog_times", 0);
        LogUtils.debug("UfotoConfig", "this_version_rate_dialog_times : " + openThisVersionTimes);

        // Until resetVersionStats has stored the running version name, no rating dialog is
        // offered.
        if (!currentVersionCode.equals(oldAppVersionCode)) {
            return false;
        }

        //当前版本已经评分过，不用再弹对话框
        if (currentVersionCode.equals(rateAppVersionCode)) {//保存的是评分的版本号，而非是弹对话框的版本号
            return false;
        }

        //一个版本内最多弹框2次
        if (openThisVersionTimes >= 2) {
            return false;
        }

        //1.上一次配对+1，满足
        //或是
        //2.历史配对+4，满足
        //或是
        //3.发送like +15，满足
        //或是
        //4.发送like +60，满足。
        boolean isShouldShowRateDialog = false;

        // The totals add this session's counts to the stored per-version ones in memory only;
        // recordOpenTimes is what saves them.
        int matchedTimesThisVersion = sp.getInt("this_version_matched_times", 0);
        matchedTimesThisVersion = matchedTimesThisVersion + matchedNumber;
        LogUtils.debug("UfotoConfig", "this_version_matched_times : " + matchedTimesThisVersion + ", current matchedNumber = " + matchedNumber);

        int likeTimesThisVersion = sp.getInt("this_version_like_times", 0);
        likeTimesThisVersion = likeTimesThisVersion + likeNumber;
        LogUtils.debug("UfotoConfig", "this_version_like_times : " + likeTimesThisVersion + ", current likeNumber = " + likeNumber);

        // Any one condition is enough. Example: 10 stored likes plus 5 now gives 15, so it is true
        // with no match; 3 stored matches plus 0, with 14 likes, gives false; a single new match,
        // matchedNumber 1, is enough on its own.
        if (matchedNumber >= 1 || likeTimesThisVersion >= 15 || matchedTimesThisVersion >= 4 || likeTimesThisVersion >= 60) {
            isShouldShowRateDialog = true;
        }
        // Each true result is counted here, so calling this without then showing the dialog still
        // uses up one of the two chances per version; after two true results the check above
        // blocks further dialogs until resetVersionStats sets the count back to 0.
        if (isShouldShowRateDialog) {
            SharedPreferences.Editor editor = sp.edit();
            openThisVersionTimes = openThisVersionTimes + 1;
            editor.putInt("this_version_rate_dialog_times", openThisVersionTimes);
            LogUtils.debug("UfotoConfig", "save this_version_rate_dialog_times : " + openThisVersionTimes);
            editor.apply();
        }
        return isShouldShowRateDialog;
    }

    /**
     * 弹框的条件
     */
    public static boolean shouldShowMilestoneDialog(Context context, int feedType, int likeNum, int disLikeNum) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // The open count comes from recordOpenTimes and stays 0 until the running version name has
        // been stored.
        int openThisVersionTimes = sp.getInt("this_version_open_times", 0);
        LogUtils.debug("UfotoConfig", "this_version_open_times : " + openThisVersionTimes + " like times :" + likeNum + " disLike times : " + disLikeNum);
        // Uses exact equality, so it fires only at those precise counts: with feedType 1, 11 opens
        // this version and exactly 5 likes, or 15 opens and 19 likes; with any other feedType, 1
        // open and 6 dislikes, or 6 opens and 10 dislikes. One more or one fewer on either count
        // gives false, and nothing is written, so repeated calls with the same numbers return true
        // again.
        if (feedType == 1) {
            return (openThisVersionTimes == 11 && likeNum == 5) || (openThisVersionTimes == 15 && likeNum == 19);
        } else {
            return (openThisVersionTimes == 1 && disLikeNum == 6) || (openThisVersionTimes == 6 && disLikeNum == 10);
        }
    }

    /**
     * 累计踩了30次，弹设置界面。
     * 只进行一次
     */
    public static boolean shouldShowSettingDialogByDislike(Context context, int disLikeNum) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // Once markSettingDialogShown has set this flag the method returns false for every later
        // call, until something writes the flag back to false.
        boolean hasShowSettingDialog = sp.getBoolean("has_show_setting_dialog", false);
        if (hasShowSettingDialog) {
            return false;
        } else {
            // The dislike total comes from UserManager.getIntPref rather than from this class's
            // files, and the new dislikes are added in memory only. Example: 25 stored plus 5
            // gives 30, which is enough; 25 plus 4 is not.
            int totalDislikeNum = UserManager.getInstance().getIntPref("total_dislike_num", "0");
            totalDislikeNum = totalDislikeNum + disLikeNum;
            LogUtils.debug("UfotoConfig", "total_dislike_num : " + totalDislikeNum);
            // Nothing is written here, so it keeps returning true until markSettingDialogShown is
            // called.
            return totalDislikeNum >= 30;
        }
    }

    public static void markSettingDialogShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("has_show_setting_dialog", true).apply();
    }

    /**
     * When both match and message notifications are already on there is nothing to prompt, and the
     * shown flag is left untouched for later.
     */
    public static boolean shouldShowNotifyPrompt(Context context) {
        if (NotifyConfig.isMatchSwitchOn(context)
                && NotifyConfig.isMessageSwitchOn(context)) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        boolean hasShow = sp.getBoolean("has_show_notify", false);
        if (hasShow) {
            return false;
        }
        // The prompt is marked as shown before true is returned, so only the first qualifying call
        // ever gets true; a caller that does not show the prompt then has used up the chance.
        sp.edit().putBoolean("has_show_notify", true).apply();
        return true;
    }

    /**
     * The sent-like total is read through UserManager.getIntPref and likeNum is added in memory.
     * True needs the super-like dialog flag still set and a total of 20 or more; for example 18
     * stored plus 2 gives true. Nothing is saved here.
     */
    public static boolean shouldShowLikeLimitDialog(Context context, int likeNum) {
        int totalLikeNum = UserManager.getInstance().getIntPref("total_send_like_num", "0");
        totalLikeNum = totalLikeNum + likeNum;
        LogUtils.debug("UfotoConfig", "total_like_num : " + totalLikeNum);
        return shouldShowSuperLikeGuidanceDialog(context) && totalLikeNum >= 20;
    }

    /**
     * Same pattern as shouldShowLikeLimitDialog, with the cancel dialog flag and a threshold of
     * 50; it reads the same "total_dislike_num" value that shouldShowSettingDialogByDislike
     * compares with 30.
     */
    public static boolean shouldShowDislikeLimitDialog(Context context, int disLikeNum) {
        int totalDisLikeNum = UserManager.getInstance().getIntPref("total_dislike_num", "0");
        totalDisLikeNum = totalDisLikeNum + disLikeNum;
        LogUtils.debug("UfotoConfig", "total_disLike_num : " + totalDisLikeNum);
        return shouldShowCancelGuidanceDialog(context) && totalDisLikeNum >= 50;
    }

    /**
     * Kept in the per-user file, so each account has its own quit-dialog flag.
     */
    public static void saveQuitDialogShown(Context context, boolean isShown) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("has_shown_quit_dialog", isShown).apply();
    }

    /**
     * 获取消息列表开始跟结束时间用于接口查询参数
     */
    public static long getMessageListStartTime(Context context, String userId, String destId) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // The key is built from both user ids, so each conversation has its own range; 0 means no
        // time has been stored yet, and a null id becomes the text "null" in the key through
        // String.format.
        return sp.getLong(String.format("message_list_start_time_%s_with_%s", userId, destId), 0);
    }

    public static long getMessageListEndTime(Context context, String userId, String destId) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getLong(String.format("message_list_end_time_%s_with_%s", userId, destId), 0);
    }

    public static void clearMessageListTime(Context context, String userId, String destId) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // Two editors with two apply calls remove both keys, after which both getters return 0
        // again.
        sp.edit().remove(String.format("message_list_end_time_%s_with_%s", userId, destId)).apply();
        sp.edit().remove(String.format("message_list_start_time_%s_with_%s", userId, destId)).apply();
    }

    /**
     * 更新消息列表开始时间
     */
    public static void updateMessageListStartTime(Context context, String userId, String destId, long startTime) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // Keeps the earliest start: the value is replaced when nothing is stored (0) or the new
        // time is earlier. Example: stored 1000, new 900 stores 900; new 1200 leaves 1000.
        long oldStartTime = sp.getLong(String.format("message_list_start_time_%s_with_%s", userId, destId), 0);
        if (oldStartTime == 0 || startTime < oldStartTime) {
            sp.edit().putLong(String.format("message_list_start_time_%s_with_%s", userId, destId), startTime).apply();
        }
    }

    public static void updateMessageListEndTime(Context context, String userId, String destId, long endTime) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        long oldEndTime = sp.getLong(String.format("message_list_end_time_%s_with_%s", userId, destId), 0);
        // Keeps the latest end: only a strictly larger time is written, so with nothing stored (0)
        // any positive time is taken while 0 or negative times are ignored. Example: stored 500,
        // new 700 stores 700; passing 700 again writes nothing.
        if (endTime > oldEndTime) {
            sp.edit().putLong(String.format("message_list_end_time_%s_with_%s", userId, destId), endTime).apply();
        }
    }

    /**
     * Plain get and save pair in the shared file; the caller works out the new count, as no
     * arithmetic happens here.
     */
    public static int getPushLikedCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getInt("push_count_total_liked_number", 0);
    }

    public static void savePushLikedCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putInt("push_count_total_liked_number", count).apply();
    }

    public static int getPushBeLikedCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getInt("push_count_be_liked", 0);
    }

    public static void savePushBeLikedCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putInt("push_count_be_liked", count).apply();
    }

    /**
     * Left and right swipes each have their own flag in the shared file, and both read false until
     * markSwipeGuideShown sets them.
     */
    public static boolean isSwipeGuideShown(Context context, boolean isLeftSlide) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        String key = isLeftSlide ? "as_shown_swipe_left_guide" : "as_shown_swipe_right_guide";
        return sp.getBoolean(key, false);
    }

    public static void markSwipeGuideShown(Context context, boolean isLeftSlide) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        String key = isLeftSlide ? "as_shown_swipe_left_guide" : "as_shown_swipe_right_guide";
        sp.edit().putBoolean(key, true).apply();
    }

    public static boolean shouldShowDatingGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_dating_guidance_dialog", true);
    }

    public static void dismissDatingGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_dating_guidance_dialog", false).apply();
    }

    public static boolean shouldShowRingGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("show_ring_guidance_dialog", true);
    }

    public static void dismissRingGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_ring_guidance_dialog", false).apply();
    }

    /**
     * One flag per matched user id; the id is appended directly, so a null id gives a key ending
     * in "null".
     */
    public static boolean isMatchSuccessDialogShown(Context context, String matchedUserId) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("match_success_dialog_with_" + matchedUserId, false);
    }

    public static void saveMatchSuccessDialogShown(Context context, String matchedUserId, boolean isShown) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("match_success_dialog_with_" + matchedUserId, isShown).apply();
    }

    public static UserSettingRespond.UserSettingConfig getUserSettingConfig(Context context) {
        // Reads the JSON saved by saveUserSettingConfig from the per-user file. When nothing is
        // stored it builds defaults without saving them: gender from getOppositeGender, hideMe
        // false, distance 100 and ages 13 to 55. Because that default gender is worked out on each
        // call, it follows the current user until a config has been saved.
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        LogUtils.debug("UserSetting", "get data base name : " + getUserPrefsName());
        String json = sp.getString("user_setting_config", "");
        if (StringUtils.isEmpty(json)) {
            UserSettingRespond.UserSettingConfig config = new UserSettingRespond.UserSettingConfig();
            config.showMeGender = ChallengePrefs.getOppositeGender();
            config.hideMe = false;
            config.maxDistance = 100;
            config.minAge = 13;
            config.maxAge = 55;
            LogUtils.debug("UserSetting", JsonUtils.toJson(config));
            return config;
        } else {
            LogUtils.debug("UserSetting", json);
            // How malformed JSON is handled is left to JsonUtils.fromJson.
            return JsonUtils.fromJson(json, UserSettingRespond.UserSettingConfig.class);
        }
    }

    /**
     * A null context is ignored; the config is serialised whole, so it replaces any earlier config
     * for this user.
     */
    public static void saveUserSettingConfig(Context context, UserSettingRespond.UserSettingConfig config) {

        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putString("user_setting_config", JsonUtils.toJson(config)).apply();
    }

    public static void saveFriendSyncTime(Context context, long timeStamp) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("time_for_sync_my_friends", timeStamp).apply();
    }

    public static void saveDatingActivitySeconds(Context context, int seconds) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putInt("seconds_for_dating_activity", seconds).apply();
    }

    public static int getDatingActivitySeconds(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        // Returns -1 when nothing was saved, so callers can tell an unset value from a stored 0.
        return sp.getInt("seconds_for_dating_activity", -1);
    }

    /**
     * 聊天中需要显示gif tips
     */
    public static boolean shouldShowGifTip(Context context, int viewWidth) {
        // Each view width has its own flag, so dismissing the tip at one width leaves it showing
        // at the others.
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("sc_show_gif_tips_" + viewWidth, true);//还没有保存key的时候，默认值是true
    }

    /**
     * 不再显示gif tips的标记
     */
    public static void dismissGifTip(Context context, int viewWidth) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("sc_show_gif_tips_" + viewWidth, false).apply();
    }

    public static boolean shouldShowMatchQuestionGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("sp_show_match_question_guidance", true);
    }

    public static void dismissMatchQuestionGuidance(Context context){
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_show_match_question_guidance", false).apply();
    }

    public static String getGiphyFetchResult(Context context) {
        // The cached Giphy result and its fetch time are separate keys in the shared file; the
        // getters return "" and 0 when unset, and any check on the result's age is up to the
        // caller.
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getString("sp_key_giphy_fetch_result", "");
    }

    public static void saveGiphyFetchResult(Context context, String str) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putString("sp_key_giphy_fetch_result", str).apply();
    }

    public static long getGiphyFetchTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getLong("sp_key_giphy_fetch_time", 0L);
    }

    public static void saveGiphyFetchTime(Context context, long timeStamp) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putLong("sp_key_giphy_fetch_time", timeStamp).apply();
    }

    /**
     * Per-user flag that defaults to true; saveShowGameCard can set it either way.
     */
    public static boolean shouldShowGameCard(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_show_game_card", true);
    }

    public static void saveShowGameCard(Context context, boolean isShow) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_show_game_card", isShow).apply();
    }

    public static void saveSubsSyncState(Context context, boolean syncState) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_subs_sync_state", syncState).apply();
    }

    public static void saveSwitchGameIcon(Context context, boolean isOpen){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_switch_game_icon", isOpen).apply();
    }

    public static void saveGenderDatingWant(Context context, int gender){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putInt("sp_key_gender_dating_want", gender).apply();
    }

    /**
     * Returns 0 when unset, the same value getOppositeGender gives when there is no user or the
     * gender is unknown.
     */
    public static int getGenderDatingWant(Context context){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getInt("sp_key_gender_dating_want", 0);
    }

    /**
     * These like-list and like-item flags live in the shared file; one starts false and is marked
     * true, the other starts true and is dismissed to false.
     */
    public static boolean isGuidanceLikeListShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_guidance_like_list", false);
    }

    public static void markGuidanceLikeListShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_guidance_like_list", true).apply();
    }

    public static boolean shouldShowLikeItemGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_guidance_show_like_item", true);
    }

    public static void dismissLikeItemGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_guidance_show_like_item", false).apply();
    }

    public static void saveActiveFriendSyncTime(Context context, long time){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("sp_key_active_friend_sync_time", time).apply();
    }

    public static void saveTempFriendSyncTime(Context context, long time){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("sp_key_temp_friend_sync_time", time).apply();
    }

    /**
     * In the snap package this returns false without reading the stored flag, so
     * dismissWinkAndRingGuidance has no visible effect there.
     */
    public static boolean shouldShowWinkAndRingGuidance(Context context) {
        if (PackageHelper.isSnapPackage()) {//snap lite 和 just shot不需要引导，直接设置false
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("guidance_wink_and_ring", true);
    }

    public static void dismissWinkAndRingGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("guidance_wink_and_ring", false).apply();
    }

    public static void saveVoiceChatSwitch(Context context, boolean isOpen) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_switch_voice_chat_open", isOpen).apply();
    }

    public static void saveTranslateSwitch(Context context, boolean isOpen){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_switch_translate_open", isOpen).apply();
    }

    public static void saveTargetGiftListSwitch(Context context, boolean isOpen){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_switch_target_gift_list_open", isOpen).apply();
    }

    /**
     * Defaults to false, so translation stays off for a user until saveTranslateSwitch stores
     * true.
     */
    public static boolean isTranslateOpen(Context context){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_switch_translate_open", false);
    }

    /**
     * The whole list is written as JSON to the per-user file, replacing any earlier list for this
     * account.
     */
    public static void saveSubGoodsList(Context context, List<SubGoodsResponse> subGoodsList){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putString(subGoodsListKey, JsonUtils.toJson(subGoodsList)).apply();
    }

    public static List<SubGoodsResponse> getSubGoodsList(Context context){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        String json = sp.getString(subGoodsListKey, "");
        // Returns null, not an empty list, when nothing has been saved, so callers need a null
        // check.
        if (StringUtils.isEmpty(json)){
            return null;
        }
        return JsonUtils.fromJsonList(json , SubGoodsResponse.class);
    }

    public static boolean shouldShowChatLongClickGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_show_chat_body_long_click_and_voice_call", true);
    }

    public static void saveChatLongClickGuidance(Context context, boolean isShow) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_show_chat_body_long_click_and_voice_call", isShow).apply();
    }


    public static int getUserIdentityStatus(Context context){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getInt("user_identity_status", 0);
    }

    public static void saveUserIdentityStatus(Context context, int status){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putInt("user_identity_status", status).apply();
    }

    /**
     * Both VIP flags live in the per-user file and default to true until written false.
     */
    public static boolean shouldShowVipSalesDialog(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("show_vip_sales_dialog", true);
    }

    public static void dismissVipSalesDialog(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("show_vip_sales_dialog", false).apply();
    }

    public static boolean shouldRequestVipSales(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("should_request_vip_sales", true);
    }

    public static void saveShouldRequestVipSales(Context context, boolean shouldRequest) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("should_request_vip_sales", shouldRequest).apply();
    }

    public static void saveVipSalesInfo(Context context, VIPSalesBean vipSalesInfo) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putString("vip_sales_info", JsonUtils.toJson(vipSalesInfo)).apply();
    }

    /**
     * Returns null when nothing is saved; otherwise the stored JSON is parsed with
     * JsonUtils.fromJson.
     */
    public static VIPSalesBean getVipSalesInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        String json = sp.getString("vip_sales_info", "");
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, VIPSalesBean.class);
    }

    /**
     * The promotion text is in the shared file, unlike the VIP sales info, so it stays the same
     * when the account changes.
     */
    public static String getSalesPromotion(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getString("sc_sales_promotion", "");
    }

    public static void saveSalesPromotion(Context context, String promotion){
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putString("sc_sales_promotion", promotion).apply();
    }

    /**
     * These per-user guidance flags start false, meaning not yet shown, and the mark methods set
     * them true, the opposite sense to the should and dismiss pairs.
     */
    public static boolean isGiftSelectorGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("gift_selector_guidance", false);
    }

    public static void markGiftSelectorGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("gift_selector_guidance", true).apply();
    }

    public static boolean isGiftListGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("gift_list_guidance", false);
    }

    public static void markGiftListGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("gift_list_guidance", true).apply();
    }

    /**
     * sc_gift_shake defaults to true; this writes false, and shouldShowGiftShake reads it back.
     */
    public static void disableGiftShake(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sc_gift_shake", false).apply();
    }

    public static boolean shouldShowGiftShake(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("sc_gift_shake", true);
    }

    public static boolean shouldShowStrangersGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_show_strangers_guidance", true);
    }

    public static void dismissStrangersGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_show_strangers_guidance", false).apply();
    }

    public static boolean isDiscoverGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("home_discover_guidance", false);
    }

    public static void markDiscoverGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("home_discover_guidance", true).apply();
    }

    public static boolean isChatSleeperGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("home_chat_sleeper_guidance", false);
    }

    public static void markChatSleeperGuidanceShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("home_chat_sleeper_guidance", true).apply();
    }

    /**
     * Defaults to false until saveHasOldFriend stores true for this user.
     */
    public static boolean hasOldFriend(Context context){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_has_old_friend", false);
    }

    public static void saveHasOldFriend(Context context, boolean hasOldFriend){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_has_old_friend", hasOldFriend).apply();
    }

    /**
     * snap_gift_guide is kept in the shared file, while chat_gift_guide below is kept per user.
     */
    public static boolean shouldShowSnapGiftGuide(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("snap_gift_guide", true);
    }

    public static void dismissSnapGiftGuide(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("snap_gift_guide", false).apply();
    }

    public static boolean shouldShowGiftGuide(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("chat_gift_guide", true);
    }

    public static void setShowGiftGuide(Context context, boolean isShow) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("chat_gift_guide", isShow).apply();
    }

    public static void savePanelState(Context context, int state) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putInt("chat_panel_state", state).apply();
    }

    /**
     * The whole model is written as JSON to the per-user file, and getPushConfig parses it back.
     */
    public static void savePushConfig(Context context, PushConfigModel pushMessage) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("push_config_json", JsonUtils.toJson(pushMessage));
        editor.apply();
    }

    public static PushConfigModel getPushConfig(Context context) {
        // Returns null for a null context or when no config has been saved for this user.
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        String infoJson = sp.getString("push_config_json", "");
        if (StringUtils.isEmpty(infoJson)) {
            return null;
        }
        return JsonUtils.fromJson(infoJson, PushConfigModel.class);
    }

    public static void savePushTopic(Context context, String topic) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("push_topic_string", topic);
        editor.apply();
    }

    public static String getPushTopic(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getString("push_topic_string", "");
    }

    /**
     * Per-user, so after an account switch getFcmToken returns "" until the token is saved again
     * for that user.
     */
    public static void saveFcmToken(Context context, String token) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putString("sp_key_fcm_token", token).apply();
    }

    public static String getFcmToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getString("sp_key_fcm_token", "");
    }

    /**
     * 判断24小时内是否发过请求
     */
    public static boolean isRequestWithinDay(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        LogUtils.debug("ConfigManager", "request at :" + DateUtils.format(sp.getLong("sp_key_time_of_request", 0), "yyyy-MM-dd HH:mm:ss"));
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. With no stored time (0) the
        // difference is the whole current time, so the result is false. Example: saved at T, a
        // check at T plus 23 hours gives true and at T plus 25 hours gives false.
        return (TimeUtils.getCurrentTime() - sp.getLong("sp_key_time_of_request", 0)) < 24 * 60 * 60 * 1000;
    }

    public static void saveRequestTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("sp_key_time_of_request", TimeUtils.getCurrentTime()).apply();
    }

    /**
     * Writing 0 makes the next isRequestWithinDay return false, so a new request counts as due.
     */
    public static void clearRequestTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("sp_key_time_of_request", 0).apply();
    }

    public static void saveTaskAdditionalInfo(Context context, GoldTaskInfo taskInfo) {
        // Both task methods return early on a null context; the getter returns null when nothing
        // is stored.
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_key_task_additional", JsonUtils.toJson(taskInfo));
        editor.apply();
    }

    public static GoldTaskInfo getTaskAdditionalInfo(Context context) {
        if (context == null){
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        String json = sp.getString("sp_key_task_additional", "");
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return JsonUtils.fromJson(json, GoldTaskInfo.class);
    }

    /**
     * The coin amount is kept per user and reads 0 when unset.
     */
    public static void saveGoldCoinAmount(Context context, long amount) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("sp_key_gold_coin_amount", amount).apply();
    }

    public static long getGoldCoinAmount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getLong("sp_key_gold_coin_amount", 0);
    }

    /**
     * The avatar list is stored as a raw string in the shared file and reads "" when unset.
     */
    public static void saveChatAvatarList(Context context, String avatarList) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putString("chat_avatar_list_data", avatarList).apply();
    }

    public static String getChatAvatarList(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getString("chat_avatar_list_data", "");
    }

    /**
     * The signature and its creation time are separate per-user keys; the getters return 0 and ""
     * when unset.
     */
    public static long getTimUserSigCreateTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getLong("tim_user_sig_create_time", 0);
    }

    public static void saveTimUserSigCreateTime(Context context, long time) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("tim_user_sig_create_time", time).apply();
    }

    public static void saveTimUserSig(Context context, String userSig) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putString("tim_user_sig", userSig).apply();
    }

    public static String getTimUserSig(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getString("tim_user_sig", "");
    }

    public static boolean isTimMsgSynced(Context context, String userId) {
        // The file name is the per-user name with userId appended, so each id gets a file of its
        // own. Example: uid 42 and userId 42 give "challenge_config_4242"; with no logged-in user
        // the same id gives "challenge_config_42".
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName() + userId, Context.MODE_PRIVATE);
        return sp.getBoolean("tim_msg_sync_flag", false);
    }

    public static void markTimMsgSynced(Context context, String userId) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName() + userId, Context.MODE_PRIVATE);
        sp.edit().putBoolean("tim_msg_sync_flag", true).apply();
    }

    /**
     * Defaults to true until disableDiscardTimMsg writes false; the flag is in the shared file, so
     * the change holds for every account.
     */
    public static boolean shouldDiscardTimMsg(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getBoolean("discard_tim_msg", true);
    }

    public static void disableDiscardTimMsg(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putBoolean("discard_tim_msg", false).apply();
    }

    /**
     * New-message time is kept in the shared file, while the upload-log time below is kept per
     * user; both read 0 when unset.
     */
    public static long getTimNewMsgTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getLong("tim_new_msg_time", 0);
    }

    public static void saveTimNewMsgTime(Context context, long time) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putLong("tim_new_msg_time", time).apply();
    }

    public static long getTimUploadLogTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getLong("tim_upload_log_time", 0);
    }

    public static void saveTimUploadLogTime(Context context, long time) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putLong("tim_upload_log_time", time).apply();
    }

    public static boolean shouldShowFirstChatPageGuide(Context context, String targetUserId) {
        // An empty or null id returns false, so no guide is shown. Otherwise each target user has
        // its own key, with the id appended without a separator, and it stays true until
        // markFirstChatPageOpened writes false.
        if (TextUtils.isEmpty(targetUserId)) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("first_open_chat_page" + targetUserId, true);
    }

    public static void markFirstChatPageOpened(Context context, String targetUserId) {
        // Empty ids are ignored, matching the getter, so no key is ever written for them.
        if (TextUtils.isEmpty(targetUserId)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("first_open_chat_page" + targetUserId, false).apply();
    }

    public static boolean shouldShowPartyGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getBoolean("sp_key_show_party_guidance", true);
    }

    public static void dismissPartyGuidance(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putBoolean("sp_key_show_party_guidance", false).apply();
    }

    /**
     * Country code and its request time are separate keys in the shared file, defaulting to "" and
     * 0.
     */
    public static String getAdCountryCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getString("ad_country_code", "");
    }

    public static void saveAdCountryCode(Context context, String countryCode) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putString("ad_country_code", countryCode).apply();
    }

    public static long getAdCountryCodeRequestTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        return sp.getLong("ad_country_code_request_time", 0);
    }

    public static void saveAdCountryCodeRequestTime(Context context, long time) {
        SharedPreferences sp = context.getSharedPreferences("challenge_config_", Context.MODE_PRIVATE);
        sp.edit().putLong("ad_country_code_request_time", time).apply();
    }

    /**
     * Unread count kept per user, reading 0 when unset.
     */
    public static void saveUnreadLotteryNumber(Context context, int unReadLotteryNumber){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putInt("unread_lottery_number", unReadLotteryNumber).apply();
    }

    public static int getUnreadLotteryNumber(Context context){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        return sp.getInt("unread_lottery_number", 0);
    }

    public static void saveGiftList(Context context, List<GiftBean> giftList){
        // A null or empty list returns without writing, so the gift list cached earlier stays in
        // place.
        if (CollectionUtils.isEmpty(giftList)){
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putString("cache_for_gift_list", JsonUtils.toJson(giftList)).apply();
    }

    /**
     * Stored as JSON in the per-user file; unlike saveGiftList, no emptiness check is made before
     * writing.
     */
    public static void saveSquareEntranceList(Context context, List<Object> list){
        SharedPreferences sp = context.getSharedPreferences(getUserPrefsName(), Context.MODE_PRIVATE);
        sp.edit().putString("sp_key_show_square_entrance", JsonUtils.toJson(list)).apply();
    }
}
