/*
 * Emulates view transform properties (alpha, pivot, X/Y/Z rotation, scale, translation) by
 * attaching a zero-duration, fill-after Animation to a view. On every draw, applyTransformation
 * rebuilds the matrix from the stored fields. A weak static map keeps one instance per view and
 * replaces it when the view's animation has been swapped out. Each geometry setter snapshots the
 * old on-screen bounds before changing its field. It then invalidates the parent over the union of
 * the old and new bounds, so both the vacated area and the new area repaint.
 */
package com.galrovex.nrg.skins.ui.quickscroll.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation
{
    /**
     * The SDK string is parsed as an integer, so this is true on any platform level below 11.
     */
    public final static boolean isLegacy = Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB;

    /**
     * Views are weak keys, so entries disappear once a view is collected; the value reaches its
     * view only through viewRef, so it does not hold its own key alive.
     */
    private final static WeakHashMap<View, ViewTransformAnimation> animators = new WeakHashMap<View, ViewTransformAnimation>();

    /**
     * A duration of 0 with fill-after keeps the final transformation applied indefinitely, so the
     * view keeps whatever the current fields describe.
     */
    private ViewTransformAnimation(final View view)
    {
        setDuration(0);
        setFillAfter(true);
        view.setAnimation(this);
        viewRef = new WeakReference<View>(view);
    }

    public static ViewTransformAnimation forView(final View view)
    {
        ViewTransformAnimation animation = animators.get(view);

        // A cached instance is reused only while it is still the view's current animation; any
        // other animation set on the view forces a fresh one.
        if (animation == null || animation != view.getAnimation())
        {
            animation = new ViewTransformAnimation(view);
            animators.put(view, animation);
        }

        return animation;
    }

    private final Camera camera = new Camera();

    private float alpha = 1;
    public final float getAlpha()
    {
        return alpha;
    }
    public final void setAlpha(final float alpha)
    {
        // Alpha never changes the geometry, so only the view itself is invalidated, not a bounds
        // union.
        if (this.alpha != alpha)
        {
            this.alpha = alpha;
            final View view = viewRef.get();

            if (view != null)
                view.invalidate();
        }
    }

    private float pivotX;
    public final void setPivotX(final float pivotX)
    {
        // The first call always applies, even for an equal value. Setting either pivot marks both
        // as set, so the other axis uses its stored value (0 if never set) instead of the centre;
        // for example, setPivotX(10) alone gives py = 0, not h/2.
        if (!pivotSet || this.pivotX != pivotX)
        {
            saveBounds();
            pivotSet = true;
            this.pivotX = pivotX;
            invalidateUnion();
        }
    }

    private boolean pivotSet;
    private float pivotY;
    public final void setPivotY(final float pivotY)
    {
        if (!pivotSet || this.pivotY != pivotY)
        {
            saveBounds();
            pivotSet = true;
            this.pivotY = pivotY;
            invalidateUnion();
        }
    }

    private float rotationZ;
    public final float getRotationZ()
    {
        return rotationZ;
    }
    public final void setRotationZ(final float rotationZ)
    {
        if (this.rotationZ != rotationZ)
        {
            // saveBounds must run before the field changes so oldBounds holds the area drawn with
            // the previous value.
            saveBounds();
            this.rotationZ = rotationZ;
            invalidateUnion();
        }
    }

    private float rotationX;
    public final float getRotationX()
    {
        return rotationX;
    }
    public final void setRotationX(final float rotationX)
    {
        if (this.rotationX != rotationX)
        {
            saveBounds();
            this.rotationX = rotationX;
            invalidateUnion();
        }
    }

    private float rotationY;
    public final float getRotationY()
    {
        return rotationY;
    }
    public final void setRotationY(final float rotationY)
    {
        if (this.rotationY != rotationY)
        {
            saveBounds();
            this.rotationY = rotationY;
            invalidateUnion();
        }
    }

    private float scaleX = 1;
    public final float getScaleX()
    {
        return scaleX;
    }
    public final void setScaleX(final float scaleX)
    {
        if (this.scaleX != scaleX)
        {
            saveBounds();
            this.scaleX = scaleX;
            invalidateUnion();
        }
    }

    private float scaleY = 1;
    public final float getScaleY()
    {
        return scaleY;
    }
    public final void setScaleY(final float scaleY)
    {
        if (this.scaleY != scaleY)
        {
            saveBounds();
            this.scaleY = scaleY;
            invalidateUnion();
        }
    }

    private float translationX;
    public final float getTranslationX()
    {
        return translationX;
    }
    public final void setTranslationX(final float translationX)
    {
        if (this.translationX != translationX)
        {
            saveBounds();
            this.translationX = translationX;
            invalidateUnion();
        }
    }

    private float translationY;
    public final float getTranslationY()
    {
        return translationY;
    }
    public final void setTranslationY(final float translationY)
    {
        if (this.translationY != translationY)
        {
            saveBounds();
            this.translationY = translationY;
            invalidateUnion();
        }
    }

    public final float getY()
    {
        final View view = viewRef.get();
        // Only layout top plus translation; scale and rotation are not reflected, and a collected
        // view yields 0.
        return view == null ? 0 : view.getTop() + translationY;
    }

    private final WeakReference<View> viewRef;

    /**
     * Reused scratch rectangles in parent coordinates, so no allocation is needed per change.
     */
    private final RectF oldBounds = new RectF();
    private final RectF newBounds = new RectF();

    private void saveBounds()
    {
        final View view = viewRef.get();

        if (view != null)
            computeBounds(oldBounds, view);
    }

    private final void invalidateUnion()
    {
        final View view = viewRef.get();
        // Without a parent there is nothing to invalidate, and the new bounds are not computed.
        if (view != null && view.getParent() != null)
        {
            final RectF newBounds = this.newBounds;
            computeBounds(newBounds, view);
            newBounds.union(oldBounds);

            ((View) view.getParent()).invalidate(
                (int) Math.floor(newBounds.left),
                (int) Math.floor(newBounds.top),
                (int) Math.ceil(newBounds.right),
                (int) Math.ceil(newBounds.bottom));
        }
    }

    private void computeBounds(final RectF bounds, final View view)
    {
        bounds.set(0, 0, view.getWidth(), view.getHeight());

        // Reset is required because buildMatrix only post-multiplies when there is no rotation, so
        // stale contents would accumulate.
        matrix.reset();
        buildMatrix(matrix, view);

        matrix.mapRect(bounds);
        // mapRect works in the view's local space; the offset moves the result into the parent's
        // coordinates used for invalidation.
        bounds.offset(view.getLeft(), view.getTop());

        // The swaps keep left <= right and top <= bottom for the union in invalidateUnion.
        if (bounds.right < bounds.left)
        {
            final float tl = bounds.right;
            bounds.right = bounds.left;
            bounds.left = tl;
        }

        if (bounds.bottom < bounds.top)
        {
            final float tl = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = tl;
        }
    }

    private final Matrix matrix = new Matrix();

    private void buildMatrix(final Matrix matrix, final View view)
    {
        final float w = view.getWidth();
        final float h = view.getHeight();
        // The pivot defaults to the view centre until a pivot setter has run.
        final float px = pivotSet ? pivotX : w / 2;
        final float py = pivotSet ? pivotY : h / 2;

        final float rotationX = this.rotationX;
        final float rotationY = this.rotationY;
        final float rotationZ = this.rotationZ;

        if (rotationX != 0 || rotationY != 0 || rotationZ != 0)
        {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rotationX);
            camera.rotateY(rotationY);
            camera.rotateZ(-rotationZ);
            // getMatrix overwrites the target matrix. The pre and post translations that follow
            // move the pivot to the origin and back, so the rotation happens around it.
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-px, -py);
            matrix.postTranslate(px, py);
        }

        final float scaleX = this.scaleX;
        final float scaleY = this.scaleY;

        if (scaleX != 1 || scaleY != 1)
        {
            matrix.postScale(scaleX, scaleY);
            // This correction keeps the pivot fixed. For example, with w = 100, px = 50 and scaleX
            // = 2, the pivot maps to 100, and the shift of -(0.5 × 100) = -50 returns it to 50.
            matrix.postTranslate(-(px / w) * ((w * scaleX) - w), -(py / h) * ((h * scaleY) - h));
        }

        matrix.postTranslate(translationX, translationY);
    }

    @Override
    protected final void applyTransformation(final float interpolatedTime, final Transformation transformation)
    {
        final View view = viewRef.get();

        if (view != null)
        {
            transformation.setAlpha(alpha);
            buildMatrix(transformation.getMatrix(), view);
        }
    }
}
