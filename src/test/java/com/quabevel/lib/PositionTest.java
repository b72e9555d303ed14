/*
 * Checks Position four ways: parsing from JSON, a Parcel round trip through writeToParcel and
 * CREATOR, JSON output, and equality. The time helper turns positionTime into fixed-format text so
 * that dates are compared as wall-clock strings.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Position's job: built from JSON, through a Parcel, out as JSON, compared by coordinates. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest {

	/**
	 * Formats in the JVM's default time zone with English month names, so the expected strings are
	 * wall-clock text rather than epoch milliseconds.
	 */
	private static String time(Position p) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(p.positionTime);
	}

	@Test
	public void jsonInParcelRoundTripJsonOut() {
		Position p = new Position("{\"latitude\":45.5,\"longitude\":25.25,\"speed\":12.5,\"address\":\"Main St\","
				+ "\"accuracy\":3,\"positionTime\":\"January 5, 2020 22:10:00\"}");
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// Rewinds the read position to the first written byte; without it createFromParcel would
		// start reading after the data.
		parcel.setDataPosition(0);
		Position back = Position.CREATOR.createFromParcel(parcel);
		// Returns the Parcel to the platform's pool, so it must not be touched after this line.
		parcel.recycle();
		assertEquals(p.toString(), back.toString());
		assertEquals("2020-01-05 22:10:00", time(back));
		// Gson writes the time in the host's default US date format
		assertEquals("{\"latitude\":45.5,\"longitude\":25.25,\"positionTime\":T,\"speed\":12.5,\"address\":\"Main St\",\"accuracy\":3.0}",
				back.toJson().replaceAll("\"positionTime\":\"[^\"]*\"", "\"positionTime\":T"));
		// Equality looks only at the coordinates: the round-tripped object, with speed, address
		// and time set, still equals a bare two-argument Position.
		assertEquals(new Position(45.5, 25.25), back);
	}

	@Test
	public void jsonFallsBackOnMissingKeysAndReadsShortMonthsAndPositionsMatchOnlyByCoordinates() {
		Position p = new Position("{\"latitude\":1.5,\"positionTime\":\"Feb 3, 2021 08:00:00\"}");
		// The first 43 characters of toString cover latitude, longitude and speed; the absent
		// longitude and speed keys fall back to 0.0.
		assertEquals("Latitude: 1.5 | Longitude: 0.0 | Speed: 0.0", p.toString().substring(0, 43));
		assertEquals("2021-02-03 08:00:00", time(p));
		// Unparseable input still leaves positionTime as a Date at 0 ms, not null, since getTime
		// is called on it here.
		assertEquals(0, new Position("not json").positionTime.getTime());
		Position q = new Position(1.5, 0);
		q.speed = 9;
		// Speed 9 against 0 does not break equality, because the coordinates match.
		assertEquals(p, q);
		assertNotEquals(p, new Position(1.5, 0.1));
	}

	@Test
	public void jsonWithoutATimeParcelsWithTimeZero() {
		// Covers both an absent time key and an explicit JSON null; each must parcel and read back
		// as time 0.
		for (String json : new String[] {"{\"latitude\":1.5}", "{\"latitude\":1.5,\"positionTime\":null}"}) {
			Parcel parcel = Parcel.obtain();
			new Position(json).writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			assertEquals(0, Position.CREATOR.createFromParcel(parcel).positionTime.getTime());
			parcel.recycle();
		}
	}
}
