package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.talreria.core.Utils;

/**
 * Background of one group tab: the whole tab in the given color with a bar along its bottom edge
 * in a darker shade. The bar of a selected tab is thicker than that of an unselected one.
 */
public class TabIndicator extends Drawable {

    public static final int SELECTED = 1;
    public static final int UNSELECTED = 0;

    private final Paint fillPaint = new Paint();
    private final Paint barPaint = new Paint();
    private final int barHeight;

    /**
     * @param color the tab color
     * @param state SELECTED or UNSELECTED
     */
    public TabIndicator(int color, int state, Context context) {
        fillPaint.setColor(color);
        barPaint.setColor(Utils.darker(color));
        float density = context.getResources().getDisplayMetrics().density;
        // 4dp for a selected tab and 1dp otherwise, rounded to pixels. At density 1.5 that is 6 px
        // and 2 px.
        barHeight = Math.round((state == SELECTED ? 4 : 1) * density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, fillPaint);
        // The bar is drawn over the bottom of the fill, inside the bounds, so it adds no height.
        canvas.drawRect(bounds.left, bounds.bottom - barHeight, bounds.right, bounds.bottom, barPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints take the alpha, so the tab fades as a whole.
        fillPaint.setAlpha(alpha);
        barPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
        barPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported translucent because the color or a later setAlpha may make it see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
