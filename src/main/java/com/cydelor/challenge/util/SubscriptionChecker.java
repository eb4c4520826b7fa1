/*
 * Two static helpers around subscriptions. checkSubscription rate-limits a status query for the
 * current user. handleSubscription chooses between a network discount query and cached sales data.
 * Both return early on a null context and use NetworkUtils to check connectivity.
 */
package com.cydelor.challenge.util;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.challenge.data.ChallengePrefs;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.server.model.VIPSalesBean;
import com.cydelor.challenge.subscription.SubscriptionRepository;
import com.cydelor.challenge.user.UserBaseInfo;
import com.cydelor.common.utils.NetworkUtils;

/**
 * 订阅状态检测工具类
 */
public class SubscriptionChecker {

    /**
     * Milliseconds of the last call that got past the null-context and network checks.
     */
    private static long lastCheckTime = 0;

    /**
     * 检测订阅状态
     * 有网络且距上次检测超过间隔时重新查询
     */
    public static void checkSubscription(Context context) {
        if (context == null) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(context)) {
            return;
        }

        long nowTime = System.currentTimeMillis();
        // The difference is in milliseconds. lastCheckTime is stamped after this block whether or
        // not a query ran, so a call with no logged-in uid still restarts the interval.
        if(nowTime - lastCheckTime > 30L){
            UserBaseInfo userInfo = UserManager.getInstance().getCurrentUser();
            if (userInfo != null && !TextUtils.isEmpty(userInfo.uid)) {
                SubscriptionRepository repository = new SubscriptionRepository(context);
                // Passes no callback, so nothing is reported back to the caller.
                repository.queryStatus(userInfo.uid, null);
            }
        }

        lastCheckTime = nowTime;
    }

    /**
     * 处理订阅优惠信息逻辑
     * 检查本地缓存，如果需要则请求网络，否则使用缓存数据
     */
    public static void handleSubscription(Context context, String currSubType, SubscriptionRepository.DiscountCallback callback) {
        if (context == null) {
            return;
        }

        boolean needRequestVipSales = ChallengePrefs.shouldRequestVipSales(context);
        VIPSalesBean vipSalesInfo = needRequestVipSales ? null : ChallengePrefs.getVipSalesInfo(context);

        boolean shouldRequest = needRequestVipSales || vipSalesInfo == null;

        // If a refresh is needed but the device is offline, control falls to the cache branch,
        // which reads the cache even though it was skipped above.
        if (shouldRequest && NetworkUtils.isNetworkConnected(context)) {
            SubscriptionRepository repository = new SubscriptionRepository(context);
            repository.queryDiscount(currSubType, callback);
        } else {
            // 使用缓存数据
            VIPSalesBean info = ChallengePrefs.getVipSalesInfo(context);
            if (info != null && info.isInSales()) {
                UserManager.getInstance().hasChanged = true;
                KeyedCountdownTimer.getInstance().setDuration("vip_sales", info.getRemainTime());
            } else {
                UserManager.getInstance().hasChanged = false;
            }
        }
    }
}
