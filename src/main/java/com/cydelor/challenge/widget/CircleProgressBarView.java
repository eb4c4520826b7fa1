/*
 * Draws a ring-shaped countdown: a full track circle, an arc covering progress out of maxProgress
 * that starts at the angle picked by the direction attribute, and in the middle the whole units
 * still left (maxProgress minus progress). setProgress clamps the value and passes it to
 * animateTo, which moves progress linearly up to maxProgress at one second per unit and redraws on
 * every frame. The arc therefore grows while the number counts down. The animator and the optional
 * listener are shared fields, so the listener must be set before setProgress to be attached, and
 * every restart or cancelAnimation detaches listeners from the old animator before stopping it.
 */
package com.cydelor.challenge.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.cydelor.challenge.R;
import com.cydelor.common.utils.DisplayUtils;

public class CircleProgressBarView extends View {
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 外部圆环颜色
     */
    private int outsideColor;
    /**
     * 外部圆环的半径
     */
    private float outsideRadius;
    /**
     * 里面进度框的颜色
     */
    private int insideColor;
    /**
     * 中间进度文字的颜色
     */
    private int progressTextColor;
    /**
     * 中间进度文字的字体大小
     */
    private float progressTextSize;
    /**
     * 外部圆环的宽度和圆环的宽度
     */
    private float progressWidth;
    /**
     * 在圆环中需要显示的文字
     */
    private String progressText;
    /**
     * 文字的边界信息
     */
    private Rect textBounds;
    /**
     * 进度 (当前的进度)
     */
    private float progress;
    /**
     * 最大进度，不小于0
     */
    private int maxProgress;

    /**
     * Integer code looked up in DirectionEnum; the default 1 is TOP (270 degrees, twelve o'clock),
     * and any code without a match draws from RIGHT (0 degrees).
     */
    private int direction;

    /**
     * Replaced on every animateTo call; the previous instance is cancelled first so that two
     * animations never write progress at the same time.
     */
    public ValueAnimator animator;
    /**
     * Only read when animateTo builds a new animator, so calling setListener during a running
     * animation has no effect until the next setProgress.
     */
    public Animator.AnimatorListener listener;


    public CircleProgressBarView(Context context) {
        this(context, null);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //把xml中的自定义属性和上面设置的各个默认的值连接起来
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBarView, defStyleAttr, 0);
        //获取设置的属性值，如果没有设置就会默认是上面的各个值
        outsideColor = array.getColor(R.styleable.CircleProgressBarView_outside_color, ContextCompat.getColor(getContext(),R.color.text_color_black));
        outsideRadius = array.getDimension(R.styleable.CircleProgressBarView_outside_radius, DisplayUtils.dpToPx(getContext(), 60.0F));
        insideColor = array.getColor(R.styleable.CircleProgressBarView_inside_color, ContextCompat.getColor(getContext(),R.color.background_white));
        progressTextColor = array.getColor(R.styleable.CircleProgressBarView_progress_text_color, ContextCompat.getColor(getContext(),R.color.background_white));
        progressTextSize = array.getDimension(R.styleable.CircleProgressBarView_progress_text_size, DisplayUtils.dpToPx(getContext(), 24.0F));
        progressWidth = array.getDimension(R.styleable.CircleProgressBarView_progress_width, DisplayUtils.dpToPx(getContext(), 8.0F));
        // Until setProgress is called, the view shows this static value, which is 50 of 100 by
        // default, with no animation.
        progress = array.getFloat(R.styleable.CircleProgressBarView_my_progress, 50f);
        maxProgress = array.getInt(R.styleable.CircleProgressBarView_max_progress, 100);
        direction = array.getInt(R.styleable.CircleProgressBarView_my_direction, 1);
        array.recycle();
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //中心坐标
        int center = getWidth() / 2;
        //画笔设置内部圆环的颜色，宽度
        //画圆环
        paint.setColor(insideColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setAntiAlias(true);
        // Both coordinates use half the width, so the ring is centred only when the view is about
        // as tall as it is wide, which onMeasure gives by default.
        canvas.drawCircle(center, center, outsideRadius, paint);

        //画圆圈进度
        // 画笔设置外部圆圈的颜色

        // 块使用的RectF对象定义的矩形进行判断
        RectF rectf = new RectF(center - outsideRadius, center - outsideRadius, center
                + outsideRadius, center + outsideRadius);
        // The arc uses the same stroke width and the same bounding square as the track, so it is
        // painted exactly over it. Its sweep is progress / maxProgress * 360, e.g. progress 15 of
        // 60 gives 90 degrees, drawn clockwise from the direction angle.
        paint.setColor(outsideColor);

        // 根据进度画圆弧
        canvas.drawArc(rectf, DirectionEnum.getDegree(direction), progress / maxProgress * 360f, false, paint);

        //设置进度文本
        textBounds = new Rect();
        paint.setColor(progressTextColor);
        // 设置文字大小
        paint.setTextSize(progressTextSize);
        //设置成系统自带的粗体
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The paint is shared, so it goes back to fill with no stroke here to keep the text from
        // being outlined; the next onDraw sets stroke again before drawing the ring.
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        progressText = getProgressText();
        paint.getTextBounds(progressText, 0, progressText.length(), textBounds);
        //修正文本的在圆环中即使居中
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Centres the text block vertically: (height - (bottom - top)) / 2 - top. For example,
        // height 136, top -30, bottom 8 gives (136 - 38) / 2 + 30 = 79.
        int baseline = (getMeasuredHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;
        // Horizontal start is half the view width minus half the measured text width, both
        // truncated by integer division.
        canvas.drawText(progressText, getMeasuredWidth() / 2 - textBounds.width() / 2, baseline, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            // For any mode other than EXACTLY, the size is the ring diameter plus one stroke
            // width, so half the stroke fits outside the radius on each side, e.g. 2 * 60dp + 8dp
            // = 128dp.
            widthSize = (int) (progressWidth + 2 * outsideRadius);
        }

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = (int) (progressWidth + 2 * outsideRadius);
        }

        setMeasuredDimension(widthSize, heightSize);
    }


    private String getProgressText() {
        // Shows the remaining units truncated toward zero: max 60 and progress 15.4 give 44.6,
        // displayed as "44".
        return ((int)(maxProgress - progress))+"";
    }

    /**
     * 设置最大进度
     *
     * @param maxProgress 设置最大进度，整型
     */
    public synchronized void setMaxProgress(int maxProgress) {
        // Zero is accepted. The new maximum only affects later draws and later setProgress calls;
        // nothing is redrawn or restarted here.
        if (maxProgress < 0) {
            throw new IllegalArgumentException("maxProgress should not be less than 0");
        }
        this.maxProgress = maxProgress;
    }

    /**
     * 获取当前进度,float型
     *
     * @return float型当前进度
     */
    synchronized public float getProgress() {
        return progress;
    }

    /**
     * 设置当前进度，整型
     *
     * @param progress 设置当前进度，整型
     */
    synchronized public void setProgress(int progress) {
        // Negative values are silently ignored, and values above the maximum are clamped. In both
        // cases the view animates from the accepted value instead of jumping to it.
        if (progress < 0) {
            return;
        }
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        animateTo(progress);
    }

    /**
     * Listeners are removed before cancel so the old animator's cancel and end callbacks do not
     * reach the shared listener.
     */
    private void animateTo(final float start) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        // Animates an offset from 0 to the remaining amount rather than progress itself; the
        // update listener adds start back, so progress runs from start to maxProgress.
        animator = ObjectAnimator.ofFloat(0, maxProgress - start);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Runs on each animation frame; postInvalidate schedules onDraw, which reads the
                // new progress for both the arc and the number.
                progress = (Float) animation.getAnimatedValue() + start;
                postInvalidate();
            }
        });
        // One second per remaining unit, computed in long: start 50 with max 60 gives 10000 ms.
        // Starting at the maximum gives a zero-length animation.
        animator.setDuration(1000 * ((long) maxProgress - (long) start));
        animator.setInterpolator(new LinearInterpolator());
        if (listener != null) {
            // On this fresh animator, this removes only lifecycle listeners, none of which exist
            // yet, and keeps the update listener added above.
            animator.removeAllListeners();
            animator.addListener(listener);
        }
        animator.start();
    }

    public void setListener(Animator.AnimatorListener listener) {
        this.listener = listener;
    }

    public void cancelAnimation() {
        if (animator != null) {
            // Detaches every listener before cancelling so no cancel or end callback fires;
            // progress stays at its last animated value.
            animator.removeListener(listener);
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    /**
     * Maps direction codes to arc start angles in canvas degrees, where 0 is three o'clock and
     * angles increase clockwise: 0 is LEFT at 180, 1 is TOP at 270, 2 is RIGHT at 0, and 3 is
     * BOTTOM at 90.
     */
    enum DirectionEnum {
        LEFT(0, 180), TOP(1, 270), RIGHT(2, 0), BOTTOM(3, 90);

        private final int direction;
        private final float degree;

        DirectionEnum(int direction, float degree) {
            this.direction = direction;
            this.degree = degree;
        }

        public int getDirection() {
            return direction;
        }

        public float getDegree() {
            return degree;
        }

        // 判断是否为指定的方向
        public boolean equalsDescription(int direction) {
            return this.direction == direction;
        }

        /**
         * Linear search over the four constants. An unmatched code returns RIGHT, so this method
         * never returns null.
         */
        public static DirectionEnum getDirection(int direction) {
            DirectionEnum[] enums = DirectionEnum.values();
            for (DirectionEnum item : enums) {
                if (item.equalsDescription(direction)) {
                    return item;
                }
            }
            return RIGHT;
        }

        public static float getDegree(int direction) {
            DirectionEnum direction1 = getDirection(direction);
            if (direction1 == null) {
                return 0f;
            }
            return direction1.getDegree();
        }
    }
}
