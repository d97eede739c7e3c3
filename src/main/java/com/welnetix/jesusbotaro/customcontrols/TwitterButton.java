package com.welnetix.jesusbotaro.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Twitter share button; publishing is not available yet, so the screen handles its click.
 */
public class TwitterButton extends ImageButton {

	private Activity mActivity;
	private int mLayoutResId;

	public TwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwitterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps the screen and the layout the button is shown in.
	 */
	public void init(Activity activity, int layoutResId) {
		mActivity = activity;
		mLayoutResId = layoutResId;
	}
}
