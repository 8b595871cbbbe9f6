package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Part of the ViewPagerIndicator stand-in: what the drawn indicators (c, TitlePageIndicator) share.
 * It follows the pager's page, hands page events on to the listener set, and a tap on the left or
 * right half moves one page back or on.
 */
abstract class IndicatorView extends View implements PageIndicator {

    ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    int current;
    float offset;

    IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    int count() {
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public void setViewPager(ViewPager view) {
        pager = view;
        pager.setOnPageChangeListener(this);
        current = pager.getCurrentItem();
        notifyDataSetChanged();
    }

    @Override
    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
        current = item;
        offset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        current = position;
        offset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        offset = 0;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pager == null || count() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int page = event.getX() < getWidth() / 2f ? current - 1 : current + 1;
            if (page >= 0 && page < count()) {
                setCurrentItem(page);
            }
        }
        return true;
    }
}
