package com.cydelor.challenge.util;

import android.app.Application;

import com.cydelor.challenge.R;
import com.cydelor.challenge.subscription.BannerModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * App-wide settings: storage folders, package type flags, birthday limits, help page URLs and the
 * subscription banners.
 */
public class AppConfig {

    /**
     * Folders under the app's own storage. They are null until initGiftDirs runs, which
     * ChallengeSdk.init does at start. Readers that append file names get the trailing separator
     * with imageDir and recordDir.
     */
    public static class StorageConfig {
        public static String logDir;
        public static String imageDir;
        public static String recordDir;
        /**
         * Downloaded gift zips, one "<goodsId>.zip" each.
         */
        public static String zipDir;
        /**
         * Unpacked gift effects, one "<goodsId>" folder each.
         */
        public static String RESOURCE_DIR;

        public static void initGiftDirs(Application application) {
            String filesDir = application.getFilesDir().getAbsolutePath();
            String cacheDir = application.getCacheDir().getAbsolutePath();
            logDir = cacheDir + File.separator + "log";
            imageDir = cacheDir + File.separator + "image" + File.separator;
            recordDir = filesDir + File.separator + "record" + File.separator;
            zipDir = filesDir + File.separator + "gift" + File.separator + "zip";
            RESOURCE_DIR = filesDir + File.separator + "gift" + File.separator + "resource";
        }
    }

    /**
     * Package type flags returned by PackageHelper.detectPackageType and sent to the server as
     * appFlag. The names are the ones PackageHelper uses; 0 is an unknown package.
     */
    public static class LimitConfig {
        /**
         * The type isTargetPackage compares with: an unknown package.
         */
        public static final int maxPhotoCount = 0;
        /**
         * sweetchat.localdatingtinder.meet
         */
        public static final int dailyRewindLimit = 1;
        /**
         * chat.meetme.date.sweetmeet
         */
        public static final int minPhotoCount = 2;
        /**
         * com.cydelor.justshot
         */
        public static final int dailyMessageLimit = 3;
        /**
         * sweetsnap.lite.snapchat
         */
        public static final int maxBioLength = 4;
    }

    /**
     * Birthday picker range: from 1 January a hundred years back to today 13 years back, the
     * youngest age the app accepts (UserManager checks the same 13 years).
     */
    public static class BirthdayConfig {
        private static final int minAge = 13;
        public static final int maxBirthYear = Calendar.getInstance().get(Calendar.YEAR) - minAge;
        /**
         * Zero-based, as Calendar.MONTH: January.
         */
        public static final int defaultMonth = Calendar.JANUARY;
        public static final int defaultDay = 1;

        /**
         * The earliest date the picker offers.
         */
        public static Calendar getDefaultBirthday() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(calendar.get(Calendar.YEAR) - 100, Calendar.JANUARY, 1);
            return calendar;
        }

        /**
         * The latest date the picker offers: the birthday of someone turning 13 today.
         */
        public static Calendar getMaxBirthday() {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, -minAge);
            return calendar;
        }
    }

    /**
     * Help pages opened in WebViewActivity.
     */
    public static class UrlConfig {
        private static final String HELP_HOST = "http://res.example/help/";

        /**
         * What the Wink random chat is.
         */
        public static String getSweetChatUrl() {
            return HELP_HOST + "wink.html";
        }

        /**
         * What the Ring random voice call is.
         */
        public static String getRingUrl() {
            return HELP_HOST + "ring.html";
        }

        public static String getPostOfficeUrl() {
            return HELP_HOST + "postoffice.html";
        }

        /**
         * The rank rules; RankActivity adds the language as the "lang" parameter.
         */
        public static String getRankUrl() {
            return HELP_HOST + "rank.html";
        }

        /**
         * How gold coins are earned and spent.
         */
        public static String getHelpUrl() {
            return HELP_HOST + "coins.html";
        }
    }

    /**
     * One banner per BannerModel type, at the index equal to its type: like, who likes you, super
     * like, rewind, VIP, other. Callers pick banners by that index. A new list each call, so a
     * caller may change its banners.
     */
    public static List<BannerModel> createSubscriptionBanners() {
        List<BannerModel> banners = new ArrayList<>();
        banners.add(createBanner(BannerModel.TYPE_LIKE, R.string.sc_text_subscription_banner_like,
                R.string.sc_text_subscription_banner_like_desc, R.drawable.sc_icon_subscription_banner_like));
        banners.add(createBanner(BannerModel.TYPE_WHO_LIKE_YOU, R.string.sc_text_subscription_banner_who_like,
                R.string.sc_text_subscription_banner_who_like_desc, R.drawable.sc_icon_subscription_banner_who_like));
        banners.add(createBanner(BannerModel.TYPE_SUPER_LIKE, R.string.sc_text_subscription_banner_superlike,
                R.string.sc_text_subscription_banner_superlike_desc, R.drawable.sc_icon_subscription_banner_superlike));
        banners.add(createBanner(BannerModel.TYPE_REWIND, R.string.sc_text_subscription_banner_rewind,
                R.string.sc_text_subscription_banner_rewind_desc, R.drawable.sc_icon_subscription_banner_rewind));
        banners.add(createBanner(BannerModel.TYPE_VIP_UI, R.string.sc_text_subscription_banner_vip,
                R.string.sc_text_subscription_banner_vip_desc, R.drawable.sc_icon_subscription_banner_vip));
        banners.add(createBanner(BannerModel.TYPE_OTHER, R.string.sc_text_subscription_banner_other,
                R.string.sc_text_subscription_banner_other_desc, R.drawable.sc_icon_subscription_banner_other));
        return banners;
    }

    private static BannerModel createBanner(int type, int titleRes, int descriptionRes, int iconRes) {
        BannerModel banner = new BannerModel();
        banner.type = type;
        banner.titleRes = titleRes;
        banner.descriptionRes = descriptionRes;
        banner.iconRes = iconRes;
        return banner;
    }
}
