package rgmt.intrum.intrum;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map picker: the caller passes "elem_id", "isOnlyView" and "pos" as "lat lon zoom" separated by
 * spaces, and gets back elem_id, lat, lon and zoom on RESULT_OK.
 */
public class GeoActivity extends FragmentActivity
        implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, OnMapReadyCallback {

    private static final String TAG = "GeoActivity";

	// Set asynchronously in onMapReady
	private GoogleMap mMap;
	// The MarkerOptions object contains a set of properties to define a marker,
	// such as the position, title and icon.
	private MarkerOptions markerOpt = null;
	private Marker marker = null;
	private Button btnSendLocation;
	private Button btnCancel;
	private LinearLayout layGeoButtons;
	/**
	 * Set when the map is ready and the saved position is placed, and by each tap.
	 */
	LatLng curr = null;
	boolean isOnlyView = false;
	String elem_id = "";
	double existLat = 0;
	double existLon = 0;
	int existZoom = 14;


	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geo);
		setUpMapIfNeeded();

		// try to get data from previous activity
		Bundle extras = getIntent().getExtras();
		// With no extras at all the activity finishes, but the rest of onCreate still runs.
		if (extras != null) {
			elem_id = extras.containsKey("elem_id") ? extras.getString("elem_id") : "";
			isOnlyView = (extras.containsKey("isOnlyView") && extras.getBoolean("isOnlyView"));
			// A missing "pos" falls back to lat 0, lon 0, zoom 0, while existZoom keeps 14 only if
			// the string has fewer than three parts.
			String coords = extras.containsKey("pos") ? extras.getString("pos") : "0 0 0"; // <- default position
			if (coords != null && !coords.isEmpty()) {
				Log.d(TAG, "coords: " + coords);
				// Any non-numeric part throws NumberFormatException here, for example "55.7 37.6
				// x".
				String [] crd = coords.split(" ");
				if (crd.length > 0) existLat = Double.parseDouble(crd[0]);
				if (crd.length > 1) existLon = Double.parseDouble(crd[1]);
				if (crd.length > 2) existZoom = Integer.parseInt(crd[2]);
				// The map is usually not ready yet at this point; setUpMap places the position then.
				makeUseOfNewLocation(new LatLng(existLat, existLon));
			}

		} else finish();


		btnSendLocation = findViewById(R.id.btnSendLocation);
		btnCancel = findViewById(R.id.btnCancel);
		layGeoButtons = findViewById(R.id.layGeoButtons);

		btnSendLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("elem_id", elem_id);
				intent.putExtra("lat", curr.latitude);
				intent.putExtra("lon", curr.longitude);
				// The zoom is truncated to an int, so 14.8 is sent as 14.
				intent.putExtra("zoom", (int) mMap.getCameraPosition().zoom);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// From extras we got existing geo position -> put it on Map
		if (isOnlyView) {
			// transform "Cancel" button in "Close"
			btnCancel.setText(getResources().getString(R.string.simple_close));
			btnSendLocation.setVisibility(View.GONE);
			// put existing location tag
			makeUseOfNewLocation(new LatLng(existLat, existLon), existZoom);
		}
	}

	private void makeUseOfNewLocation(LatLng location) {
		makeUseOfNewLocation(location, 14);
	}
    /**
     * Does nothing until setUpMap has created the marker. curr and the marker are set only the
     * first time; later calls just move the camera.
     */
    private void makeUseOfNewLocation(LatLng location, float zoom) {
		if (marker != null) {
			CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngZoom(location, zoom);
			mMap.animateCamera(cameraPosition);
			if (curr == null) {
				curr = location;
				marker.setPosition(location);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map is requested again only while onMapReady has not yet been called.
		setUpMapIfNeeded();
	}


	/* ---------- <Map and Marker section> ---------- */

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapMyLoc))
					.getMapAsync(this);
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// getMapAsync never assigns mMap directly, so this branch only runs if mMap was
				// already set.
				setUpMap();
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		setUpMap();
	}

	/**
	 * The marker is added once, though onCreate and onResume may both have asked for the map.
	 */
	private void setUpMap() {
		// The MarkerOptions object contains a set of properties to define a marker,
		// such as the position, title and icon.
		if (markerOpt == null) {
			markerOpt = new MarkerOptions()
					.position(new LatLng(0, 0))
					.title("Marker");
		}
		mMap.setOnMapClickListener(this);
		mMap.setOnMapLongClickListener(this);

		// Create the marker on the map with properties set in a MarkerOptions object.
		if (marker == null) marker = mMap.addMarker(markerOpt);
		makeUseOfNewLocation(new LatLng(existLat, existLon), existZoom);

	}

	@Override
	public void onMapLongClick (LatLng point) {
		if(isOnlyView) return;
		Log.d(TAG, "Marker: Set new position");
		makeUseOfNewLocation(point);
		// Clicking before the map is ready cannot happen, because these listeners are registered
		// in setUpMap.
		marker.setPosition(point);
		curr = point;
	}

	@Override
	public void onMapClick (LatLng point) {
		if(isOnlyView) return;
		Log.d(TAG, "Marker: Set new position");
		makeUseOfNewLocation(point);
		marker.setPosition(point);
		curr = point;
	}


	
	/* ---------- </Map and Marker section> ---------- */
	


}
