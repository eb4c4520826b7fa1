package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.cydelor.challenge.R;

import java.lang.reflect.Field;

/**
 * SwitchCompat whose width can be forced from the switch_width attribute.
 */
public class SwitchCustomWidth extends SwitchCompat {

    private int switchWidth;

    public SwitchCustomWidth(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public SwitchCustomWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SwitchCustomWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Reads and store the attributeSet's attributes.
     *
     * @param context the Context
     * @param attrs   The attributes set in the layout .xml
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attrs, switchWidth stays 0 and the default width is kept.
        if (attrs == null) {
            return;
        }

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SwitchCustomWidth);
        switchWidth = array.getDimensionPixelSize(R.styleable.SwitchCustomWidth_switch_width, 0);
        array.recycle();
    }

    /**
     * Applies the configured switch width in pixels after measuring.
     * Uses reflection on a private field of SwitchCompat.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 0 means not configured, so reflection is skipped entirely.
        if (switchWidth != 0) {
            try {
                // Writes the width into SwitchCompat's private int field "mSwitchWidth" after the
                // normal measure, and widens the measured size to it as SwitchCompat does. If the
                // field is missing or inaccessible, the stack trace is printed and the measured
                // width stays.
                Field field = SwitchCompat.class.getDeclaredField("mSwitchWidth");
                field.setAccessible(true);
                field.setInt(this, switchWidth);
                if (getMeasuredWidth() < switchWidth) {
                    setMeasuredDimension(switchWidth, getMeasuredHeight());
                }
            } catch (NoSuchFieldException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
    }
}
