package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Stand-in for the ViewPagerIndicator library's obfuscated circle indicator (HelpView and
 * WelcomeActivity find it in their layouts): one ring per page, the current page's filled. a(pager)
 * and a(listener) are the obfuscated names of setViewPager and setOnPageChangeListener.
 */
public class c extends IndicatorView {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public c(Context context) {
        this(context, null);
    }

    public c(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(radius / 3);
        ring.setColor(0xFF888888);
        fill.setColor(0xFFFFFFFF);
    }

    public void a(ViewPager pager) {
        setViewPager(pager);
    }

    public void a(ViewPager.OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count() * radius * 3 + radius) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 2 + ring.getStrokeWidth()) + 1 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** r7's pager reports no scroll at its first layout, so the page it opens on is reported here. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && pager != null) {
            onPageScrolled(pager.getCurrentItem(), 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        float step = radius * 3;
        float left = (getWidth() - count * step) / 2f + step / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, y, radius, ring);
        }
        if (count > 0) {
            canvas.drawCircle(left + (current + offset) * step, y, radius, fill);
        }
    }
}
