/*
 * Holds a push message's description, image URL and target-page data, and turns a page key string
 * into one navigation call. jumpToPage switches on the key and calls a single ChallengeRouter or
 * ChallengeSdk method with the given activity. Several keys take a different route depending on
 * PackageHelper.isSnapPackage(). Keys with no case fall back to opening the match launcher.
 */
package com.cydelor.challenge.push.systemPush;

import android.app.Activity;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.ChallengeSdk;
import com.cydelor.challenge.util.PackageHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class BaseMessageModel implements Serializable {
    /**
     * These are the page keys that the switch in jumpToPage compares exactly and case-sensitively.
     * A key sent in a message must equal one of these strings to reach its own case.
     */
    public static final String JUMP_PAGE_CAMERA = "camera";
    public static final String JUMP_PAGE_PLAYLAND = "play_land";
    public static final String JUMP_PAGE_PARTY = "play_land_party";
    private static final Long VERSION_ID = 1L;
    public String desc;
    public String imgUrl;
    public List<Map<String, String>> toPage;
    public static final String JUMP_PAGE_FACE_PK = "face_pk";

    public static final String JUMP_PAGE_POST_OFFICE = "post_office";
    public static final String JUMP_PAGE_CHARM_RANK = "charm_rank";
    public static final String JUMP_PAGE_RICH_RANK = "rich_rank";
    public static final String JUMP_PAGE_DNA_TEST = "DNA_test";
    public static final String JUMP_PAGE_SWIPE = "swipe";
    public static final String JUMP_PAGE_FRIEND_LIST = "friend_list";
    public static final String JUMP_PAGE_LIKE_LIST = "like_list";
    public static final String JUMP_PAGE_USER_CENTER = "user_center";
    public static final String JUMP_PAGE_TASK_CENTER = "task_center";
    public static final String JUMP_PAGE_FEEDBACK = "feedback";
    public static final String JUMP_PAGE_SUB_VIP = "sub_VIP";
    public static final String JUMP_PAGE_BUY_COINS = "buy_coins";
    public static final String JUMP_PAGE_HELP = "help";
    public static final String JUMP_PAGE_RING = "play_land_ring";
    public static final String JUMP_PAGE_WINK = "play_land_wink";
    public static final String JUMP_PAGE_STICKERS_INDIA = "stickers_party_india";
    public static final String JUMP_PAGE_STICKERS_NORMAL = "stickers_party_normal";
    public static final String JUMP_PAGE_MONEY_TREE = "money_tree";

    /**
     * The page argument must not be null, because a Java switch on a null String throws
     * NullPointerException before any case is tested. Every case ends in break, so each call makes
     * at most one navigation call.
     */
    public static void jumpToPage(Activity activity, String page) {
        switch (page) {
            case JUMP_PAGE_PLAYLAND:
                ChallengeRouter.openMatchLauncher(activity);
                break;
            // Camera is the one key that can do nothing. Outside the snap package this case breaks
            // without navigating, instead of falling back to the launcher as the default does.
            case JUMP_PAGE_CAMERA:
                if (PackageHelper.isSnapPackage()) {
                    ChallengeSdk.openCamera(activity, -1);
                }
                break;
            // In the snap package this key calls onMatchResumed. In any other package it takes the
            // same launcher route as play_land.
            case JUMP_PAGE_FACE_PK:
                if (PackageHelper.isSnapPackage()) {
                    ChallengeRouter.onMatchResumed(activity);
                } else {
                    ChallengeRouter.openMatchLauncher(activity);
                }
                break;
            case JUMP_PAGE_POST_OFFICE:
                ChallengeRouter.openPostOffice(activity);
                break;
            case JUMP_PAGE_SWIPE:
                ChallengeRouter.openMatchForResult(activity);
                break;
            case JUMP_PAGE_LIKE_LIST:
                ChallengeRouter.openLikesList(activity);
                break;
            // Both rank keys use openRankPage and differ only in the int passed: 0 for charm_rank
            // and 1 for rich_rank.
            case JUMP_PAGE_CHARM_RANK:
                ChallengeRouter.openRankPage(activity, 0);
                break;
            case JUMP_PAGE_RICH_RANK:
                ChallengeRouter.openRankPage(activity, 1);
                break;
            // This mirrors face_pk, except that it calls onMatchPaused in the snap package.
            case JUMP_PAGE_DNA_TEST:
                if (PackageHelper.isSnapPackage()) {
                    ChallengeRouter.onMatchPaused(activity);
                } else {
                    ChallengeRouter.openMatchLauncher(activity);
                }
                break;
            case JUMP_PAGE_FRIEND_LIST:
                ChallengeRouter.openMatchWinkTab(activity);
                break;
            case JUMP_PAGE_TASK_CENTER:
                ChallengeSdk.openGoldPageFromSystemUser(activity);
                break;
            case JUMP_PAGE_HELP:
                ChallengeRouter.openHelpPage(activity);
                break;
            case JUMP_PAGE_FEEDBACK:
                ChallengeRouter.openFeedback(activity);
                break;
            case JUMP_PAGE_SUB_VIP:
                ChallengeRouter.openSubscriptionVip(activity);
                break;
            case JUMP_PAGE_BUY_COINS:
                ChallengeRouter.openGoldCoinPage(activity);
                break;
            // The ring key passes the fixed value 2 to playLandRing.
            case JUMP_PAGE_RING:
                ChallengeRouter.playLandRing(activity, 2);
                break;
            case JUMP_PAGE_WINK:
                ChallengeRouter.playLandWink(activity);
                break;
            // The user_center key is served by openMatchRingTab with the value 6.
            case JUMP_PAGE_USER_CENTER:
                ChallengeRouter.openMatchRingTab(activity, 6);
                break;
            case JUMP_PAGE_STICKERS_INDIA:
                ChallengeRouter.onPartyResumed(activity);
                break;
            case JUMP_PAGE_STICKERS_NORMAL:
                ChallengeRouter.onPartyPaused(activity);
                break;
            case JUMP_PAGE_MONEY_TREE:
                ChallengeRouter.startImServices(activity);
                break;
            // Any key without a case, such as an unknown or misspelt one, opens the match
            // launcher, so an unrecognised page still leads somewhere.
            default:
                ChallengeRouter.openMatchLauncher(activity);
                break;
        }
    }
}
