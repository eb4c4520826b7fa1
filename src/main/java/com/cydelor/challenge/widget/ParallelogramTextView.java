/*
 * Text view that paints a parallelogram-shaped background behind its text. drawParallelogram draws
 * the background drawable into an offscreen layer and masks it with a four-point path. The slant
 * of that path comes from angle and the view height. Only after that does the base class draw the
 * text on top. The masking mode depends on the platform level, which initPaint chooses once, and
 * the setters swap the drawable or direction and then redraw.
 */
package com.cydelor.challenge.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.cydelor.challenge.R;

public class ParallelogramTextView extends AppCompatTextView {

    private Drawable background;
    private float radius;
    /**
     * 0 draws a shape leaning right, starting the top edge at slantOffset, and 1 mirrors it; any
     * other value leaves the path empty.
     */
    private int direction;
    private int angle;
    private Paint paint;
    private PorterDuffXfermode xfermode;
    private Path path;
    /**
     * Horizontal shift of the slanted edges in pixels, computed on the first draw that finds it 0
     * and kept after that, even if the height or angle changes.
     */
    private float slantOffset;
    private boolean useDstOut;

    public ParallelogramTextView(Context context) {
        super(context);
        path = new Path();
        initPaint();
    }

    public ParallelogramTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        path = new Path();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ParallelogramTextView);
        background = ta.getDrawable(R.styleable.ParallelogramTextView_parallel_background);
        radius = ta.getDimension(R.styleable.ParallelogramTextView_parallel_radius, 0);
        angle = ta.getInt(R.styleable.ParallelogramTextView_parallel_angle, 0);
        direction = ta.getInt(R.styleable.ParallelogramTextView_parallel_direction, 0);
        ta.recycle();

        initPaint();
    }

    public ParallelogramTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        // From API 28 the mask erases everything outside the shape using DST_OUT with an
        // inverse-filled path; on earlier levels it keeps only the inside using DST_IN.
        useDstOut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The corner radius is used only on the DST_IN branch; on the DST_OUT branch the path
        // corners stay sharp.
        paint.setPathEffect(new CornerPathEffect(useDstOut ? 0 : radius));
        xfermode = new PorterDuffXfermode(useDstOut ? PorterDuff.Mode.DST_OUT : PorterDuff.Mode.DST_IN);
    }

    public void setDirection(int direction) {
        if (this.direction == direction) {
            return;
        }
        this.direction = direction;
        invalidate();
    }

    public void setParallelColor(int color) {
        this.background = new ColorDrawable(color);
        invalidate();
    }

    public void setParallelDrawable(Drawable drawable) {
        this.background = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawParallelogram(canvas);
        super.onDraw(canvas);
    }

    private void drawParallelogram(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width < 0 || height < 0) {
            return;
        }

        if (slantOffset == 0) {
            // For example, angle 45 and height 40 give tan(45°)×40 = 40 px; a negative angle gives
            // the same offset because the absolute value is taken.
            slantOffset = (float) calculateOffset(angle, height);
        }
        path.reset();
        switch (direction) {
            case 0:
                path.moveTo(slantOffset, 0);
                path.lineTo(width, 0);
                path.lineTo(width - slantOffset, height);
                path.lineTo(0, height);
                break;
            case 1:
                path.moveTo(0, 0);
                path.lineTo(width - slantOffset, 0);
                path.lineTo(width, height);
                path.lineTo(slantOffset, height);
                break;
            default:
                break;
        }
        path.close();

        // The layer confines the transfer mode to the background just drawn, so the mask does not
        // erase what lies beneath the view.
        int count = canvas.saveLayer(0, 0, width, height, paint, Canvas.ALL_SAVE_FLAG);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        paint.setXfermode(xfermode);

        if (useDstOut) {
            drawInverted(canvas);
        } else {
            canvas.drawPath(path, paint);
        }
        // Cleared after masking so the paint is neutral again when it is passed to saveLayer on
        // the next draw.
        paint.setXfermode(null);

        canvas.restoreToCount(count);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void drawInverted(Canvas canvas) {
        // Path.reset keeps the fill type, so the path may already be inverse from an earlier draw,
        // and toggling again would undo that.
        if (!path.isInverseFillType()) {
            path.toggleInverseFillType();
        }
        canvas.drawPath(path, paint);
    }

    private double calculateOffset(int angle, double height) {
        // The horizontal run of an edge tilted by angle degrees over the given height.
        return Math.tan(Math.toRadians(Math.abs(angle))) * height;
    }
}
