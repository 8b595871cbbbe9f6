/*
 * Shows a tutorial overlay of swipeable pages, each highlighting views in the surrounding layout
 * through a HoleView mask. Two array resources named by XML attributes give the page layouts and,
 * at the same index, the id of the view to highlight. Content is inflated only once the overlay is
 * visible. While paging, the highlight cross-fades from the current page's target to the next.
 * Hiding the overlay reports to the stored click listener and tags the view with whether the last
 * page was showing.
 */
package com.galrovex.nrg.skins.ui.tutorial;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrovex.nrg.skins.StyleAttrs;
import com.galrovex.nrg.skins.ui.jazzy.JazzyViewPager;
import com.viewpagerindicator.c;

import java.util.ArrayList;

/**
 * Custom layout with support of multiple instructions.
 */
public class HelpView extends RelativeLayout
{
	/**
	 * Stays null until inflateContent runs; setVisibility uses it as the inflated flag.
	 */
	private View content;

	/**
	 * Pager with instructions.
	 */
	JazzyViewPager pager;
	
	/**
	 * Indicator for pager.
	 */
	c indicator;

	/**
	 * Layer for highlighted holes.
	 */
	HoleView holeView;

	/**
	 * Layout resource ids per page, indexed in step with holeIds.
	 */
	private int[] pageLayouts;

	/**
	 * Array with identifiers for highlighted fiews.
	 */
	int[] holeIds;
	
	/**
	 * Listener notified when the help is hidden.
	 */
	private View.OnClickListener closeListener;

	/**
	 * Receives every page event forwarded by the internal listener installed in inflateContent.
	 */
	ViewPager.OnPageChangeListener pageChangeListener;

	public HelpView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public HelpView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs);
	}

	/**
	 * The four-argument superclass constructor exists only from API 21.
	 */
	@TargetApi(21)
	public HelpView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs);
	}

	/**
	 * Set listener notified when the help is hidden.
	 * @param l OnClickListener.
	 */
	@Override
	public void setOnClickListener(final View.OnClickListener l)
	{
		// This does not register a click handler on the view; the listener is only invoked from
		// setVisibility when the overlay is hidden.
		this.closeListener = l;
	}

	/**
	 * Set page changing listener.
	 * @param listener OnPageChangeListener.
	 */
	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener)
	{
		this.pageChangeListener = listener;
	}

	/**
	 * Read xml attributes for pages and holes identifiers.
	 * @param context Context.
	 * @param attrs AttributeSet.
	 */
	private void readAttributes(Context context, AttributeSet attrs)
	{
		TypedArray style = getContext().obtainStyledAttributes(attrs, StyleAttrs.Styleable.HelpView);
		int pagesId = style.getResourceId(StyleAttrs.Styleable.HelpView_pages, 0);
		int holesId = style.getResourceId(StyleAttrs.Styleable.HelpView_holes, 0);
		style.recycle();

		this.pageLayouts = this.loadIds(pagesId);
		this.holeIds = this.loadIds(holesId);

		// A view declared hidden defers inflation until setVisibility(VISIBLE).
		if (this.getVisibility() == VISIBLE)
			this.inflateContent(context);
	}

	/**
	 * Inflate instruction content for visible.
	 * @param context Context.
	 */
	private void inflateContent(Context context)
	{
		this.content = LayoutInflater.from(context).inflate(StyleAttrs.Layout.help_view, this, false);
		this.holeView = (HoleView) this.content.findViewById(StyleAttrs.Id.hole_view);
		this.pager = (JazzyViewPager) this.content.findViewById(StyleAttrs.Id.pager);
		this.pager.setAdapter(new HelpPagerAdapter(this.pageLayouts));
		// A limit of page count minus one keeps every page instantiated; for example, 4 pages give
		// a limit of 3.
		this.pager.setOffscreenPageLimit(this.pageLayouts.length - 1);
		this.indicator = (c) this.content.findViewById(StyleAttrs.Id.indicator);
		this.indicator.setViewPager(this.pager);

		this.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// Both lists are reused across scroll callbacks. HoleView.setHoles stores the holes
			// list itself, so clearing it here also changes what HoleView holds until it is
			// refilled.
			private final ArrayList<View> holes = new ArrayList<View>();
			private final ArrayList<Float> alphas = new ArrayList<Float>();

			@Override
			public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
			{
				holes.clear();
				alphas.clear();
				// Targets are looked up from this view's parent, so highlighted views must be
				// reachable there; a missing id yields null, which HoleView skips with radius 0.
				holes.add((View) ((View) getParent()).findViewById(holeIds[position]));
				// The alphas cross-fade the hole sizes; for example, an offset of 0.25 gives the
				// current target 0.75 and the next one 0.25.
				alphas.add(1 - positionOffset);

				// With an offset of 0, only the current page's target is used, so holeIds[position
				// + 1] is never read when resting on the last page.
				if (positionOffset > 0)
				{
					holes.add((View) ((View) getParent()).findViewById(holeIds[position + 1]));
					alphas.add(positionOffset);
				}

				holeView.setHoles(holes, alphas);

				if (pageChangeListener != null)
					pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public final void onPageSelected(final int position)
			{
				if (pageChangeListener != null)
					pageChangeListener.onPageSelected(position);
			}

			@Override
			public final void onPageScrollStateChanged(int state)
			{
				if (pageChangeListener != null)
					pageChangeListener.onPageScrollStateChanged(state);
			}
		});
		
		// highlight first view
		this.indicator.setCurrentItem(0);
		
		this.addView(this.content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Load identifiers from array resource.
	 * @param arrayId Identifier for array.
	 * @return Loaded identifiers.
	 */
	private int[] loadIds(final int arrayId)
	{
		TypedArray array = this.getResources().obtainTypedArray(arrayId);
		int[] result = new int[array.length()];

		// Entries that are not resource references yield 0.
		for (int i = 0; i < array.length(); i++)
			result[i] = array.getResourceId(i, 0);
		
		array.recycle();
		return result;
	}

	/**
	 * Instruction adapter containing layouts of pages. Pages layout identifiers setting by HelpView.
	 */
	final class HelpPagerAdapter extends PagerAdapter
	{
		private int[] pageLayouts;
		
		public HelpPagerAdapter(int[] pageLayouts)
		{
			this.pageLayouts = pageLayouts;
		}
		
		@Override
		public final int getCount()
		{
			return this.pageLayouts.length;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			View pagerItem = LayoutInflater.from(container.getContext()).inflate(this.pageLayouts[position], container, false);
			
			// block click on container
			pagerItem.setClickable(true);
			// Tapping the page body hides the overlay on the last page, which also triggers the
			// close notification; otherwise it advances by one page.
			pagerItem.setOnClickListener(new OnClickListener()
			{
				@Override
				public final void onClick(View v)
				{
					if (position == pager.getChildCount() - 1)
						setVisibility(View.GONE);
					else
					{
						int currentItem = pager.getCurrentItem();

						if (currentItem < pager.getChildCount() - 1)
							indicator.setCurrentItem(++currentItem);
					}
				}
			});

			// close button
			View closeButton = pagerItem.findViewById(getResources().getIdentifier("help_close_button", "id", getContext().getPackageName()));
			
			if (closeButton != null)
			{
				closeButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public final void onClick(final View v)
					{
						setVisibility(View.GONE);
					}
				});
			}

			// next page button
			View nextButton = pagerItem.findViewById(getResources().getIdentifier("help_next_button", "id", getContext().getPackageName()));
			
			if (nextButton != null)
			{
				nextButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public final void onClick(final View v)
					{
						int currentItem = pager.getCurrentItem();
						
						// Advancing stops at the last page.
						if (currentItem < pager.getChildCount() - 1)
							indicator.setCurrentItem(++currentItem);
					}
				});
			}

			// previous page button
			View backButton = pagerItem.findViewById(getResources().getIdentifier("help_prev_button", "id", getContext().getPackageName()));
			
			if (backButton != null)
			{
				backButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public final void onClick(final View v)
					{
						int currentItem = pager.getCurrentItem();
						
						// Going back stops at the first page.
						if (currentItem > 0)
							indicator.setCurrentItem(--currentItem);
					}
				});
			}
			
			container.addView(pagerItem, 0);
			return pagerItem;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object view)
		{
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public final boolean isViewFromObject(View view, Object object)
		{
			// Each page's key object is its own inflated view.
			return view == ((View) object);
		}
	}

	@Override
	public void setVisibility(int visibility)
	{
		// if view not created
    	if (this.content == null && visibility == View.VISIBLE)
    		this.inflateContent(this.getContext());

		// The old visibility is read before super.setVisibility changes it, to detect the
		// hidden-to-visible transition and the visible-to-hidden transition.
		int oldVisibility = getVisibility();

		// highlight first view if previously hidden
		if (visibility == View.VISIBLE && oldVisibility != View.VISIBLE && this.indicator != null)
			this.indicator.setCurrentItem(0);

        super.setVisibility(visibility);

        // notify listener on hide, tagged with whether the last page was shown
		if (visibility != View.VISIBLE && this.closeListener != null)
		{
			// The tag is a Boolean that is true when hidden while on the last page, or null when
			// the overlay was not visible before this call.
			if (oldVisibility == View.VISIBLE && this.content != null)
				this.setTag(this.pager.getCurrentItem() == this.pager.getChildCount() - 1);
			else
				this.setTag(null);

			// Fires on every non-visible call, including repeated hides.
			this.closeListener.onClick(this);
		}
	}
}
