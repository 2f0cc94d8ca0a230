package com.talreria.core.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The category pager of FragmentTabsPager and TabletListFragment. It is found in their layouts
 * by R.id.pager and used through the ViewPager API only.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructor is the one used when the pager is inflated from the layouts.
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
