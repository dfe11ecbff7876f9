/*
 * Routes both touch interception and touch handling through an optional OnSwipeListener.
 * ViewPager's own handling runs only while the listener allows the event, so a refused gesture
 * neither pages nor is taken from the children.
 */
package space.cleaner.junk.cleaner.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipes between pages can be refused by a listener; returning false from
 * {@link OnSwipeListener#onSwipe} keeps the current page.
 */
public class TabPager extends ViewPager {
    private OnSwipeListener onSwipeListener;

    public TabPager(Context context) {
        super(context);
    }

    public TabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The listener is asked first; when it refuses, super is not called and false is returned.
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        // No listener means every swipe is allowed.
        return onSwipeListener == null || onSwipeListener.onSwipe(this, event);
    }

    public interface OnSwipeListener {
        boolean onSwipe(TabPager view, MotionEvent motionEvent);
    }
}
