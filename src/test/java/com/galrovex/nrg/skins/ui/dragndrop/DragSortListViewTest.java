package com.galrovex.nrg.skins.ui.dragndrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

	private Bundle dropped;

	private DragSortListView queue() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DragSortListView list = new DragSortListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "one", "two", "three", "four", "five" }));
		list.setDropListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dropped = (Bundle) v.getTag();
			}
		});
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static void touch(View list, int action, View row) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, row.getTop() + row.getHeight() / 2f, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void draggingARowReportsTheMove() {
		DragSortListView list = queue();

		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(3));

		assertEquals(0, dropped.getInt("drop from"));
		assertEquals(3, dropped.getInt("drop to"));
		assertEquals(DragSortListView.IDLE, DragSortListView.dragState);
	}

	@Test
	public void aTapOrADisabledListMovesNothing() {
		DragSortListView list = queue();
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(1));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(1));

		list.setDragEnabled(false);
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(3));

		assertNull(dropped);
	}
}
