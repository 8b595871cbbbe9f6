/*
 * An ImageButton whose image is recolored by a ColorView once the button has both a nonzero width
 * and height. The color is applied after each invalidate and layout. setImageResource goes through
 * the ColorView when there is one.
 */
package com.galrovex.nrg.player.ui.color;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorImageButton extends ImageButton implements Recycleable {

	private ColorView colorView;

    /**
     * This constructor skips initView, so colorView stays null, applyColor does nothing and
     * setImageResource falls back to the plain ImageButton.
     */
    public ColorImageButton(Context context) {
		super(context);
	}
	
	public ColorImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public ColorImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

	private void initView(Context context, AttributeSet attrs) {
        colorView = new ColorView();
        colorView.init(context, attrs);
    }

	private void applyColor() {
		if (colorView != null && getWidth() > 0 && getHeight() > 0) {
			colorView.applyImageColor(this);
		}
	}

	@Override
	public final void recycle() {
        colorView.recycle();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        applyColor();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
        applyColor();
    }
	
	@Override
	public void setImageResource(int resId) {
		if (colorView == null) {
			super.setImageResource(resId);
			return;
		}
		colorView.setDrawableRes(this, resId);
		// Calls invalidate so that applyColor runs for the new drawable.
		invalidate();
	}
}
