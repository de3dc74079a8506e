/*
 * Sets each pager page's opacity and size from its offset to the centre: at 0 it is opaque at full
 * size, and at an offset of 1 or more either way it is invisible at 85% size.
 */
package com.jalvono.anchoralarm.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Fades and shrinks a page as it slides away from the centre.
 */
public class PageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        float away = Math.min(1f, Math.abs(position));
        // Example: position -0.5 gives away 0.5, scale 1 - 0.15 * 0.5 = 0.925 and alpha 0.5.
        float scale = 1f - (1f - MIN_SCALE) * away;
        page.setAlpha(1f - away);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
