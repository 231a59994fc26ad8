package zaltaro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import belsato.client.R;

/**
 * Receives GPS provider updates, keeps the last fix and tells MainActivity each time it changes.
 */
public class GPSClient implements LocationListener{
    
    // Get base activity
    private MainActivity clientActivity;
    // Define gps manager
    private LocationManager locationManager;
    
    // GPS information
    private double currentLatitude, currentLongitude, currentAltitude;
    /**
     * False until the first fix arrives; until then the coordinate getters return 0.0.
     */
    private boolean isPositionSetted;
    
    public GPSClient(MainActivity mA)
    {
        currentLatitude = 0.0d;
        currentLongitude = 0.0d;
        currentAltitude = 0.0d;
        isPositionSetted = false;
        
        clientActivity=mA;
        // Initiate the location service manager
        locationManager = (LocationManager)clientActivity.getSystemService(Context.LOCATION_SERVICE);
        // Registration happens in the constructor, so callbacks can arrive as soon as the object
        // exists.
        enableGPS();
    }
    
    public void enableGPS()
    {
        // A minimum time and distance of 0 ask for every update the provider produces.
        if(locationManager != null){
		// current time or a location update received (in milliseconds) 
		// minimum distance between receiving location updates (in meters)
		locationManager.requestLocationUpdates(
		    LocationManager.GPS_PROVIDER, 0, 0, this);
	}
    }
    
    public void disableGPS()
    {
        if(locationManager != null)
	{
		locationManager.removeUpdates(this);
		// Dropping the manager makes later enableGPS calls do nothing, and isEnabeled must not be
		// called after this.
		locationManager = null;
	}
    }
    
    public double getCurrentLatitude(){
        return currentLatitude;
    }
    
    public double getCurrentLongitude(){
        return currentLongitude;
    }
    
    public double getCurrentAltitude(){
        return currentAltitude;
    }
    
    public boolean isEnabeled()
    {
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    public boolean isPositionSetted()
    {
    	return isPositionSetted;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // Recieve GPS information
        isPositionSetted = true;
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        currentAltitude = location.getAltitude();
        // Called only after all three values are stored, so the activity reads a complete fix.
        clientActivity.updateGPSposition();
    }
 
    @Override
    public void onProviderDisabled(String provider) {
        
    }
 
    @Override
    public void onProviderEnabled(String provider) {
        
    }
 
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	switch(status)
    	{
    	// AVAILABLE and any other status show no dialog.
    	case LocationProvider.OUT_OF_SERVICE:
    		// The provider is out of service, and this is not expected to change in the near future; handle this event so that the application can be notified when the situation changes.
    		
    		
    		clientActivity.showGPSNoticeDialog(clientActivity.getString(R.string.L_GPS_OUT_OF_SERVICE));
    		
    		break;
    	case LocationProvider.TEMPORARILY_UNAVAILABLE:
    		// The provider is temporarily unavailable but is expected to be available shortly; applications that receive this status should not switch over to another provider.
    		
    		clientActivity.showGPSNoticeDialog(clientActivity.getString(R.string.L_GPS_TEMPORARILY_UNAVAILABLE));
    		
    		break;
    	}
    }
}
