/*
 * Runs the demo build under DemoRunner: login with any credentials reaches TabLayoutActivity, and
 * every list, map and command answer comes from built-in data. The map helper gets each tab's map
 * through getMapAsync. The tests drive the Live grid's long-press menu, History's Display button
 * and the Alarms and Recordings tabs, then check times against the clock.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quabevel.host.DemoRunner;
import com.quabevel.host.Host;
import com.quabevel.lib.Alarm;
import com.quabevel.lib.HistPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The demo build (application id ...demo): the app on its built-in data, no server. */
@RunWith(DemoRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the Live map's unit labels are drawn text
public class DemoTest {

	private TabLayoutActivity tabs;

	@Before
	public void setUp() throws Exception {
		// Port 1 is pointed at so that any connection attempt would fail.
		Host.pointAt(1);   // nothing listens there; the demo asks no server
		tabs = (TabLayoutActivity) Host.login("anyone", "any");
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * The one-element array lets the callback store the map; idling runs the callback. It returns
	 * null if the callback has not run by then.
	 */
	private static GoogleMap map(Activity a) {
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(x -> m[0] = x);
		Host.idle();
		return m[0];
	}

	/**
	 * Tells whether the marker sits exactly on one of demoPositions' points; the match is exact
	 * equality, with no tolerance.
	 */
	private boolean onTheTrack(Marker m) {
		for (HistPos p : tabs.demoPositions)
			if (m.getPosition().equals(new LatLng(p.lat, p.lng)))
				return true;
		return false;
	}

	@Test
	public void anyUserOpensLiveWithTheTenDemoUnitsAndTheDemoUnitDrivesTheTrack() throws Exception {
		Activity live = (Activity) tabs.liveActivity;
		assertEquals(10, ((GridView) live.findViewById(R.id.gridVehicle)).getCount());
		GoogleMap map = map(live);
		// Two markers means the map has been populated.
		assertTrue(Host.idleUntil(() -> map.getMarkers().size() == 2, 10000));
		Marker unit101 = map.getMarkers().get(0);
		assertEquals("101", unit101.getTitle());
		// The first marker reaching a track point shows that the demo unit is being moved along
		// the track.
		assertTrue(Host.idleUntil(() -> onTheTrack(map.getMarkers().get(0)), 15000));
	}

	private void unitMenu(GridView grid, int position, int item) {
		// Calls the listener directly, passing the grid position as the id too, and then picks the
		// item from the latest dialog's list.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		// A condition that is never true makes the call run for its whole 300 ms budget; its
		// result is ignored.
		Host.idleUntil(() -> false, 300);
	}

	@Test
	public void commandsHistoryAndListsAnswerLocally() throws Exception {
		// disable / enable (menu items 0 enable, 1 disable, 2 poll) show on the unit at once
		GridView grid = ((Activity) tabs.liveActivity).findViewById(R.id.gridVehicle);
		unitMenu(grid, 3, 1);
		assertEquals(View.VISIBLE, grid.getChildAt(3).findViewById(R.id.imgViewVehicleDisabled).getVisibility());
		unitMenu(grid, 3, 0);
		assertEquals(View.GONE, grid.getChildAt(3).findViewById(R.id.imgViewVehicleDisabled).getVisibility());
		unitMenu(grid, 0, 2);
		// A poll answers locally with a popup naming unit 101.
		assertTrue(Host.texts(tabs.findViewById(R.id.layoutNewMessage)).contains("From: 101"));

		// History draws the demo track once, however often it is shown, and tells its pins
		tabs.findViewById(R.id.buttonHistory).performClick();
		assertTrue(Host.idleUntil(() -> tabs.historyActivity != null, 10000));
		GoogleMap map = map(tabs.historyActivity);
		assertTrue(Host.idleUntil(() -> map.getPolylines().size() == 1, 10000));
		tabs.historyActivity.findViewById(R.id.buttonDisplay).performClick();
		assertEquals(12, tabs.demoPositions.size());
		assertEquals(11, map.getMarkers().size());   // the moving ones
		map.getMarkers().get(10).showInfoWindow();
		// The bubble shows speed in mph, coordinates to four decimals and the street name.
		assertTrue(Host.texts(map.getInfoWindowView()).contains("Speed: 18 mph\n[30.1039,-95.6209]\nS Elm St"));

		// the demo alarms and recordings are from now (times in seconds)
		long now = System.currentTimeMillis() / 1000;
		tabs.findViewById(R.id.buttonAlarms).performClick();
		Host.idle();
		for (Alarm a : tabs.alarmActivity.getAllAlarms())
			assertTrue(now - a.timeGMT >= 0 && now - a.timeGMT < 6000);
		tabs.findViewById(R.id.buttonRecording).performClick();
		Host.idle();
		// The first recording ended within a minute of now.
		assertTrue(Math.abs(now - tabs.recordingsActivity.allRecordings.get(0).endGMT) < 60);
	}
}
