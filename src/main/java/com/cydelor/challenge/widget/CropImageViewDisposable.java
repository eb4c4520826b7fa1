/*
 * Stacks three full-size layers: a centre-cropped ScaledImageView, a cover that dims everything
 * outside a crop rectangle, and a grid view. onSizeChanged fits the largest rectangle of the
 * chosen aspect ratio centred in the view, pads the image to it, and passes it to the cover and
 * the grid. getCropRect then asks the image view for the selected region.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.editor.fixedcrop.ScaledImageView;

public class CropImageViewDisposable extends FrameLayout{
    private ScaledImageView imageView;//图片相关
    private CoverView coverView;//遮盖view相关
    private GridLineView gridLineView; //九宫格画线板
    /**
     * Read only in onSizeChanged, so a ratio set after layout has no effect until the size changes
     * again.
     */
    private int aspectWidth = 1;
    private int aspectHeight = 1;
    /**
     * The same instance is reused on every size change and returned directly by getCropViewRect.
     */
    private final Rect cropViewRect = new Rect();

    public CropImageViewDisposable(Context context, AttributeSet attrs) {
        super(context, attrs);

        imageView = new ScaledImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(-1, -1));

        coverView = new CoverView(context,null);
        addView(coverView, new LayoutParams(-1, -1));

        gridLineView = new GridLineView(context);
        addView(gridLineView, new LayoutParams(-1, -1));
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setCoverBgColor(int color) {
        coverView.setCoverColor(color);
    }

    /**
     * Zero or negative sides are ignored, leaving the previous ratio in place.
     */
    public void setAspectRatio(int w, int h) {
        if (w > 0 && h > 0) {
            aspectWidth = w;
            aspectHeight = h;
        }
    }

    //按下和移动时禁止父布局拦截触摸事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 保证子View能够接收到Action_move事件
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            // The block is set again on every move, so the parent cannot take over a drag inside
            // this view before the finger lifts.
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropViewRect.left = 0;
        cropViewRect.top = 0;
        cropViewRect.right = w;
        cropViewRect.bottom = h;
        //根据比例来布置裁剪区域的形状
        if ((float) aspectWidth / aspectHeight < cropViewRect.width() / (float) cropViewRect.height()) {
            int d = (cropViewRect.height() * aspectWidth / aspectHeight - cropViewRect.width()) / 2;
            cropViewRect.left -= d;
            cropViewRect.right += d;
        } else {
            int d = (cropViewRect.width() * aspectHeight / aspectWidth - cropViewRect.height()) / 2;
            cropViewRect.top -= d;
            cropViewRect.bottom += d;
        }
        coverView.setCropRect(cropViewRect);
        // The rectangle is centred, so its left and top margins equal the right and bottom ones,
        // and the image content area matches the crop area.
        imageView.setPadding(cropViewRect.left, cropViewRect.top, cropViewRect.left, cropViewRect.top);
        gridLineView.setRect(cropViewRect);
    }

    public Rect getCropViewRect() {
        return cropViewRect;
    }

    /**
     * Delegates entirely to ScaledImageView's own calculation.
     */
    public RectF getCropRect() {
        return imageView.getCropRect();
    }

    private static class CoverView extends View{
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect cropRect = new Rect();

        public CoverView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.parseColor("#BF000000"));
        }

        public void setCoverColor(int color) {
            paint.setColor(color);
        }

        /**
         * Copies the coordinates so later changes to the caller's rectangle do not move the cover.
         */
        public void setCropRect(Rect rect) {
            cropRect.left = rect.left;
            cropRect.top = rect.top;
            cropRect.right = rect.right;
            cropRect.bottom = rect.bottom;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The uncovered hole extends ex, half a dp, past the crop rectangle on every side. The
            // four bands are drawn as full-width top, left, right and full-width bottom, so they
            // never overlap. For example, crop 250..750 with ex = 1 leaves 249..751 clear.
            int ex = DisplayUtils.dpToPx(getContext(), 0.5f);
            canvas.drawRect(0, 0, getWidth(), cropRect.top - ex, paint);
            canvas.drawRect(0, cropRect.top - ex, cropRect.left - ex, cropRect.bottom + ex, paint);
            canvas.drawRect(cropRect.right + ex, cropRect.top - ex, getWidth(), cropRect.bottom + ex, paint);
            canvas.drawRect(0, cropRect.bottom + ex, getWidth(), getHeight(), paint);
            super.onDraw(canvas);
        }
    }



}
