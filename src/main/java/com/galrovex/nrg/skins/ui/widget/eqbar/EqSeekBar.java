/*
 * A slider drawn by hand on an ImageView: a filled track from an origin to the thumb, plus one of
 * three thumb bitmaps, with changes reported through a SeekBar.OnSeekBarChangeListener that always
 * receives null as the seek bar. The position is held twice: as normalizedValue in 0..1 and as an
 * integer progress in 0..maxValue. Touch input turns pixels into normalizedValue and truncates
 * that into progress, while setProgress and setMax go the other way through progressToNormalized.
 * normalizedToPixel and updateFromTouch are inverse mappings over the same inset, so they must
 * change together. Thumb bitmaps, inset and orientation are set only from XML attributes.
 */
package com.galrovex.nrg.skins.ui.widget.eqbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galrovex.nrg.skins.StyleAttrs;
import com.galrovex.nrg.skins.ui.color.bitmap.ColorBitmapPaint;
import com.galrovex.nrg.skins.ui.color.filter.ColorFilterPaint;
import com.galrovex.nrg.skins.utils.ImageUtils;

public class EqSeekBar extends ImageView {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Bitmap thumbBitmap, thumbPressedBitmap, thumbDisabledBitmap;
	private float thumbHalfWidth, thumbHalfHeight;
	private float trackThickness = 5;
	// padding at both ends of the track that keeps the thumb inside the view
	private float inset;
	/**
	 * Where the track starts when there is no center origin: pixels from the left edge on a
	 * horizontal bar, or from the bottom edge on a vertical one. It does not move the thumb.
	 */
	private float trackEndInset;
	/**
	 * Normalized position the fill grows from: 0.5 with centerOrigin, so the fill runs from the
	 * middle in either direction, otherwise 0.0; onDraw reads it only when centerOrigin is set.
	 */
	private double rangeStart;

	/**
	 * Integer value reported to the listener, kept in step with normalizedValue by truncation,
	 * e.g. 0.537 with maxValue 100 gives 53.
	 */
	private int progress;

	// Normalized value (scale from 0 to 1)
	private double normalizedValue;
	/**
	 * dragging means the current press grabbed the thumb and drives it; tracking mirrors the start
	 * and stop notifications sent to the listener; vertical flips the axis so larger values sit
	 * higher; centerOrigin fills from the middle.
	 */
	private boolean dragging, tracking, vertical, centerOrigin;

	/**
	 * When false, moves during a drag send no onProgressChanged, but the release still does.
	 */
	private boolean notifyWhileDragging = true;
	// This is the maximum value of the range.
	private double maxValue;
	// The active pointer ID used for tracking the most recent touch.
	private int activePointerId = 255;
	private SeekBar.OnSeekBarChangeListener changeListener;

	// Coordinate of the last touch down along the bar's axis
	private float touchPosition;
	// Distance a touch may move before it counts as a drag
	private int touchSlop;

	/**
	 * Fill colour of the track; replaced by the attribute colour when attributes exist, and drawn
	 * darkened while disabled.
	 */
	public int trackColor = Color.argb(255, 51, 181, 229);

	public EqSeekBar(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public EqSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	public EqSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	/**
	 * Reads attributes and derives the geometry; maxValue defaults to 100. With attrs, the thumb
	 * is a LayerDrawable taken from the ColorPaint source when one is set, and from the thumb
	 * attribute otherwise. inset becomes half the thumb along the bar's axis, so a thumb centered
	 * at either end stays inside the view. Without attrs nothing sets the thumbs, inset or
	 * orientation, so no thumb is drawn and the track starts at the view edge.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		maxValue = 100;
		if (attrs != null) {
			// Load the styled attributes and set their properties
			TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.EqSeekBar);

			ColorBitmapPaint colorPaint = new ColorBitmapPaint();
			colorPaint.loadAttributes(context, attrs);

			centerOrigin = a.getBoolean(StyleAttrs.Styleable.EqSeekBar_centerOrigin, false);
			rangeStart = (centerOrigin ? 0.5 : 0.0);
			vertical = "vertical".equals(a.getString(StyleAttrs.Styleable.EqSeekBar_orientation));
			trackEndInset = a.getDimension(StyleAttrs.Styleable.EqSeekBar_trackEndInset, 0);

			TypedArray b = context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.ColorPaint);
			int custom = b.getResourceId(StyleAttrs.Styleable.ColorPaint_source, -1);
			b.recycle();

			LayerDrawable thumb = null;
			if (custom != -1) {
				thumb = (LayerDrawable) colorPaint.createDrawable(colorPaint.getLayerDrawable(),
						colorPaint.getColor());
			} else {
				thumb = (LayerDrawable) a.getDrawable(StyleAttrs.Styleable.EqSeekBar_thumb);
			}

			// Layer order is fixed as 0 normal, 1 pressed, 2 disabled, and each of these layers
			// must be a BitmapDrawable for the casts to succeed.
			thumbBitmap = ((BitmapDrawable) thumb.getDrawable(0)).getBitmap();
			thumbPressedBitmap = ((BitmapDrawable) thumb.getDrawable(1)).getBitmap();
			thumbDisabledBitmap = ((BitmapDrawable) thumb.getDrawable(2)).getBitmap();

			thumbHalfHeight = 0.5f * thumbBitmap.getHeight();
			thumbHalfWidth = 0.5f * thumbBitmap.getWidth();

			inset = Math.max(inset, vertical ? thumbHalfHeight : thumbHalfWidth);
			trackThickness = a.getDimension(StyleAttrs.Styleable.EqSeekBar_trackThickness, (int) trackThickness);

			// The view's existing background is tinted with the alternate colour of the same paint
			// attributes; the SDK check picks setBackground where the platform has it and the
			// older setter otherwise.
			int background = colorPaint.getAltColor();
			Drawable backgroundDrawable = ColorFilterPaint.createColorFilterDrawable(getBackground(), background,
					background);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				setBackground(backgroundDrawable);
			} else {
				setBackgroundDrawable(backgroundDrawable);
			}

			trackColor = colorPaint.getColor();
			a.recycle();
		}

		setFocusable(true);
		setFocusableInTouchMode(true);

		// onTouchEvent compares this display-scaled distance against movement along the bar's
		// axis.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	/**
	 * Moves the thumb to match a progress value without changing progress itself; a zero maximum
	 * pins the thumb at the full end. Example: value 25 with maxValue 100 sets normalizedValue to
	 * 0.25.
	 */
	public void setSelectedMaxValue(int value) {
		if (0 == maxValue) {
			setNormalizedValue(1);
		} else {
			setNormalizedValue(progressToNormalized(value));
		}
	}

	/**
	 * Handles taps and drags. A press within half a thumb of the thumb's center starts a drag. A
	 * press further away steps progress by one toward the touch and stops there, so the thumb
	 * never jumps to the tapped spot. Each release reports progress to the listener, and a
	 * disabled bar consumes no events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			activePointerId = event.getPointerId(event.getPointerCount() - 1);
			// On a down, getPointerCount() - 1 is the only pointer; later MOVE and UP events look
			// up its id.
			int pointerIndex = event.findPointerIndex(activePointerId);

			if (pointerIndex < 0)
				return false;// ignore touch if there's no pointer data for it

			touchPosition = vertical ? event.getY(pointerIndex) : event.getX(pointerIndex);

			// Tracking starts before it is known whether this press grabs the thumb or steps; the
			// step path ends it at once, while a drag keeps it until release or cancel.
			startTracking();

			float newThumbPos = touchPosition;
			double pressedValue = normalizedValue;
			float thumbRadius = vertical ? thumbHalfHeight : thumbHalfWidth;

			// Pixel center of the thumb. Example: a thumb at 200 px with radius 20 and a touch at
			// 300 gives zoneDiff 100, which is a step rather than a grab.
			float maxPos = normalizedToPixel(pressedValue);
			float zoneDiff = newThumbPos - maxPos;

			int zone = 0;
			if (!(Math.abs(zoneDiff) <= thumbRadius)) {
				zone = (int)zoneDiff; // touch is outside the thumb
			}

			// Y grows downward, so on a vertical bar a touch above the thumb (negative zone) means
			// a larger value; the step is held between 0 and maxValue.
			if (zone != 0) {
				// a touch beyond the thumb steps the progress by one towards the touch
				if ((zone > 0 && !vertical) || (zone < 0 && vertical)) {
					progress = (progress == maxValue) ? progress : progress + 1;
				} else {
					progress = (progress == 0) ? progress : progress - 1;
				}

				if (changeListener != null) {
					changeListener.onProgressChanged(null, progress, true);
				}

				// dragging stays false here, so the following MOVE events do nothing, and UP
				// reports the value without moving it.
				stopTracking();
				setNormalizedValue(progressToNormalized(progress));
				return super.onTouchEvent(event);
			}

			// dragging must be set before updateFromTouch, which ignores events otherwise;
			// disallowing the parent's intercept keeps a scrolling container from taking the
			// gesture.
			dragging = true;
			setPressed(true);
			invalidate();
			updateFromTouch(event);
			disallowParentIntercept();
			
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				if (tracking) {
					updateFromTouch(event);
				} else {
					// Reached only while dragging without tracking; movement beyond touchSlop
					// along the axis restarts tracking and moves the thumb.
					pointerIndex = event.findPointerIndex(activePointerId);
					if (pointerIndex < 0)
						return false; // ignore touch if there's no pointer data for it

					float x = vertical ? event.getY(pointerIndex) : event.getX(pointerIndex);
					if (Math.abs(x - touchPosition) > touchSlop) {
						setPressed(true);
						invalidate();
						startTracking();
						updateFromTouch(event);
						disallowParentIntercept();
					}
				}
				// Sent on every move event, even when the value did not change.
				if (notifyWhileDragging && changeListener != null) {
					changeListener.onProgressChanged(null, progress, true);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A final update places the thumb at the release point. When not tracking, a start and
			// stop pair still brackets the update for the listener, and updateFromTouch changes
			// nothing after a step press.
			if (tracking) {
				updateFromTouch(event);
				stopTracking();
				setPressed(false);
			} else {
				startTracking();
				updateFromTouch(event);
				stopTracking();
			}

			dragging = false;
			invalidate();
			if (changeListener != null) {
				changeListener.onProgressChanged(null, progress, true);
			}
			break;
		// The newest finger takes over, and its down position becomes the reference for the slop
		// check.
		case MotionEvent.ACTION_POINTER_DOWN: {
			pointerIndex = event.getPointerCount() - 1;
			touchPosition = vertical ? event.getY(pointerIndex) : event.getX(pointerIndex);
			activePointerId = event.getPointerId(pointerIndex);
			invalidate();
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			// Index of the lifted pointer. If it was the active one, the other of the first two
			// pointers becomes active, so a drag survives lifting one of two fingers.
			int newPointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			if (event.getPointerId(newPointerIndex) == activePointerId) {
				newPointerIndex = newPointerIndex == 0 ? 1 : 0;
				touchPosition = vertical ? event.getY(newPointerIndex) : event.getX(newPointerIndex);
				activePointerId = event.getPointerId(newPointerIndex);
			}
			invalidate();
			break;
		}
		// Ends the gesture without a final position update or progress report.
		case MotionEvent.ACTION_CANCEL:
			if (tracking) {
				stopTracking();
				setPressed(false);
			}
			dragging = false;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Converts the active pointer's position into normalizedValue, then truncates it into
	 * progress, but only while dragging. Horizontal uses (x - inset) / (width - 2*inset), clamped
	 * to 0..1; vertical measures up from the bottom. Example: width 240, inset 20 and x 120 give
	 * 100/200 = 0.5, which is progress 50 with maxValue 100. A view no wider than two insets maps
	 * every touch to 0.
	 */
	private final void updateFromTouch(MotionEvent event) {
		final int pointerIndex = event.findPointerIndex(activePointerId);
		if (pointerIndex < 0) {
			return;
		}

		final float x = vertical ? event.getY(pointerIndex) : event.getX(pointerIndex);

		if (dragging) {
			final int dimen = vertical ? getHeight() : getWidth();
			final double newValue = dimen <= 2 * inset ? 0 : Math.min(1, Math.max(0, (vertical ? (dimen - inset - x) / (dimen - inset * 2)
					: (x - inset) / (dimen - inset * 2))));
			setNormalizedValue(newValue);
			progress = (int) (normalizedValue * maxValue);
		}
	}

	private void disallowParentIntercept() {
		// keeps the parent from intercepting the drag
		final ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Sets tracking and sends onStartTrackingTouch with a null seek bar; stopTracking undoes both.
	 */
	private void startTracking() {
		tracking = true;

		if (changeListener != null) {
			changeListener.onStartTrackingTouch(null);
		}
	}

	private void stopTracking() {
		tracking = false;

		if (changeListener != null) {
			changeListener.onStopTrackingTouch(null);
		}
	}

	/**
	 * Draws the filled track from its origin to the thumb, then the thumb bitmap centered on the
	 * value's pixel. With centerOrigin a value below 0.5 puts the ends in reverse order, so they
	 * are swapped. Example: width 240, inset 20 and value 0.25 give origin 120 and end 70, drawn
	 * as 70..120.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float maxPos;
		final RectF rect;

		// draw seek bar rect
		if (vertical) {
			// The vertical track is centered across the width; its top is the value's pixel and
			// its bottom is the origin.
			rect = new RectF((0.5f * (getWidth() - trackThickness)), inset, 0.5f * (getWidth() + trackThickness), getHeight()
					- inset);
			rect.top = normalizedToPixel(normalizedValue);
			if (centerOrigin) {
				rect.bottom = normalizedToPixel(rangeStart);
			} else {
				rect.bottom = getHeight() - trackEndInset;
			}
			// The thumb is centered on the value end, captured before any swap moves that end.
			maxPos = rect.top;

			if (rect.top > rect.bottom) {
				float temp = rect.top;
				rect.top = rect.bottom;
				rect.bottom = temp;
			}

		} else {
			rect = new RectF(inset, 0.5f * (getHeight() - trackThickness), getWidth() - inset, 0.5f * (getHeight() + trackThickness));
			if (centerOrigin) {
				rect.left = normalizedToPixel(rangeStart);
			} else {
				rect.left = trackEndInset;
			}
			rect.right = normalizedToPixel(normalizedValue);
			maxPos = rect.right;

			if (rect.left > rect.right) {
				float temp = rect.left;
				rect.left = rect.right;
				rect.right = temp;
			}
		}

		// A disabled bar draws the track at half brightness with the disabled thumb; during a drag
		// the pressed thumb is used.
		trackPaint.setColor(isEnabled() ? trackColor : ImageUtils.darkenColor(trackColor));
		canvas.drawRect(rect, trackPaint);

		// draw thumb
		final boolean selectedPressed = this.dragging;
		final Bitmap thumb = isEnabled() ? selectedPressed ? thumbPressedBitmap : thumbBitmap : thumbDisabledBitmap;
		float leftPos = 0;
		float topPos = 0;
		if (vertical) {
			leftPos = (0.5f * getWidth()) - thumbHalfWidth;
			topPos = maxPos - thumbHalfHeight;
		} else {
			leftPos = maxPos - thumbHalfWidth;
			topPos = (0.5f * getHeight()) - thumbHalfHeight;
		}
		// A bar made in code, without attributes, has no thumb bitmaps.
		if (thumb != null) {
			canvas.drawBitmap(thumb, leftPos, topPos, trackPaint);
		}
	}

	/**
	 * Wraps the parent state in a Bundle, which onRestoreInstanceState casts back, so both must
	 * keep the same format. The key MAX holds normalizedValue.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		// normalizedValue, progress and maxValue are saved together so they stay consistent.
		bundle.putDouble("MAX", normalizedValue);
		bundle.putInt("PROGRESS", progress);
		bundle.putDouble("MAX_VALUE", maxValue);
		return bundle;
	}

	/**
	 * The parcel must be the Bundle built by onSaveInstanceState. A missing PROGRESS or MAX_VALUE
	 * keeps the current value, while a missing MAX gives 0. No redraw is requested here.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable parcel) {
		final Bundle bundle = (Bundle) parcel;

		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		normalizedValue = bundle.getDouble("MAX");
		progress = bundle.getInt("PROGRESS", progress);
		maxValue = bundle.getDouble("MAX_VALUE", maxValue);

	}

	private void setNormalizedValue(double value) {
		this.normalizedValue = value;
		invalidate();
	}

	/**
	 * Inverse of the truncation into progress: 30 of 120 gives 0.25. A zero maximum gives 1, the
	 * full end.
	 */
	private double progressToNormalized(int value) {
		if (maxValue == 0)
			return 1;
		return (double) value / (double) maxValue;
	}

	/**
	 * Pixel along the axis for a normalized value, the inverse of updateFromTouch. Horizontal is
	 * inset + (width - 2*inset) * v; vertical measures up from the bottom inset. Example: height
	 * 240, inset 20 and v 0.25 give 240 - 20 - 50 = 170.
	 */
	private float normalizedToPixel(final double normalizedValue) {
		float offsetPixels;
		if (vertical) {
			final float dimen = (float) getHeight();
			offsetPixels = (float) (dimen - inset - (dimen - inset * 2) * normalizedValue);

		} else {
			final float dimen = (float) getWidth();
			offsetPixels = (float) (inset + (dimen - inset * 2) * normalizedValue);
		}

		return offsetPixels;
	}

	/**
	 * Stores the value as given, without clamping, tells the listener before the thumb moves, then
	 * positions the thumb from it.
	 */
	public void setProgress(int value) {
		progress = value;

		if (changeListener != null) {
			changeListener.onProgressChanged(null, value, true);
		}

		setSelectedMaxValue(value);
		invalidate();
	}

	/**
	 * Rescales the thumb for the current progress: progress 50 moves from 0.5 to 0.25 when the
	 * maximum goes from 100 to 200. Progress is not clamped to the new maximum, and the listener
	 * is not told.
	 */
	public void setMax(int value) {
		maxValue = value;

		setSelectedMaxValue(progress);
		invalidate();
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
		this.changeListener = changeListener;
	}

}
