/*
 * Shows one vehicle's recorded positions for a chosen date range on a Google map, inside a
 * TabLayoutActivity parent that owns the network call and the result lists. onCreate fills the
 * vehicle spinner from the parent, sets a default range of the last 24 hours and asks for the map.
 * Once onMapReady stores the map, it fires the display button. In live mode the button sends a
 * query to the parent, which later calls UpdateMap so the posted runnable draws
 * parentTab.HistPosList. In demo mode the button draws the parent's demo positions at once.
 * Drawing needs googleMap and infoBubble, both set only in onMapReady.
 */
package com.quabevel.safedispatch;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.HistPos;
import com.quabevel.lib.SM;
import com.quabevel.lib.Vehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Displays the position history of a vehicle on a map
 *
 */
public class HistoryActivity extends AppCompatActivity implements OnMapReadyCallback {

	// Data
 	public Bundle savedInstanceState;

 // Layout
	private Spinner spinnerVehicle;

	private Button  displayButton;
	
	/**
	 * Built in onMapReady and given each drawn position list, so it should receive the same list
	 * that displayHistory draws.
	 */
	private GoogleMapsInfoBubble infoBubble ;
    private GoogleMap googleMap;
    
    // Date Button
	private Date startDate, endDate;
	/**
	 * Replaced in onCreate after the default locale changes, so month names in both date labels
	 * follow AppParams.LANGUAGETMP.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy");
	
	// Vehicle
	private ArrayList<Vehicle> allVehicle;
	/**
	 * Kept parallel to allVehicle by getVehicles, so spinner position i names allVehicle.get(i),
	 * whose sc_id the query sends.
	 */
	private ArrayList<String> allVehicleNames;
	
	// parent
    private TabLayoutActivity parentTab ;
		
	/** The Handler that contain the runnable for updating map **/
	private final Handler myHandler = new Handler();
	
	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.savedInstanceState = savedInstanceState;

		allVehicle = new ArrayList<Vehicle>();
		allVehicleNames = new ArrayList<String>();

		setContentView(R.layout.tabhistory);
		
		// The activity must be hosted by a TabLayoutActivity; registering itself lets the parent
		// call UpdateMap and the other Update methods.
		parentTab = (TabLayoutActivity) getParent();
		parentTab.historyActivity = this;
			
		// Setting the default locale changes formatting for the whole process; sdf is built again
		// in it.
		Locale myLocale = new Locale(AppParams.LANGUAGETMP);
		Locale.setDefault(myLocale);
		sdf = new SimpleDateFormat("MMMM dd yyyy");
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		if (mapFragment != null) {
			// The map arrives later through onMapReady; until then googleMap stays null and every
			// map click does nothing.
			mapFragment.getMapAsync(this);
		}
		            
		spinnerVehicle = (Spinner) findViewById(R.id.spinnerVehicle);
		
		// Fills allVehicleNames before the adapter below is built on that same list.
		getVehicles();
		
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(HistoryActivity.this, android.R.layout.simple_spinner_item, allVehicleNames);
        dataAdapter.setDropDownViewResource( android.R.layout.simple_dropdown_item_1line );
        spinnerVehicle.setAdapter(dataAdapter);
        spinnerVehicle.setSelection(0);
        
        changeMapType();
        changeTraffic();
        
        displayButton = (Button) findViewById(R.id.buttonDisplay);
        displayButton.setOnClickListener(view -> {
			// The button works once onMapReady has assigned googleMap. The first click comes from
			// onMapReady itself.
			if (googleMap == null) return;
			googleMap.clear();
			// Do the query to load the position

			// if not DEMO

			if (AppParams.DEMO == false) {
				// No unit to ask for until the vehicle list has come.
				if (spinnerVehicle.getSelectedItemPosition() < 0) return;

				// Parent flags and lists are reset before each query, so results of a new range
				// never mix with earlier ones.
				parentTab.dropAllData = false;
				parentTab.firstHistData = true;

				parentTab.HistMsgList.clear();
				parentTab.HistPosList.clear();

				// Request is command "11", the vehicle's sc_id, then start and end as whole Unix
				// seconds; for example an end of 1700000000123 ms becomes "1700000000", and the
				// default start is 86400 lower.
				parentTab.executeNetworkStuff(new String[]{
						"11",
						"" + allVehicle.get(spinnerVehicle.getSelectedItemPosition()).sc_id,
						"" + startDate.getTime() / 1000,
						"" + endDate.getTime() / 1000
				});

			} else {
				// Demo data is built and drawn at once, with no network round trip and no
				// UpdateMap call.
				parentTab.demoPositionsList();
				infoBubble.setHistoryPositions(parentTab.demoPositions);
				displayHistory(parentTab.demoPositions);
			}

		});
        
        setDate();
	}
	
	/**
	 * Positions are drawn in list order, joined by one polyline. Each gets a marker whose title is
	 * its index in the full list, so stationary points that are skipped still count; e.g. with
	 * speeds 0, 5, 7 the markers are titled "1" and "2".
	 */
	private void displayHistory(ArrayList<HistPos> HistPosList) {
		PolylineOptions polyLineOption = new PolylineOptions();

        BitmapDescriptor historyPin = BitmapDescriptorFactory.fromResource(R.drawable.history_pin);   
                 
		LatLng dispalyedMarker = null;  
		
		for (int i = 0; i < HistPosList.size(); i++) {
			HistPos hp = HistPosList.get(i);
			
			// Only positions with speed above zero are drawn; zero or negative speeds are left off
			// the line and get no marker.
			if ( hp.speed > 0) {
			
				// Create Polyline
				dispalyedMarker = new LatLng(hp.lat, hp.lng);
	            polyLineOption.add(dispalyedMarker);
				
				// Icon
			    
				googleMap.addMarker(new MarkerOptions()
	            .position(dispalyedMarker)
	            .icon(historyPin)
	            .title(String.valueOf(i))); 	
			
			}
		}
		
		googleMap.addPolyline(polyLineOption);
		// The camera centres on the last moving point at zoom 14; if none moved, the empty
		// polyline is added and the camera stays put.
		if (dispalyedMarker != null) googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(dispalyedMarker,14));
		
		
	}
	
	/**
	 * The end is now and the start is exactly one day earlier, e.g. 15:30 today and 15:30
	 * yesterday, until the user picks other days.
	 */
	private void setDate() {
		// Get the current date
		Calendar c = Calendar.getInstance();
		
		// Get the endDate
		endDate = c.getTime();
		
		// Set the starting date to one day before current date
		c.add(Calendar.DATE, -1);
		startDate = c.getTime();
		
		TextView textViewFromDate = (TextView) findViewById(R.id.textViewStartDate);
		TextView textViewToDate = (TextView) findViewById(R.id.textViewEndDate);
		
		textViewFromDate.setText(sdf.format(startDate));
		textViewToDate.setText(sdf.format(endDate));
		textViewFromDate.setOnClickListener(v -> openDialog(textViewFromDate,true));
		textViewToDate.setOnClickListener(v -> openDialog(textViewToDate,false));
	}
	
    // Open a date picker for the start or end date
    private void openDialog(TextView view, Boolean toStart) {
        // The picker opens on the date the field holds now, so later edits start from the previous
        // choice.
        Date date = toStart
                        ? startDate
                        : endDate;
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DatePickerDialog.OnDateSetListener mDateListener = (datePicker, year, month, day) -> {
            // A start date counts from midnight of the chosen day; an end date keeps the time of
            // day from the date it was seeded with.
            if (toStart) calendar.set(year, month, day, 0, 0, 0);
            else calendar.set(year, month, day);
            view.setText(sdf.format(calendar.getTime()));
            if (toStart) {
                startDate = calendar.getTime();
            } else {
                endDate = calendar.getTime();
            }
        };
        Dialog dialog = new DatePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                mDateListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // A transparent window background shows only the Holo dialog's own drawing.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
    
    private void changeTraffic() {
        final ImageView changeTraffic = (ImageView) findViewById(R.id.changeTraffic);
        changeTraffic.setOnClickListener(v -> {
            if (googleMap == null) return;
            // The icon is switched along with the layer, so it shows the state just turned on.
            if (!googleMap.isTrafficEnabled()) {
                changeTraffic.setImageResource(R.drawable.traffic);
                googleMap.setTrafficEnabled(true);
            } else {
                changeTraffic.setImageResource(R.drawable.traffic_off);
                googleMap.setTrafficEnabled(false);
            }
        });
    }
    
    private void changeMapType() {
        final ImageView changeMapType = (ImageView) findViewById(R.id.changeMapType);
        changeMapType.setOnClickListener(v -> {
            if (googleMap == null) return;
            // Any type other than satellite switches to satellite; from satellite it returns to
            // normal.
            if(googleMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE){
                changeMapType.setImageResource(R.drawable.satellite);
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else {
                changeMapType.setImageResource(R.drawable.map);

                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
    }
    
	/**
	 * Both lists are cleared and refilled one vehicle at a time; if the parent call throws, the
	 * exception is ignored and the lists hold whatever was added before it.
	 */
	public void getVehicles() {
		try {
				allVehicle.clear();
				allVehicleNames.clear();
				
				for (Vehicle vehicle : parentTab.getAllVehicle()) {
					allVehicleNames.add(vehicle.name);
					allVehicle.add(vehicle);	
				}
			
		}  catch (Exception e) {
		} 
	}
	
	 /**
	  * The Handler was made while the activity was being constructed on the main thread, so
	  * drawing runs there even when this is called from a network thread.
	  */
	 public void UpdateMap() {
 		myHandler.post(UpdateMapResults);
 		SM.Debug("Do the updateMAP post");
 	}
	 public void UpdateUnableDisp() {
		 	SM.Debug("Do Cancelwindow");
			
	 }
	 public void UpdateCancel() {
		 	SM.Debug("Do Cancelwindow");
			
	 }
	 
	 /**
	  * nr_pos is not used; the method only logs.
	  */
	 public void UpdateNrPos(int nr_pos) {
		 SM.Debug("Do Cancelwindow");
	 }
	
	/** The runnable **/
	final Runnable UpdateMapResults = new Runnable() {
		public void run() {
			// The parent's list is read when the runnable runs, not when UpdateMap was called, so
			// it draws whatever the list holds at that moment.
			Log.v("updateMap", parentTab.HistPosList.toString());
			SM.Debug("Do the Display");
			infoBubble.setHistoryPositions(parentTab.HistPosList);
			displayHistory(parentTab.HistPosList);
		}
	};

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// The info bubble exists only from here on; both display paths pass it the positions
		// before drawing.
		infoBubble = new GoogleMapsInfoBubble(this.getLayoutInflater(), HistoryActivity.this);
		this.googleMap.setInfoWindowAdapter(infoBubble);

		// Demo positions are built here before the automatic click, and the demo branch of the
		// button builds them again before drawing.
		if (AppParams.DEMO) parentTab.demoPositionsList();
		displayButton.performClick();
	}
}
