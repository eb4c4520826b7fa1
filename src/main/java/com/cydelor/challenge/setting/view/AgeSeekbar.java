/*
 * Draws a horizontal age-range picker: a thin gray track, a highlighted span between two round
 * thumbs, and handles for dragging either thumb. Thumb positions are kept as pixel x coordinates.
 * onTouchEvent moves and clamps them, then reports the matching ages through the listener via
 * getLeftProgress and getRightProgress. setDefault maps ages back to pixels. All of this mapping
 * depends on viewWidth, which is only known after onMeasure, so setDefault posts its work to run
 * after layout.
 */
package com.cydelor.challenge.setting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.DisplayUtils;

public class AgeSeekbar extends View {

    /**
     * 底部线条颜色
     */
    private int trackColor = Color.parseColor("#D8D8D8");

    /**
     * 进度条
     */
    private int progressColor = Color.parseColor("#ff7298");

    /**
     * Used to fill a thumb while it is being dragged; onDraw reloads it from a color resource each
     * time it draws.
     */
    private int thumbPressedColor = Color.parseColor("#ff72af");

    /**
     * Given in dp and converted to pixels wherever it is used. This means the track inset, the hit
     * area and the thumb size all scale with screen density.
     */
    private int thumbRadius = 12; // dp

    /**
     * Pixel center of the left thumb. It stays 0, like rightThumbX, until setDefault or a drag
     * sets it.
     */
    private float leftThumbX = 0; // 左边的x坐标
    private float rightThumbX = 0;

    private boolean leftPressed = false;
    private boolean rightPressed = false;

    /**
     * The ages that the ends of the track stand for; setMinAndMax replaces them without moving the
     * thumbs.
     */
    private int minAge = 13;
    private int maxAge = 55;

    private int viewWidth;
    private int viewHeight;

    private OnProgressChangeListener progressListener;

    /**
     * Set to -1 when no thumb is held, so ACTION_MOVE only does work after ACTION_DOWN has landed
     * on a thumb.
     */
    private float lastTouchX = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AgeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinAndMax(int min, int max) {
        this.minAge = min;
        this.maxAge = max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The raw size from the spec is kept as the drawing and mapping width, whatever size
        // super.onMeasure settled on.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Both hit tests run, so when the thumbs overlap a single press grabs both.
            // ACTION_MOVE then decides which one moves.
            case MotionEvent.ACTION_DOWN:
                if (isLeftThumbHit(event.getX())) {
                    leftPressed = true;
                    lastTouchX = event.getX();
                }
                if (isRightThumbHit(event.getX())) {
                    rightPressed = true;
                    lastTouchX = event.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastTouchX != -1) {
                    // 通知父view不要拦截事件
                    getParent().requestDisallowInterceptTouchEvent(true);

                    // 左右都按下了，只和其中一个发生连动
                    if (leftPressed && rightPressed) {
                        // An 8 px dead zone. For example, a move of +10 px drops the left thumb
                        // and drags the right one. A move of +5 px returns early without updating
                        // lastTouchX, so small moves add up until they pass 8 px either way.
                        if (event.getX() - lastTouchX > 8) {
                            // 如果方向向右，只移动右边
                            leftPressed = false;
                        } else if (event.getX() - lastTouchX < -8) {
                            // 如果方向向左，只移动左边
                            rightPressed = false;
                        } else {
                            return true;
                        }
                    }

                    if (leftPressed) {
                        // Moves the thumb by the change since the last event, not to the finger's
                        // position, so grabbing off-center does not make it jump.
                        leftThumbX = leftThumbX + event.getX() - lastTouchX;
                        if (leftThumbX > rightThumbX) {
                            leftThumbX = rightThumbX;
                        }
                    } else if (rightPressed) {
                        rightThumbX = rightThumbX + event.getX() - lastTouchX;
                        if (leftThumbX > rightThumbX) {
                            rightThumbX = leftThumbX;
                        }
                    }

                    // After the ordering clamp, both thumbs are kept at least one thumb radius
                    // inside the view edges so they are never drawn cut off.
                    if (leftThumbX < DisplayUtils.dpToPx(getContext(), (float) thumbRadius)) {
                        leftThumbX = DisplayUtils.dpToPx(getContext(), (float) thumbRadius);
                    }
                    if (rightThumbX > viewWidth - DisplayUtils.dpToPx(getContext(), (float) thumbRadius)) {
                        rightThumbX = viewWidth - DisplayUtils.dpToPx(getContext(), (float) thumbRadius);
                    }

                    // Stored only after a move has been applied, so the next delta is measured
                    // from here.
                    lastTouchX = event.getX();
                    notifyProgressChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                leftPressed = false;
                rightPressed = false;
                lastTouchX = -1;
                break;
            default:
                break;
        }

        // Runs for every handled action except the early return in the dead zone, so press-color
        // changes show on down and up.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The field defaults are overwritten from the theme resource on every draw, so both colors
        // always match that resource.
        progressColor = DisplayUtils.getColor(getContext(), R.color.sc_color_bg_gradient_middle);
        thumbPressedColor = DisplayUtils.getColor(getContext(), R.color.sc_color_bg_gradient_middle);

        drawTrack(canvas);
        drawThumbs(canvas);
    }

    private void drawTrack(Canvas canvas) {
        paint.reset();
        paint.setColor(trackColor);
        final float lineHeight = DisplayUtils.dpToPx(getContext(), 1.0F);
        // thumbRadius times the pixel size of 1 dp gives the thumb radius in pixels. The gray
        // track is inset by that much on each side so its ends line up with the thumb centers at
        // the clamped extremes.
        RectF track = new RectF(thumbRadius * lineHeight,
                viewHeight / 2 - lineHeight,
                viewWidth - thumbRadius * lineHeight,
                viewHeight / 2 + lineHeight);
        canvas.drawRoundRect(track, lineHeight, lineHeight, paint);

        paint.setColor(progressColor);
        // The highlight runs between the two thumb centers and is drawn after the track so it
        // covers it.
        RectF activeTrack = new RectF(leftThumbX,
                viewHeight / 2 - lineHeight,
                rightThumbX,
                viewHeight / 2 + lineHeight);
        canvas.drawRoundRect(activeTrack, lineHeight, lineHeight, paint);
    }

    private void drawThumbs(Canvas canvas) {
        paint.reset();
        final float radious = DisplayUtils.dpToPx(getContext(), (float) thumbRadius);
        if (leftPressed) {
            paint.setColor(thumbPressedColor);
        } else {
            paint.setColor(progressColor);
        }
        paint.setAntiAlias(true);
        // A rounded rect whose corner radius equals half its side draws a filled circle centered
        // on the thumb x.
        RectF leftThumb = new RectF(leftThumbX - radious,
                viewHeight / 2 - radious,
                leftThumbX + radious,
                viewHeight / 2 + radious);
        canvas.drawRoundRect(leftThumb, radious, radious, paint);

        if (rightPressed) {
            paint.setColor(thumbPressedColor);
        } else {
            paint.setColor(progressColor);
        }
        RectF rightThumb = new RectF(rightThumbX - radious,
                viewHeight / 2 - radious,
                rightThumbX + radious,
                viewHeight / 2 + radious);
        canvas.drawRoundRect(rightThumb, radious, radious, paint);
    }

    private boolean isLeftThumbHit(float x) {
        final float thumbDistance = DisplayUtils.dpToPx(getContext(), (float) thumbRadius);
        // A hit is any x strictly within one thumb radius of the center. Only x is tested, so a
        // touch anywhere vertically counts.
        return leftThumbX + thumbDistance > x && leftThumbX - thumbDistance < x;
    }

    private boolean isRightThumbHit(float x) {
        final float thumbDistance = DisplayUtils.dpToPx(getContext(), (float) thumbRadius);
        return rightThumbX + thumbDistance > x && rightThumbX - thumbDistance < x;
    }

    private void notifyProgressChanged() {
        if (progressListener != null) {
            progressListener.onProgressChanged(getLeftProgress(), getRightProgress());
        }
    }

    public int getLeftProgress() {
        final float lineHeight = DisplayUtils.dpToPx(getContext(), 1.0F);
        // Maps the thumb center linearly from the inset track to ages. Example: density 2 gives a
        // 24 px inset; with viewWidth 1048 the usable width is 1000. A leftThumbX of 524 gives 42
        // * 500 / 1000 = 21, plus 13 = 34. The cast truncates toward zero.
        return (int) ((maxAge - minAge) * (leftThumbX - thumbRadius * lineHeight) /
                (viewWidth - thumbRadius * 2 * lineHeight)) + minAge;
    }

    public int getRightProgress() {
        final float lineHeight = DisplayUtils.dpToPx(getContext(), 1.0F);
        // Same mapping as getLeftProgress, applied to the right thumb.
        return (int) ((maxAge - minAge) * (rightThumbX - thumbRadius * lineHeight) /
                (viewWidth - thumbRadius * 2 * lineHeight)) + minAge;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.progressListener = listener;
    }

    public void setDefault(final int leftProgress, final int rightProgress) {
        // Posted to the view's message queue so it runs after the view has been measured;
        // otherwise viewWidth could still be 0.
        post(new Runnable() {
            @Override
            public void run() {
                final float lineHeight = DisplayUtils.dpToPx(getContext(), 1.0F);
                // Inverse of getLeftProgress. With the numbers above, age 34 gives 24 + 21 * 1000
                // / 42 = 524 px. No listener is notified here.
                leftThumbX = thumbRadius * lineHeight +
                        (leftProgress - minAge) * (viewWidth - thumbRadius * 2 * lineHeight) / (maxAge - minAge);
                rightThumbX = thumbRadius * lineHeight +
                        (rightProgress - minAge) * (viewWidth - thumbRadius * 2 * lineHeight) / (maxAge - minAge);

                invalidate();
            }
        });
    }

    public int getMin() {
        return minAge;
    }

    public int getMax() {
        return maxAge;
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(int leftProgress, int rightProgress);
    }
}
