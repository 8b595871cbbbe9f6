package com.galrovex.nrg.skins.ui.jazzy;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * ViewPager that animates the pages while they slide. It keeps the view of each position, which
 * the adapter hands in as it makes and drops pages.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard,
		ZoomIn
	}

	/** Scale of a page that is wholly off screen under ZoomIn. */
	private static final float ZOOM_MIN = 0.5f;

	private TransitionEffect effect = TransitionEffect.Standard;
	private final HashMap<Integer, Object> objects = new HashMap<Integer, Object>();

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect;
	}

	public void setObjectForPosition(Object obj, int position) {
		objects.put(Integer.valueOf(position), obj);
	}

	/**
	 * @return the page view kept for position: the object itself, or the view of a fragment, or
	 *         null if none is kept.
	 */
	public View getViewForPosition(int position) {
		Object obj = objects.get(Integer.valueOf(position));
		if (obj instanceof View) {
			return (View) obj;
		}
		if (obj instanceof android.support.v4.app.Fragment) {
			return ((android.support.v4.app.Fragment) obj).getView();
		}
		return null;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		if (effect == TransitionEffect.ZoomIn) {
			zoom(getViewForPosition(position), 1 - offset);
			zoom(getViewForPosition(position + 1), offset);
		}
		super.onPageScrolled(position, offset, offsetPixels);
	}

	/** Scales a page with the share of it that is on screen. */
	private static void zoom(View page, float shown) {
		if (page != null) {
			float scale = ZOOM_MIN + (1 - ZOOM_MIN) * shown;
			page.setScaleX(scale);
			page.setScaleY(scale);
		}
	}
}
