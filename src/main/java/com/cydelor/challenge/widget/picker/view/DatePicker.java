/*
 * Builds a year, month and day picker from PickerOptions and keeps its wheels on a real date
 * inside the start..end range. The constructor inflates the layout and wraps it in a dialog or a
 * full-screen backdrop. It then sets up the wheels and places them on the initial date. Each time
 * a wheel comes to rest, onWheelChanged reads all three wheels, clamps the result, writes it back
 * with setWheels and reports it; confirm reads the same wheels through getDate. show and dismiss
 * either drive the dialog or add and remove the backdrop on the decor view.
 */
package com.cydelor.challenge.widget.picker.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.widget.picker.adapter.NumberWheelAdapter;
import com.cydelor.challenge.widget.picker.adapter.TextWheelAdapter;
import com.cydelor.challenge.widget.picker.config.PickerOptions;
import com.cydelor.challenge.widget.wheelview.view.WheelView;

import java.util.Calendar;
import java.util.Date;

/**
 * Year, month and day wheels bounded by the options' start and end dates. Shown in a bottom
 * dialog (dialog mode) or at the bottom of the decor view over a backdrop of the outside color.
 * Every change of a wheel is reported to the OnTimeChangeListener, confirm() hands the date to
 * the DateSelectListener.
 */
public class DatePicker {

    private final PickerOptions options;
    private final Context context;
    /**
     * Full-size container: in dialog mode it is the dialog's content, otherwise it is the backdrop
     * added to the decor view.
     */
    private FrameLayout rootView;
    private View contentView;
    /**
     * Null unless options.dialogMode; show, dismiss and setCancelable branch on it.
     */
    private Dialog dialog;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Read only by the backdrop's click listener; in dialog mode setCancelable passes the value to
     * the dialog instead.
     */
    private boolean cancelable;
    /**
     * Read on each back key press, so a change takes effect while the picker is shown.
     */
    private boolean keyBackCancelable = true;

    /**
     * initViews must run first because initWheels looks up the wheels inside contentView.
     */
    public DatePicker(PickerOptions options) {
        this.options = options;
        this.context = options.context;
        initViews();
        initWheels();
    }

    private void initViews() {
        rootView = new FrameLayout(context);
        // A non-zero customLayoutRes wins; such a layout must still contain the three wheel ids,
        // because initWheels calls methods on each wheel it finds.
        int layout = options.customLayoutRes != 0 ? options.customLayoutRes : options.layoutRes;
        contentView = LayoutInflater.from(context).inflate(layout, rootView, false);
        ((FrameLayout.LayoutParams) contentView.getLayoutParams()).gravity = Gravity.BOTTOM;
        contentView.setBackgroundColor(options.bgColor);
        // taps on the picker itself never reach the backdrop
        contentView.setClickable(true);
        rootView.addView(contentView);

        if (options.dialogMode) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                    // Returning true consumes the back key so the dialog does not cancel; false
                    // leaves the key to the dialog's default handling.
                    return keyCode == KeyEvent.KEYCODE_BACK && !keyBackCancelable;
                }
            });
        } else {
            rootView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The backdrop fills the parent, so taps anywhere outside contentView land on it.
            rootView.setBackgroundColor(options.outsideColor);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelable) {
                        dismiss();
                    }
                }
            });
            // The backdrop must hold focus to receive key events; show requests it after adding
            // the view.
            rootView.setFocusableInTouchMode(true);
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Both the down and the up event are consumed while back-cancelable, but only
                    // the up event dismisses, so one press dismisses once.
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyBackCancelable) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        // Runs after the dialog is created so that setCanceledOnTouchOutside reaches it.
        setCancelable(options.cancelable);

        // the default layout has its own buttons; a custom layout binds its views itself
        TextView cancelButton = contentView.findViewById(R.id.btn_picker_cancel);
        TextView submitButton = contentView.findViewById(R.id.btn_picker_submit);
        if (cancelButton != null && submitButton != null) {
            cancelButton.setTextColor(options.cancelColor);
            submitButton.setTextColor(options.submitColor);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
        }
        // Called after the default buttons are bound, so the listener can rebind the views of its
        // own layout.
        if (options.customLayoutRes != 0 && options.customLayoutListener != null) {
            options.customLayoutListener.onCustomLayout(contentView);
        }
    }

    private void initWheels() {
        yearWheel = contentView.findViewById(R.id.wv_picker_year);
        monthWheel = contentView.findViewById(R.id.wv_picker_month);
        dayWheel = contentView.findViewById(R.id.wv_picker_day);
        WheelView[] wheels = {yearWheel, monthWheel, dayWheel};
        String[] labels = {options.yearLabel, options.monthLabel, options.dayLabel};
        for (int i = 0; i < wheels.length; i++) {
            WheelView wheel = wheels[i];
            // checkedTypes is indexed 0 = year, 1 = month, 2 = day, matching the wheels array; a
            // hidden wheel still holds a value that getDate reads.
            wheel.setVisibility(options.checkedTypes[i] ? View.VISIBLE : View.GONE);
            wheel.setTextSize(options.subCalSize);
            wheel.setTextColorCenter(options.textColorCenter);
            wheel.setTextColorOut(options.textColorOut);
            wheel.setDividerColor(options.dividerColor);
            wheel.setDividerType(options.dividerType);
            wheel.setCyclic(options.cyclic);
            wheel.setLabel(labels[i]);
            wheel.isCenterLabel(options.centerLabel);
            // All three wheels share one handler that re-reads every wheel.
            wheel.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    onWheelChanged();
                }
            });
        }

        // Missing bounds default to 1900-01-01 and 2100-12-31; only their year, month and day are
        // ever compared.
        startDate = options.startDate;
        if (startDate == null) {
            startDate = Calendar.getInstance();
            startDate.set(1900, Calendar.JANUARY, 1);
        }
        endDate = options.endDate;
        if (endDate == null) {
            endDate = Calendar.getInstance();
            endDate.set(2100, Calendar.DECEMBER, 31);
        }
        Calendar date = options.date != null ? options.date : Calendar.getInstance();

        // Year items run from the start year to the end year, so item index = year - start year;
        // e.g. with start 1900, index 123 is 2023.
        yearWheel.setAdapter(new NumberWheelAdapter(startDate.get(Calendar.YEAR), endDate.get(Calendar.YEAR)));
        // month names, position 0 is January
        monthWheel.setAdapter(new TextWheelAdapter(1, 12));
        // The day adapter is still unset here; setWheels creates it on this first call.
        setWheels(clamp(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * The wheels' date moved into the start..end range.
     */
    private Calendar clamp(int year, int month, int day) {
        // clear() drops the time of day, and setting the 1st before reading getActualMaximum keeps
        // a day like 31 from rolling into the next month. Example: 2023, month 1 (February), day
        // 31 gives Feb 1, maximum 28, so Feb 28.
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, 1);
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // On a bound, the stored startDate or endDate object itself is returned; setWheels only
        // reads it.
        if (dayKey(date) < dayKey(startDate)) {
            return startDate;
        }
        if (dayKey(date) > dayKey(endDate)) {
            return endDate;
        }
        return date;
    }

    /**
     * Packs a date into an int whose order matches the calendar: month is 0..11 and day at most
     * 31, so each field stays in its own digits; e.g. 2023-02-28 (month 1) gives 20230128.
     */
    private static int dayKey(Calendar c) {
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private void setWheels(Calendar date) {
        // Year wheel positions are offsets from the start year.
        yearWheel.setCurrentItem(date.get(Calendar.YEAR) - startDate.get(Calendar.YEAR));
        monthWheel.setCurrentItem(date.get(Calendar.MONTH));
        int maxDay = date.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The day adapter is rebuilt only when the month length changes, e.g. from 31 to 29 when
        // moving from January to February 2024.
        if (dayWheel.getAdapter() == null || dayWheel.getAdapter().getItemsCount() != maxDay) {
            dayWheel.setAdapter(new NumberWheelAdapter(1, maxDay));
        }
        // Day wheel position 0 is day 1.
        dayWheel.setCurrentItem(date.get(Calendar.DAY_OF_MONTH) - 1);
    }

    /**
     * A wheel came to rest: the day wheel follows the month's length, a date outside the range
     * goes back to its bound, and the listener hears the new date.
     */
    private void onWheelChanged() {
        // Clamping comes first, so a day past the month's end, such as 31 with April, becomes
        // April 30 before the listener hears it.
        setWheels(clamp(startDate.get(Calendar.YEAR) + yearWheel.getCurrentItem(),
                monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1));
        if (options.timeChangeListener != null) {
            options.timeChangeListener.onTimeChanged(getDate());
        }
    }

    private Date getDate() {
        Calendar date = Calendar.getInstance();
        date.clear();
        // clear() leaves the time fields at zero, so the Date is local midnight of the wheels'
        // date.
        date.set(startDate.get(Calendar.YEAR) + yearWheel.getCurrentItem(),
                monthWheel.getCurrentItem(), dayWheel.getCurrentItem() + 1);
        return date.getTime();
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
            return;
        }
        // Added only when not attached yet, so calling show twice does not add the view a second
        // time.
        if (rootView.getParent() == null) {
            ViewGroup decorView = options.decorView;
            if (decorView == null) {
                // Without options.decorView the context must be an Activity; the picker then goes
                // into its content view.
                decorView = ((Activity) context).findViewById(android.R.id.content);
            }
            decorView.addView(rootView);
        }
        // Focus lets the backdrop's key listener catch the back key.
        rootView.requestFocus();
    }

    public void dismiss() {
        // In overlay mode dismiss only detaches the view; the wheels keep their state and show can
        // add it again.
        if (dialog != null) {
            dialog.dismiss();
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    /**
     * Hands the wheels' date to the DateSelectListener; the picker stays shown.
     */
    public void confirm() {
        if (options.dateSelectListener != null) {
            // contentView is passed along so the listener can read the views of a custom layout.
            options.dateSelectListener.onDateSelect(getDate(), contentView);
        }
    }

    /**
     * Whether a tap outside the picker dismisses it.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        // Overlay mode reads the field on each tap.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancelable);
        }
    }

    /**
     * Whether the back key dismisses the picker.
     */
    public void setKeyBackCancelable(boolean keyBackCancelable) {
        this.keyBackCancelable = keyBackCancelable;
    }
}
