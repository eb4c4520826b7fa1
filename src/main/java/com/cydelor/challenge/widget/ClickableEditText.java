/*
 * Keeps a touch in this text field away from the parent until the finger has moved past the touch
 * slop, then lets the parent intercept only if the drag is mainly vertical. It also adds a click
 * on release for taps that ClickUtils reports as taking focus.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cydelor.common.utils.ClickUtils;

/**
 * ClickableEditText: performs a click on touch up and keeps the parent from intercepting horizontal drags.
 */

public class ClickableEditText extends GradientColorEditText {

    /**
     * Position of the last ACTION_DOWN; it is the fixed origin for every move delta in the same
     * gesture.
     */
    private int downX;
    private int downY;
    private int touchSlop;

    public ClickableEditText(Context context) {
        super(context);
    }

    public ClickableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void readAttributes(Context context, AttributeSet attrs) {
        super.readAttributes(context, attrs);
        // Touch slop in pixels, scaled for the display. Movement that stays within it on both
        // axes does not change interception.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int eventX = (int)ev.getX();
        int eventY = (int)ev.getY();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.downX = eventX;
                this.downY = eventY;
                // 保证子View能够接收到Action_move事件
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = eventX - downX;
                int moveY = eventY - downY;
                int absMoveX = Math.abs(moveX);
                int absMoveY = Math.abs(moveY);
                // 判断是否是拖动事件
                if (absMoveX > touchSlop || absMoveY > touchSlop) {
                    if (absMoveX > absMoveY) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifts the block when the gesture ends, so the parent handles later gestures
                // normally.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Only interception requests change here; the event always continues through normal
        // dispatch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares the raw action without masking, so only the single-pointer up event matches.
        switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The text field's own touch handling clicks on all other taps, so each tap clicks once.
                if (ClickUtils.isFocusTakingTap(this)) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
