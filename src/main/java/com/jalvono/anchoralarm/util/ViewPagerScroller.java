/*
 * Stands in for a ViewPager's Scroller so that every scroll started through startScroll lasts 800
 * ms, whatever duration the caller asks for. The interpolator passed in still shapes the motion.
 */
package com.jalvono.anchoralarm.util;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller with a slower, fixed page-change duration for the auto-scrolling pager.
 */
public class ViewPagerScroller extends Scroller {
    private static final int SCROLL_DURATION_MS = 800;

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration argument is discarded and the fixed 800 ms is used in its place.
        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_MS);
    }
}
