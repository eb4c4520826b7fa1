/*
 * Builds a push topic name from the current user and a server-supplied config, and keeps the
 * device subscribed to that topic. fetchPushConfig requests the config. On success it subscribes
 * through applyPushConfig and caches the config and area id; on failure it reapplies the cached
 * config. buildTopic is the only place the topic string is built. applyPushConfig and
 * updateSubscription compare its result with the stored topic to swap subscriptions through
 * PushMessageHandler. updateSubscription acts only once a config has been cached.
 */
package com.cydelor.challenge.push.systemPush;

import android.content.Context;

import com.cydelor.challenge.ChallengeRouter;
import com.cydelor.challenge.base.ResponseCallback;
import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.push.pushCore.PushMessageHandler;
import com.cydelor.challenge.server.ServerApiFactory;
import com.cydelor.challenge.server.response.BaseResponseModel;
import com.cydelor.challenge.util.PackageHelper;
import com.cydelor.common.utils.AppUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.util.Locale;

public class PushTopicHelper {
    /**
     * Does nothing without a current user. The country is lower-cased with Locale.ENGLISH, so the
     * area does not change with the device language. The uid is passed twice, along with a URL
     * built from it.
     */
    public static void fetchPushConfig(Context context) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            return;
        }
        String area = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.ENGLISH);
        String url = UserManager.buildApiUrl(String.format(Locale.ENGLISH, "/msgPush/%s/config", UserManager.getInstance().getCurrentUser().uid));
        ServerApiFactory.getApi().getPushConfig(UserManager.getInstance().getCurrentUser().uid, area, UserManager.getInstance().getCurrentUser().uid, url).enqueue(new ResponseCallback<BaseResponseModel<PushConfigModel>>() {
            @Override
            protected void onSuccess(BaseResponseModel<PushConfigModel> pushConfigModel) {
                // A successful response with null data changes nothing: no subscription is made
                // and nothing is cached.
                if (pushConfigModel.data != null) {
                    applyPushConfig(context, pushConfigModel.data);
                    // The topic is subscribed before the config is cached, so updateSubscription later
                    // compares against this stored topic.
                    ChallengePrefs.savePushConfig(context, pushConfigModel.data);
                    ChallengePrefs.saveAreaId(UserManager.getInstance().getContext(), pushConfigModel.data.areaId);
                }

            }

            // Non-success codes and transport failures both pass null, so the topic is rebuilt
            // from the last cached config, if there is one.
            @Override
            protected void onOtherCode(BaseResponseModel<PushConfigModel> response) {
                applyPushConfig(context, null);
            }

            @Override
            protected void onFail(int code, String msg) {
                applyPushConfig(context, null);
            }
        });
    }

    /**
     * Null means "use the cached config". If nothing is cached, nothing happens. An earlier stored
     * topic that differs from the new one is unsubscribed first.
     */
    public static void applyPushConfig(Context context, PushConfigModel data) {
        if (data == null) {
            data = ChallengePrefs.getPushConfig(context);
            if (data == null) {
                return;
            }
        }
        // An empty topic, meaning there is no current user, skips everything and leaves the stored
        // topic and its subscription untouched.
        String subTopic = buildTopic(data);
        LogUtils.debug("FireBaseMessage", "subTopic: topic = " + subTopic);
        if (!StringUtils.isEmpty(subTopic)) {
            String oldTopic = ChallengePrefs.getPushTopic(context);
            if (!StringUtils.isEmpty(oldTopic) && !oldTopic.equals(subTopic)) {
                PushMessageHandler.unsubscribeTopic(oldTopic);
            }
            PushMessageHandler.subscribeTopic(subTopic, null);
            ChallengePrefs.savePushTopic(context, subTopic);
        }
    }

    /**
     * [test_]{package_type}_{version}_{area_id}_{age_range}_{gender}_{user_type}
     */
    public static String buildTopic(PushConfigModel pushConfigModel) {
        if (UserManager.getInstance().getCurrentUser() == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        String leverVersion;
        // The version is cut to major.minor, so "3.4.1" gives "3.4". A name without a dot, such as
        // "3", is used whole.
        String[] split = AppUtils.getVersionName().split("\\.");
        leverVersion = AppUtils.getVersionName();
        if (split.length > 1) {
            leverVersion = split[0] + "." + split[1];
        }

        int age = UserManager.getInstance().getAge();
        // An unknown age (-1) becomes 1000. That matches only a range whose upper bound exceeds
        // 1000; otherwise "1000" goes into the topic as it is.
        if (age == -1) {
            age = 1000;
        }
        String ageRange = age + "";
        // Each entry is "low-high", with low inclusive and high exclusive. With ["18-25","25-35"],
        // age 25 gives "25-35", and age 40 matches neither and gives "40". If ranges overlap, the
        // last match wins. Non-numeric bounds throw NumberFormatException.
        for (String item : pushConfigModel.ageRange) {
            String[] ageRanges = item.split("-");
            if (ageRanges.length == 2) {
                if (age >= Integer.parseInt(ageRanges[0]) && age < Integer.parseInt(ageRanges[1])) {
                    ageRange = item;
                }
            }
        }
        // user type depends on whether a user name and a first image are set
        String userTye = "0";
        if (StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().userName)) {
            if (StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().firstImage)) {
                userTye = "3";
            } else {
                userTye = "1";
            }
        } else {
            if (StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().firstImage)) {
                userTye = "2";
            }
        }

        // Trace: in a debug build, version "3.4.1", area "in" and age 22 with ranges ["18-25"]
        // give "test_<type>_3.4_in_18-25_<gender>_0" for a user with both a name and an image.
        if (ChallengeRouter.isDebugMode()) {
            buffer.append("test");
            buffer.append("_");
        }

        buffer.append(PackageHelper.detectPackageType());
        buffer.append("_");
        buffer.append(leverVersion);
        buffer.append("_");
        buffer.append(pushConfigModel.areaId);
        buffer.append("_");
        buffer.append(ageRange);
        buffer.append("_");
        buffer.append(UserManager.getInstance().getCurrentUser().gender);
        buffer.append("_");
        buffer.append(userTye);
        return buffer.toString();
    }

    /**
     * Recomputes the topic from the cached config, so changes to the user's age, gender, name or
     * image are picked up. It swaps subscriptions only when the new topic differs from the stored
     * one.
     */
    public static void updateSubscription(Context context) {
        if (context == null) {
            return;
        }
        PushConfigModel pushConfig = ChallengePrefs.getPushConfig(context);
        if (pushConfig == null) {
            return;
        }
        String currentTopic = buildTopic(pushConfig);
        String oldTopic = ChallengePrefs.getPushTopic(context);
        if (currentTopic.equals(oldTopic)) {
            return;
        }
        // An empty topic, meaning there is no current user, leaves the old subscription and the
        // stored topic in place.
        if (!StringUtils.isEmpty(currentTopic)) {
            PushMessageHandler.unsubscribeTopic(oldTopic);
            PushMessageHandler.subscribeTopic(currentTopic, null);
            ChallengePrefs.savePushTopic(context, currentTopic);
        }
    }
}
