package com.cydelor.challenge.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A TextView that counts a number up (or down) from one value to another, showing the prefix
 * before it, e.g. "$0" ... "$1250".
 */
public class ScrollingTextView extends AppCompatTextView {

    private String prefix = "";
    private long duration = 1000;
    private ValueAnimator animator;

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPrefixString(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Counts from one number to the other over the duration. The numbers may have decimals; the
     * count shows as many as the end value.
     */
    public void setNumberString(String from, String to) {
        if (animator != null) {
            animator.cancel();
        }
        final BigDecimal start = new BigDecimal(from.trim());
        final BigDecimal end = new BigDecimal(to.trim());
        final int scale = Math.max(0, end.scale());
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                BigDecimal fraction = BigDecimal.valueOf(animation.getAnimatedFraction());
                BigDecimal value = start.add(end.subtract(start).multiply(fraction));
                setText(prefix + value.setScale(scale, RoundingMode.DOWN).toPlainString());
            }
        });
        setText(prefix + start.setScale(scale, RoundingMode.DOWN).toPlainString());
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
