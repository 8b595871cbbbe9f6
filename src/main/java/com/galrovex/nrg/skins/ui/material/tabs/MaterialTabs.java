/*
 * Draws a horizontally scrolling row of tabs built from a ViewPager's adapter, with an underline
 * along the bottom and an indicator bar under the current tab. setViewPager makes the strip the
 * pager's page-change listener and builds the tabs. Scroll events then move the indicator between
 * tabs and scroll the strip, and page selections restyle the tab texts. All three events are
 * passed on to the listener set through setOnPageChangeListener. setViewPager must come before
 * setCurrentItem or notifyDataSetChanged, since both read the pager.
 */
package com.galrovex.nrg.skins.ui.material.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;

/**
 * Material tab strip: one tab per page of the pager, titled by the adapter; the selected tab is
 * marked by an indicator line over a thin underline, and a tap on a tab opens its page.
 */
public class MaterialTabs extends HorizontalScrollView implements PageIndicator {

	/**
	 * Layout inflated for each tab; when it is 0 a plain TextView is made instead.
	 */
	private final int tabLayoutId;
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	/**
	 * currentPosition and currentOffset follow the live swipe and place the indicator, while
	 * selectedPosition is the settled page that styles the tab texts; during a swipe they can
	 * differ.
	 */
	private int currentPosition;
	private float currentOffset;
	private int selectedPosition;

	private boolean sameWeightTabs = true;
	private boolean paddingMiddle;
	private boolean allCaps = true;
	private int indicatorColor = 0xFF33B5E5;
	private int underlineColor = 0x1A000000;
	private int textColorSelected = 0xFFFFFFFF;
	private int textColorUnselected = 0x99FFFFFF;
	private int indicatorHeight;
	private int underlineHeight;
	private int tabPadding;
	private int typefaceSelectedStyle = Typeface.BOLD;
	private int typefaceUnselectedStyle = Typeface.NORMAL;

	public MaterialTabs(Context context, int tabLayoutId) {
		super(context);
		this.tabLayoutId = tabLayoutId;
		// Sizes are given in dp and turned into pixels: at density 2 the indicator is 4 px high,
		// the underline 2 px and the tab padding 24 px.
		float density = getResources().getDisplayMetrics().density;
		indicatorHeight = (int) (2 * density);
		underlineHeight = (int) density;
		tabPadding = (int) (12 * density);
		// Fill-viewport stretches the container to at least the strip's width, so tabs with equal
		// weights share the whole width.
		setFillViewport(true);
		// A scroll view skips onDraw by default; without this the underline and indicator are
		// never drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		pager = view;
		// This replaces any listener already on the pager; other listeners get the events only
		// through setOnPageChangeListener, which this class forwards to.
		pager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setCurrentItem(int item) {
		pager.setCurrentItem(item);
		selectedPosition = item;
		currentPosition = item;
		currentOffset = 0;
		updateTabStyles();
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		listener = l;
	}

	@Override
	public void notifyDataSetChanged() {
		// Every tab is rebuilt from the adapter, so a change in page count or titles needs this
		// call. A null adapter leaves the strip empty.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		// Selection and indicator jump to the pager's current page, but the offset is left as it
		// was.
		selectedPosition = pager.getCurrentItem();
		currentPosition = selectedPosition;
		updateTabStyles();
	}

	private void addTab(final int position, CharSequence title) {
		View tab = tabLayoutId != 0 ? LayoutInflater.from(getContext()).inflate(tabLayoutId, tabsContainer, false)
				: new TextView(getContext());
		if (tab instanceof TextView) {
			((TextView) tab).setText(title);
			((TextView) tab).setGravity(android.view.Gravity.CENTER);
		}
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentItem(position);
			}
		});
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		// The weight setting is read only when a tab is made, so setSameWeightTabs affects only
		// tabs built by a later notifyDataSetChanged.
		LinearLayout.LayoutParams params = sameWeightTabs
				? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tabsContainer.addView(tab, position, params);
	}

	private void updateTabStyles() {
		tabsContainer.setGravity(paddingMiddle ? android.view.Gravity.CENTER_HORIZONTAL : android.view.Gravity.NO_GRAVITY);
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// The selected state is set on every tab, including tabs that are not TextViews, so
			// custom tab layouts can style themselves with state selectors.
			tab.setSelected(i == selectedPosition);
			if (tab instanceof TextView) {
				TextView text = (TextView) tab;
				text.setAllCaps(allCaps);
				boolean selected = i == selectedPosition;
				text.setTextColor(selected ? textColorSelected : textColorUnselected);
				text.setTypeface(null, selected ? typefaceSelectedStyle : typefaceUnselectedStyle);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		// With no tab at currentPosition (for example no pages) only the underline is drawn.
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// The indicator edges slide toward the next tab by the swipe offset: for a tab spanning 0
		// to 100 and a next tab spanning 100 to 250 at offset 0.25, the indicator runs from 25 to
		// 137.5.
		if (currentOffset > 0 && next != null) {
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPosition = position;
		currentOffset = positionOffset;
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// The strip scrolls so that the left of the current tab, moved along by the same share
			// of its width, comes to the left edge.
			smoothScrollTo(tab.getLeft() + (int) (tab.getWidth() * positionOffset), 0);
		}
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectedPosition = position;
		updateTabStyles();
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

	/**
	 * Needs a following notifyDataSetChanged to take effect.
	 */
	public void setSameWeightTabs(boolean sameWeightTabs) {
		this.sameWeightTabs = sameWeightTabs;
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
	}

	public void setTextColorSelected(int color) {
		textColorSelected = color;
		updateTabStyles();
	}

	public void setTextColorUnselected(int color) {
		textColorUnselected = color;
		updateTabStyles();
	}

	public void setIndicatorHeight(int height) {
		indicatorHeight = height;
		invalidate();
	}

	public void setUnderlineHeight(int height) {
		underlineHeight = height;
		invalidate();
	}

	public void setTabPaddingLeftRight(int padding) {
		tabPadding = padding;
		updateTabStyles();
	}

	public void setAllCaps(boolean allCaps) {
		this.allCaps = allCaps;
		updateTabStyles();
	}

	public void setPaddingMiddle(boolean paddingMiddle) {
		this.paddingMiddle = paddingMiddle;
		updateTabStyles();
	}

	public void setTabTypefaceSelectedStyle(int style) {
		typefaceSelectedStyle = style;
		updateTabStyles();
	}

	public void setTabTypefaceUnselectedStyle(int style) {
		typefaceUnselectedStyle = style;
		updateTabStyles();
	}
}
