package com.galrovex.nrg.skins.ui.tutorial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.view.o;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.galrovex.nrg.skins.StyleAttrs;
import com.galrovex.nrg.skins.utils.Logger;

import java.util.ArrayList;

/**
 * Full-size overlay that darkens everything with the mask color except circular holes around
 * target views, each ringed by a stroke.
 */
public class HoleView extends View
{
	/**
	 * Default color for mask.
	 */
	private final static int defaultMaskColor = Color.parseColor("#cc000000");

	/**
	 * Bitmap for eraser view.
	 */
	private Bitmap maskBitmap;
	
	/**
	 * Canvas for eraser drawing.
	 */
	private Canvas maskCanvas;
	
	/**
	 * Paint for eraser drawing.
	 */
	private Paint eraserPaint;

	/**
	 * Paint for stroke drawing.
	 */
	private Paint strokePaint;

	/**
	 * Hole views.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	
	/**
	 * Hole views radius.
	 */
	private ArrayList<Integer> radii = new ArrayList<Integer>();
	
	/**
	 * Radius of glow around target element.
	 */
	private int glowRadius;
	
	/**
	 * Stroke width for target element.
	 */
	private int strokeWidth;
	
	/**
	 * Screen density.
	 */
	private float density;
	
	/**
	 * Hole views screen positions.
	 */
	private ArrayList<int[]> centers = new ArrayList<int[]>();
	
	/**
	 * Holes extend radius.
	 */
	private int holeRadius;
	
	/**
	 * Mask color.
	 */
	private int maskColor = defaultMaskColor;
	
	public HoleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context, attrs);
	}

	public HoleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	public HoleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		this.init(context, attrs);
	}

	/**
	 * Init mask view.
	 * @param context Context.
	 * @param attrs AttributeSet.
	 */
	private void init(Context context, AttributeSet attrs)
	{
		// get screen density
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		this.density = metrics.density;
		
		// read color and radius attributes
		TypedArray style = context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.HoleView);
		// The default 20 is in pixels, because getDimension returns pixels.
		this.holeRadius = (int) style.getDimension(StyleAttrs.Styleable.HoleView_holeRadius, 20);
		this.maskColor = style.getColor(StyleAttrs.Styleable.HoleView_maskColor, defaultMaskColor);
		style.recycle();

		// glow and stroke sizes in pixels
		this.glowRadius = (int) (5 * density);
		this.strokeWidth = (int) (1 * density);

		Point realScreenSize = new Point();
		realScreenSize.x = context.getResources().getDisplayMetrics().widthPixels;
		realScreenSize.y = context.getResources().getDisplayMetrics().heightPixels;

		// create mask and paints
		this.maskBitmap = Bitmap.createBitmap(realScreenSize.x, realScreenSize.y, Bitmap.Config.ARGB_8888);
		this.maskCanvas = new Canvas(this.maskBitmap);
		this.eraserPaint = new Paint();
		this.eraserPaint.setColor(Color.WHITE);
		// CLEAR makes every drawn circle a transparent hole in the mask, so the paint color has no
		// effect.
		this.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		this.eraserPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.strokePaint = new Paint();
		this.strokePaint.setColor(Color.WHITE);
		this.strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		this.strokePaint.setStrokeWidth(this.strokeWidth);
		this.strokePaint.setStrokeCap(Paint.Cap.BUTT);
		this.strokePaint.setStyle(Paint.Style.STROKE);
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Recreates the mask dropped by an earlier detach.
		if (this.maskBitmap == null)
		{
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			this.maskBitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
			this.maskCanvas.setBitmap(this.maskBitmap);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		if (this.maskCanvas != null)
		{
			try
			{
				this.maskCanvas.setBitmap(null);
			}
			catch (NullPointerException e)
			{
				Logger.error("", "Fail to reset eraser canvas bitmap", e);
			}
		}

		// Drops the bitmap so it can be collected once the canvas no longer holds it.
		this.maskBitmap = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Resets last frame's pixels. Otherwise the semi-transparent mask color would pile up over
		// the previous mask.
		this.maskBitmap.eraseColor(Color.TRANSPARENT);

		// draw mask
		if (this.views != null)
		{
			this.maskCanvas.drawColor(this.maskColor);
			
			// get offset of current view on screen
			int[] offset = new int [] {0, 0};
			// Hole centers are in screen coordinates. Subtracting this view's screen position
			// converts them to local ones.
			this.getLocationOnScreen(offset);

			for (int viewIndex = 0; viewIndex < this.views.size(); ++viewIndex)
			{
				View view = this.views.get(viewIndex);
				
				if (view == null)
					continue;
				
				int radius = this.radii.get(viewIndex);
				int center[] = this.centers.get(viewIndex);
				this.maskCanvas.drawCircle((float) (center[0] + (view.getWidth() / 2) - offset[0]), (float) (center[1] + (view.getHeight() / 2) - offset[1]), radius, this.eraserPaint);

				// draw highlight stroke
				if (radius > 0)
					this.maskCanvas.drawCircle((float) (center[0] + (view.getWidth() / 2) - offset[0]), (float) (center[1] + (view.getHeight() / 2) - offset[1]), radius + this.glowRadius, this.strokePaint);
			}
		}

		canvas.drawBitmap(maskBitmap, 0, 0, null);
	}

	/**
	 * Set holes views and alphas, then schedule a redraw.
	 * @param holes Views to highlight.
	 * @param alphas Size factor of each hole.
	 */
	public void setHoles(ArrayList<View> holes, ArrayList<Float> alphas)
	{
		// The list is kept by reference. HelpView clears and refills the same list on each call.
		this.views = holes;
		this.radii.clear();
		this.centers.clear();

		for (int holeIndex = 0; holeIndex < this.views.size(); ++holeIndex)
		{
			View view = this.views.get(holeIndex);
			// alphas must have at least as many entries as holes.
			float alpha = alphas.get(holeIndex);
			// Half the larger side plus holeRadius, scaled by alpha, e.g. an 80x40 view with
			// holeRadius 20 gives 60, and alpha 0.5 gives 30.
			int radius = (view != null ? (view.getHeight() > view.getWidth() ? view.getHeight() / 2 + this.holeRadius : view.getWidth() / 2 + this.holeRadius) : 0);
			this.radii.add((int) (radius * alpha));
			
			// get screen positions
			int[] center = new int[2];
			
			// A null view keeps center {0, 0} and radius 0, and onDraw skips it.
			if (view != null)
				view.getLocationOnScreen(center);
			
			this.centers.add(center);
		}

		o.c(this);
	}
}
