package com.cydelor.challenge.widget.picker.listener;

import android.view.View;

import java.util.Date;

/**
 * Told the picked date when the DatePicker is confirmed; v is the picker's content view.
 */
public interface DateSelectListener {

    void onDateSelect(Date date, View v);
}
