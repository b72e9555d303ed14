/*
 * Drives the Live tab end to end under Robolectric. Each test logs in through Host against a local
 * DispatchServer that reads stubs/server/dispatch-data.txt. It then waits with Host.idleUntil for
 * the unit grid, the positions in the tab host's SuperVehicle map and the GoogleMap. Next it acts
 * on grid cells, long-press menus, buttons, server commands or hand-queued frames, and checks
 * cells, markers, dialogs, toasts and notifications. setUp starts the server and points Host at
 * the port it reports, and tearDown stops Host and then the server. The helpers read the tabs,
 * live and grid fields that open fills, so open must run before any of them.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.quabevel.adapters.VehiclesGridViewAdapter;
import com.quabevel.host.Host;
import com.quabevel.lib.SuperVehicle;
import com.quabevel.lib.TCPmsg;
import com.quabevel.services.TCPhandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import stubs.server.DispatchServer;

/** The Live tab's jobs: tab host + LiveActivity + TCP stack against the stand-in (stubs/server/dispatch-data.txt). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {

	private DispatchServer server;
	private TabLayoutActivity tabs;
	private LiveActivity live;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		// The port passed to Host.pointAt is the one getPort reports after start, not the 0 given
		// here.
		server = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), -1, -1);
		server.start();
		Host.pointAt(server.getPort());
	}

	/**
	 * Keeps the tab host, its Live child and the vehicle grid in fields; every helper below
	 * depends on them, and tests that change the server (frame gap, data) do so before calling
	 * this.
	 */
	private void open() throws Exception {
		tabs = (TabLayoutActivity) Host.login("admin", "admin");
		live = (LiveActivity) tabs.liveActivity;
		grid = live.findViewById(R.id.gridVehicle);
	}

	@After
	public void tearDown() {
		Host.stop();
		server.stop();
	}

	/**
	 * Ready means all four cells are laid out, unit 1001 has a non-zero latitude (so the
	 * last-position reply has been applied) and the map exists; assertTrue fails the test if this
	 * does not hold within 20 s.
	 */
	private void awaitUnitsAndPositions() {
		assertTrue(Host.idleUntil(() -> grid.getChildCount() == 4 && pos(1001).lat != 0 && live.getMap() != null, 20000));
	}

	/**
	 * Looks a unit up by IMEI in the tab host's map; when it is absent it returns a placeholder
	 * built from zeros and empty strings, so wait predicates such as pos(1001).lat != 0 can poll
	 * before the unit arrives without a null check.
	 */
	private SuperVehicle pos(long imei) {
		SuperVehicle s = tabs.getSuperVehHash().get(imei);
		return s != null ? s : new SuperVehicle(0, "", 0, "", 0, 0, 0, 0);
	}

	/**
	 * The grid adapter stores a ViewHolder as each child view's tag; i is a laid-out child
	 * position, so this only works once the cells exist.
	 */
	private VehiclesGridViewAdapter.ViewHolder cell(int i) {
		return (VehiclesGridViewAdapter.ViewHolder) grid.getChildAt(i).getTag();
	}

	/**
	 * Linear search by marker title, which holds the IMEI as text; returns null when no marker
	 * matches, which lets predicates wait for a marker to appear.
	 */
	private Marker marker(String imei) {
		for (Marker m : live.getMap().getMarkers())
			if (m.getTitle().equals(imei))
				return m;
		return null;
	}

	/**
	 * Long-pressing a cell must open an AlertDialog with exactly three items, and the item at the
	 * given index is then clicked; in these tests index 0 enables, 1 disables and 2 polls the
	 * unit.
	 */
	private void menu(int cell, int item) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(cell), cell, cell);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(3, items.getCount());
		// performItemClick needs a view, so one is built from the dialog list's adapter for that
		// position.
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
	}

	private String text(int id) {
		// Reads from the tab host rather than the Live child, since the new-message popup fields
		// are found there.
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	@Test
	public void unitListFillsTheGrid() throws Exception {
		open();
		awaitUnitsAndPositions();
		String[] names = {"Ambulance 1", "Police 7", "Taxi 3", "John Smith"};
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], cell(i).textViewName.getText().toString());
			assertEquals("only Taxi 3 (status 0) looks disabled", i == 2 ? View.VISIBLE : View.GONE, cell(i).imgViewDisabled.getVisibility());
		}
	}

	@Test
	public void lastPositionsSetTheUnitsAndMoveTheMarkersShownBeforeThem() throws Exception {
		server.setFrameGapMillis(3000);                 // the 45 reply comes 3 s or more after the 41 one
		open();
		// Unlike awaitUnitsAndPositions, this does not wait for positions, so the markers can be
		// drawn while the units still sit at latitude 0.
		assertTrue(Host.idleUntil(() -> grid.getChildCount() == 4 && live.getMap() != null, 20000));
		live.findViewById(R.id.buttonDisplay).performClick();
		assertEquals(4, live.getMap().getMarkers().size());
		// Latitude 0 proves the marker was made before the last-position reply; the next wait
		// shows that reply moving it to 44.4328.
		assertEquals(0, marker("1001").getPosition().latitude, 0);
		assertTrue(Host.idleUntil(() -> marker("1001").getPosition().latitude == 44.4328, 20000));
		assertEquals(26.1070, marker("1001").getPosition().longitude, 0);
		SuperVehicle s = pos(1001);
		assertEquals(60, s.speed);
		assertEquals(1796112300L, s.timeGMT);
		assertTrue(s.isON);
		// Unit 1003 must come out switched off while 1001 is on.
		assertFalse(pos(1003).isON);
	}

	@Test
	public void chosenUnitsGetMarkersAndTheBubbleTellsTheirPosition() throws Exception {
		open();
		awaitUnitsAndPositions();
		GoogleMap map = live.getMap();
		// Choosing only cell 0 must leave exactly one marker, that of 1001.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(Host.idleUntil(() -> map.getMarkers().size() == 1, 5000));
		Marker m = marker("1001");
		assertEquals(44.4328, m.getPosition().latitude, 0);
		m.showInfoWindow();
		// The bubble is read as text: the unit name on the first line, then the speed and the
		// [lat,lng] pair on the lines after the date.
		String bubble = Host.texts(map.getInfoWindowView());
		assertTrue(bubble, bubble.startsWith("Ambulance 1\n"));
		assertTrue(bubble, bubble.contains("2026\nSpeed: 60 mph\n[44.4328,26.1070]"));

		// Check-all redraws markers for all four units; the bubble opened above must stay shown on
		// the new 1001 marker.
		live.findViewById(R.id.imageCheckAll).performClick();
		assertEquals(4, map.getMarkers().size());
		assertTrue("the open bubble stays on its redrawn marker", marker("1001").isInfoWindowShown());
		live.findViewById(R.id.buttonDisplay).performClick();   // now "Hide all"
		assertEquals(0, map.getMarkers().size());

		// One click on each toggle switches the map to satellite and turns traffic on.
		live.findViewById(R.id.changeMapType).performClick();
		live.findViewById(R.id.changeTraffic).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertTrue(map.isTrafficEnabled());
	}

	@Test
	public void gpsPushMovesTheShownUnitsMarker() throws Exception {
		open();
		awaitUnitsAndPositions();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertTrue(Host.idleUntil(() -> marker("1002") != null, 5000));
		// The command's reply says frame 131 went to exactly one client, the app, before the app
		// moves the marker and stores speed 33.
		assertEquals("pushed 131 to 1 client(s)", server.command("gps 1002 44.5 26.2 33"));
		assertTrue(Host.idleUntil(() -> marker("1002").getPosition().latitude == 44.5, 10000));
		assertEquals(26.2, marker("1002").getPosition().longitude, 0);
		assertEquals(33, pos(1002).speed);
	}

	@Test
	public void pollShowsThePopupAndANotification() throws Exception {
		open();
		awaitUnitsAndPositions();
		// Polls Police 7 through its menu; the reply must show the popup with sender, title and
		// coordinates, post one notification and put unit 1002 on the map.
		menu(1, 2);
		assertTrue(Host.idleUntil(() -> text(R.id.textViewNMFrom).equals("From: Police 7"), 10000));
		assertEquals("Poll Reply", text(R.id.slideTabsText));
		assertEquals("LAT:44.4295  LNG:26.101", text(R.id.textViewNMMessage));
		NotificationManager nm = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		assertTrue("the polled unit is shown", Host.idleUntil(() -> marker("1002") != null, 5000));
	}

	@Test
	public void enableAndDisableChangeTheUnitAndTellIt() throws Exception {
		open();
		awaitUnitsAndPositions();
		// Disables cell 0, then enables cell 2 (Taxi 3, disabled in the data); each change is
		// checked by the disabled image and the toast text.
		menu(0, 1);
		assertTrue(Host.idleUntil(() -> cell(0).imgViewDisabled.getVisibility() == View.VISIBLE, 10000));
		assertEquals("Unit was DISABLED", ShadowToast.getTextOfLatestToast());
		menu(2, 0);
		assertTrue(Host.idleUntil(() -> cell(2).imgViewDisabled.getVisibility() == View.GONE, 10000));
		assertEquals("Unit was ENABLED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusOfAFifteenDigitImeiOrOfAUnitMissingFromTheListKeepsTheTabRunning() throws Exception {
		server.stop();
		// Restarts the server with data in which unit 1003 gets a 15-digit IMEI; the spaces around
		// 1003 limit the replacement to that separate token.
		server = Host.serve(d -> d.replace(" 1003 ", " 356938035643809 "));
		open();
		awaitUnitsAndPositions();
		menu(2, 0);
		assertTrue(Host.idleUntil(() -> cell(2).imgViewDisabled.getVisibility() == View.GONE, 10000));
		// Queues a hand-built status frame naming 9999, which no unit in the list has, straight
		// into TCPhandler.msgList as if it had been received; the toast must still appear while
		// cell 2 stays enabled, so the tab keeps running.
		TCPhandler.msgList.add(new TCPmsg("#22#0.0#50#250#9999&0#".toCharArray()));
		assertTrue(Host.idleUntil(() -> "Unit was DISABLED".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(View.GONE, cell(2).imgViewDisabled.getVisibility());
	}

	@Test
	public void unitListArrivingOnAnotherTabStillReachesTheMap() throws Exception {
		open();
		tabs.findViewById(R.id.buttonSetup).performClick();     // before the first timer tick asks for units
		// Units and positions are received while Setup is in front; after switching back to Live,
		// the grid and all four markers must still appear.
		assertTrue(Host.idleUntil(() -> pos(1001).lat != 0, 20000));
		tabs.findViewById(R.id.buttonLive).performClick();
		awaitUnitsAndPositions();
		live.findViewById(R.id.buttonDisplay).performClick();
		assertEquals(4, live.getMap().getMarkers().size());
	}
}
