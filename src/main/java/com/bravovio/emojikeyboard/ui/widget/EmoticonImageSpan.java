/*
 * Draws an emoticon drawable inline with text, centred vertically in the line, and reports its
 * width and line metrics so the layout reserves room for it.
 */
package com.bravovio.emojikeyboard.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmoticonImageSpan extends ImageSpan {

    public EmoticonImageSpan(Drawable d) {
        super(d);
    }

    //设置表情与行内其他文字的对其方式
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        Drawable drawable = getDrawable();
        // Centres the drawable in the line box: with top 0, bottom 40 and a drawable bounds bottom
        // of 30, the drawable is drawn from y = (40 - 0 - 30) / 2 + 0 = 5.
        int transY = (bottom - top - drawable.getBounds().bottom) / 2 + top;

        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {

        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;

            // The line is made as tall as the drawable but shifted down by a quarter of the font
            // height, so the image sits around the text's middle; e.g. drHeight 40 and fontHeight
            // 20 give top 15 and bottom 25, so ascent is -25 and descent is 15.
            int top = drHeight / 2 - fontHeight / 4;
            int bottom = drHeight / 2 + fontHeight / 4;

            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }
        // The width is taken as bounds.right, which equals the drawable width only when its bounds
        // start at 0.
        return rect.right;
    }
}
