/*
 * Fluent builder for a date picker. The constructor creates a PickerOptions holding the context
 * and the listener for picked dates. Each setter writes one or a few distinct fields of that
 * object and returns the builder for chaining, and build hands the whole object to a new
 * DatePicker. Setters do no checks, so their order does not matter and a repeated call to the same
 * setter overrides the earlier value.
 */
package com.cydelor.challenge.widget.picker.builder;

import android.content.Context;
import android.view.ViewGroup;

import com.cydelor.challenge.widget.picker.config.PickerOptions;
import com.cydelor.challenge.widget.picker.listener.CustomLayoutListener;
import com.cydelor.challenge.widget.picker.listener.DateSelectListener;
import com.cydelor.challenge.widget.picker.listener.OnTimeChangeListener;
import com.cydelor.challenge.widget.picker.view.DatePicker;
import com.cydelor.challenge.widget.wheelview.view.WheelView;

import java.util.Calendar;

public class PickerBuilder {

    private PickerOptions options;

    public PickerBuilder(Context context, DateSelectListener dateSelectListener){
        options = new PickerOptions(2);
        options.context = context;
        options.dateSelectListener = dateSelectListener;
    }

    public PickerBuilder setType(boolean[] type){
        // The array is stored as given, with no length check here.
        options.checkedTypes = type;
        return this;
    }

    public PickerBuilder setDecorView(ViewGroup viewGroup){
        this.options.decorView = viewGroup;
        return this;
    }

    public PickerBuilder setLayoutRes(int res) {
        this.options.layoutRes = res;
        return this;
    }

    public PickerBuilder setTextColorOut(int textColorOut) {
        options.textColorOut = textColorOut;
        return this;
    }

    /**
     * 设置选中时间
     *
     * @param date
     * @return
     */
    public PickerBuilder setDate(Calendar date) {
        // The Calendar is stored as given; nothing here checks that it lies between the range
        // dates.
        options.date = date;
        return this;
    }

    public PickerBuilder setCustomLayout(int resourceId, CustomLayoutListener customLayoutListener){
        // Stores the layout resource and its callback together; setLayoutRes writes a different
        // field, layoutRes.
        options.customLayoutRes = resourceId;
        options.customLayoutListener = customLayoutListener;
        return this;
    }

    /**
     * 设置可选年份
     *
     * @param startYear
     * @param endYear
     * @return
     */
    public PickerBuilder setRangeDate(Calendar startYear, Calendar endYear) {
        // Whole Calendar values are stored; neither null values nor a start after the end is
        // checked here.
        options.startDate = startYear;
        options.endDate = endYear;
        return this;
    }

    /**
     * 确定按钮文字颜色
     *
     * @param textColorCenter
     * @return
     */
    public PickerBuilder setSubmitColor(int textColorCenter) {
        // Despite the parameter name, this writes the submit button color field, not
        // textColorCenter.
        options.submitColor = textColorCenter;
        return this;
    }

    public PickerBuilder setDividerType(WheelView.DividerType dividerType) {
        options.dividerType = dividerType;
        return this;
    }

    /**
     * 取消按钮文字颜色
     *
     * @param textColorOut
     * @return
     */
    public PickerBuilder setCancelColor(int textColorOut) {
        // Despite the parameter name, this writes the cancel button color field, not textColorOut.
        options.cancelColor = textColorOut;
        return this;
    }

    /**
     * 滚轮文字大小
     *
     * @param textSize
     * @return
     */
    public PickerBuilder setContentTextSize(int textSize) {
        // The size is stored in the subCalSize field.
        options.subCalSize = textSize;
        return this;
    }

    /**
     * 是否循环滚动
     *
     * @param cyclic
     * @return
     */
    public PickerBuilder setCyclic(boolean cyclic) {
        options.cyclic = cyclic;
        return this;
    }

    public PickerBuilder setCenterLabel(boolean centerLabel){
        this.options.centerLabel = centerLabel;
        return this;
    }

    public PickerBuilder setDialog(boolean isDialog){
        this.options.dialogMode = isDialog;
        return this;
    }

    public PickerBuilder setLabel(String label1, String label2, String label3,
                                   String label4, String label5, String label6){
        // Labels map by position: year, month, day, hours, minutes, seconds.
        options.yearLabel = label1;
        options.monthLabel = label2;
        options.dayLabel = label3;
        options.hoursLabel = label4;
        options.minutesLabel = label5;
        options.secondsLabel = label6;
        return this;
    }

    public PickerBuilder setTextColorCenter(int textColorCenter) {
        options.textColorCenter = textColorCenter;
        return this;
    }

    public PickerBuilder setDividerColor(int dividerColor) {
        options.dividerColor = dividerColor;
        return this;
    }

    public PickerBuilder setBgColor(int bgColor) {
        options.bgColor = bgColor;
        return this;
    }

    public PickerBuilder setOutsideColor(int outsideColor) {
        options.outsideColor = outsideColor;
        return this;
    }

    public PickerBuilder setOutsideCancelable(boolean cancelable) {
        options.cancelable = cancelable;
        return this;
    }

    public PickerBuilder setOnTimeChangeListener(OnTimeChangeListener changeListener){
        options.timeChangeListener = changeListener;
        return this;
    }

    public DatePicker build() {
        // Each call constructs a new DatePicker from the current options; the builder itself is
        // not reset.
        return new DatePicker(options);
    }
}
