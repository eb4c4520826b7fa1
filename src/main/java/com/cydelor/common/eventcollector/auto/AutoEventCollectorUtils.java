/*
 * Static gate and sink for automatic clicks: the flag decides whether touches are tracked, and
 * each click string is logged for debug and then passed to EventCollector.logEvent.
 */
package com.cydelor.common.eventcollector.auto;

import android.content.Context;

import com.cydelor.common.eventcollector.EventCollector;
import com.cydelor.common.utils.LogUtils;

public class AutoEventCollectorUtils {

  private static boolean enabled;

  public static boolean isEnabled() {
    return enabled;
  }

  public static void reportClick(Context context, String click) {
    LogUtils.debug("AutoEventCollectorUtils", "click_" + click);
    EventCollector.logEvent(context, click);
  }
}
