/*
 * Carries the id, title, description and cover image shared with Notification, and parcels these
 * four as strings in that order. The protected Parcel constructor and writeToParcel must keep the
 * same order, because Notification reads and writes its own fields right after them.
 */
package com.welnetix.jesusbotaro.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the detail screen shows of a notification. _id holds the server's numeric id as text.
 */
public class NotificationBase implements Parcelable {

	/**
	 * Kept as text; Notification parses it to a long to build item URIs.
	 */
	protected String _id;
	protected String title;
	protected String description;
	protected String coverImage;

	public NotificationBase() {
	}

	protected NotificationBase(Parcel in) {
		_id = in.readString();
		title = in.readString();
		description = in.readString();
		coverImage = in.readString();
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String id) {
		_id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(coverImage);
	}

	/**
	 * Builds a plain NotificationBase; a parcel written by Notification needs Notification.CREATOR
	 * to get its dates and flag back.
	 */
	public static final Parcelable.Creator<NotificationBase> CREATOR = new Parcelable.Creator<NotificationBase>() {

		@Override
		public NotificationBase createFromParcel(Parcel in) {
			return new NotificationBase(in);
		}

		@Override
		public NotificationBase[] newArray(int size) {
			return new NotificationBase[size];
		}
	};
}
