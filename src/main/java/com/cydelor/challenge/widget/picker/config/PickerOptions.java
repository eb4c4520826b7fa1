package com.cydelor.challenge.widget.picker.config;

import android.content.Context;
import android.view.ViewGroup;

import com.cydelor.challenge.R;
import com.cydelor.challenge.widget.picker.listener.CustomLayoutListener;
import com.cydelor.challenge.widget.picker.listener.DateSelectListener;
import com.cydelor.challenge.widget.picker.listener.OnTimeChangeListener;
import com.cydelor.challenge.widget.wheelview.view.WheelView;

import java.util.Calendar;

/**
 * Everything a DatePicker is built from; PickerBuilder fills it.
 */
public class PickerOptions {

    /**
     * 2: a date picker
     */
    public final int pickerType;

    public Context context;
    public DateSelectListener dateSelectListener;
    public OnTimeChangeListener timeChangeListener;

    /**
     * year, month, day, hours, minutes, seconds: which wheels show (the picker has year, month
     * and day wheels)
     */
    public boolean[] checkedTypes = new boolean[]{true, true, true, false, false, false};

    /**
     * where a picker that is no dialog is shown; null: the activity's content view
     */
    public ViewGroup decorView;
    public boolean dialogMode;
    public boolean cancelable = true;

    /**
     * the picker's layout: it holds the wheels wv_picker_year, wv_picker_month and wv_picker_day.
     * customLayoutRes, when set, takes its place and is handed to customLayoutListener.
     */
    public int layoutRes = R.layout.widget_date_picker;
    public int customLayoutRes;
    public CustomLayoutListener customLayoutListener;

    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;

    public String yearLabel;
    public String monthLabel;
    public String dayLabel;
    public String hoursLabel;
    public String minutesLabel;
    public String secondsLabel;
    public boolean centerLabel = true;
    public boolean cyclic;

    /**
     * text size of the wheels, in sp
     */
    public int subCalSize = 18;
    public int textColorCenter = 0xFF2A2A2A;
    public int textColorOut = 0xFFA8A8A8;
    public int dividerColor = 0xFFD5D5D5;
    public WheelView.DividerType dividerType = WheelView.DividerType.FILL;
    public int bgColor = 0xFFFFFFFF;
    public int outsideColor = 0x60000000;
    public int submitColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;

    public PickerOptions(int pickerType) {
        this.pickerType = pickerType;
    }
}
