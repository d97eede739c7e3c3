/*
 * Holds one place of a notification as six strings and parcels them in a fixed order. It formats
 * them two ways: getStringLatLon joins the coordinates and toString builds a readable address
 * line. Notification.saveChildren copies each field into its own provider column.
 */
package com.welnetix.jesusbotaro.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place of a notification. The coordinates are kept as the text the server sends.
 */
public class NotificationLocation implements Parcelable {

	private String country;
	private String city;
	private String address;
	private String alias;
	private String latitude;
	private String longitude;

	public NotificationLocation() {
	}

	/**
	 * Reads in the same order writeToParcel writes; changing one means changing both.
	 */
	private NotificationLocation(Parcel in) {
		country = in.readString();
		city = in.readString();
		address = in.readString();
		alias = in.readString();
		latitude = in.readString();
		longitude = in.readString();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * "lat,lon", as a navigation query takes it.
	 */
	public String getStringLatLon() {
		// A missing coordinate shows as the text null, for example "null,2.5".
		return latitude + "," + longitude;
	}

	/**
	 * One line for the calendar event: the alias (or else the address), then the city and the
	 * country, leaving out the parts that are missing.
	 */
	@Override
	public String toString() {
		StringBuilder line = new StringBuilder();
		// The alias replaces the address only when it is non-empty; an empty or null alias falls
		// back to the address.
		for (String part : new String[] { (alias != null && alias.length() > 0) ? alias : address, city, country }) {
			// Skips null, empty and the literal text "null": with alias "", address "A", city null
			// and country "C" the result is "A, C", and with every part missing it is empty.
			if (part != null && part.length() > 0 && !part.equals("null")) {
				// The separator is added only once something is already in the line, so there is
				// never a leading comma.
				line.append(line.length() > 0 ? ", " : "").append(part);
			}
		}
		return line.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(country);
		dest.writeString(city);
		dest.writeString(address);
		dest.writeString(alias);
		dest.writeString(latitude);
		dest.writeString(longitude);
	}

	public static final Parcelable.Creator<NotificationLocation> CREATOR = new Parcelable.Creator<NotificationLocation>() {

		@Override
		public NotificationLocation createFromParcel(Parcel in) {
			return new NotificationLocation(in);
		}

		@Override
		public NotificationLocation[] newArray(int size) {
			return new NotificationLocation[size];
		}
	};
}
