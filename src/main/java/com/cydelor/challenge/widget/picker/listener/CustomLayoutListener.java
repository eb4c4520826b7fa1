package com.cydelor.challenge.widget.picker.listener;

import android.view.View;

/**
 * Given the inflated custom layout of a DatePicker once, to bind its own views (e.g. buttons).
 */
public interface CustomLayoutListener {

    void onCustomLayout(View v);
}
