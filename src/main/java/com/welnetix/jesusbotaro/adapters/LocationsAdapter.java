/*
 * Binds a list of NotificationLocation objects to list rows, each showing a label line and a
 * region line. A row is inflated from the layout given to the constructor only when no recycled
 * row is passed in; its two text views are stored in a LocationItemHolder tagged on the row, so
 * recycled rows read the holder back instead of looking the views up again.
 */
package com.welnetix.jesusbotaro.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.data.NotificationLocation;
import com.welnetix.jesusbotaro.util.Utils;

import java.util.List;

public class LocationsAdapter extends ArrayAdapter<NotificationLocation> {
	private List<NotificationLocation> locations;
	
	private Context mContext;
	private int layourResourceId;

	public LocationsAdapter(Context context, int layourResourceId,
			List<NotificationLocation> locations) {
		super(context, layourResourceId, locations);
		
		this.mContext = context;
		this.layourResourceId = layourResourceId;
		this.locations = locations;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Recycling cache
		LocationItemHolder viewHolder = null;
		
		if(row != null) {
			viewHolder = (LocationItemHolder) row.getTag();
		} else {
			// The context is cast to Activity to reach its inflater, so the adapter must be built
			// with an Activity or this throws ClassCastException.
			LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
			
			// Inflate view
			row = inflater.inflate(layourResourceId, parent, false);
			ViewGroup mLayoutRootNode = (ViewGroup) row.findViewById(R.id.rootNode);
			
			// Init the viewHolder
			viewHolder = new LocationItemHolder();
			viewHolder.txtAddress = (TextView) row.findViewById(R.id.txtAddress);
			viewHolder.txtRegion = (TextView) row.findViewById(R.id.txtRegion);
			// Storing the holder as the row's tag is what lets the recycled branch above skip
			// findViewById.
			row.setTag(viewHolder);

			//Delegates font change to the utility functions
			Utils.changeTypeFace(mContext, mLayoutRootNode);
		}
		
		NotificationLocation location = locations.get(position);

		// A non-empty alias wins over the address; an alias of "" falls back to the address.
		if(location.getAlias() != null && location.getAlias().length() != 0)
			viewHolder.txtAddress.setText(location.getAlias());
		else
			viewHolder.txtAddress.setText(location.getAddress());
		
		String region = null;
		// The city counts as missing when it is null or the literal text "null": city "null" with
		// country "France" gives "France", while city "Lyon" gives "Lyon, France".
		if(location.getCity() == null || location.getCity().compareTo("null") == 0)
			region = location.getCountry(); 
		else
			region = location.getCity() + ", " + location.getCountry();
		viewHolder.txtRegion.setText(region);
		
		return row;
	}
	
	class LocationItemHolder {
		TextView txtAddress;
		TextView txtRegion;
	}
}
