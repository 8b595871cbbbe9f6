package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the ViewPagerIndicator library's title indicator (the skin's default tabs): the
 * current page's title in the middle in the selected colour, its neighbours' titles at the sides,
 * and a footer line under them.
 */
public class TitlePageIndicator extends IndicatorView {

    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint footer = new Paint();
    private int textColor = 0xFFAAAAAA;
    private int selectedColor = 0xFFFFFFFF;
    private boolean textCaps;
    private final float footerHeight;

    public TitlePageIndicator(Context context) {
        super(context, null);
        float density = getResources().getDisplayMetrics().density;
        text.setTextSize(15 * density);
        text.setTextAlign(Paint.Align.CENTER);
        footerHeight = 2 * density;
        footer.setColor(0xFF33B5E5);
    }

    public void setFooterColor(int color) {
        footer.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setTextCaps(boolean caps) {
        textCaps = caps;
        invalidate();
    }

    private String title(int position) {
        CharSequence title = pager.getAdapter().getPageTitle(position);
        String value = title == null ? "" : title.toString();
        return textCaps ? value.toUpperCase() : value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (text.getTextSize() * 2 + footerHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        float baseline = (getHeight() - footerHeight) / 2f - (text.ascent() + text.descent()) / 2f;
        for (int i = Math.max(0, current - 1); i <= current + 1 && i < count; i++) {
            text.setColor(i == current ? selectedColor : textColor);
            float x = getWidth() / 2f + (i - current - offset) * getWidth() / 2.5f;
            canvas.drawText(title(i), x, baseline, text);
        }
        canvas.drawRect(0, getHeight() - footerHeight, getWidth(), getHeight(), footer);
    }
}
