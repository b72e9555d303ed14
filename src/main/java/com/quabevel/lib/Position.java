/*
 * Holds a geographic point with time, speed, address and accuracy, and moves it between three
 * forms. JSON text comes in through the string constructor and goes out through Gson in toJson.
 * Android Parcel data goes both ways through writeToParcel and the Parcel constructor. Equality
 * and hashing look only at latitude and longitude.
 */
package com.quabevel.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Position implements Parcelable, Comparable<Position> {
	public double latitude;
	
	public double longitude;
	
	public Date positionTime;
	
	public double speed;
	
	public String address;
	
	public float accuracy;
	
	public Position() { 
		latitude = 0;
		longitude = 0;
		positionTime = new Date(0);
		speed = 0;
		address = "";		
		accuracy = 0;
	}
	
	public Position(double latitude, double longitude) { 
		this.latitude = latitude;
		this.longitude = longitude;
		positionTime = new Date(0);
		speed = 0;
		address = "";		
		accuracy = 0;
	}
	
	/**
	 * A missing or null key falls back to 0, an empty string or Date(0); invalid JSON leaves
	 * positionTime at Date(0).
	 */
	public Position(String json) {
		// Set before parsing so every failure path ends with Date(0); this includes invalid JSON,
		// where the other fields keep Java defaults and address stays null.
		positionTime = new Date(0);
		try {
			JSONObject obj = new JSONObject(json);
			speed = obj.isNull("speed") == true ? 0 : obj.getDouble("speed");
			latitude = obj.isNull("latitude") == true ? 0 : obj.getDouble("latitude");
			longitude = obj.isNull("longitude") == true ? 0 : obj.getDouble("longitude");
			address = obj.isNull("address") == true ? "" : obj.getString("address");
			accuracy = obj.isNull("accuracy") == true ? 0 : (float)obj.getDouble("accuracy");
			String pt = obj.isNull("positionTime") == true ? "" : obj.getString("positionTime");
			
			if (pt.length() > 0) {
                try {
                    // Tries the full English month name first, then the abbreviated one; if both
                    // fail, the outer catch resets positionTime to Date(0).
                    positionTime = new SimpleDateFormat("MMMMM d, yyyy HH:mm:ss", Locale.ENGLISH).parse(pt);
                }
                catch (ParseException e) {
                    positionTime = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.ENGLISH).parse(pt);
                }
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			positionTime = new Date(0);
		}
		catch (ParseException e) {
			e.printStackTrace();
			positionTime = new Date(0);
		}
	}
	
	
	/**
	 * Reads in the exact order writeToParcel writes, so changing one side without the other shifts
	 * every later value.
	 */
	public Position(Parcel in) {
		latitude = in.readDouble();
		longitude = in.readDouble();
		positionTime = new Date(in.readLong());
		speed = in.readDouble();
		address = in.readString();
		accuracy = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// positionTime must be non-null here, since it is written as epoch milliseconds.
		dest.writeLong(positionTime.getTime());
		dest.writeDouble(speed);
		dest.writeString(address);
		dest.writeFloat(accuracy);
	}
	
	public static final Parcelable.Creator<Position> CREATOR = new Creator<Position>() {

		@Override
		public Position createFromParcel(Parcel source) {
			return new Position(source);
		}

		@Override
		public Position[] newArray(int size) {
			return new Position[size];
		}		
	};
	
	public String toString() {
		return "Latitude: " + latitude + " | Longitude: " + longitude +
				" | Speed: " + speed +
				" | PositionTime: " + (positionTime != null ? positionTime.toString() : "null") +
				" | Address " + (address != null ? address.toString() : "null") + "Accuracy " + accuracy;
    }

	@Override
	public int compareTo(Position another) {
		// Returns 0 only when both coordinates are exactly equal as doubles and 1 otherwise, so it
		// does not define an ordering; time, speed and address are ignored.
		return (latitude == another.latitude && longitude == another.longitude) ? 0 : 1;
	}
	
	@Override
	public boolean equals(Object o) {
		// Casts without a type check, so a non-Position argument throws ClassCastException.
		return compareTo ((Position) o) == 0;
	}
	
	@Override
	public int hashCode() {
		// Example: latitude 2 and longitude 3 give 2*3*100000 = 600000, and equal coordinates
		// always give equal hashes.
		return (int) (latitude * longitude * 100000);
	}
	
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
