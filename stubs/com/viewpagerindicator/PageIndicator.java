package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Stand-in for the page indicator contract of the outside ViewPagerIndicator library (a fork that
 * no registry serves as a jar): a view that follows a ViewPager and shows which page is on screen.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
