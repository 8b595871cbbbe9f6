package com.galrovex.nrg.skins.ui.dragndrop;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose rows the user drags to a new place. A drag starts on a row's drag handle (the view
 * with id "drag_handle", or the whole row when it has none) while dragging is enabled. On the
 * drop the drop listener is called with this list, whose tag is then a Bundle holding
 * "drop from" and "drop to".
 */
public class DragSortListView extends ListView {

	public static final int IDLE = 0;
	public static final int DRAGGING = 1;

	/** IDLE, or DRAGGING while a row of any list is being dragged. */
	public static int dragState = IDLE;

	private boolean dragEnabled = true;
	private View.OnClickListener dropListener;
	private int dragFrom = INVALID_POSITION;
	private View draggedRow;

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The rows' adapter is handed on wrapped, so getAdapter() returns a HeaderViewListAdapter around it.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new HeaderViewListAdapter(null, null, adapter));
	}

	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
	}

	public void setDropListener(View.OnClickListener listener) {
		this.dropListener = listener;
	}

	/**
	 * @return where the row at position is after the row at from moved to to.
	 */
	public static int adjustPosition(int from, int to, int position) {
		if (position == from) {
			return to;
		}
		if (from < position && to >= position) {
			return position - 1;
		}
		if (from > position && to <= position) {
			return position + 1;
		}
		return position;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION && !(ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev))) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
				drop(targetPosition(ev.getY()));
				break;
			case MotionEvent.ACTION_CANCEL:
				drop(dragFrom);
				break;
			default:
				break;
		}
		return true;
	}

	private boolean startDrag(MotionEvent ev) {
		if (!dragEnabled || dropListener == null) {
			return false;
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		int handleId = getResources().getIdentifier("drag_handle", "id", getContext().getPackageName());
		View handle = handleId == 0 ? null : row.findViewById(handleId);
		if (handle != null) {
			if (handle.getVisibility() != VISIBLE) {
				return false;
			}
			int[] rowAt = new int[2];
			int[] handleAt = new int[2];
			row.getLocationOnScreen(rowAt);
			handle.getLocationOnScreen(handleAt);
			float x = ev.getX() - row.getLeft() - (handleAt[0] - rowAt[0]);
			if (x < 0 || x > handle.getWidth()) {
				return false;
			}
		}
		dragFrom = position;
		dragState = DRAGGING;
		draggedRow = row;
		row.setAlpha(0.5f);
		return true;
	}

	/** Row under y; above the list the first row, below it the last one. */
	private int targetPosition(float y) {
		int position = pointToPosition(getWidth() / 2, (int) y);
		if (position == INVALID_POSITION) {
			position = y < 0 || getChildCount() == 0 ? 0 : getCount() - 1;
		}
		return position;
	}

	private void drop(int to) {
		int from = dragFrom;
		dragFrom = INVALID_POSITION;
		dragState = IDLE;
		draggedRow.setAlpha(1f);
		draggedRow = null;
		if (to != from) {
			Bundle move = new Bundle();
			move.putInt("drop from", from);
			move.putInt("drop to", to);
			setTag(move);
			dropListener.onClick(this);
		}
	}
}
