/*
 * Base activity that reports its own create, resume and pause steps to EventCollector, each after
 * the superclass call, so every subclass feeds analytics without extra code.
 */
package com.cydelor.common.eventcollector;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class CommonActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventCollector.onActivityCreated(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventCollector.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventCollector.onActivityPaused(this);
    }
}
