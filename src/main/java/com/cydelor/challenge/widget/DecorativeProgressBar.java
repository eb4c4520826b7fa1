/*
 * Progress bar that paints two rows of chevrons across its width: one colour from the start edge
 * up to the progress point, the other from the far edge back to it. A looping animator shifts
 * every chevron by up to one arrow pitch and redraws each frame, so the rows appear to scroll.
 * setProgress with -1 loops through random progress values. Any other value is reached by a 500 ms
 * integer transition, and a new target cancels both the previous transition and the random loop.
 * Animators are cancelled on detach and restarted on attach.
 */
package com.cydelor.challenge.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.cydelor.challenge.R;
import com.cydelor.challenge.util.AppUtils;

import java.util.Random;

public class DecorativeProgressBar extends ProgressBar {

    /**
     * Fallback colours for the two arrow rows, used by the one-argument constructor and when the
     * matching attribute is absent.
     */
    private static final int defaultLeftColor = Color.parseColor("#80F63A47");
    private static final int defaultRightColor = Color.parseColor("#9AFCC544");


    private Paint leftPaint;
    private Paint rightPaint;

    private int leftColor;
    private int rightColor;

    private int arrowWidth;
    private int arrowPadding;
    private int strokeWidth;
    /**
     * Period of one scrolling cycle. It is read from android:duration in the attribute constructor
     * and replaced by setDuration.
     */
    private int animationDuration = 300;
    private RectF progressRect;
    private RectF clipRect;
    private Path arrowPath = new Path();
    /**
     * Applied only while an arrow that crosses the progress boundary is drawn into its own layer;
     * see drawArrows.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    /**
     * Loops the arrow scroll offset for as long as the view is attached.
     */
    private ValueAnimator progressAnimator;
    /**
     * Cycles through random progress values in indeterminate mode. It is created lazily and then
     * kept for reuse.
     */
    private ValueAnimator indeterminateAnimator;
    /**
     * The current transition towards a requested progress, cancelled before a new one starts.
     */
    private ValueAnimator valueAnimator;
    /**
     * Extra shift added to the first arrow of each row. It runs from 0 to one arrow pitch
     * (arrowWidth + arrowPadding), so when the loop restarts every arrow lands where its neighbour
     * was and the motion looks continuous.
     */
    private float animatedOffset;
    /**
     * Cached once in init. It chooses which paint fills which side and which edge the progress
     * point is measured from.
     */
    private boolean isRtl;

    /**
     * Leaves arrowWidth at 0, so onDraw returns before drawing any arrows.
     */
    public DecorativeProgressBar(Context context) {
        super(context);
        leftColor = defaultLeftColor;
        rightColor = defaultRightColor;
        init();
    }

    public DecorativeProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecorativeProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DecorativeProgressBar);
        leftColor = array.getColor(R.styleable.DecorativeProgressBar_arrow_left_color, defaultLeftColor);
        rightColor = array.getColor(R.styleable.DecorativeProgressBar_arrow_right_color, defaultRightColor);
        // Attribute defaults give no arrows, no padding, no vertical inset and a 300 ms scroll
        // period.
        arrowWidth = array.getDimensionPixelSize(R.styleable.DecorativeProgressBar_arrow_width, 0);
        arrowPadding = array.getDimensionPixelSize(R.styleable.DecorativeProgressBar_arrow_padding, 0);
        strokeWidth = array.getDimensionPixelSize(R.styleable.DecorativeProgressBar_progress_stroke_width, 0);
        animationDuration = array.getInteger(R.styleable.DecorativeProgressBar_android_duration, 300);
        array.recycle();
        // init must follow the attribute reads, because the scroll animator's range and duration
        // come from arrowWidth, arrowPadding and animationDuration.
        init();
    }

    private void init() {
        leftPaint = new Paint();
        leftPaint.setAntiAlias(true);
        leftPaint.setColor(leftColor);
        leftPaint.setStyle(Paint.Style.FILL);

        rightPaint = new Paint();
        rightPaint.setAntiAlias(true);
        rightPaint.setColor(rightColor);
        rightPaint.setStyle(Paint.Style.FILL);

        progressRect = new RectF();
        clipRect = new RectF();

        // Example: arrowWidth 30 and arrowPadding 10 make the offset sweep 0 to 40 px every
        // animationDuration ms, then restart from 0.
        progressAnimator = ValueAnimator.ofFloat(0, arrowWidth + arrowPadding).setDuration(animationDuration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedOffset = (float) animation.getAnimatedValue();
                // Redraws on every frame so onDraw picks up the new offset.
                postInvalidate();
            }
        });
        // Starts at construction. onDetachedFromWindow cancels it and onAttachedToWindow starts it
        // again.
        progressAnimator.start();
        isRtl = AppUtils.isRtl();
    }

    /**
     * Changes only the scroll period, not the 500 ms progress transition. The transition code
     * calls it with 500 when it ends, which overrides the attribute value.
     */
    public void setDuration(long duration) {
        if (progressAnimator != null)
            progressAnimator.setDuration(duration);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // -1 switches to indeterminate mode. Any other value is animated towards, and ProgressBar
        // clamps each frame's value to its range.
        if (progress == -1) {
            startIndeterminate();
        } else {
            animateToProgress(progress);
        }
    }

    /**
     * Stops anything else writing progress (the indeterminate loop or an earlier transition), so
     * only this animation drives it. If the bar already shows the target, only the scroll period
     * is reset. Otherwise progress steps in integers from the current value to the target over 500
     * ms.
     */
    private void animateToProgress(int progress) {
        if (indeterminateAnimator != null) {
            indeterminateAnimator.cancel();
            indeterminateAnimator = null;
        }
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator = null;
        }


        if (getProgress() == progress) {
            setDuration(500);
            return;
        }

        // This local shadows the scroll-animator field; the transition is tracked through
        // valueAnimator.
        ValueAnimator progressAnimator = ValueAnimator.ofInt(getProgress(), progress);
        valueAnimator = progressAnimator;
        progressAnimator.setDuration(500);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) (animation.getAnimatedValue());
                // Goes through setCurrentProgress rather than setProgress, because setProgress
                // would start a new transition on every frame.
                setCurrentProgress(value);
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Animator also calls onAnimationEnd after cancel, so a transition interrupted by
                // the next call still resets the scroll period.
                setDuration(500);
            }
        });
        progressAnimator.start();
    }


    private void startIndeterminate() {
        // Built only once, so its random sequence is fixed for the view's life. A later -1
        // restarts that same sequence from its start.
        if (indeterminateAnimator == null) {
            indeterminateAnimator = ValueAnimator.ofInt(getRandomValues());
            // Ten key values make nine segments, so each segment lasts 500 ms.
            indeterminateAnimator.setDuration(4500);
            indeterminateAnimator.setInterpolator(new LinearInterpolator());
            indeterminateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) (animation.getAnimatedValue());
                    setCurrentProgress(value);
                }
            });
            indeterminateAnimator.setRepeatMode(ValueAnimator.RESTART);
            indeterminateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        indeterminateAnimator.start();
    }

    /**
     * Picks ten values in [0, getMax()) and redraws any value that equals its predecessor. It then
     * overwrites the last value with the first, so each repeat ends where it began. A getMax() of
     * 0 makes nextInt throw IllegalArgumentException.
     */
    private int[] getRandomValues() {
        final int count = 10;
        int[] values = new int[count];
        Random random = new Random();
        int max = getMax();
        int value;
        for (int i = 0; i < values.length; i++) {
            value = random.nextInt(max);
            while (i > 0 && values[i - 1] == value) {
                value = random.nextInt(max);
            }
            values[i] = value;
        }
        values[values.length - 1] = values[0];
        return values;
    }

    /**
     * Sets progress on ProgressBar directly, skipping this class's setProgress override.
     */
    private synchronized void setCurrentProgress(int progress) {
        super.setProgress(progress);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the animators that detaching cancelled.
        if (progressAnimator != null && !progressAnimator.isStarted())
            progressAnimator.start();
        if (indeterminateAnimator != null && !indeterminateAnimator.isStarted())
            indeterminateAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (progressAnimator != null)
            progressAnimator.cancel();
        if (indeterminateAnimator != null)
            indeterminateAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int progress = getProgress();
        // Nothing is drawn at zero progress or without a positive arrow width. The width check
        // also keeps the divisions by arrowWidth below from dividing by zero.
        if (progress == 0 || arrowWidth <= 0)
            return;
        // Progress is treated as a percentage of the width: a width of 500 and progress 40 give
        // left 200 and right 300.
        int left = (int) (getWidth() / 100.0f * progress);
        int right = getWidth() - left;
        float paddingLeft = arrowPadding;
        // Seeds the arrow rect at x 0, one arrow wide and inset vertically by strokeWidth.
        // drawArrows moves it on from here, so it is reset each frame, and drawArrowsReverse keeps
        // the vertical extent set here.
        progressRect.set(0, 0, arrowWidth, getHeight());
        progressRect.inset(0, strokeWidth);
        // In RTL the colours swap sides: leftPaint fills the rightmost left pixels and rightPaint
        // fills the rest.
        if (isRtl) {//rtl
            drawArrows(canvas, rightPaint, right, paddingLeft);
            drawArrowsReverse(canvas, leftPaint, right, left, paddingLeft);
        } else {//ltr
            drawArrows(canvas, leftPaint, left, paddingLeft);
            drawArrowsReverse(canvas, rightPaint, left, right, paddingLeft);
        }
    }

    /**
     * Draws right-pointing chevrons from x 0 towards max, each one pitch after the last, with the
     * first shifted by padding plus animatedOffset. Example: arrowWidth 30, padding 10, offset 0
     * and max 200 give lefts 10, 50, 90, 130 and 170. The sixth arrow would start at 210, so the
     * loop breaks.
     */
    private void drawArrows(Canvas canvas, Paint paint, int max, float paddingLeft) {
        // Leaves the row empty when it has no room for even one arrow.
        if (max <= arrowWidth)
            return;
        int count = (max / arrowWidth);
        for (int i = 0; i < count; i++) {
            float offset = i == 0 ? paddingLeft : progressRect.width() + paddingLeft;
            if (i == 0) {
                offset += animatedOffset;
            }
            progressRect.offset(offset, 0);
            if (progressRect.left >= max)
                break;
            arrowPath.reset();
            // Traces a chevron with its notch a third of the way in at mid-height, its tip at the
            // right edge and its back corners at two thirds of the width.
            arrowPath.moveTo(progressRect.left, progressRect.top);
            arrowPath.lineTo(progressRect.left + progressRect.width() * 1.0f / 3, progressRect.top + progressRect.height() / 2.0f);
            arrowPath.lineTo(progressRect.left, progressRect.bottom);
            arrowPath.lineTo(progressRect.left + progressRect.width() * 2.0f / 3, progressRect.bottom);
            arrowPath.lineTo(progressRect.right, progressRect.top + progressRect.height() / 2.0f);
            arrowPath.lineTo(progressRect.left + progressRect.width() * 2.0f / 3, progressRect.top);
            arrowPath.close();
            // The arrow crossing max is drawn in its own layer. The part past max is clipped
            // out, so arrow pixels are kept only before it, cutting the arrow at
            // max.
            if (progressRect.right > max) {
                int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
                clipRect.set(max, progressRect.top, progressRect.right, progressRect.bottom);
                canvas.clipRect(clipRect, Region.Op.DIFFERENCE);
                paint.setXfermode(xfermode);
                canvas.drawPath(arrowPath, paint);
                // The paint is shared with later arrows and frames, so its transfer mode is
                // cleared before the layer is composited back.
                paint.setXfermode(null);
                canvas.restoreToCount(saveCount);
            } else
                canvas.drawPath(arrowPath, paint);
        }
    }

    /**
     * Mirror of drawArrows. Left-pointing chevrons start at the right edge and step leftwards
     * until an arrow lies wholly at or left of min. count comes from max, which is this row's
     * width.
     */
    private void drawArrowsReverse(Canvas canvas, Paint paint, int min, int max, float paddingLeft) {
        if (max <= arrowWidth)
            return;
        // Moves the rect flush with the right edge, keeping the vertical inset from onDraw.
        progressRect.left = getWidth() - progressRect.width();
        progressRect.right = getWidth();
        int count = (max / arrowWidth);
        for (int i = 0; i < count; i++) {
            float offset = i == 0 ? paddingLeft : progressRect.width() + paddingLeft;
            if (i == 0) {
                offset += animatedOffset;
            }
            progressRect.offset(-offset, 0);
            // Stops once the arrow lies entirely at or left of min.
            if (progressRect.right <= min)
                break;
            arrowPath.reset();
            arrowPath.moveTo(progressRect.left + progressRect.width() * 1.0f / 3, progressRect.top);
            arrowPath.lineTo(progressRect.left, progressRect.top + progressRect.height() / 2.0f);
            arrowPath.lineTo(progressRect.left + progressRect.width() * 1.0f / 3, progressRect.bottom);
            arrowPath.lineTo(progressRect.right, progressRect.bottom);
            arrowPath.lineTo(progressRect.left + progressRect.width() * 2.0f / 3, progressRect.top + progressRect.height() / 2.0f);
            arrowPath.lineTo(progressRect.right, progressRect.top);
            arrowPath.close();
            // The same cut, applied to the part of the arrow left of min.
            if (progressRect.left < min) {
                int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
                clipRect.set(progressRect.left, progressRect.top, min, progressRect.bottom);
                canvas.clipRect(clipRect, Region.Op.DIFFERENCE);
                paint.setXfermode(xfermode);
                canvas.drawPath(arrowPath, paint);
                paint.setXfermode(null);
                canvas.restoreToCount(saveCount);
            } else
                canvas.drawPath(arrowPath, paint);
        }
    }
}
