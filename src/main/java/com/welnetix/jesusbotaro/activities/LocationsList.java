package com.welnetix.jesusbotaro.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welnetix.jesusbotaro.R;
import com.welnetix.jesusbotaro.adapters.LocationsAdapter;
import com.welnetix.jesusbotaro.data.NotificationLocation;
import com.welnetix.jesusbotaro.util.Utils;

import java.util.ArrayList;

/*
 * LocationList
 * This activity shows a list a locations that the user can tap and then it uses 
 * an intent to start Google Maps (if it is installed of course)
 */

public class LocationsList extends Activity implements  View.OnClickListener{

	private LocationsAdapter mLocationsAdapter;
	private ArrayList<NotificationLocation> mLocationsAvailable;
	private ListView mLocationsList;
	private ViewGroup mLayoutRootNode;
	private View mCancelButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_list);
        // This slide in from the right pairs with the slide out to the right in closeActivity.
        overridePendingTransition(R.anim.slidein_from_right, 0);
        // The caller must supply the locations under this key; the adapter and the click handler
        // both index this same list.
        mLocationsAvailable =  getIntent().getParcelableArrayListExtra("com.welnetix.publiapp.extra.notification_locations"); 
        setupWidgets();
    }
    
    /*
     * Setup all the widgets in this activity
     */
    private void setupWidgets(){
    	mLayoutRootNode =(ViewGroup)findViewById(R.id.rootNode); 
    	mCancelButton = findViewById(R.id.btnCancel);
    	mLocationsList = (ListView)findViewById(R.id.locationsList);
    	mCancelButton.setOnClickListener(this);
		// Adapter and click handler share mLocationsAvailable, so a tapped position maps straight
		// to its location.
		mLocationsAdapter = new LocationsAdapter(this, R.layout.location_list_item, mLocationsAvailable);
		mLocationsList.setAdapter(mLocationsAdapter);
		mLocationsList.setOnItemClickListener(locationClickListener);
		Utils.changeTypeFace(this, mLayoutRootNode);
    }

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view){
		if (view==mCancelButton){
			closeActivity();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	public void onBackPressed(){
		closeActivity();
	}

	
	/*
	 * OnItemClickListener triggered when an item in this list is tapped
	 */
	private AdapterView.OnItemClickListener locationClickListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			//Get the corresponding location in this position
			String  coordinates =  mLocationsAvailable.get(position).getStringLatLon();
			
			//Build the intent for Google Maps
			Intent intentMaps = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + coordinates));

			//The user may not have Google Maps installed in their phone
			try{
				startActivity(intentMaps);
			}catch(ActivityNotFoundException e){
				Toast.makeText(LocationsList.this, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
			}finally{
				// The list closes whether navigation started or failed, without the slide-out
				// animation used by closeActivity.
				finish();
			}
		}
		
	};
	
	/*
	 * Close this activity
	 */
	private void closeActivity(){
		finish();
		overridePendingTransition(0,R.anim.slideout_to_right);
	}
	
}
