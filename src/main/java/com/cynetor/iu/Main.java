/*
 * Main screen that sets up a fullscreen layout, stores the saved "has viewed" flag and the device
 * position in the shared AppModel singleton, and opens one of four other screens from button taps.
 * Location work follows the lifecycle: each onResume picks the best enabled fine-accuracy provider
 * and either stores its last known fix at once or registers this activity as a listener, and
 * onPause unregisters it. onLocationChanged stores the first fix it receives and stops listening,
 * so each registration takes at most one update.
 */
package com.cynetor.iu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cynetor.iu.activity.TheScience;
import com.cynetor.iu.activity.TheScientist;
import com.cynetor.iu.activity.Universe;
import com.cynetor.iu.activity.XperiaStudio;
import com.cynetor.iu.model.AppModel;

public class Main extends Activity implements View.OnClickListener, LocationListener {

	private View mStartButton;
	private TextView mHeaderText;

	public static final String TAG = Main.class.getSimpleName();
	public static final String PREFS_NAME = "InvisibleUniversePrefs";
	public static final String PREF_HAS_VIEWED = "hasViewed";
  
  private LocationManager mLocationManager;
	
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    
    // The context is handed to AppModel before initVars runs, because initVars asks AppModel for a
    // typeface.
    AppModel.getInstance().setContext(this);
    
    // Window features must be requested before setContentView, so these two calls have to stay
    // above it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    setContentView(R.layout.main);
    
    initVars();
    
    initSharedPrefs();

  }
  
	private void initVars() {

		mHeaderText = (TextView) findViewById(R.id.txt_header);
		mHeaderText.setTypeface(AppModel.getInstance().getGothamLight());
	}
	
	private void initSharedPrefs() {

		// A missing key reads as false, so a first run counts as not viewed.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean hasViewed = settings.getBoolean(PREF_HAS_VIEWED, false);
		
		AppModel.getInstance().setHasViewed(hasViewed);
	}
	
  
  private void initLocation() {
    
    // The manager is assigned only here, so onPause depends on onResume having run this method
    // first.
    mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
     
     Criteria c = new Criteria();
     c.setAccuracy(Criteria.ACCURACY_FINE);
     
     // Passing true limits the choice to enabled providers; if none is enabled, the result is null
     // and no position is stored.
     String locationProvider = mLocationManager.getBestProvider( c, true );
     
     Log.i(TAG, "initLocation() locationProvider: "+ locationProvider);
     
     if( null != locationProvider ){
     
	     Location lastKnownLocation = mLocationManager.getLastKnownLocation( locationProvider );
	     Log.i(TAG, "initLocation: "+ locationProvider + " " + lastKnownLocation);
	
	     if( null != lastKnownLocation ){
	       Log.i(TAG, "\tlastKnownLocation: "+ lastKnownLocation.getLatitude() + " " + lastKnownLocation.getLongitude());
	    	 // Coordinates are narrowed from double to float for AppModel, which keeps about seven
	    	 // significant digits.
	    	 AppModel.getInstance().setCurrentLatitude( (float)lastKnownLocation.getLatitude() );
	    	 AppModel.getInstance().setCurrentLongitude( (float)lastKnownLocation.getLongitude() ); 
	     } else {
	       // register listener to listen for location changes
	    	 mLocationManager.requestLocationUpdates( locationProvider, 1L, 0f, this );
	     }
     }
  }

  @Override
  public void onClick(View view) {
   
	  Log.i(TAG, "onClick: "+ view);
	  
    // Views whose id matches none of the four buttons fall through the switch and do nothing.
    switch (view.getId()) {
      
      case R.id.btn_start:{
        Intent intent = new Intent(this, Universe.class);
        startActivity(intent);
        break;
      }
      
      case R.id.btn_science:{
        Intent intent = new Intent(this, TheScience.class);
        startActivity(intent);
        break;
      }
      
      case R.id.btn_about:{
        Intent intent = new Intent(this, TheScientist.class);
        startActivity(intent);
        break;
      }
      
      case R.id.btn_xperia:{
        Intent intent = new Intent(this, XperiaStudio.class);
        startActivity(intent);
        break;
      }
      
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.i(TAG, "onResume");
    initLocation();
  }

  @Override
  public void onPause() {
    super.onPause();
    // A listener still waiting for a first fix stops here; onResume registers it again.
    mLocationManager.removeUpdates(this);
  }

@Override
public void onLocationChanged(Location location) {
	
	Log.i(TAG,"onLocationChanged: "+location.getLatitude()+" "+location.getLongitude());
	
	// The same double-to-float narrowing as the last-known-location path, so both routes store
	// values in one form.
	AppModel.getInstance().setCurrentLatitude( (float)location.getLatitude() );
	AppModel.getInstance().setCurrentLongitude( (float)location.getLongitude() );
	
  // Once we have the location we no longer need to listen for updates
  mLocationManager.removeUpdates(this);
  
}

/**
 * Provider changes are ignored, so a provider enabled while this screen is showing is only picked
 * up on the next onResume.
 */
@Override public void onProviderDisabled(String provider){ }

@Override public void onProviderEnabled(String provider){ }

@Override public void onStatusChanged(String provider, int status, Bundle extras){ }
  
  
}
