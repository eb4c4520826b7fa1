/*
 * A TextView that can paint its text with a diagonal linear gradient between two colors taken from
 * XML attributes or the VIP color resources; GiftProfileCard uses it for VIP names. The gradient
 * is built in onLayout once a non-zero size is measured. setUseGradient puts it on the paint, or
 * removes it.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;

public class GradientColorTextView extends AppCompatTextView {

    private int startColor;
    private int endColor;
    private LinearGradient gradient;
    private boolean useGradient;

    public GradientColorTextView(Context context) {
        this(context, null);
    }

    public GradientColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context mContext, AttributeSet attrs) {
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.GradientColorTextView);
        startColor = ta.getColor(R.styleable.GradientColorTextView_startColor,
                ContextCompat.getColor(mContext, R.color.sc_vip_start_color));
        endColor = ta.getColor(R.styleable.GradientColorTextView_endColor,
                ContextCompat.getColor(mContext, R.color.sc_vip_end_color));
        ta.recycle();
    }

    public void setUseGradient(boolean useGradient) {
        // Calls that repeat the current state return early, without resetting the shader or
        // redrawing.
        if (this.useGradient == useGradient) {
            return;
        }
        this.useGradient = useGradient;
        getPaint().setShader(this.useGradient ? gradient : null);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Waits for a non-zero measured size, so a zero-size first pass does not fix a degenerate
        // gradient. For example, 300 × 60 gives a gradient from (0,0) to (300,60).
        if (gradient == null && getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
                gradient = new LinearGradient(0, 0,
                        getMeasuredWidth(), getMeasuredHeight(),
                        new int[]{startColor, endColor}, null,
                        Shader.TileMode.CLAMP);
                // Covers setUseGradient(true) called before the gradient existed, when the shader
                // was set to null.
                if (useGradient) {
                    getPaint().setShader(gradient);
                }
        }
    }

}
