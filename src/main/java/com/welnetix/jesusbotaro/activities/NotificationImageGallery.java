/*
 * Shows a swipeable full-screen gallery of the image paths passed in the launching intent, opening
 * at the selected position. An ImageFetcher sized to the screen's longest dimension reads those
 * paths through imageUriAdapter and is exposed through getImageWorker. The pager adapter creates
 * one ImageDetailFragment per path and keeps the live ones so the zoom buttons can reach the image
 * view of the current page. The zoom controls hide two seconds after creation. Touching the pager
 * fades them back in, and every touch or zoom press reposts the hide runnable, so the controls
 * disappear two seconds after the last interaction.
 */
package com.welnetix.jesusbotaro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.customcontrols.ScaleImageView;
import com.welnetix.jesusbotaro.imageutilities.ImageCache;
import com.welnetix.jesusbotaro.imageutilities.ImageFetcher;
import com.welnetix.jesusbotaro.imageutilities.ImageResizer;
import com.welnetix.jesusbotaro.imageutilities.ImageWorker;
import com.welnetix.jesusbotaro.util.Debug;
import com.welnetix.jesusbotaro.util.Utils;

import java.util.ArrayList;

public class NotificationImageGallery extends FragmentActivity implements View.OnClickListener {

	private ViewPager mPager;
	
	private ImagePagerAdapter mAdapter;
	
	private int mPosSelectedImage;
	
	private ArrayList<String> mImagesPaths;

	private View mHeadBarLogo;

	private TextView mTitleTextView;
	
	private View mZoomControls;
	
	private Button mZoomUpButton;
	
	private Button mZoomDownButton;
	
	private ImageResizer mImageWorker;
	
	/**
	 * Schedules hideZoomControls. Each reschedule calls removeCallbacks before postDelayed, so at
	 * most one pending hide exists at a time.
	 */
	private Handler mHandler = new Handler();
	
	ImageDetailFragment fragmentAux = null;
	ScaleImageView imageViewAux = null;
	
	/**
	 * Animates the zoom controls out. It runs from the handler two seconds after the latest
	 * interaction.
	 */
	private Runnable hideZoomControls = new Runnable() {
		@Override
		public void run() {
			Utils.hideAndAnimateView(NotificationImageGallery.this, mZoomControls);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery);

		// Getting the selected image position and the image paths from the intent
		final Intent intent = getIntent();
		// Falls back to page 0 when the launching intent carries no position.
		mPosSelectedImage = intent.getIntExtra("com.welnetix.publiapp.extra.pos_image_selected", 0);
		mImagesPaths = intent.getStringArrayListExtra("com.welnetix.publiapp.extra.images_paths");
		
		// The worker and its adapter must be set up before setupWidgets, because setupWidgets
		// sizes the pager from mImageWorker.getAdapter().getSize().
		mImageWorker = new ImageFetcher(this, Utils.getLongestScreenDimension(this));
		mImageWorker.setAdapter(imageUriAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this, "puublixCache"));
		mImageWorker.setImageFadeIn(false);

		setupWidgets();	
		
		// First auto-hide of the zoom controls, 2000 ms after creation.
		mHandler.postDelayed(hideZoomControls, 2000L);
	}

	/**
	 * Metodo encargado de crear todos los elementos dentro del layout.
	 * 
	 */
	private void setupWidgets() {
		
		// Head bar
		mHeadBarLogo = findViewById(R.id.logoEmpresa);
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		
		// Zoom controls
		mZoomControls = findViewById(R.id.zoomControls);
		mZoomUpButton = (Button) findViewById(R.id.btnZoomUp);
		mZoomDownButton = (Button) findViewById(R.id.btnZoomDown);
		
		// Setting click listeners
		mHeadBarLogo.setOnClickListener(this);
		mZoomUpButton.setOnClickListener(this);
		mZoomDownButton.setOnClickListener(this);

		// Setting values
		mTitleTextView.setText(R.string.gallery);

		// Page count equals the number of paths. For example, 5 paths give 5 pages and a 5-slot
		// fragment array.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mImageWorker.getAdapter().getSize());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// Leaves an 80 dp gap between neighbouring pages, converted to pixels for the current
		// screen density.
		mPager.setPageMargin(Utils.convertFromDipToPixels(this, 80));

		// A position of -1 skips the jump, so the pager stays on page 0.
		if (mPosSelectedImage != -1) {
			mPager.setCurrentItem(mPosSelectedImage);
		}
		
		mPager.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Debug.Log("Tocadito papa..!!!");
				
				// Hidden controls are faded in. Visible ones only have their hide postponed by
				// another two seconds.
				if (mZoomControls.getVisibility() == View.GONE){
					
					Animation fadeInAnim = AnimationUtils.loadAnimation(NotificationImageGallery.this,android.R.anim.fade_in);
				
					fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mZoomControls.setVisibility(View.VISIBLE);
							mHandler.removeCallbacks(hideZoomControls);
							mHandler.postDelayed(hideZoomControls, 2000L);	
						}
					});
					
					// A GONE view runs no animation, so the controls are shown before they fade in.
					mZoomControls.setVisibility(View.VISIBLE);
					mZoomControls.startAnimation(fadeInAnim);
					
				}else{
					mHandler.removeCallbacks(hideZoomControls);
					mHandler.postDelayed(hideZoomControls, 2000L);	
				}
				
				// Returning false leaves the touch unconsumed, so the ViewPager still receives it
				// and can swipe.
				return false;
			}
		});

	}

	@Override
	public void onClick(View view) {

		if (view == mHeadBarLogo) {
			closeActivity();
		}else if (view == mZoomUpButton){
			
			// The fragment comes from the slot that instantiateItem filled for the current page.
			fragmentAux = mAdapter.getDetailFragment(mPager.getCurrentItem());
			imageViewAux = fragmentAux.getImageView();
				
			if (imageViewAux != null){
				imageViewAux.zoomUp();
			}
			
			// Restarts the two-second countdown so the controls stay visible while the user keeps
			// zooming.
			mHandler.removeCallbacks(hideZoomControls);
			mHandler.postDelayed(hideZoomControls, 2000L);
			
		}else if (view == mZoomDownButton){
			
			fragmentAux = mAdapter.getDetailFragment(mPager.getCurrentItem());
			imageViewAux = fragmentAux.getImageView();
			
			if (imageViewAux != null){
				imageViewAux.zoomDown();
			}
			
			mHandler.removeCallbacks(hideZoomControls);
			mHandler.postDelayed(hideZoomControls, 2000L);
			
		}
	}

	/**
	 * A simple pager adapter that represents mSize ImageDetailFragment objects,
	 * in sequence.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Fixed at construction from the path count. Both getCount and the slot array size depend
		 * on it.
		 */
		private final int mSize;

		/**
		 * One slot per position, filled in instantiateItem (fragments restored after a rotation
		 * skip getItem) and cleared in destroyItem, so it holds only the pages the pager keeps
		 * alive.
		 */
		ImageDetailFragment[] detailFragmentsCollection;
		
		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
			detailFragmentsCollection = new ImageDetailFragment[size];
		}

		@Override
		public int getCount() {
			return mSize;
		}
		
		public ImageDetailFragment getDetailFragment(int position){
			return detailFragmentsCollection[position];
		}

		@Override
		public Fragment getItem(int position) {
			
			Debug.Log("position ES " + String.valueOf(position));
			
			ImageDetailFragment detailFranment = ImageDetailFragment.newInstance(position);
			
			// Stores the new fragment right away. instantiateItem then overwrites the slot with
			// whatever fragment the superclass returns.
			detailFragmentsCollection[position] = detailFranment;
			
			return detailFranment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			detailFragmentsCollection[position] = (ImageDetailFragment) super.instantiateItem(container, position);
			return detailFragmentsCollection[position];
		}
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
			
			// Clears the slot first, so a zoom press on a page the pager has dropped finds no
			// stale fragment.
			detailFragmentsCollection[position] = null;
			
           ImageDetailFragment fragment = (ImageDetailFragment) object;
           // Stops the fragment's pending image work before the superclass removes the page.
           fragment.cancelWork();
           super.destroyItem(container, position, object);
        }
	}

	/**
	 * Feeds the image worker: item num is the path at index num, and the size is the number of
	 * paths.
	 */
	private final ImageWorker.ImageWorkerAdapter imageUriAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return mImagesPaths.get(num);
		}

		@Override
		public int getSize() {
			return mImagesPaths.size();
		}
	};

	/**
	 * Exposes the single fetcher configured in onCreate, together with its cache and adapter.
	 */
	public ImageWorker getImageWorker() {
		return mImageWorker;
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Metodo encargado de cerrar esta actividad
	 */
	private void closeActivity() {
		finish();
		// Uses no enter animation for the screen underneath and slides this one out toward the
		// bottom.
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
}
