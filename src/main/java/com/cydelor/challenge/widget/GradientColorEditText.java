/*
 * An EditText that can paint its text with a diagonal linear gradient, from the top-left to the
 * bottom-right corner, between two colors. The colors come from XML attributes, falling back to
 * the VIP color resources. The gradient is built on the first layout from the measured size.
 * setUseGradient switches the paint's shader between that gradient and none.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;

public class GradientColorEditText extends AppCompatEditText {

    private int startColor;
    private int endColor;
    private LinearGradient gradient;
    private boolean useGradient;

    public GradientColorEditText(Context context) {
        this(context, null);
    }

    public GradientColorEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientColorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * attrs is null when the one-argument constructor is used, in which case both default colors
     * apply.
     */
    protected void readAttributes(Context mContext, AttributeSet attrs) {
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.GradientColorEditText);
        startColor = ta.getColor(R.styleable.GradientColorTextView_startColor, ContextCompat.getColor(mContext, R.color.sc_vip_start_color));
        endColor = ta.getColor(R.styleable.GradientColorTextView_endColor, ContextCompat.getColor(mContext, R.color.sc_vip_end_color));
        ta.recycle();
    }

    public void setUseGradient(boolean useGradient) {
        this.useGradient = useGradient;
        // Before the first layout the gradient is still null, so enabling it clears the shader;
        // onLayout applies it once it is built.
        getPaint().setShader(this.useGradient ? gradient : null);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The gradient is created only once, so later size changes reuse the span measured at the
        // first layout.
        if (gradient == null) {
            gradient = new LinearGradient(0, 0,
                    getMeasuredWidth(), getMeasuredHeight(),
                    new int[]{startColor, endColor}, null,
                    Shader.TileMode.CLAMP);
            if (useGradient) {
                getPaint().setShader(gradient);
            }
        }
    }

}
