/*
 * Holds one notification and writes it to the notifications content provider. save inserts its row
 * and its image, video and location rows; update rewrites the row and replaces child rows; delete
 * removes it; alreadyExist checks by id. setContext must be called before any of these, since each
 * reaches the provider through mContext. Parceling carries the inherited fields, dates, category,
 * version and new flag, but not the child lists, selection or context. compareTo orders unread
 * before read and newer before older.
 */
package com.welnetix.jesusbotaro.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnetix.jesusbotaro.components.provider.NotificationsContract;

import java.util.List;

/**
 * A notification as the sync server sends it (Gson fills the fields by name) or as the list reads
 * it from the provider. The images, videos and locations come only with a download.
 */
public class Notification extends NotificationBase implements Comparable<Notification> {

	private int versionCode;
	private int category;
	private long creationDate;
	private long startDate;
	private long endDate;
	/** Downloaded notifications are new until they are read. */
	private boolean isNew = true;
	private List<String> images;
	private List<String> videos;
	private List<NotificationLocation> locations;

	/**
	 * transient keeps Gson from filling or writing these; they are not parceled either, so
	 * selection and context are lost across a parcel.
	 */
	private transient boolean selected;
	private transient Context mContext;

	public Notification() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes, after the base fields; the lists are not in
	 * the parcel and stay null.
	 */
	private Notification(Parcel in) {
		super(in);
		versionCode = in.readInt();
		category = in.readInt();
		creationDate = in.readLong();
		startDate = in.readLong();
		endDate = in.readLong();
		// The flag travels as an int: any non-zero value reads back as true.
		isNew = in.readInt() != 0;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public boolean isNew() {
		return isNew;
	}

	public void isNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Unread notifications come first, and within each group the newest.
	 */
	@Override
	public int compareTo(Notification other) {
		if (isNew != other.isNew) {
			// The flag decides first: a new notification created at 100 sorts before a read one
			// created at 200.
			return isNew ? -1 : 1;
		}
		// Arguments are swapped to sort by descending date: this at 100 against other at 200 gives
		// compare(200, 100) = 1, so the newer one comes first.
		return Long.compare(other.creationDate, creationDate);
	}

	/**
	 * The title: the search suggestions show it and the list filter matches on it.
	 */
	@Override
	public String toString() {
		return title;
	}

	/**
	 * Inserts the notification as new, with its images, videos and locations.
	 */
	public void save() {
		// The flag is forced on before getValues, so the inserted row is always marked new,
		// whatever the field held before.
		isNew = true;
		ContentResolver resolver = mContext.getContentResolver();
		// Parent row first, then the child rows keyed by the same _id.
		resolver.insert(NotificationsContract.Notifications.CONTENT_URI, getValues());
		saveChildren(resolver);
	}

	/**
	 * Writes the notification's row; the child rows are replaced for each kind it carries.
	 */
	public void update() {
		ContentResolver resolver = mContext.getContentResolver();
		resolver.update(getItemUri(), getValues(), null, null);
		// One argument array serves all three deletes, each matching child rows by notification
		// id.
		String[] args = new String[] { _id };
		// A null list leaves that kind's existing rows untouched; an empty list deletes them and
		// inserts none.
		if (images != null) {
			resolver.delete(NotificationsContract.Images.CONTENT_URI, NotificationsContract.Images.ID_NOTIFICATION + " = ?", args);
		}
		if (videos != null) {
			resolver.delete(NotificationsContract.Videos.CONTENT_URI, NotificationsContract.Videos.ID_NOTIFICATION + " = ?", args);
		}
		if (locations != null) {
			resolver.delete(NotificationsContract.Locations.CONTENT_URI, NotificationsContract.Locations.ID_NOTIFICATION + " = ?", args);
		}
		saveChildren(resolver);
	}

	/**
	 * Deletes the notification; the provider's triggers remove its images, videos and locations.
	 */
	public void delete() {
		mContext.getContentResolver().delete(getItemUri(), null, null);
	}

	public boolean alreadyExist() {
		Cursor cursor = mContext.getContentResolver().query(getItemUri(),
				new String[] { NotificationsContract.Notifications._ID }, null, null, null);
		// True when the provider returns at least one row for the id; a null cursor counts as not
		// existing.
		boolean exists = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return exists;
	}

	private Uri getItemUri() {
		// Long.parseLong throws NumberFormatException when _id is null or not a whole number, so
		// update, delete and alreadyExist need a numeric id; save does not build this URI.
		return ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(_id));
	}

	private ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(NotificationsContract.Notifications._ID, _id);
		values.put(NotificationsContract.Notifications.VERSION_CODE, versionCode);
		values.put(NotificationsContract.Notifications.CATEGORY, category);
		values.put(NotificationsContract.Notifications.CREATED_AT, creationDate);
		values.put(NotificationsContract.Notifications.START_DATE, startDate);
		values.put(NotificationsContract.Notifications.END_DATE, endDate);
		values.put(NotificationsContract.Notifications.TITLE, title);
		values.put(NotificationsContract.Notifications.DESCRIPTION, description);
		values.put(NotificationsContract.Notifications.COVER_IMAGE, coverImage);
		// The boolean is stored as 1 or 0.
		values.put(NotificationsContract.Notifications.IS_NEW, isNew ? 1 : 0);
		return values;
	}

	/**
	 * Only inserts, one row per list entry, each tagged with _id; nothing is removed here, so
	 * calling it twice without update's deletes adds the rows twice.
	 */
	private void saveChildren(ContentResolver resolver) {
		if (images != null) {
			for (String image : images) {
				ContentValues values = new ContentValues();
				values.put(NotificationsContract.Images.ID_NOTIFICATION, _id);
				values.put(NotificationsContract.Images.IMAGE_PATH, image);
				resolver.insert(NotificationsContract.Images.CONTENT_URI, values);
			}
		}
		if (videos != null) {
			for (String video : videos) {
				ContentValues values = new ContentValues();
				values.put(NotificationsContract.Videos.ID_NOTIFICATION, _id);
				values.put(NotificationsContract.Videos.URL_VIDEO, video);
				resolver.insert(NotificationsContract.Videos.CONTENT_URI, values);
			}
		}
		if (locations != null) {
			for (NotificationLocation location : locations) {
				ContentValues values = new ContentValues();
				values.put(NotificationsContract.Locations.ID_NOTIFICATION, _id);
				values.put(NotificationsContract.Locations.COUNTRY, location.getCountry());
				values.put(NotificationsContract.Locations.CITY, location.getCity());
				values.put(NotificationsContract.Locations.ADDRESS, location.getAddress());
				values.put(NotificationsContract.Locations.ALIAS, location.getAlias());
				// Coordinates go in as the text they were received as.
				values.put(NotificationsContract.Locations.LATITUDE, location.getLatitude());
				values.put(NotificationsContract.Locations.LONGITUDE, location.getLongitude());
				resolver.insert(NotificationsContract.Locations.CONTENT_URI, values);
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields first, so the private constructor can read them with super(in) before its
		// own.
		super.writeToParcel(dest, flags);
		dest.writeInt(versionCode);
		dest.writeInt(category);
		dest.writeLong(creationDate);
		dest.writeLong(startDate);
		dest.writeLong(endDate);
		dest.writeInt(isNew ? 1 : 0);
	}

	/**
	 * Each unparceled Notification has null lists and no context; setContext is needed again
	 * before save, update, delete or alreadyExist.
	 */
	public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {

		@Override
		public Notification createFromParcel(Parcel in) {
			return new Notification(in);
		}

		@Override
		public Notification[] newArray(int size) {
			return new Notification[size];
		}
	};
}
