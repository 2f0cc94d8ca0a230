package com.talreria.core.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;

/**
 * Rectangle for the section slider: a vertical gradient from the top color to the bottom color,
 * outlined with a 1dp line in the border color.
 */
public class SliderShape extends GradientDrawable {

    public SliderShape(int topColor, int bottomColor, int borderColor, Activity activity) {
        super(Orientation.TOP_BOTTOM, new int[] { topColor, bottomColor });
        setShape(RECTANGLE);
        float density = activity.getResources().getDisplayMetrics().density;
        // The stroke is the density rounded, but at least 1 px. For example, density 0.75 gives 1
        // px and density 1.5 gives 2 px.
        setStroke(Math.max(1, Math.round(density)), borderColor);
    }
}
