/*
 * Draws an evenly spaced grid of lines inside a rectangle, with an optional outline and optional
 * L-shaped marks at the four corners. Colors, widths, counts and the two flags come from XML
 * attributes, and the flags can also come from setters. initPaints turns the attribute values into
 * two stroke paints, so attributes must be read before it runs. onDraw picks the rectangle and
 * shifts the canvas to its top-left corner, and every drawing helper then works in that local
 * space starting at 0,0.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cydelor.challenge.R;

/**
 * 网格线 View
 *
 */
public class GridLineView extends View {

    /**
     * Converted with the system display density when the class loads, so these hold pixels; for
     * example, 1dp at density 3 gives 3.
     */
    private static final int DEFAULT_LINE_WIDTH = dpToPx(1f);
    private static final int DEFAULT_CORNER_WIDTH = dpToPx(4f);

    private int rowNum = 3;
    private int columnNum = 3;
    private int lineColor = 0xffffffff;
    private int cornerColor = 0xffffffff;
    /**
     * Stroke width for both the grid lines and the border; it is set only in readAttributes.
     */
    private float lineWidth;
    /**
     * Drawing area in view coordinates; null or empty means the whole view, as decided in onDraw.
     */
    private Rect rect;

    private float cornerWidth;
    /**
     * A value of 0 makes drawCorners derive the mark length from the cell size.
     */
    private float cornerLength;

    private Paint linePaint;
    private Paint cornerPaint;
    private Path cornerPath;
    private boolean showBorder = false;
    private boolean showCorner = false;

    public GridLineView(Context context) {
        super(context);
        initPaints();
    }

    public GridLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }

    public GridLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GridLineView);
        lineColor = typedArray.getColor(R.styleable.GridLineView_grid_line_color, 0xffffffff);//线的颜色，默认# FFFFFF
        lineWidth = typedArray.getDimension(R.styleable.GridLineView_grid_line_width, DEFAULT_LINE_WIDTH);//线的宽度 , 默认  dpToPx(1f)
        rowNum = typedArray.getInt(R.styleable.GridLineView_grid_row_num, 3);//行数，默认 3
        columnNum = typedArray.getInt(R.styleable.GridLineView_grid_column_num, 3);//列数，默认 3

        cornerColor = typedArray.getColor(R.styleable.GridLineView_grid_corner_color, 0xffffffff);//角的颜色，默认# FFFFFF
        cornerWidth = typedArray.getDimension(R.styleable.GridLineView_grid_corner_width, DEFAULT_CORNER_WIDTH);//角线的宽度 , 默认  dpToPx(4f)
        cornerLength = typedArray.getDimension(R.styleable.GridLineView_grid_corner_length, 0);//角线的长度 , 默认  0

        showBorder = typedArray.getBoolean(R.styleable.GridLineView_grid_show_border, false);//显示边框
        showCorner = typedArray.getBoolean(R.styleable.GridLineView_grid_show_corner, false);//显示角
        typedArray.recycle();
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public void setShowCorner(boolean showCorner) {
        this.showCorner = showCorner;
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(lineColor);

        cornerPaint = new Paint();
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(cornerWidth);
        cornerPaint.setColor(cornerColor);
        // Rounds the joint of each corner mark with a radius of half the default corner width,
        // whatever cornerWidth is.
        cornerPaint.setPathEffect(new CornerPathEffect(DEFAULT_CORNER_WIDTH / 2f));
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPath = new Path();
    }

    /**
     * Replaces the drawing area and redraws; null falls back to the full view size on the next
     * draw.
     */
    public void setRect(Rect rect) {
        this.rect = rect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (rect == null || rect.isEmpty()) {
            // The full-view rect is stored back into the field, so later draws keep this size
            // until setRect is called again.
            rect = new Rect(0, 0, getWidth(), getHeight());
        }

        int width = rect.width();
        int height = rect.height();

        // Save and restore wrap the translate so the offset does not carry into drawing that
        // happens after this view.
        canvas.save();
        canvas.translate(rect.left, rect.top);
        drawGridLines(canvas, width, height);
        drawBorder(canvas, width, height);
        drawCorners(canvas, width, height);
        canvas.restore();
    }

    private void drawGridLines(Canvas canvas, int width, int height) {
        float elementWidth;
        float elementHeight;

        // 垂直方向线
        if (rowNum > 1) {
            // rowNum splits the width: width 300 with rowNum 3 gives cells 100 wide and vertical
            // lines at x=100 and x=200, and the outer edges are left to drawBorder.
            elementWidth = width * 1f / rowNum;
            for (int row = 1; row < rowNum; row++) {
                float x = elementWidth * row;
                canvas.drawLine(x, 0, x, height, linePaint);
            }
        }

        // 水平方向线
        if (columnNum > 1) {
            // columnNum splits the height the same way, drawing columnNum-1 horizontal lines and
            // skipping the top and bottom edges.
            elementHeight = height * 1f / columnNum;
            for (int column = 1; column < columnNum; column++) {
                float y = elementHeight * column;
                canvas.drawLine(0, y, width, y, linePaint);
            }
        }

    }

    private void drawBorder(Canvas canvas, int width, int height) {
        if (!showBorder) {
            return;
        }
        // Uses linePaint, so the border shares the grid line color and width; the stroke is
        // centered on the edge, so half of it lies outside the rectangle.
        canvas.drawRect(0, 0, width, height, linePaint);
    }

    private void drawCorners(Canvas canvas, int width, int height) {
        if (!showCorner) {
            return;
        }
        // Cells are measured the same way as in drawGridLines, so the default mark length follows
        // the grid spacing.
        float elementWidth = width * 1f / rowNum;
        float elementHeight = height * 1f / columnNum;

        float drawLength = cornerLength;
        if (cornerLength == 0) {
            // For example, cells 100 wide and 80 high give marks 24 long.
            drawLength = Math.min(elementWidth, elementHeight) * 0.3f;
        }

        //left top
        cornerPath.reset();
        // Each mark is one open path of two segments meeting at the corner, and the shared path is
        // reset before every mark.
        cornerPath.moveTo(0, drawLength);
        cornerPath.lineTo(0, 0);
        cornerPath.lineTo(drawLength, 0);
        canvas.drawPath(cornerPath, cornerPaint);

        //right top
        cornerPath.reset();
        cornerPath.moveTo(width - drawLength, 0);
        cornerPath.lineTo(width, 0);
        cornerPath.lineTo(width, drawLength);
        canvas.drawPath(cornerPath, cornerPaint);

        //right bottom
        cornerPath.reset();
        cornerPath.moveTo(width, height - drawLength);
        cornerPath.lineTo(width, height);
        cornerPath.lineTo(width - drawLength, height);
        canvas.drawPath(cornerPath, cornerPaint);

        //left bottom
        cornerPath.reset();
        cornerPath.moveTo(0, height - drawLength);
        cornerPath.lineTo(0, height);
        cornerPath.lineTo(drawLength, height);
        canvas.drawPath(cornerPath, cornerPaint);
    }

    private static int dpToPx(float dp) {
        // Uses the system density rather than a view's context, which is what lets the static
        // defaults above be computed.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
