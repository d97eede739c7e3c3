/*
 * Supplies the three tutorial layouts to a ViewPager, inflating each page once and keeping it in a
 * per-position cache so swiping back reattaches the same view. A newly inflated page gets the
 * typeface change, and the last page also gets rounded backgrounds on its two buttons on newer API
 * levels. Pages are added to the pager in instantiateItem and removed in destroyItem, and the page
 * view itself is the key object that isViewFromObject matches by identity.
 */
package com.welnetix.jesusbotaro.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**Adapter for pages in tutorial.
 */
public class TutorialPageAdapter extends PagerAdapter {
	int [] tutorial_pages = {R.layout.tutorial_screen_1,
							 R.layout.tutorial_screen_2,
							 R.layout.tutorial_screen_3};
	
	//Cache layout inflater
	LayoutInflater layoutInflater;
	
	private Context mContext;

	// Holds the view pages for caching
	List<ViewGroup> pagesCache;
	
	public TutorialPageAdapter(Context context) {
		mContext = context;
		
		// Pre-filled with one null per page so get and set by position work before any page is
		// inflated.
		pagesCache = new ArrayList<ViewGroup>();
		for(int i = 0; i < tutorial_pages.length; i++) {
			pagesCache.add(null);
		}

		layoutInflater = (LayoutInflater)context.getSystemService 
			      (Context.LAYOUT_INFLATER_SERVICE);  
			 
	}

	@Override
	public int getCount() {
		return tutorial_pages.length;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// Get cached view
		ViewGroup page = pagesCache.get(position);

		if (page == null) {
			// Inflating with a null parent means layout attributes on the page's XML root are not
			// applied.
			page = (ViewGroup) layoutInflater.inflate(tutorial_pages[position], null);
			ViewGroup mLayoutRootNode = (ViewGroup) page
					.findViewById(R.id.rootNode);

			//Delegates font change to the utility functions
			Utils.changeTypeFace(mContext, mLayoutRootNode);
			
			// Only the last tutorial page is given the button background change.
			if(position == getCount() - 1) {
				adaptButtonAppearance(mLayoutRootNode);
			}
			
			// Caching the page keeps it alive after destroyItem detaches it, so it is re-added
			// without inflating again.
			pagesCache.set(position, page);
		}
		 
		((ViewPager) collection).addView(page);
		return page;
	}

	private void adaptButtonAppearance(ViewGroup mLayoutRootNode) {
		View imInterestedButton = mLayoutRootNode.findViewById(R.id.btnImInterested);
		View mGetLocationsButton = mLayoutRootNode.findViewById(R.id.btnHowToGet);
		
		// Only API levels above GINGERBREAD_MR1 get the rounded backgrounds; older ones keep the
		// layout's own backgrounds.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			imInterestedButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mGetLocationsButton.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
		}
	}

	/**
	 * The page is only detached here; it stays in pagesCache, and detaching it is what allows
	 * instantiateItem to add it to the pager again.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((ViewGroup) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
