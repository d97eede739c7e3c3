/*
 * Shows notifications in a list where each row has a cover image loaded in the background by an
 * ImageFetcher, a title, a formatted start date, image and video counts, and either a new/normal
 * marker or a delete checkbox depending on edit mode. The image worker gets its own adapter that
 * maps a row position to a thumbnail URI, so getView only hands it the position. Counts are
 * queried from the notifications content provider on a background thread, cached per notification
 * id as an "images:videos" string and posted back to the row through a Handler. While in edit
 * mode, checkbox changes write the selection onto the notification currently tagged on that
 * checkbox.
 */
package com.welnetix.jesusbotaro.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.components.provider.NotificationsContract;
import com.welnetix.jesusbotaro.data.Notification;
import com.welnetix.jesusbotaro.imageutilities.ImageCache;
import com.welnetix.jesusbotaro.imageutilities.ImageFetcher;
import com.welnetix.jesusbotaro.imageutilities.ImageResizer;
import com.welnetix.jesusbotaro.imageutilities.ImageWorker;
import com.welnetix.jesusbotaro.util.Utils;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationsAdapter extends ArrayAdapter<Notification> {
	private final List<Notification> notifications;
	
	private final Activity mContext;
	private ImageResizer mImageWorker;
	
	/** Optionally set whether the adapter is on
	 *  Edit mode which allows for deleting notifications
	 */
	boolean editModeActivated;

	//Handler to show information as soon as it is received
	private Handler mHandler = new Handler();
	
	/**
	 * Keys are notification ids as strings, values are "images:videos" count strings. Soft
	 * references let the garbage collector drop entries under memory pressure; a cleared entry is
	 * removed and queried again. A concurrent map is used because background threads put entries
	 * while the UI thread reads them.
	 */
	private ConcurrentHashMap<String, SoftReference<String>> thumbTextCache = new ConcurrentHashMap<String, SoftReference<String>>();
	
	
	/**Adapter for URL's of the notifications' cover images.
	 */
	private final ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			// The image worker asks by row position, so the rows shown (filtered by a search) are
			// read, not the whole list.
			return Utils.getUriForImageThumb(NotificationsAdapter.this.getItem(num).getCoverImage());
		}

		@Override
		public int getSize() {
			// getCount follows the filtered rows, matching what getItem above resolves by
			// position.
			return NotificationsAdapter.this.getCount();
		}
	};

	public NotificationsAdapter(Activity context, List<Notification> notifications) {
		super(context, R.layout.notification_list_item, R.id.title, notifications);
		this.mContext = context;
		this.notifications = notifications;
		
		mImageWorker = new ImageFetcher(mContext,
				Utils.getLongestScreenDimension(mContext)); 
		mImageWorker.setAdapter(imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(mContext, "puublixCache"));
		mImageWorker.setImageFadeIn(true);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getFilter()
	 */
	@Override
	public Filter getFilter() {
		return super.getFilter();
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// getItem reads the rows currently shown, so a position from a filtered list maps to the
		// right notification.
		final Notification notification = this.getItem(position);

		// A recycled row is reused only if it carries a NotificationHolder. Its checkbox is
		// re-tagged with this row's notification so the listener updates the right item; a new
		// row's checkbox is tagged when it is made.
		if(convertView != null && convertView.getTag() instanceof NotificationHolder) {
			rowView = convertView;
			((NotificationHolder)rowView.getTag()).checkbox.setTag(notification);
		} else {//The view and its holder need to be created
			// Inflates layout for each view
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.notification_list_item, parent, false);

			// Recycling cache
			final NotificationHolder viewHolder = new NotificationHolder();

			ViewGroup mLayoutRootNode = (ViewGroup) rowView.findViewById(R.id.rootNode);
			viewHolder.title = (TextView) rowView.findViewById(R.id.title);
			viewHolder.coverImage = (ImageView) rowView.findViewById(R.id.imgCoverNotification);
			viewHolder.imageAux = (ImageView) rowView.findViewById(R.id.imgAux);
			viewHolder.creationDate = (TextView) rowView.findViewById(R.id.creation_date);
			viewHolder.thumbImage = (TextView) rowView.findViewById(R.id.thumb_image);
			viewHolder.thumbVideo = (TextView) rowView.findViewById(R.id.thumb_video);
			viewHolder.layoutContainer = (LinearLayout) rowView.findViewById(R.id.layoutContainer);
			
			viewHolder.checkbox = (CheckBox) rowView.findViewById(R.id.chkDeleteItem);
			viewHolder.checkbox.setTag(notification);
			viewHolder.checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							Notification element = (Notification) viewHolder.checkbox
									.getTag();
							if (element != null)// The checkbox may not be bound to a notification yet
								element.setSelected(isChecked);
						}
					});
			rowView.setTag(viewHolder);

			//Delegates font change to the utility functions
			Utils.changeTypeFace(mContext, mLayoutRootNode);
		}
		
		// Attaches values to UI element
		NotificationHolder holder = (NotificationHolder) rowView.getTag();
		// Only the position is passed; the image worker turns it into a URI through
		// imageWorkerUrlsAdapter.
		if(notification.getCoverImage() != null)
			mImageWorker.loadImage(position, holder.coverImage);
		else
			holder.coverImage.setImageResource(R.drawable.default_cover);
		holder.title.setText(Utils.normalizeText(notification.getTitle()));
		holder.creationDate.setText(Utils.formatTimeString(notification.getStartDate()));
		
		// The id string is parsed as an int, so a non-numeric id throws NumberFormatException
		// here.
		LoadThumnailsText(Integer.parseInt(notification.get_id()),
				holder.thumbImage, holder.thumbVideo);

		// Scans the current mode of the adapter
		if (editModeActivated) {// Toogles the apparence to Edit mode
			holder.imageAux.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked(notification.isSelected());
		} else {// Normal mode
			holder.imageAux.setVisibility(View.VISIBLE);
			holder.checkbox.setVisibility(View.GONE);

			if (notification.isNew())
				holder.imageAux.setImageResource(R.drawable.ic_new);
			else
				holder.imageAux.setImageResource(R.drawable.overlapping_frames);
		}

		return rowView;
	}
	
	
	/**
	 * Fills the two count views from the cache when possible, otherwise counts image and video
	 * rows for the notification off the UI thread and then sets both views and refreshes the list.
	 */
	private void LoadThumnailsText(final int idNotification, final TextView images, final TextView videos) {
		SoftReference<String> thumbTextReference = thumbTextCache.get(String.valueOf(idNotification));
		if(thumbTextReference != null) {
			String thumbText = thumbTextReference.get();
			if(thumbText != null) {
				// The cached text splits at its single ':', so "3:1" puts "3" in the images view
				// and "1" in the videos view.
				images.setText(thumbText.substring(0, thumbText.indexOf(':'))); 
				videos.setText(thumbText.substring(thumbText.indexOf(':') + 1));
				return;
			} else {
				// The referent was cleared by the garbage collector, so the stale entry is dropped
				// and the counts are loaded again below.
				thumbTextCache.remove(String.valueOf(idNotification));
			}
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The count stays "0" when the query returns no cursor.
				String data = "0"; // images

				final Cursor cursor = mContext.getContentResolver()
						.query(NotificationsContract.Images.CONTENT_URI,
								new String[] { "_id" },
								"id_notification = ?",
								new String[] { String.valueOf(idNotification) },
								null);
				if (cursor != null) {
					data = String.valueOf(cursor.getCount());
					cursor.close();
				}
				
				final Cursor cursorVideos = mContext.getContentResolver()
						.query(NotificationsContract.Videos.CONTENT_URI,
								new String[] { "_id" },
								"id_notification = ?",
								new String[] { String.valueOf(idNotification) },
								null);
				if(cursorVideos != null) {
					// Both branches append exactly one ':', so every cached string can be split by
					// indexOf(':') as above.
					data += ":" + String.valueOf(cursorVideos.getCount());
					cursorVideos.close();
				} else
					data += ":" + "0";
				
				// Stored before posting so the getView calls caused by notifyDataSetChanged below
				// are served from the cache.
				thumbTextCache.put(String.valueOf(idNotification), new SoftReference<String>(data));
				final String aux = data;
				
				// The Handler was created when the adapter was constructed, so views are updated
				// on that thread's looper rather than on this worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						images.setText(aux.substring(0, aux.indexOf(':'))); 
						videos.setText(aux.substring(aux.indexOf(':') + 1));
						notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Clears the selection on every notification in the backing list, including rows hidden by a
	 * filter. Neither this method nor deactivateEditMode refreshes the list; the new mode shows
	 * after the next getView.
	 */
	public void activateEditMode() {
		editModeActivated = true;
		
		// Deselects all previously selected items
		for(Notification notification : notifications)
			notification.setSelected(false);
	}

	/**
	 * Selection flags are left as they are; only the row appearance changes on the next bind.
	 */
	public void deactivateEditMode() {
		editModeActivated = false;
	}
		
	class NotificationHolder {
		TextView title;
		TextView creationDate;
		CheckBox checkbox;
		ImageView coverImage;
		ImageView imageAux;
		TextView thumbImage;
		TextView thumbVideo;
		LinearLayout layoutContainer;
	}
}
