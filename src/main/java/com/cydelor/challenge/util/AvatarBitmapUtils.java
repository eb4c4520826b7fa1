/*
 * Turns an arbitrary bitmap into a round avatar with a white ring. createAvatarWithBorder rejects
 * null or recycled input and asks cropCenterCircle for a 280x280 circular crop of the centred
 * square. It then draws that crop into a 300x300 canvas and strokes a border around it.
 */
package com.cydelor.challenge.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class AvatarBitmapUtils {

    private static Bitmap cropCenterCircle(Bitmap bitmap) {
        int width = 280;
        int height = 280;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(output);
        Rect rectSrc = new Rect();
        // Takes the largest centred square. For a 200x400 portrait bitmap the source rect is
        // (0,100)-(200,300); wider bitmaps are trimmed left and right instead.
        if (bitmap.getWidth() < bitmap.getHeight()) {
            rectSrc.left = 0;
            rectSrc.top = (bitmap.getHeight() - bitmap.getWidth()) / 2;
            rectSrc.right = bitmap.getWidth();
            rectSrc.bottom = (bitmap.getHeight() + bitmap.getWidth()) / 2;
        } else {
            rectSrc.left = (bitmap.getWidth() - bitmap.getHeight()) / 2;
            rectSrc.top = 0;
            rectSrc.right = (bitmap.getWidth() + bitmap.getHeight()) / 2;
            rectSrc.bottom = bitmap.getHeight();
        }
        Rect rectDst = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);

        paint.setAlpha(0);
        paint.setDither(true);
        // With DST_IN and a zero-alpha paint, every pixel the stroke touches is cleared, while
        // untouched pixels keep their colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setStyle(Paint.Style.STROKE);
        float strokeWidth = 1;
        // The ring must span from the inscribed circle (radius 140) out to the corners (140*sqrt2
        // ≈ 198). Its width is 140*(sqrt2-1)+1 ≈ 59 and it is centred at 140+29.5, so it covers
        // radii of about 140 to 199.
        float radius = (float) ((width / 2) * (Math.sqrt(2d) - 1)) + strokeWidth;
        paint.setStrokeWidth(radius);
        canvas.drawCircle(width / 2, width / 2, (width / 2 + radius / 2), paint);
        return output;
    }

    public static Bitmap createAvatarWithBorder(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap((300), (300), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(output);
        Bitmap cropBitmap = cropCenterCircle(bitmap);
        canvas.drawBitmap(cropBitmap, null, new Rect(10, 10, 290, 290), paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        // The 10-wide stroke centred on radius 145 covers radii 140 to 150, exactly the margin
        // left around the crop drawn unscaled at (10,10)-(290,290).
        canvas.drawCircle(150, 150, 145, paint);
        return output;
    }
}
