/*
 * Builds state drawables whose pressed state is a copy of the normal bitmap drawn with reduced
 * alpha.
 */
package com.bravovio.family;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

class FamilyDrawables {

    private static Drawable withAlpha(Resources resources, Drawable drawable, int alpha) {
        BitmapDrawable bitmapDrawable = null;
        int clamped;

        // Only BitmapDrawable is supported; any other drawable, or null, gives a null result.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            // The alpha is clamped to 0 to 255, so 300 becomes 255 and -5 becomes 0.
            clamped = (alpha < 0 ? 0 : (alpha <= 0xff ? alpha : 0xff));

            Paint alphaPaint = new Paint();
            alphaPaint.setAlpha(clamped);

            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // The source bitmap is redrawn through the alpha paint into a new ARGB_8888 bitmap of
            // the same size.
            Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, alphaPaint);

            bitmapDrawable = new BitmapDrawable(resources, newBitmap);
        }

        return bitmapDrawable;
    }

    public static StateListDrawable createPressedDrawable(Context context, int resId, int alpha) {
        Resources resources = context.getResources();
        StateListDrawable stateListDrawable = new StateListDrawable();

        Drawable normal = resources.getDrawable(resId);
        Drawable disabled = withAlpha(resources, normal, alpha);

        // The pressed state must be added before the empty state set, because StateListDrawable
        // uses the first entry that matches, and the empty set matches every state.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, disabled);
        stateListDrawable.addState(new int[] { }, normal);

        return stateListDrawable;
    }
}
