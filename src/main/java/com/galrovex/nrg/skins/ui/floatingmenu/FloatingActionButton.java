package com.galrovex.nrg.skins.ui.floatingmenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round button floating over the content: a circle of the normal colour, of the pressed colour
 * while pressed, with the icon in its middle. It slides out of sight when hidden.
 */
public class FloatingActionButton extends ImageButton {

	private static final long ANIMATION_DURATION = 200;

	private int colorNormal;
	private int colorPressed;

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs, defStyleAttr);
	}

	/** Reads the attributes and draws the button; subclasses read their own ones here. */
	protected void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		updateBackground();
	}

	public void setColorNormal(int color) {
		colorNormal = color;
		updateBackground();
	}

	public void setColorPressed(int color) {
		colorPressed = color;
		updateBackground();
	}

	public Drawable getIconDrawable() {
		return getDrawable();
	}

	protected void updateBackground() {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, circle(colorPressed));
		background.addState(new int[0], circle(colorNormal));
		setBackgroundDrawable(background);
	}

	private static Drawable circle(int color) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		return circle;
	}

	public void show() {
		super.setVisibility(VISIBLE);
		animate().translationY(0).setDuration(ANIMATION_DURATION);
	}

	/** Shows the button again after hideGone. */
	public void showAfterGone() {
		setTranslationY(getHeight());
		show();
	}

	public void hideInvisible() {
		super.setVisibility(INVISIBLE);
	}

	public void hideGone() {
		super.setVisibility(GONE);
	}
}
