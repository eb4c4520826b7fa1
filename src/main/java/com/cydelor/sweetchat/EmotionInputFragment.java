package com.cydelor.sweetchat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cydelor.common.eventcollector.EventCollector;

/**
 * Registered by APP for every activity of the app: hands the create, resume and pause of each to
 * EventCollector, which forwards them to the statistics backends.
 */
public class EmotionInputFragment implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        EventCollector.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        EventCollector.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        EventCollector.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
