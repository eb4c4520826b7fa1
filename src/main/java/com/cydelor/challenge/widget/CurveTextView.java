/*
 * Draws a single line of text along a quadratic Bezier curve that spans the view's width, with the
 * bend set by offset and direction. All styling comes from XML attributes and is copied into the
 * paint once at construction. Only the text and the offset can be changed afterwards, and each
 * change triggers a redraw. An optional thin stroke shows the curve itself.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.cydelor.challenge.R;

public class CurveTextView extends View {

    private Paint paint;
    private Path path;
    private String text;
    private int textColor = Color.BLACK;    // 绘制文本的颜色
    private float textSize = 36;    // 绘制文本的字体大小
    private Typeface typeface = Typeface.DEFAULT;   // 绘制文本字体的样式
    private boolean xLineEnabled;    // 是否绘制辅助曲线
    private float offset;    // 贝塞尔曲线控制点的偏移量
    private int direction = 1; // 大于0时控制点在视图底部下方，否则控制点高度为 direction * offset

    public CurveTextView(Context context) {
        super(context);
        // Built without attributes, so the field defaults apply and the text stays null, which
        // means nothing is drawn until setText is called.
        initPaint();
    }

    public CurveTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurveTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CurveTextView);
        text = typedArray.getString(R.styleable.CurveTextView_curve_text);
        textColor = typedArray.getColor(R.styleable.CurveTextView_curve_text_color, Color.BLACK);
        textSize = typedArray.getDimension(R.styleable.CurveTextView_curve_text_size, 36);
        xLineEnabled = typedArray.getBoolean(R.styleable.CurveTextView_curve_x_line, false);
        offset = typedArray.getDimension(R.styleable.CurveTextView_curve_offset, 0.0f);
        int textStyle = typedArray.getInt(R.styleable.CurveTextView_curve_text_style, 0);
        direction = typedArray.getInt(R.styleable.CurveTextView_curve_direction,1);
        // Any style value other than 0 or 1 keeps the default typeface.
        if(textStyle == 0) {
            typeface = Typeface.DEFAULT;
        } else if(textStyle == 1) {
            typeface = Typeface.DEFAULT_BOLD;
        }
        typedArray.recycle();
        // Must run after the attributes are read, because the paint copies the color, size and
        // typeface only once.
        initPaint();
    }

    /**
     * 初始化画笔和辅助变量
     */
    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(typeface);
        path = new Path();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setOffset(float offset) {
        // Negative values set here become 0, although an offset read from XML is used as given.
        this.offset = Math.max(offset, 0.0f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // With direction > 0, the curve runs along the top edge with its control point offset
        // below the bottom, e.g. height 100 and offset 20 put the control at 120 and the midpoint
        // at y 60. Otherwise both ends sit at offset and the control at direction * offset; with
        // -1 and 40, the midpoint reaches y 0, giving an arch.
        path.moveTo(0, direction > 0 ? 0 : offset);
        path.quadTo(getWidth() / 2f, direction > 0 ? getHeight() + offset : (direction * offset)
                , getWidth(), direction > 0 ? 0 : offset);
        if (xLineEnabled) {
            // Strokes the guide curve one pixel wide, then restores fill so the text is not
            // outlined.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (text != null) {
            // A vertical offset of textSize places the glyphs one text size below the curve.
            canvas.drawTextOnPath(text, path, 0, textSize, paint);
        }
    }
}
