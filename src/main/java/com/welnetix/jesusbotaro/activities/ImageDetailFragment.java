package com.welnetix.jesusbotaro.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.customcontrols.ScaleImageView;
import com.welnetix.jesusbotaro.imageutilities.ImageWorker;

/**
 * One page of the gallery: the image at its position, loaded by the gallery's image worker.
 */
public class ImageDetailFragment extends Fragment {
	private static final String POSITION = "position";

	private ScaleImageView mImageView;

	public static ImageDetailFragment newInstance(int position) {
		ImageDetailFragment fragment = new ImageDetailFragment();
		Bundle args = new Bundle();
		args.putInt(POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ScaleImageView) view.findViewById(R.id.imageView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((NotificationImageGallery) getActivity()).getImageWorker().loadImage(
				getArguments().getInt(POSITION), mImageView);
	}

	/** Null once cancelWork has run. */
	public ScaleImageView getImageView() {
		return mImageView;
	}

	/** Stops the view's image work and drops the view. */
	public void cancelWork() {
		ImageWorker.cancelWork(mImageView);
		mImageView = null;
	}
}
