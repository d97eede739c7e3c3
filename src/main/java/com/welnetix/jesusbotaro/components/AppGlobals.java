/*
 * Holds one ImageCache for the whole process on the Application object; it stays null until
 * setImageCache is called.
 */
package com.welnetix.jesusbotaro.components;

import android.app.Application;

import com.welnetix.jesusbotaro.imageutilities.ImageCache;

public class AppGlobals extends Application {

	private ImageCache imageCache;
	
	
	public ImageCache getImageCache() {
		return imageCache;
	}
	
	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;		
	}
}
