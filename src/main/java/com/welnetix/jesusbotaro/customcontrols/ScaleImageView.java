/*
 * Zooms the view itself by setting equal X and Y scale in steps of 1.25, clamped between 1 and 4.
 */
package com.welnetix.jesusbotaro.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that zooms its image by steps around its centre.
 */
public class ScaleImageView extends ImageView {
	private static final float SCALE_STEP = 1.25f;
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	public ScaleImageView(Context context) {
		super(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void zoomUp() {
		setScale(getScaleX() * SCALE_STEP);
	}

	public void zoomDown() {
		setScale(getScaleX() / SCALE_STEP);
	}

	private void setScale(float scale) {
		// Starting at 1, six zoomUp calls reach about 3.81 and the seventh clamps to 4; zoomDown
		// from 1 gives 0.8, which is clamped back to 1.
		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		setScaleX(scale);
		setScaleY(scale);
	}
}
