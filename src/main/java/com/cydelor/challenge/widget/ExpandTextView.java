/*
 * Shows a block of text that can collapse to a fixed number of lines with an ending ellipsis or
 * expand to full length, animating the height between the two. The view is a vertical LinearLayout
 * that creates and hosts a single TextView. updateTextView styles that TextView and gives it a
 * height of maxLines lines. After the next layout it reads the real line count and either clamps
 * and ellipsizes the text or lets it wrap its content. toggleExpand depends on that measured
 * lineCount, so it must run after the posted measurement.
 */
package com.cydelor.challenge.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.LogUtils;

public class ExpandTextView extends LinearLayout {

    private int textColor;

    private float textSize;

    /**
     * Number of lines shown when collapsed, 3 unless an attribute sets it.
     */
    private int maxLines;

    private String text;

    /**
     * Real line count of the full text, measured in updateTextView's posted task; it stays 0 until
     * then.
     */
    private int lineCount = 0;

    private TextView contentView;

    private boolean isExpanded = true;

    private int textStyle = 0;

    public ExpandTextView(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs, defStyleAttr);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandTextView, defStyleAttr, 0);
        textColor = a.getColor(R.styleable.ExpandTextView_textcolor, Color.BLACK);
        // Attribute size in whole pixels, defaulting to 12 dp.
        textSize = a.getDimensionPixelOffset(R.styleable.ExpandTextView_textsize, dpToPx(12));
        maxLines = a.getInt(R.styleable.ExpandTextView_lines, 3);
        text = a.getString(R.styleable.ExpandTextView_my_text);
        textStyle = a.getInt(R.styleable.ExpandTextView_text_style, 0);
        a.recycle();
        updateTextView();
    }

    /**
     * Stores the text and the wanted state, then restyles the TextView. For a collapsed start it
     * posts toggleExpand, which queues behind updateTextView's own task and so runs after
     * lineCount is measured.
     */
    public void setText(String text, boolean defaultExpand) {
        this.text = text;
        this.isExpanded = defaultExpand;
        invalidate();
        updateTextView();
        if (!defaultExpand) {
            post(new Runnable() {
                @Override
                public void run() {
                    toggleExpand();
                }
            });
        }
    }

    public void setText(String text) {
        setText(text, true);
    }

    private void updateTextView() {
        if (contentView == null) {
            contentView = new TextView(getContext());
        }

        // Clears any earlier clamp so the next line count reflects the whole text.
        contentView.setMaxLines(Integer.MAX_VALUE);
        contentView.setEllipsize(null);
        contentView.setText(text);
        contentView.setTypeface(Typeface.DEFAULT, textStyle);
        contentView.setTextColor(textColor);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Reserves exactly maxLines lines: 3 lines of 40 px give 120 px.
        int height = maxLines * contentView.getLineHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        // Only the first call adds the TextView; later calls just update its layout params.
        if (getChildCount() < 1) {
            addView(contentView, params);
        } else {
            contentView.setLayoutParams(params);
        }
        // Posted so the line count is read once the TextView has been laid out with its new text.
        post(new Runnable() {
            @Override
            public void run() {
                lineCount = contentView.getLineCount();
                LogUtils.log("contentLine", lineCount);
                // Clamps and ellipsizes only when the text is longer than maxLines and the
                // collapsed state is wanted. Otherwise the height follows the content.
                if (lineCount > maxLines && !isExpanded) {
                    LogUtils.log("contentLine", "contentLine2");
                    contentView.setMaxLines(maxLines);
                    contentView.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    LogUtils.log("contentLine", "contentLine1");
                    LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                    rp.height = ViewGroup.LayoutParams.WRAP_CONTENT;//view高度自适应
                    contentView.setLayoutParams(rp);
                }
            }
        });
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, giving 32 px.
        double __px = getResources().getDisplayMetrics().density * dp;
        return (int) (__px + 0.5);
    }
    /**
     * Flips the state and animates the layout height over 500 ms, from the current height to
     * lineCount lines or maxLines lines.
     */
    public void toggleExpand() {
        isExpanded = !isExpanded;//展开或折叠
        int textHeight;
        if (isExpanded) {
            textHeight = lineCount * contentView.getLineHeight();
            contentView.setMaxLines(lineCount);
        } else {
            textHeight = maxLines * contentView.getLineHeight();//获取折叠行数的高度
        }
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(contentView.getHeight(), textHeight);//属性动画的单位是px，不用dp转换
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Adds 4 dp of slack to every frame: 3 lines of 40 px at density 2 end at 128 px.
                params.height = (int) animation.getAnimatedValue() + dpToPx(4);
                contentView.setLayoutParams(params);
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.play(valueAnimator);
        set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }
}
