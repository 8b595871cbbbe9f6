/*
 * Draws a horizontal or vertical equalizer-style slider: a colored track running from an origin to
 * the thumb, plus a thumb bitmap chosen by the enabled and pressed state. The position is kept
 * both as a fraction from 0 to 1 and as an integer progress. setProgress and setMax derive the
 * fraction from progress, while touch derives progress as max times the fraction, truncated.
 * onTouchEvent either steps progress by one when a press lands off the thumb, or tracks the active
 * pointer through updateFromTouch when it lands on the thumb. Changes go to a
 * SeekBar.OnSeekBarChangeListener, always with a null SeekBar argument.
 */
package com.galrovex.nrg.player.ui.widget.eqbar;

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
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galrovex.nrg.player.StyleAttrs;
import com.galrovex.nrg.player.utils.ImageUtils;

/** The slider can be used to select a value from a range */
public class EqSeekBar extends ImageView {

    /**
     * Thumb images are taken from the first three layers of the thumb attribute. They stay null
     * when that attribute is not a LayerDrawable, and onDraw then draws only the track.
     */
    private Bitmap   thumbDisabled;
    private Bitmap   thumbNormal;
    private Bitmap   thumbPressed;
    private final Paint paint              = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb position along the track, 0 at the start and 1 at the end. Touch input clamps it to
     * that range, while setProgress passes progress divided by max through unclamped.
     */
    private double   fraction;
    /**
     * Half the size of the normal thumb bitmap. It is used to center the thumb on its position and
     * as the half-extent within which a press counts as touching the thumb.
     */
    private float    thumbHalfWidth;
    private float    thumbHalfHeight;

    /**
     * Track thickness in pixels across the axis; attribute 3 replaces it when attributes are
     * supplied.
     */
    private float    trackThickness        = 5;
    private int      activePointerId       = 255;
    /**
     * Coordinate along the slider axis where the active pointer went down, used to measure
     * movement against touchSlop.
     */
    private float    touchStart;
    /**
     * Integer value reported to the listener. Touch sets it to (int)(max * fraction), so with max
     * 100 and fraction 0.527 it becomes 52.
     */
    private int      progress;
    /**
     * Upper end of progress, stored as a double so that progress / max divides in floating point;
     * a max of zero makes the fraction 1.
     */
    private double   max;
    private SeekBar.OnSeekBarChangeListener changeListener;

    /** dragging: true, if the user is dragging the thumb */
    private boolean  dragging;

    /** notifyOnMove: true, if the listener is notified while the thumb is being dragged */
    private boolean  notifyOnMove          = true;
    /**
     * Fill color of the track. initAttributes overwrites it with the secondary color from
     * ImageUtils, and it is drawn at half brightness when the view is disabled.
     */
    public int 		 trackColor 		   = Color.argb(255,51,181,229);
    private boolean  vertical;
    /**
     * When set, the track is drawn from the middle (originValue 0.5) to the thumb instead of from
     * the start.
     */
    private boolean  centered;
    private double   originValue;

    private float    trackPadding;
    /**
     * Distance from each view edge to the ends of the thumb's travel. It is set to half the thumb
     * size along the axis, so the whole thumb stays inside the view at fraction 0 and at fraction
     * 1.
     */
    private float    trackMargin;

    /** touchActive: true while the thumb itself is being touched */

    private boolean  touchActive;
    /**
     * Platform distance a pointer must move before the movement counts as a drag.
     */
    private int      touchSlop;

    public EqSeekBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public EqSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public EqSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Keeps parents such as scrolling lists from taking over the gesture once the thumb is being
     * handled.
     */
    private void requestParentDisallowIntercept() {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void setFraction(double fraction) {
        this.fraction = fraction;
        invalidate();
    }

    /**
     * Reads the styleable attributes by index: 0 thumb drawable, 1 centered flag, 2 orientation
     * string, 3 track thickness, 4 track padding. Without attributes the slider is horizontal and
     * uncentered, with no thumb bitmaps and zero track margin.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        max = 100;
        trackColor = ImageUtils.getSecondaryColor();

        if (null != attrs) {

            TypedArray attributes = context.obtainStyledAttributes(attrs, StyleAttrs.eqSeekBar);
            Drawable thumb = attributes.getDrawable(0);
            centered = attributes.getBoolean(1, false);
            originValue = (centered) ? 0.5 : 0;
            vertical = "vertical".equals(attributes.getString(2));

            // start offset of the track when it is not centered
            trackPadding = attributes.getDimension(4, 0);
            if (thumb instanceof LayerDrawable) {
                LayerDrawable layerDrawable = ((LayerDrawable) thumb);
                // Each of the first three layers must be a BitmapDrawable, in the order normal,
                // pressed, disabled, or the cast throws.
                thumbNormal = ((BitmapDrawable) layerDrawable.getDrawable(0)).getBitmap();
                thumbPressed = ((BitmapDrawable) layerDrawable.getDrawable(1)).getBitmap();
                thumbDisabled = ((BitmapDrawable) layerDrawable.getDrawable(2)).getBitmap();
                
                thumbHalfHeight = 0.5f * thumbNormal.getHeight();
                thumbHalfWidth = 0.5f * thumbNormal.getWidth();
                // trackMargin starts at zero here, so this sets it to the thumb half-size along
                // the axis; a 24-pixel-wide thumb in a horizontal slider gives 12.
                trackMargin = Math.max(trackMargin, vertical ? thumbHalfHeight : thumbHalfWidth);
            }

            trackThickness = attributes.getDimension(3, (int) trackThickness);
            attributes.recycle();
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Maps the active pointer's coordinate to a fraction and a progress, but only while
     * touchActive is set. A pointer id not found in the event leaves everything unchanged.
     * Horizontally, width 200, trackMargin 10 and x 105 give (105 - 10) / 180 = 0.528, which is
     * progress 52 for max 100. Vertically the axis is flipped so the bottom is 0: height 200 and y
     * 50 give (200 - 10 - 50) / 180 = 0.778. A view no longer than twice the margin gives fraction
     * 0 and avoids a zero or negative span.
     */
    private final void updateFromTouch(MotionEvent event) {
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex >= 0) {
            float x = (vertical) ? event.getY(pointerIndex) : event.getX(pointerIndex);
            if (touchActive) {
                int length = vertical ? getHeight() : getWidth();
                setFraction((length <= 2*trackMargin)?0:Math.min(1.0, Math.max(0.0, vertical ? (double) ((length - trackMargin - x) / (length - 2 * trackMargin)) : (x - trackMargin) / (length - 2 * trackMargin))));
                progress = (int) (max * fraction);
            }
        }
    }

    /**
     * Inverse of the touch mapping: fraction 0.5 on a 200-pixel-wide view with margin 10 gives 10
     * + 180 * 0.5 = 100. Vertically, fraction 1 gives the top end of travel, which is the margin.
     */
    private float fractionToPosition(double fraction) {
        float pos = 0;
        if (this.vertical) {
            float height = getHeight();
            pos = (float) (height - trackMargin - (height - 2.0f * trackMargin) * fraction);
        }
        else {
            pos = (float) (trackMargin + (getWidth() - 2.0f * trackMargin) * fraction);
        }

        return pos;
    }

    /**
     * The listener's start and stop tracking callbacks are driven only through these two methods,
     * which are paired with the dragging flag.
     */
    private void startDragging() {
        dragging = true;
        if (changeListener != null) changeListener.onStartTrackingTouch(null);
    }

    private void stopDragging() {
        dragging = false;
        if (changeListener != null) changeListener.onStopTrackingTouch(null);
    }

    private void updateFractionFromProgress(int newProgress) {
        if (0 == max) {
            setFraction(1);
        }
        else {
            setFraction(progressToFraction(newProgress));
        }
    }

    /**
     * Returns 1 for a max of 0, so an empty range shows a full track.
     */
    private double progressToFraction(int p) {
        return (max == 0) ? 1 : (p / max);
    }

    /**
     * Notifies the listener with fromUser true before the fraction is updated, and does not clamp
     * the value to the range 0 to max.
     */
    public final void setProgress(int progress) {
        this.progress = progress;
        if (changeListener != null) changeListener.onProgressChanged(null, progress, true);
        updateFractionFromProgress(progress);
        invalidate();
    }

    public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        changeListener = l;
    }

    /**
     * Recomputes the fraction for the current progress. With progress 50, changing max from 100 to
     * 200 moves the thumb from the middle to a quarter.
     */
    public final void setMax(int max) {
        this.max = max;
        updateFractionFromProgress(progress);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect;
        float posXY;
        if (vertical) {
            rect = new RectF((getWidth() - trackThickness) * 0.5f, trackMargin, (getWidth() + trackThickness) * 0.5f, getHeight()
                    - trackMargin);
            rect.top = fractionToPosition(fraction);
            rect.bottom = centered ? fractionToPosition(originValue) : getHeight() - trackPadding;
            posXY = rect.top;
        }
        else {
            rect = new RectF(trackMargin, (getHeight() - trackThickness) * 0.5f, getWidth() - trackMargin, (getHeight() + trackThickness)
                    * 0.5f);
            rect.left = centered ? fractionToPosition(originValue) : trackPadding;
            rect.right = fractionToPosition(fraction);
            posXY = rect.right;
        }
        paint.setColor(isEnabled() ? trackColor : ImageUtils.dimColor(trackColor));
        canvas.drawRect(rect, paint);

        // The pressed image shows only while the thumb itself is touched, not during a one-step
        // press.
        boolean thumbPressed = touchActive;
        Bitmap thumb = isEnabled() ? (thumbPressed ? this.thumbPressed : thumbNormal) : thumbDisabled;
        float left;
        float top;
        if (vertical) {
            left = 0.5f * getWidth() - thumbHalfWidth;
            top = posXY - thumbHalfHeight;
        }
        else {
            left = posXY - thumbHalfWidth;
            top = 0.5f * getHeight() - thumbHalfHeight;
        }

        if (thumb != null) canvas.drawBitmap(thumb, left, top, paint);
    }
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The fraction is stored and restored under the "MAX" key and progress under "PROGRESS";
        // max itself is not saved.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        fraction = bundle.getDouble("MAX");
        progress = bundle.getInt("PROGRESS");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MAX", fraction);
        bundle.putInt("PROGRESS", progress);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (isEnabled()) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // The last pointer listed in the event becomes the active one.
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                int index = event.findPointerIndex(activePointerId);

                if (index >= 0) {
                    touchStart = (vertical) ? event.getY(index) : event.getX(index);

                    // Dragging starts before it is known whether the press hits the thumb. The
                    // step branch below stops it again, so the listener still sees a start and
                    // stop pair.
                    startDragging();
                    float pointerStart = touchStart;
                    double thisFraction = fraction;
                    boolean isVertical = vertical;

                    float touchInsidePad = isVertical ? thumbHalfHeight : thumbHalfWidth;

                    float thumbDistance = (pointerStart - fractionToPosition(thisFraction));
                    // whether the touch lands on the thumb; otherwise the progress steps by one
                    boolean touchInside = Math.abs(thumbDistance) <= touchInsidePad;

                    // A press off the thumb moves progress one step toward it, never below 0 or
                    // above max. Horizontally, a touch right of the thumb (positive distance) adds
                    // one. With the thumb at x 100, half-width 12 and a touch at 150, the distance
                    // of 50 exceeds 12, so progress goes from 40 to 41.
                    if (!isVertical) {
                    	int r= (int) thumbDistance;
                    	if(touchInside) {
                    		r=0;
                    	}
                        if(r!=0)
                        {
                        	progress = (r>0 && !isVertical) || (r<0 && isVertical)?((progress==max)?progress:progress + 1):
                        		(progress==0)?progress:progress - 1;
                        	if (changeListener != null)
                                changeListener.onProgressChanged(null, progress, true);
                        	stopDragging();
                        	setFraction(progressToFraction(progress));
                        	// The step branch returns without setting touchActive, so the
                        	// following moves and the up event do not change the fraction.
                        	return super.onTouchEvent(event);
                        }
                        // A press on the thumb marks it as touched, jumps it to the pointer and
                        // keeps the parent from intercepting.
                        touchActive = true;
                        setPressed(true);
                        invalidate();
                        updateFromTouch(event);
                        requestParentDisallowIntercept();

                    }
           
                    else {

                      // Same stepping as the horizontal branch. Because y grows downward, a touch
                      // above the thumb gives a negative distance, and the condition counts that
                      // as a step up.
                      int r = (int)thumbDistance;
                      if(touchInside) {
                          r = 0;
                      }
                        if (r!=0) {
                           	progress = (r>0 && !isVertical) || (r<0 && isVertical)?((progress==max)?progress:progress + 1):
                        		(progress==0)?progress:progress - 1;
                            if (changeListener != null) changeListener.onProgressChanged(null, progress, true);

                            stopDragging();
                            setFraction(progressToFraction(progress));

                            return super.onTouchEvent(event);
                        }
                        touchActive = true;
                        setPressed(true);
                        invalidate();
                        updateFromTouch(event);
                        requestParentDisallowIntercept();
                    }
                    break;
                }
              // The pointer id was not found, so the down event is not consumed.
              return false;

            case MotionEvent.ACTION_MOVE:
                // Moves count only while the thumb is touched. If dragging has not started, the
                // pointer must first travel more than touchSlop along the axis from touchStart.
                if (touchActive) {
                    if (dragging) {
                        updateFromTouch(event);
                    }
                    else {
                        int pointerIndex = event.findPointerIndex(activePointerId);

                        if (pointerIndex < 0) {
                            return false;
                        }

                        float pointer = (vertical) ? event.getY(pointerIndex) : event.getX(pointerIndex);

                        if (Math.abs(pointer - touchStart) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            updateFromTouch(event);
                            requestParentDisallowIntercept();
                        }
                    }
                    // With notifyOnMove set, the listener gets the current progress on every move,
                    // even when it did not change.
                    if (notifyOnMove && changeListener != null) changeListener.onProgressChanged(null, progress, true);
                }
                break;

            case MotionEvent.ACTION_UP:
                // A release without an active drag still runs a start, update and stop sequence,
                // so the listener sees tracking callbacks for a tap.
                if (dragging) {
                    updateFromTouch(event);
                    stopDragging();
                    setPressed(false);
                }
                else {
                    startDragging();
                    updateFromTouch(event);
                    stopDragging();
                }
                touchActive = false;
                invalidate();
                // The final progress is reported on every release, including after a one-step
                // press that already reported it on the down event.
                if (changeListener != null) changeListener.onProgressChanged(null, progress, true);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A new pointer takes over as the active one, and its position becomes the new
                // reference for touchSlop.
                int index1 = event.getPointerCount() - 1;
                touchStart = (vertical) ? event.getY(index1) : event.getX(index1);
                activePointerId = event.getPointerId(index1);
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // If the active pointer lifts, control moves to pointer index 0, or to index 1
                // when index 0 is the one lifting.
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    touchStart = (vertical) ? event.getY(newPointerIndex) : event.getX(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                invalidate();
                break;
            // Cancel ends the gesture without reading the pointer, so progress keeps its last
            // value.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                }
                setPressed(false);
                touchActive = false;
                invalidate();
                break;
            }
            handled = true;
        }
        return handled;
    }
}
