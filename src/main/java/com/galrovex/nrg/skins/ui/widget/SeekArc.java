/*
 * Draws a circular track with a progress arc and a thumb, and turns touches on the ring into
 * SeekBar progress by their angle from the top of the circle. initialize reads defaults and styled
 * attributes, clamps the angles and builds the two paints. onMeasure derives the arc bounds,
 * radius, thumb offset and touch radius from the view size, and onDraw renders from those values.
 * Touches go through handleTouch and then setProgressInternal, which notifies the listener, clamps
 * and stores progress, recomputes progressAngle and the thumb position, and redraws. An
 * EdgeVibrator gives one short vibration each time a touch enters the 30-unit band at either end.
 */
package com.galrovex.nrg.skins.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.galrovex.nrg.player.ui.attributes.AttributeReader;
import com.galrovex.nrg.skins.StyleAttrs;
import com.galrovex.nrg.skins.ui.color.filter.ColorFilterPaint;
import com.galrovex.nrg.skins.utils.ImageUtils;

/**
 * This is a class that functions much like a SeekBar but displays as a circle arc instead of a line.
 */
public class SeekArc extends SeekBar {
    private static final String TAG = SeekArc.class.getSimpleName();
    /**
     * -1 marks a touch that maps outside 0..getMax(); setProgressInternal drops it, so a public
     * setProgress(-1) is dropped too, while other negatives clamp to 0.
     */
    private static int INVALID_PROGRESS = -1;

    private Drawable thumb;
    private Paint progressPaint;
    private Paint arcPaint;
    private RectF arcBounds;
    /**
     * Degrees of track, measured clockwise from the top of the circle; initialize keeps it within
     * 0..360.
     */
    private int sweepAngle;
    /**
     * Degrees from the top where the track begins; initialize resets a value outside 0..360 to 0.
     */
    private int startAngle;
    private int arcWidth;
    private int progressWidth;
    /**
     * Added to the start angle when drawing and subtracted from the touch angle, so the whole arc
     * and its touch mapping turn together.
     */
    private int arcRotation;
    private boolean clockwise;
    private boolean roundedEdges;
    /**
     * Chooses how touchRadius is computed in setTouchInSide.
     */
    private boolean touchInSide;
    private int padding;

    private final int defaultStartAngle = -90;

    // Internal variables
    private float progressAngle = 0;
    /**
     * Half the arc diameter, set in onMeasure; it is 0 before the first measure, so touchRadius
     * and the thumb offsets are 0 or negative until then.
     */
    private int radius = 0;
    /**
     * Distance from center below which handleTouch ignores a touch.
     */
    private float touchRadius;
    private int centerX;
    private int centerY;
    /**
     * Thumb offset from the center in pixels, derived from radius and the thumb angle.
     */
    private int thumbX;
    private int thumbY;
    /**
     * Touch angle in degrees past startAngle, from the last handled touch.
     */
    private double touchAngle;

    private OnSeekBarChangeListener changeListener;

    /**
     * Created in initialize, so it exists before any touch arrives.
     */
    private EdgeVibrator haptic;

    /**
     * Vibrates once when the touch reaches the edge of the track and is re-armed when it leaves the edge.
     */
    private static final class EdgeVibrator {
        private boolean armed;
        private Vibrator vibrator;

        public EdgeVibrator(Context context) {
            // Starts armed so the first edge touch vibrates.
            this.armed = true;
            this.vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
        }

        public final void rearm() {
            this.armed = true;
        }

        public final boolean isArmed() {
            return armed;
        }

        public final void vibrateOnce() {
            if (armed) {
                armed = false;
                // Disarms before vibrating for 30 ms; only rearm() allows another vibration.
                this.vibrator.vibrate(30);
            }
        }
    }

    /**
     * Defaults are assigned before initialize because initialize reads them as fallbacks and then
     * overrides them from attributes.
     */
    public SeekArc(Context context) {
        super(context);
        progressWidth = 4;
        arcWidth = 2;
        startAngle = 0;
        sweepAngle = 360;
        arcRotation = 0;
        roundedEdges = false;
        touchInSide = true;
        clockwise = true;
        radius = 0;
        progressAngle = 0;
        arcBounds = new RectF();
        initialize(context, null, 0);
    }

    /**
     * Uses the seekArcStyle theme attribute as the default style for attribute lookup.
     */
    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressWidth = 4;
        arcWidth = 2;
        startAngle = 0;
        sweepAngle = 360;
        arcRotation = 0;
        roundedEdges = false;
        touchInSide = true;
        clockwise = true;
        radius = 0;
        progressAngle = 0;
        arcBounds = new RectF();
        initialize(context, attrs, StyleAttrs.AttrIds.seekArcStyle);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        progressWidth = 4;
        arcWidth = 2;
        startAngle = 0;
        sweepAngle = 360;
        arcRotation = 0;
        roundedEdges = false;
        touchInSide = true;
        clockwise = true;
        radius = 0;
        progressAngle = 0;
        arcBounds = new RectF();
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int styleId) {
        haptic = new EdgeVibrator(context);

        Resources res = getResources();
        float density = context.getResources().getDisplayMetrics().density;

        int arcColor = res.getColor(StyleAttrs.ColorIds.arcDefault);
        int progressColor = ImageUtils.getTertiaryColor();
        thumb = res.getDrawable(StyleAttrs.DrawableIds.seekArcThumb);

        // Converts the default 4 to pixels, e.g. 8 px at density 2; arcWidth is not scaled.
        progressWidth = (int) (progressWidth * density);

        int progress = 0;
        // Null for the one-argument constructor, leaving the defaults and the resource thumb in
        // place.
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    StyleAttrs.Styleable.SeekArc, styleId, 0);

            Drawable pd = a.getDrawable(StyleAttrs.Styleable.SeekArc_thumb);
            if (pd != null) {
                thumb = pd;
            }

            progress = AttributeReader.getIntegerAttribute(a,
                    StyleAttrs.Styleable.SeekArc_progress, 0);

            // getDimension returns pixels, falling back to the scaled default when the attribute
            // is absent.
            progressWidth = (int) a.getDimension(
                    StyleAttrs.Styleable.SeekArc_progressWidth, progressWidth);
            arcWidth = (int) a
                    .getDimension(StyleAttrs.Styleable.SeekArc_arcWidth, arcWidth);
            startAngle = a.getInt(StyleAttrs.Styleable.SeekArc_startAngle,
                    startAngle);
            sweepAngle = a.getInt(StyleAttrs.Styleable.SeekArc_sweepAngle,
                    sweepAngle);
            arcRotation = a.getInt(StyleAttrs.Styleable.SeekArc_rotation,
                    arcRotation);
            roundedEdges = a.getBoolean(
                    StyleAttrs.Styleable.SeekArc_roundEdges, roundedEdges);
            touchInSide = a.getBoolean(StyleAttrs.Styleable.SeekArc_touchInside,
                    touchInSide);
            clockwise = a.getBoolean(StyleAttrs.Styleable.SeekArc_clockwise,
                    clockwise);
            padding = (int) a.getDimension(
                    StyleAttrs.Styleable.SeekArc_padding, 0);
            arcColor = ColorFilterPaint.resolveColor(context, a.getString(StyleAttrs.Styleable.SeekArc_arcColor));
            progressColor = ColorFilterPaint.resolveColor(context, a.getString(StyleAttrs.Styleable.SeekArc_progressColor));
            int thumbColor = ColorFilterPaint.resolveColor(context, a.getString(StyleAttrs.Styleable.SeekArc_thumbColor));

            a.recycle();

            // A resolved thumb color of 0 leaves the thumb untinted.
            if (thumbColor != 0) {
                ColorFilterPaint.setDrawableColor(thumb, thumbColor);
            }
        }

        // Centers the thumb bounds on the origin, e.g. -20..20 for a 40x40 thumb, so it is drawn
        // around whatever point the canvas is moved to.
        final int thumbHalfHeight = thumb.getIntrinsicHeight() / 2;
        final int thumbHalfWidth = thumb.getIntrinsicWidth() / 2;
        thumb.setBounds(-thumbHalfWidth, -thumbHalfHeight, thumbHalfWidth,
                thumbHalfHeight);

        // super.setProgress bypasses setProgressInternal, so no listener is called during
        // construction.
        super.setProgress(this.clampProgress(progress));

        // range check
        sweepAngle = (sweepAngle > 360) ? 360 : sweepAngle;
        sweepAngle = (sweepAngle < 0) ? 0 : sweepAngle;

        // A start above 360 resets to 0 rather than to 360; for example, 400 and -10 both become
        // 0.
        startAngle = (startAngle > 360) ? 0 : startAngle;
        startAngle = (startAngle < 0) ? 0 : startAngle;
        // Progress as a share of the sweep: 25 of 100 with a 360 sweep gives 90 degrees.
        progressAngle = (((float) getProgress() / (float) this.getMax()) * sweepAngle);

        arcPaint = new Paint();
        arcPaint.setColor(arcColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcWidth);

        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);

        if (roundedEdges) {
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Mirrors horizontally about the arc center, so counterclockwise arcs reuse the clockwise
        // drawing.
        if (!clockwise) {
            canvas.scale(-1, 1, arcBounds.centerX(), arcBounds.centerY());
        }

        // Draw the arcs
        final int arcStart = this.startAngle + this.arcRotation - 90;
        final int arcSweep = this.sweepAngle;
        // Canvas angles start at 3 o'clock, so the -90 in arcStart moves 0 to 12 o'clock. The
        // track is drawn first and the progress arc over it from the same start.
        canvas.drawArc(arcBounds, arcStart, arcSweep, false, arcPaint);
        canvas.drawArc(arcBounds, arcStart, progressAngle, false, progressPaint);

        // Draw the thumb nail
        canvas.translate(centerX - thumbX, centerY - thumbY);
        // The origin is moved by the center minus the thumb offset and rotated by progressAngle;
        // the thumb, with bounds centered on the origin, is drawn there.
        canvas.rotate(this.progressAngle);
        thumb.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come from the measure specs, so the center and bounds are based on them rather
        // than on the final measured size.
        final int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int min = Math.min(width, height);
        float top = 0;
        float left = 0;
        final int arcDiameter;

        centerX = (int) (width * 0.5f);
        centerY = (int) (height * 0.5f);

        // Square arc that fits the smaller side less the stroke and padding: for 300x400,
        // progressWidth 8 and padding 10, the diameter is 272, left 14, top 64 and radius 136.
        arcDiameter = min - progressWidth - (padding * 2);
        top = height / 2 - (arcDiameter / 2);
        left = width / 2 - (arcDiameter / 2);
        arcBounds.set(left, top, left + arcDiameter, top + arcDiameter);

        // Must be set before setTouchInSide below, because touchRadius is derived from it.
        radius = arcDiameter / 2;
        // The same angle formula as updateThumbPosition, truncated to whole degrees.
        final int progressDegrees = (int) progressAngle + startAngle
                + arcRotation + 90;
        thumbX = (int) (radius * Math.cos(Math.toRadians(progressDegrees)));
        thumbY = (int) (radius * Math.sin(Math.toRadians(progressDegrees)));

        // Set touch region
        this.setTouchInSide(touchInSide);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @SuppressWarnings({ "AnonymousInnerClass", "synthetic-access" })
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the whole gesture stays with this view and the base SeekBar
        // touch code never runs.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (changeListener != null) {
                changeListener.onStartTrackingTouch(this);
            }
            handleTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            handleTouch(event);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            if (changeListener != null) {
                changeListener.onStopTrackingTouch(this);
            }
            // Clears the pressed state that handleTouch sets.
            this.setPressed(false);
            break;
        default:
        }
        return true;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pushes the view's drawable state to a state-list thumb so it can change when pressed,
        // then redraws.
        if ((thumb != null) && thumb.isStateful()) {
            final int[] state = this.getDrawableState();
            thumb.setState(state);
        }
        this.invalidate();
    }

    private void handleTouch(MotionEvent ev) {
        float eventX = ev.getX();
        float eventY = ev.getY();

        float x = eventX;
        float y = eventY;

        float dx = x - centerX;
        float dy = y - centerY;
        // With touchRadius 34, a touch 20 px from center is skipped without changing the pressed
        // state or progress.
        boolean isInCircle = (float) Math.sqrt((dx * dx) + (dy * dy)) < touchRadius;

        // Touches closer to the center than the touch radius are ignored
        if (!isInCircle) {
            this.setPressed(true);

            final float x2 = ev.getX();
            final float y2 = ev.getY();
            final float dx2;
            // For counterclockwise arcs, dx is negated so the angle is measured in the mirrored
            // frame that onDraw uses.
            if (clockwise) {
                dx2 = x2 - centerX;
            } else {
                dx2 = -(x2 - centerX);
            }
            final float dy2 = y2 - centerY;
            // atan2 in screen coordinates plus 90 degrees puts 0 at the top and increases
            // clockwise: straight up gives 0 and straight right gives 90, minus arcRotation.
            // Negative results wrap by adding 360.
            final double a2 = Math
                    .toDegrees(Math.atan2(dy2, dx2) + Math.PI / 2 - Math.toRadians(this.arcRotation));
            touchAngle = (a2 < 0.0) ? a2 + 360.0 : a2;
            touchAngle -= this.startAngle;
            // Degrees scaled to progress: with max 100, sweep 360 and start 0, a touch to the
            // right gives 25. With sweep 270, a touch at 300 degrees gives 111, which is over max
            // and becomes INVALID_PROGRESS.
            final int newProgress = (int) Math.round(touchAngle
                    * ((float) getMax() / (float) sweepAngle));

            // Out-of-range values become INVALID_PROGRESS, which setProgressInternal ignores.
            int progress = newProgress;
            if (progress < 0) {
                progress = INVALID_PROGRESS;
            }
            if (progress > getMax()) {
                progress = INVALID_PROGRESS;
            }

            // Within 30 units of either end, the vibration fires once per entry and re-arms once a
            // touch lands between the limits.
            if (progress >= 30 && progress <= getMax() - 30) {
                haptic.rearm();
            } else {
                // INVALID_PROGRESS is below 30, so a touch outside the arc also counts as being at
                // an edge and can vibrate.
                if (haptic.isArmed()) {
                    haptic.vibrateOnce();
                }
            }

            // fromUser is true here; the public setProgress passes false.
            this.setProgressInternal(progress, true);
        }
    }

    private void updateThumbPosition() {
        // The angle is truncated to whole degrees before the thumb offset is taken from radius.
        int thumbAngle = (int) (startAngle + progressAngle + arcRotation + 90);
        thumbX = (int) (radius * Math.cos(Math.toRadians(thumbAngle)));
        thumbY = (int) (radius * Math.sin(Math.toRadians(thumbAngle)));
    }

    private void setProgressInternal(int progress, boolean fromUser) {
        if (progress != INVALID_PROGRESS) {
            if (changeListener != null) {
                // The listener gets the value before clamping: setProgress(150) with max 100
                // reports 150 but stores 100.
                changeListener.onProgressChanged(this, progress, fromUser);
            }
            progress = this.clampProgress(progress);
            super.setProgress(progress);

            // Recomputed from the clamped value so the arc and thumb match the stored progress.
            progressAngle = (((float) progress / (float) this.getMax()) * sweepAngle);
            this.updateThumbPosition();
            this.invalidate();
        }
    }

    private int clampProgress(int progress) {
        if (progress > this.getMax()) {
            progress = this.getMax();
        }
        if (progress < 0) {
            progress = 0;
        }
        return progress;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Not passed to super, so only the calls made in this class reach the listener.
        this.changeListener = l;
    }

    @Override
    public void setProgress(int progress) {
        // Routes external updates through the same clamp, redraw and notify path with fromUser
        // false.
        this.setProgressInternal(progress, false);
    }

    public void setProgressWidth(int progressWidth) {
        // Takes pixels without density scaling; arcBounds uses the new width from the next
        // onMeasure onward.
        this.progressWidth = progressWidth;
        progressPaint.setStrokeWidth(progressWidth);
    }

    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
        arcPaint.setStrokeWidth(arcWidth);
    }

    public void setArcRotation(int arcRotation) {
        // Taken as given, without the range checks applied in initialize; progressAngle is
        // unchanged and only the thumb offset moves.
        this.arcRotation = arcRotation;
        updateThumbPosition();
    }

    public void setStartAngle(int startAngle) {
        // Taken as given; values outside 0..360 are not reset here as they are in initialize.
        this.startAngle = startAngle;
        updateThumbPosition();
    }

    public void setSweepAngle(int sweepAngle) {
        this.sweepAngle = sweepAngle;
        // Keeps the same progress fraction on the new sweep: 50 of 100 on a 180 sweep gives 90
        // degrees.
        progressAngle = (((float) getProgress() / (float) this.getMax()) * sweepAngle);
        updateThumbPosition();
    }

    public void setRoundedEdges(boolean isEnabled) {
        this.roundedEdges = isEnabled;
        if (roundedEdges) {
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            // Turning rounding off sets SQUARE caps on both paints.
            arcPaint.setStrokeCap(Paint.Cap.SQUARE);
            progressPaint.setStrokeCap(Paint.Cap.SQUARE);
        }
    }

    public void setTouchInSide(boolean isEnabled) {
        final int thumbHalfheight = thumb.getIntrinsicHeight() / 2;
        final int thumbHalfWidth = thumb.getIntrinsicWidth() / 2;
        touchInSide = isEnabled;
        if (touchInSide) {
            // Inside mode ignores only the inner quarter, e.g. 34 for radius 136; otherwise
            // touches are ignored up to the thumb's smaller half-size from the arc, e.g. 116 for a
            // 40x40 thumb.
            touchRadius = radius / 4.0f;
        } else {
            touchRadius = radius - Math.min(thumbHalfWidth, thumbHalfheight);
        }
    }

    public void setClockwise(boolean isClockwise) {
        // Read by both onDraw and handleTouch, so drawing and touch mapping switch together.
        clockwise = isClockwise;
    }

}
