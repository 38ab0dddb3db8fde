package com.dorlaro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the instruction and prescription list screens.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Adds nothing to ViewPager. The two constructors let it be built in code and inflated from
     * layouts.
     */
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
