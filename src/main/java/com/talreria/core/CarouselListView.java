package com.talreria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Horizontal row of the adapter's views (the carousel section bar of FragmentTabsPager). The row
 * is scrolled by dragging, flinging or scrollToIndex, and a tap on a view reports it to the item
 * click listener.
 *
 * All the adapter's views are created when the adapter is set: the carousel adapter has one view
 * per tab, reports no data changes and marks every view as disabled, so taps are reported here
 * whatever isEnabled says.
 */
public class CarouselListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private final Scroller mScroller;
    private final GestureDetector mGesture;

    /**
     * Index passed to scrollToIndex before the views were laid out, or -1.
     */
    private int mPendingIndex = -1;

    public CarouselListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, mOnGesture);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // A running fling is stopped and the offset reset, so the old scroll position does not
        // carry over to the new views.
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // There is no recycling: every view is built once, so no convertView is passed.
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                // Children are added without a layout request each time; the single requestLayout
                // below covers them all.
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        // This row has no selection, so there is never a selected view.
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToIndex(position);
    }

    /**
     * @return the index of the leftmost view that is at least partly visible
     */
    public int getLeftViewIndex() {
        int scrollX = getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            // Example: three 100 px views with no padding and scrollX 150 give index 1, whose
            // right edge is 200.
            if (getChildAt(i).getRight() > scrollX) {
                return i;
            }
        }
        // This is reached when no view passes scrollX: 0 for an empty row, otherwise the last
        // view.
        return Math.max(0, getChildCount() - 1);
    }

    /**
     * Scrolls so that the view at index starts at the left edge, or as far as the row goes.
     */
    public void scrollToIndex(int index) {
        // Views added since the last layout have no position yet; the index is applied in onLayout.
        if (getChildCount() == 0 || isLayoutRequested()) {
            mPendingIndex = index;
            return;
        }
        // Both the index and the target are clamped. Example: five 100 px views in a 320 px row
        // cap every target at 180, so index 4 scrolls to 180, not 400.
        int target = clamp(getChildAt(Math.max(0, Math.min(index, getChildCount() - 1))).getLeft());
        mScroller.forceFinished(true);
        mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
        invalidate();
    }

    private int getMaxScrollX() {
        if (getChildCount() == 0) {
            return 0;
        }
        // Example: five 100 px views in a 320 px wide row give 500 - 320 = 180.
        return Math.max(0, getChildAt(getChildCount() - 1).getRight() - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, getMaxScrollX()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Children are measured at their natural width, so the row's width never squeezes them.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightSpec;
        if (heightMode == MeasureSpec.EXACTLY) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // An EXACTLY height is used as given. Otherwise the tallest child plus vertical padding is
        // used, capped at the AT_MOST size.
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : maxChildHeight + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int x = getPaddingLeft();
        int childTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            // Views are placed edge to edge from the left padding, each at its measured width.
            x += child.getMeasuredWidth();
        }
        // A pending index is applied at once, without animation, now that view positions are
        // known.
        if (mPendingIndex >= 0 && getChildCount() > 0) {
            int index = Math.min(mPendingIndex, getChildCount() - 1);
            mPendingIndex = -1;
            scrollTo(clamp(getChildAt(index).getLeft()), 0);
        } else if (getScrollX() != clamp(getScrollX())) {
            scrollTo(clamp(getScrollX()), 0);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // The fling bounds were fixed when it started, so each step is clamped again.
            // postInvalidate keeps computeScroll running until the scroller finishes.
            scrollTo(clamp(mScroller.getCurrX()), 0);
            postInvalidate();
        }
    }

    /**
     * Touches drive the row itself; the views in it only show their content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGesture.onTouchEvent(ev);
        // Every event is consumed here, so child views never receive touches and taps reach the
        // listener only through onSingleTapUp.
        return true;
    }

    private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops a running fling.
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is positive when the finger moves left, which moves the content left by
            // raising scrollX.
            scrollTo(clamp(getScrollX() + (int) distanceX), 0);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated: a leftward fling (negative velocity) must raise scrollX.
            // The fling stays within 0 and getMaxScrollX.
            mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Adding scrollX turns the touch x into child coordinates.
            int x = (int) e.getX() + getScrollX();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight()) {
                    // Children exist only while an adapter is set, so mAdapter is non-null here.
                    performItemClick(child, i, mAdapter.getItemId(i));
                    return true;
                }
            }
            // A tap past the last view reports nothing.
            return false;
        }
    };
}
