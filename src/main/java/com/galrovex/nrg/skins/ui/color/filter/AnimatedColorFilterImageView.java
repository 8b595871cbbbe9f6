/*
 * Color-filtered image view that also plays an animation named by a layout attribute. The
 * animation is loaded and started during construction, after the parent has set up its filter
 * paint and ripple. A resource id of 0 means no animation was given, and none starts.
 */
package com.galrovex.nrg.skins.ui.color.filter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galrovex.nrg.skins.StyleAttrs;

public class AnimatedColorFilterImageView extends ColorFilterImageView {

    private int animationResId;

    /**
     * @noinspection UnusedDeclaration
     */
    public AnimatedColorFilterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAnimation(attrs);
    }

    /**
     * @noinspection UnusedDeclaration
     */
    public AnimatedColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAnimation(attrs);
    }

    private void applyAnimation(AttributeSet attrs) {

        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleAttrs.Styleable.AnimatedColorFilterImageView);
        animationResId = a.getResourceId(StyleAttrs.Styleable.AnimatedColorFilterImageView_animation, 0);
        if (animationResId != 0) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), animationResId);
            startAnimation(animation);
        }
        // Recycled only after the last read from the TypedArray.
        a.recycle();
    }

    /**
     * Delegates to the parent, which re-applies the color filter without forcing it.
     */
    @Override
    public void invalidate() {
        super.invalidate();
    }
}
