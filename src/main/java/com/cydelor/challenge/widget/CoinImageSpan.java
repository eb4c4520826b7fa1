/*
 * Image span that draws its drawable at intrinsic size, centred vertically on the text's glyph box
 * rather than resting on the baseline.
 */
package com.cydelor.challenge.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CoinImageSpan extends ImageSpan {

    public CoinImageSpan(Drawable d) {
        super(d);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        // This is the midpoint of ascent and descent around baseline y. For y=100, ascent=-30 and
        // descent=8 it gives (8+100+100-30)/2=89, so a 20 px tall drawable is drawn from 79 to 99.
        int fontHeight = (fmPaint.descent + y + y + fmPaint.ascent) / 2;
        int transY = fontHeight - d.getBounds().bottom / 2;
        canvas.save();
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
