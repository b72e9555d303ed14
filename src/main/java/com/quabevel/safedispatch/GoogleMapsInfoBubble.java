/*
 * Fills a Google Maps info bubble for a marker with a unit's time, speed, coordinates and address.
 * Each instance runs in one of two modes fixed by its constructor. In live mode the marker title
 * is an sc id looked up in the vehicle table; in history mode it is an index into the list given
 * by setHistoryPositions, which must be set before a bubble is drawn. Both adapter callbacks fill
 * and return the same inflated view, so every marker reuses it and render sets each text and
 * visibility anew.
 */
package com.quabevel.safedispatch;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.quabevel.lib.HistPos;
import com.quabevel.lib.SuperVehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class GoogleMapsInfoBubble implements GoogleMap.InfoWindowAdapter {
    private final static String TAG = GoogleMapsInfoBubble.class.getName();
    private final View mWindow;
    private final Context context;
    private Hashtable<Long, SuperVehicle> superVehHash;
    /**
     * Used only in history mode; render reads it by the index parsed from the marker title.
     */
    private ArrayList<HistPos> histPosList;
    /**
     * Only the two-argument constructor clears this.
     */
    private boolean isLiveTab = true;

    public GoogleMapsInfoBubble(LayoutInflater layoutInflater, Context context, Hashtable<Long, SuperVehicle> superVehHash) {
        this.context = context;
        this.superVehHash = superVehHash;
        //noinspection NullableProblems
        mWindow = layoutInflater.inflate(R.layout.map_marker_info_bubble, null);
    }

    public GoogleMapsInfoBubble(LayoutInflater layoutInflater, Context context) {
        isLiveTab = false;
        this.context = context;
        //noinspection NullableProblems
        mWindow = layoutInflater.inflate(R.layout.map_marker_info_bubble, null);
    }

    public void setHistoryPositions(ArrayList<HistPos> positions) {
        histPosList = positions;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        render(marker, mWindow);
        return mWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        render(marker, mWindow);
        return mWindow;
    }

    private void render(Marker marker, View view) {
        long scid = 0;
        int hpIndex = 0;
        String streetViewText = "";
        String unitName = "";

        // An unparsable title leaves the key at 0, so sc id 0 or the first history position is
        // looked up instead.
        if (isLiveTab) {
            try {
                scid = Long.parseLong(marker.getTitle());
            } catch (Exception e) {
                Log.v(TAG, "Unable to parse Google Maps Info Bubble title");
            }
        } else {
            try {
                hpIndex = Integer.parseInt(marker.getTitle());
            } catch (Exception e) {
                Log.v(TAG, "Unable to parse Google Maps Info Bubble title on History");
            }
        }

        RelativeLayout rlInfoBubble = (RelativeLayout) view .findViewById(R.id.rlMapInfoBubbleInfo);

        final TextView tvUnitName = (TextView) view.findViewById(R.id.tvUnitName);
        final TextView tvGPSLocation = (TextView) view.findViewById(R.id.tvGPSLocation);
        final TextView tvTimeAgo = (TextView) view.findViewById(R.id.tvTimeAgo);
        final TextView tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);

        final TextView tvStreetView = (TextView) view.findViewById(R.id.tvStreetView);
        final ImageView StreetViewImage = (ImageView) view.findViewById(R.id.streetView);

        rlInfoBubble.setVisibility(View.VISIBLE);

        long unitGMTTime = 0;

        int Speed = 0;
        double Lat = 0;
        double Lng = 0;

        if(isLiveTab) {
            SuperVehicle sv = superVehHash.get(scid);

            // timeGMT is in seconds and Date takes milliseconds, so 90 becomes 90000.
            unitGMTTime = sv.timeGMT * 1000; // seconds

            streetViewText = sv.Address != null ? sv.Address : "";
            unitName = sv.name;
            Speed = sv.speed;
            Lat = sv.lat;
            Lng = sv.lng;
        } else {
            HistPos hp = histPosList.get(hpIndex);
            unitGMTTime = hp.timeGMT * 1000; // seconds
            streetViewText = hp.Address != null ? hp.Address : "";
            Speed = hp.speed;
            Lat = hp.lat;
            Lng = hp.lng;
        }

        // Date & Time
        final SimpleDateFormat CalDateTimeFrm = new SimpleDateFormat("hh:mm:ss a dd.MMM.yyy", Locale.ENGLISH);
        Date DateTime = new Date(unitGMTTime);

        // Speed Message
        String SpeedTxt = String.format(context.getResources().getString(R.string.speedMph), Speed);

        // Address
        String AddressMessage = streetViewText;
        // Four decimals each, so 12.34567 and -7.5 give [12.3457,-7.5000]; String.format uses the
        // default locale, so the decimal separator can differ.
        String GPSLocation = "[" + String.format("%.4f" , Lat) +  "," + String.format("%.4f" , Lng) + "]";

        tvTimeAgo.setText(CalDateTimeFrm.format(DateTime)); // Date & Time
        tvStreetView.setText(AddressMessage); // Address

        // An empty address hides both the street view image and its text, and a non-empty one
        // shows them again, because the view is shared between markers.
        if(streetViewText.length() > 0) {
            StreetViewImage.setVisibility(View.VISIBLE);
            tvStreetView.setVisibility(View.VISIBLE);
        } else {
            StreetViewImage.setVisibility(View.GONE);
            tvStreetView.setVisibility(View.GONE);
        }

        // History positions carry no unit name, so the name view is hidden; the mode never
        // changes, so it is never shown again.
        if (!isLiveTab)tvUnitName.setVisibility(View.GONE);
        else tvUnitName.setText(unitName); //Unit Name
        tvSpeed.setText(SpeedTxt); // Speed
        tvGPSLocation.setText(GPSLocation); //Lat, Lng
    }
}
