/*
 * A span that swaps the paint's typeface and nothing else, so size and colour stay as they are.
 */
package com.sysato.comic.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that draws its text in the given typeface.
 */
public class TypefaceWrapper extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceWrapper(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Used for both measuring and drawing, so text is laid out with the same glyph widths it is
     * drawn with.
     */
    private void apply(Paint paint) {
        paint.setTypeface(typeface);
    }
}
