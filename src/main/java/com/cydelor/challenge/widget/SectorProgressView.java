/*
 * Draws a ProgressBar as a filled pie: a background disc, a sector swept clockwise from the top in
 * proportion to getProgress(), then optional inner and outer ring strokes. The constructor reads
 * the XML attributes and builds the paints from them, so the paints keep the values read at that
 * point. onMeasure sets the size fields and the real radius and clears the cached arc square,
 * which onDraw rebuilds from them. The gradient shader is built once, on the first draw.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cydelor.challenge.R;

public class SectorProgressView extends ProgressBar {

    private Paint backgroundPaint2;//外圆背景的画笔

    private Paint sectorPaint;//前景扇形的画笔

    private Paint borderPaint;//边框画笔

    private Paint outerBorderPaint;//外层的边框画笔

    private int backgroundColor;//背景色

    private int sectorColor;

    private int borderColor;

    private int startColor;

    private int endColor;

    private int outerBorderColor;//外层的边框颜色

    /**
     * Starts as the radius attribute (36 px by default), which sizes any non-EXACTLY side;
     * onMeasure then replaces it with half the smaller measured side.
     */
    private int radius;

    private int borderWidth;//边框

    private int outerBorderWidth;//外层的边框

    /**
     * Measured width in pixels, set in onMeasure; onDraw uses it for the gradient end point and
     * the arc square.
     */
    private int backgroundPaint;

    private int viewHeight;

    private RectF bounds;

    private Shader gradientShader;

    public SectorProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectorProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Order matters: initPaints copies the colors and widths loaded here into the paints.
        loadAttributes(attrs);
        initPaints();
    }

    /**
     * 加载attrs中的属性值
     */
    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SectorProgressView);
        backgroundColor = a.getColor(R.styleable.SectorProgressView_sector_background, Color.parseColor
                ("#33FFFFFF"));
        startColor = a.getColor(R.styleable.SectorProgressView_sector_startColor, 0);
        endColor = a.getColor(R.styleable.SectorProgressView_sector_endColor, 0);
        sectorColor = a.getColor(R.styleable.SectorProgressView_sector_color, Color.parseColor
                   ("#FFFFFFFF"));
        borderColor = a.getColor(R.styleable.SectorProgressView_border_color, 0);
        outerBorderColor = a.getColor(R.styleable.SectorProgressView_outer_border_color, 0);
        radius = (int) a.getDimension(R.styleable.SectorProgressView_radius, 36);
        borderWidth = (int) a.getDimension(R.styleable.SectorProgressView_border_width, 0);
        outerBorderWidth = (int) a.getDimension(R.styleable.SectorProgressView_outer_border_width, 0);
        a.recycle();
    }

    /**
     * 初始化绘制所需的画笔
     */
    private void initPaints() {
        backgroundPaint2 = new Paint();
        backgroundPaint2.setAntiAlias(true);// 抗锯齿
        backgroundPaint2.setColor(backgroundColor);

        sectorPaint = new Paint();
        sectorPaint.setAntiAlias(true);
        sectorPaint.setColor(sectorColor);

        outerBorderPaint = new Paint();
        outerBorderPaint.setStyle(Paint.Style.STROKE);
        outerBorderPaint.setAntiAlias(true);
        outerBorderPaint.setColor(outerBorderColor);
        outerBorderPaint.setStrokeWidth(outerBorderWidth);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // 背景渐变，仅在设置了起止颜色时创建
        if (gradientShader == null && startColor != 0 && endColor != 0) {
            // The gradient runs from the top-left corner to the measured bottom-right corner and
            // clamps beyond it.
            gradientShader = new LinearGradient(0, 0, backgroundPaint, viewHeight,
                    new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
            backgroundPaint2.setShader(gradientShader);
        }
        // Discs are centred at (radius, radius), so when width and height differ the shape sits in
        // the top-left square of the view.
        canvas.drawCircle(radius, radius, radius - borderWidth, backgroundPaint2);
        // Cached on draw until the next measure. It is a square of the smaller side, inset by borderWidth on every
        // edge to match the background circle.
        if (bounds == null) {
            bounds = new RectF(borderWidth, borderWidth, Math.min(backgroundPaint, viewHeight) - borderWidth,
                    Math.min(backgroundPaint, viewHeight) - borderWidth);
        }
        int progress = getProgress();
        // Degrees are progress × 3.6, so 25 gives 90 and 100 a full turn; the int cast truncates,
        // e.g. 33 gives 118.8, drawn as 118.
        double sweep = progress;
        sweep *= 3.6;
        // Start angle 270 is twelve o'clock on Canvas, sweeps run clockwise, and useCenter true
        // closes the arc through the centre as a pie slice.
        canvas.drawArc(bounds, 270, (int) sweep, true, sectorPaint);
        // Borders are drawn last so they lie over the sector; skipping width 0 avoids Canvas
        // drawing a hairline stroke.
        if (borderWidth != 0) {
            canvas.drawCircle(radius, radius, radius - borderWidth, borderPaint);
        }
        if (outerBorderWidth != 0) {
            canvas.drawCircle(radius, radius, radius, outerBorderPaint);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            backgroundPaint = width;
        } else {
            backgroundPaint = radius * 2;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = height;
        } else {
            viewHeight = radius * 2;
        }

        //确定半径
        radius = Math.min(backgroundPaint, viewHeight) / 2;
        bounds = null;
        setMeasuredDimension(backgroundPaint, viewHeight);
    }
}
