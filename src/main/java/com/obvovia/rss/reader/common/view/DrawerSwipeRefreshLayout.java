/*
 * Keeps a vertical drag inside this refresh layout from being taken over by its parent. On
 * ACTION_DOWN it records where the touch started. On each ACTION_MOVE that has gone farther
 * vertically than the system touch slop, it asks the parent not to intercept. The event is then
 * always handed to the normal SwipeRefreshLayout interception.
 */
package com.obvovia.rss.reader.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DrawerSwipeRefreshLayout extends SwipeRefreshLayout {
    private int mTouchSlop;
    private float mInitialDownY;

    public DrawerSwipeRefreshLayout(Context context, AttributeSet attrs){
        super(context,attrs);

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The slop is the scaled, density-aware distance a finger may move before it counts as a
        // drag.
        mTouchSlop= configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:
                // Only vertical distance is measured. With a slop of 16 and a down at y=100, a
                // move to y=120 gives 20 > 16 and locks out the parent, while any horizontal
                // movement is ignored.
                float yDiff = Math.abs(event.getY() - mInitialDownY);
                if (yDiff > mTouchSlop) {//swipe in vertical direction greater than touchslop
                    //prevent parent from receiving event
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_DOWN:
                //record the first touch
                mInitialDownY = event.getY();
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
