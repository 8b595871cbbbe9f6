/*
 * Adds a fast-scroll overlay to a list: init places a coloured handle and a hidden section label
 * in a full-size layer over the given group and makes itself the list's scroll listener. While the
 * list scrolls, the handle moves down the group in proportion to the first visible row. Touching
 * the layer maps the touch height to a row, which the QuickScrollAdapter turns into a list
 * position to select and a label text. Scroll events are passed on to the listener set through
 * setOnScrollListener. Several methods only forward: attach to init, show to start, updateAdapter
 * to setAdapter, and setScrollListener to setOnScrollListener.
 */
package com.galrovex.nrg.skins.ui.quickscroll;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.utils.ImageUtils;

/**
 * Fast scroll for a list: a handle in the list's scroll bar layout follows the list, and dragging
 * along that layout jumps the list there while the section of the row is shown beside it.
 */
public class QuickScroll implements AbsListView.OnScrollListener, View.OnTouchListener {

	private ViewGroup container;
	private ListView listView;
	private QuickScrollAdapter adapter;
	private AbsListView.OnScrollListener scrollListener;
	private View handle;
	private TextView indicator;
	private boolean initialized;

	public final boolean isInitialized() {
		return initialized;
	}

	/**
	 * Reports the same flag as isInitialized; it is set only at the end of init.
	 */
	public final boolean isAttached() {
		return initialized;
	}

	/** Listener handed the list's scroll events, which the quick scroll takes over. */
	public final void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.scrollListener = listener;
	}

	public final void setScrollListener(AbsListView.OnScrollListener listener) {
		setOnScrollListener(listener);
	}

	/**
	 * Puts the handle and the section text into the scroll bar layout and scrolls the list to the
	 * given row.
	 */
	public final void init(SkinController skin, ViewGroup group, ListView list, QuickScrollAdapter scrollAdapter, int position) {
		// start and onTouch use the fields set here, so init has to run before them.
		this.container = group;
		this.listView = list;
		this.adapter = scrollAdapter;
		float density = group.getResources().getDisplayMetrics().density;

		// The layer fills the whole group, so a touch anywhere over the group reaches onTouch, not
		// only a touch on the handle.
		FrameLayout layer = new FrameLayout(group.getContext());
		handle = new View(group.getContext());
		handle.setBackgroundDrawable(new ColorDrawable(ImageUtils.getTertiaryColor()));
		layer.addView(handle, new FrameLayout.LayoutParams((int) (6 * density), (int) (48 * density), Gravity.RIGHT | Gravity.TOP));
		indicator = new TextView(group.getContext());
		indicator.setTextSize(32);
		indicator.setGravity(Gravity.CENTER);
		indicator.setTextColor(ImageUtils.getSecondaryColor());
		indicator.setBackgroundDrawable(new ColorDrawable(ImageUtils.getTertiaryColor()));
		indicator.setVisibility(View.GONE);
		layer.addView(indicator, new FrameLayout.LayoutParams((int) (72 * density), (int) (72 * density), Gravity.CENTER));
		group.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layer.setOnTouchListener(this);
		// The handle stays hidden until start is called.
		handle.setVisibility(View.GONE);

		// This replaces any scroll listener the list had; onScroll and onScrollStateChanged hand
		// events on to the listener set through setOnScrollListener.
		list.setOnScrollListener(this);
		if (position > 0) {
			list.setSelection(position);
		}
		initialized = true;
	}

	public final void attach(SkinController skin, ViewGroup group, ListView list, QuickScrollAdapter scrollAdapter, int position) {
		init(skin, group, list, scrollAdapter, position);
	}

	/** Shows the handle. */
	public final void start() {
		handle.setVisibility(View.VISIBLE);
		moveHandle();
	}

	public final void show() {
		start();
	}

	public final void setAdapter(QuickScrollAdapter scrollAdapter) {
		this.adapter = scrollAdapter;
		moveHandle();
	}

	public final void updateAdapter(QuickScrollAdapter scrollAdapter) {
		setAdapter(scrollAdapter);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int count = listView.getCount();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Returning false with no rows or an unmeasured layer avoids dividing by zero and
				// leaves the touch to other views.
				if (count == 0 || v.getHeight() == 0) {
					return false;
				}
				// The fraction is clamped to 0..1 for touches beyond the layer's edges. Example:
				// layer 500 px high, touch at 250, 101 rows gives 0.5 and row 50.
				float fraction = Math.max(0, Math.min(1, event.getY() / v.getHeight()));
				int row = Math.round(fraction * (count - 1));
				listView.setSelection(adapter.getScrollPosition(row));
				indicator.setText(adapter.getIndicatorText(row));
				indicator.setVisibility(View.VISIBLE);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				indicator.setVisibility(View.GONE);
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		moveHandle();
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/** Places the handle at the share of the list that lies above the first visible row. */
	private void moveHandle() {
		if (handle == null) {
			return;
		}
		int count = listView.getCount();
		// Example: a container 800 px high and a 96 px handle leave 704 px; with 101 rows and row
		// 25 first visible, the fraction is 0.25 and the handle moves 176 px down.
		int room = container.getHeight() - handle.getHeight();
		// With one row or none the fraction is 0, which avoids dividing by zero.
		float fraction = count <= 1 ? 0 : (float) listView.getFirstVisiblePosition() / (count - 1);
		// Negative room, as when the container is not yet measured or is shorter than the handle,
		// is clamped to 0 so the handle stays at the top.
		handle.setTranslationY(Math.max(0, room) * fraction);
	}
}
