/*
 * Image view that shows its picture center-cropped and clipped to a rectangle with rounded
 * corners, either all of them or a chosen subset, plus an optional border ring. Each image setter
 * turns the drawable into a bitmap and calls updateShader. updateShader builds a bitmap shader,
 * lays out the view, image and border rectangles, and fits the shader with a centering matrix.
 * Changes to size, border and corner type run it again. onDraw recomputes the corner radii and
 * then, each in its own layer, masks the shaded image rectangle and, if borderWidth is nonzero,
 * punches the border ring out of a filled shape.
 */
package com.cydelor.challenge.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cydelor.challenge.R;

/**
 * 仅支持 ScaleType.CENTER_CROP
 */
public class RoundCornerImageView extends AppCompatImageView {
    private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Area the image fills: the view bounds, inset by borderWidth unless borderOverlay is set.
     */
    private final RectF innerRect = new RectF();
    private final RectF viewRect = new RectF();
    /**
     * Inner edge of the border ring, always inset by borderWidth.
     */
    private final RectF borderRect = new RectF();

    private BitmapShader shader;
    private Bitmap bitmap;
    private Matrix matrix = new Matrix();
    private Paint bitmapPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint layerPaint = new Paint();
    private Path path;
    private Path ringPath;

    /**
     * Eight values, an x radius and a y radius for each corner, in the order Path.addRoundRect
     * expects.
     */
    private float[] radii = new float[8];

    private int borderWidth;
    private int borderColor;
    private boolean borderOverlay;
    private int bitmapWidth;
    private int bitmapHeight;

    private ColorFilter colorFilter;
    /**
     * False while the superclass constructor runs; an image setter called during that time only
     * sets pendingSetup, and init then replays updateShader once the fields and paints exist.
     */
    private boolean isReady;
    private boolean pendingSetup;

    private int cornerRadius;
    /**
     * 0 or any unlisted value rounds all four corners; 1 to 8 pick one side or one corner, as
     * mapped in updateRadii.
     */
    private int cornerType;

    private boolean useDstOut;
    private Xfermode xfermode;
    private Xfermode borderXfermode;

    public RoundCornerImageView(Context context) {
        super(context);
        path = new Path();
        ringPath = new Path();
        borderXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        init();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        path = new Path();
        ringPath = new Path();
        borderXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView, defStyle, 0);
        cornerRadius = a.getDimensionPixelSize(R.styleable.RoundCornerImageView_round_corner_radius, 0);
        cornerType = a.getInt(R.styleable.RoundCornerImageView_round_corner_type, 0);
        borderWidth = a.getDimensionPixelSize(R.styleable.RoundCornerImageView_border_width, 0);
        borderColor = a.getColor(R.styleable.RoundCornerImageView_border_color, Color.BLACK);
        borderOverlay = a.getBoolean(R.styleable.RoundCornerImageView_border_overlay, false);
        a.recycle();

        init();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // Calls the superclass directly because this class's override only checks the value and
        // does not pass it on.
        super.setScaleType(DEFAULT_SCALE_TYPE);
        isReady = true;
        useDstOut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        xfermode = new PorterDuffXfermode(useDstOut ? PorterDuff.Mode.DST_OUT : PorterDuff.Mode.DST_IN);
        if (pendingSetup) {
            updateShader();
            pendingSetup = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != DEFAULT_SCALE_TYPE) {
            // Any other scale type is rejected, because updateMatrix always computes a center-crop
            // fit.
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (adjustViewBounds) {
            throw new IllegalArgumentException("adjustViewBounds not supported.");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable nothing is drawn, not even the border.
        if (getDrawable() == null) {
            return;
        }
        // The radii are rebuilt on every draw, so a changed cornerRadius or cornerType shows on
        // the next draw.
        updateRadii();
        drawImage(canvas);
        if (borderWidth != 0) {
            drawBorder(canvas);
        }
    }

    private void updateRadii() {
        // Cleared first so that corners the type does not name stay square.
        for (int i = 0; i < radii.length; i++) {
            radii[i] = 0;
        }
        // radii order: top-left, top-right, bottom-right, bottom-left
        switch (cornerType) {
            case 1: // left
                // Left rounds the top-left corner (indices 0–1) and the bottom-left corner
                // (indices 6–7).
                radii[0] = radii[1] = radii[6] = radii[7] = cornerRadius;
                break;
            case 2: // top
                radii[0] = radii[1] = radii[2] = radii[3] = cornerRadius;
                break;
            case 3: // right
                radii[2] = radii[3] = radii[4] = radii[5] = cornerRadius;
                break;
            case 4: // bottom
                radii[4] = radii[5] = radii[6] = radii[7] = cornerRadius;
                break;
            case 5: // top-left
                radii[0] = radii[1] = cornerRadius;
                break;
            case 6: // top-right
                radii[2] = radii[3] = cornerRadius;
                break;
            case 7: // bottom-left
                radii[6] = radii[7] = cornerRadius;
                break;
            case 8: // bottom-right
                radii[4] = radii[5] = cornerRadius;
                break;
            default:
                radii[0] = radii[1] = radii[2] = radii[3] = radii[4] = radii[5] = radii[6] = radii[7] = cornerRadius;
                break;
        }
    }

    private void drawImage(Canvas canvas) {
        // The image and its mask share one layer, so the mask affects only the image pixels.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), layerPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRect(innerRect, bitmapPaint);
        layerPaint.setXfermode(xfermode);
        // From API 28 the area outside the rounded shape is erased; on earlier levels only the
        // rounded shape is kept.
        if (useDstOut) {
            drawRing(canvas, layerPaint, innerRect);
        } else {
            drawRoundRect(canvas, layerPaint, innerRect);
        }
        layerPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    private void drawBorder(Canvas canvas) {
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), layerPaint, Canvas.ALL_SAVE_FLAG);
        // Fills the whole rounded view shape with the border color, then erases the inset shape,
        // leaving a ring borderWidth thick; for a 100×100 view with borderWidth 4, the band
        // between 0..100 and 4..96 remains.
        drawRoundRect(canvas, borderPaint, viewRect);
        layerPaint.setXfermode(borderXfermode);
        drawRoundRect(canvas, layerPaint, borderRect);
        layerPaint.setXfermode(null);
        canvas.restoreToCount(saveCount);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void drawRing(Canvas canvas, Paint paint, RectF rectF) {
        path.reset();
        ringPath.reset();
        path.addRoundRect(rectF, radii, Path.Direction.CCW);
        ringPath.addRect(innerRect, Path.Direction.CCW);
        // ringPath becomes the inner rectangle minus the rounded shape, so it covers only the
        // corner areas to erase.
        ringPath.op(path, Path.Op.DIFFERENCE);
        canvas.drawPath(ringPath, paint);
    }

    private void drawRoundRect(Canvas canvas, Paint paint, RectF rectF) {
        path.reset();
        path.addRoundRect(rectF, radii, Path.Direction.CCW);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every rect and the matrix depend on the view size, so they are rebuilt here.
        updateShader();
    }

    public void setBorderColor(int borderColor) {
        if (borderColor == this.borderColor) {
            return;
        }

        this.borderColor = borderColor;
        borderPaint.setColor(this.borderColor);

        invalidate();
    }

    public void setBorderColorResource(int borderColorRes) {
        setBorderColor(getContext().getResources().getColor(borderColorRes));
    }

    public void setCornerType(int type) {
        if (cornerType == type) {
            return;
        }
        cornerType = type;
        updateShader();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        // The border width changes innerRect and borderRect, so the whole setup runs again, not
        // just a redraw.
        updateShader();
    }

    public void setBorderOverlay(boolean borderOverlay) {
        if (borderOverlay == this.borderOverlay) {
            return;
        }

        this.borderOverlay = borderOverlay;
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The shader needs a Bitmap, so any drawable is rasterized first.
        bitmap = toBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        bitmap = toBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The same instance is ignored; the filter goes onto bitmapPaint instead of being passed
        // to the base class.
        if (cf == this.colorFilter) {
            return;
        }

        this.colorFilter = cf;
        bitmapPaint.setColorFilter(this.colorFilter);
        invalidate();
    }

    /**
     * A BitmapDrawable hands back its own bitmap. A ColorDrawable, or a drawable without an
     * intrinsic size, is drawn into a 2x2 bitmap, and other drawables are drawn at their intrinsic size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;
            // Drawables with no size still get a bitmap, which the shader then scales up to fill
            // the image rect.
            if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
                    || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(2, 2, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private void updateShader() {
        if (!isReady) {
            // Called from the superclass constructor before init; the work is deferred until init
            // runs.
            pendingSetup = true;
            return;
        }
        if (bitmap == null) {
            // Without a bitmap, the previous shader and rects are kept.
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setShader(shader);

        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);

        layerPaint.setStyle(Paint.Style.FILL);
        layerPaint.setAntiAlias(true);

        bitmapHeight = bitmap.getHeight();
        bitmapWidth = bitmap.getWidth();

        viewRect.set(0, 0, getWidth(), getHeight());
        innerRect.set(viewRect);
        borderRect.set(viewRect);

        // With overlay set, the image spans the whole view and the border is drawn over its edge.
        if (!borderOverlay) {
            innerRect.inset(borderWidth, borderWidth);
        }

        borderRect.inset(borderWidth, borderWidth);

        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;

        matrix.set(null);
        // Compares aspect ratios by cross-multiplying: a bitmap that is relatively wider than
        // innerRect is fitted by height and centered horizontally, otherwise it is fitted by width
        // and centered vertically.
        if (bitmapWidth * innerRect.height() > innerRect.width() * bitmapHeight) {
            scale = innerRect.height() / (float) bitmapHeight;
            // For example, a 400×200 bitmap in a 100×100 rect gives scale 0.5 and a scaled width
            // of 200, so dx is -50 and 50 px are cropped on each side.
            dx = (innerRect.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = innerRect.width() / (float) bitmapWidth;
            dy = (innerRect.height() - bitmapHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // The offsets are converted to whole pixels and then shifted by innerRect's origin, so the
        // image lines up inside the border.
        matrix.postTranslate((int) (dx + 0.5f) + innerRect.left, (int) (dy + 0.5f) + innerRect.top);

        shader.setLocalMatrix(matrix);
    }
}
