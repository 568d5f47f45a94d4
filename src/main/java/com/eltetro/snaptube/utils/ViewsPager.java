/*
 * ViewPager whose swiping can be switched off. While setTouched(false) is in force, both touch
 * handlers return false without reaching the pager, so drags neither change the page nor are taken
 * from child views.
 */
package com.eltetro.snaptube.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewsPager extends ViewPager {

    private boolean isTouched = true;

    public ViewsPager(Context context) {
        super(context);
    }

    public ViewsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isTouched && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isTouched && super.onInterceptTouchEvent(ev);
    }

    public void setTouched(boolean touched) {
        isTouched = touched;
    }
}
