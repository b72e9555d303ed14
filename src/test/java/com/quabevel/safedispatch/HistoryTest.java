/*
 * Drives the History tab against a local DispatchServer that sends two positions per frame, so a
 * track arrives as several keyed frames. setUp logs in, opens History and waits for the tab's own
 * first Display to draw its polyline. The tests pick dates and a unit, then check pins, line
 * points, camera and bubble text. arrive() pushes hand-built frames into TCPhandler.msgList to
 * check ordering and the size limit directly.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quabevel.host.Host;
import com.quabevel.lib.TCPmsg;
import com.quabevel.services.TCPhandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import stubs.server.DispatchServer;

/** The History job: tab host -> History tab -> op 26 -> stand-in's 86/46 frames -> map and bubble. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private DispatchServer server;
	private TabLayoutActivity tabs;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		server = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), -1, -1);
		// Two positions per frame: Police_7's six positions then come as three frames.
		server.setHistoryChunk(2);
		server.start();
		Host.pointAt(server.getPort());
		tabs = (TabLayoutActivity) Host.login("admin", "admin");
		assertTrue(Host.idleUntil(() -> tabs.getAllVehicle().size() == 4, 15000));
		tabs.findViewById(R.id.buttonHistory).performClick();
		assertTrue(Host.idleUntil(() -> tabs.historyActivity != null, 10000));
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) tabs.historyActivity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(x -> m[0] = x);
		// the tab's own first Display (yesterday to now) has been answered and drawn
		assertTrue(Host.idleUntil(() -> m[0] != null && m[0].getPolylines().size() == 1, 15000));
		map = m[0];
	}

	@After
	public void tearDown() {
		Host.stop();
		server.stop();
	}

	/**
	 * The month is zero-based, as DatePickerDialog expects, so 10 is the eleventh month; idling
	 * lets the confirm handler update the date view.
	 */
	private void pickDate(int view, int year, int month, int day) {
		tabs.historyActivity.findViewById(view).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void displayDrawsTheUnitsTrackBetweenTheDatesAndABubbleForAPin() throws Exception {
		// The tab's first window holds no positions, so no pin is drawn and the camera is never
		// moved.
		assertTrue("a window with no positions: empty map", map.getMarkers().isEmpty());
		assertNull(map.getCameraTarget());
		pickDate(R.id.textViewStartDate, 2026, 10, 30);
		pickDate(R.id.textViewEndDate, 2026, 11, 2);
		((Spinner) tabs.historyActivity.findViewById(R.id.spinnerVehicle)).setSelection(1);   // Police_7
		tabs.historyActivity.findViewById(R.id.buttonDisplay).performClick();
		// its 6 positions come in 3 frames; drawn once, when all are in: a pin per moving one
		assertTrue(Host.idleUntil(() -> !map.getMarkers().isEmpty(), 15000));
		// Waits one more second so a late redraw would show before counting.
		Host.idleUntil(() -> false, 1000);
		// Of six positions, five get both a pin and a line point.
		assertEquals(5, map.getMarkers().size());
		assertEquals(5, map.getPolylines().get(0).getPoints().size());
		// The camera centres on the last pin, at zoom 14.
		assertEquals(new LatLng(44.4295, 26.1010), map.getCameraTarget());
		assertEquals(14f, map.getCameraZoom(), 0);

		map.getMarkers().get(4).showInfoWindow();
		// Formatted in the JVM's default zone with English names, as the bubble shows it.
		String time = new SimpleDateFormat("hh:mm:ss a dd.MMM.yyy", Locale.ENGLISH).format(new Date(1796114100000L));
		assertEquals(time + "\nSpeed: 63 mph\n[44.4295,26.1010]\nCalea Victoriei 610\n", Host.texts(map.getInfoWindowView()));
	}

	/** A frame as TCPhandler queues it for the parser. */
	private static void arrive(String key, int op, String payload) {
		// With key 2.2, op 46 and the first payload below, the body is 42 chars: d=1 gives 44,
		// which has two digits, so d=2 gives 45, and the frame starts "#45".
		String body = "#" + key + "#" + op + "#" + payload + "#";
		int d = 1;
		// Same rule as in RadioMSGTest: the prefix's digit count must equal d.
		while (String.valueOf(1 + d + body.length()).length() != d)
			d++;
		// Queuing directly on the static TCPhandler.msgList skips the socket, so arrival order is
		// fully controlled.
		TCPhandler.msgList.add(new TCPmsg(("#" + (1 + d + body.length()) + body).toCharArray()));
	}

	@Test
	public void displayWithNoUnitsAsksForNothing() throws Exception {
		Host.stop();
		server.stop();
		// Starts a fresh server whose data has every line beginning "unit " blanked, so no units
		// are served.
		server = Host.serve(d -> d.replaceAll("(?m)^unit .*$", ""));
		tabs = (TabLayoutActivity) Host.login("admin", "admin");
		tabs.findViewById(R.id.buttonHistory).performClick();
		assertTrue(Host.idleUntil(() -> tabs.historyActivity != null, 10000));
		Host.idleUntil(() -> false, 1000);	// the map is ready and has pressed Display
		tabs.historyActivity.findViewById(R.id.buttonDisplay).performClick();
		// With no units the spinner is empty, and pressing Display must not fail.
		assertEquals(0, ((Spinner) tabs.historyActivity.findViewById(R.id.spinnerVehicle)).getCount());
	}

	@Test
	public void chunksAreCountedByKeyAndDrawnInTimeOrderOnlyWhenAllAreInAndUnderTheLimit() throws Exception {
		// what Display resets before it asks; then the last chunk arrives first
		tabs.firstHistData = true;
		tabs.HistMsgList.clear();
		tabs.HistPosList.clear();
		arrive("2.2", 46, "1002&44.2&26.2&20&0&1796113900&B;");
		Host.idleUntil(() -> false, 1500);
		// Key 2.2 alone draws nothing new; only the track from setUp is on the map.
		assertEquals(1, map.getPolylines().size());
		arrive("1.2", 46, "1002&44.1&26.1&10&0&1796113800&A;");
		assertTrue(Host.idleUntil(() -> map.getPolylines().size() == 2, 5000));
		// The points follow time order, ...3800 before ...3900, even though chunk 2.2 arrived
		// first.
		assertEquals(Arrays.asList(new LatLng(44.1, 26.1), new LatLng(44.2, 26.2)), map.getPolylines().get(1).getPoints());
		// The camera moves to the latest point.
		assertEquals(new LatLng(44.2, 26.2), map.getCameraTarget());

		// 2000 positions are past the code's limit: not drawn
		tabs.firstHistData = true;
		tabs.HistMsgList.clear();
		tabs.HistPosList.clear();
		StringBuilder many = new StringBuilder();
		for (int i = 0; i < 2000; i++)
			many.append("1002&44.3&26.3&5&0&").append(1796113000 + i).append("&C;");
		arrive("1.1", 46, many.toString());
		// All 2000 are stored, yet the count is past the drawing limit.
		Host.idleUntil(() -> tabs.HistPosList.size() == 2000, 5000);
		Host.idleUntil(() -> false, 1500);
		// No third polyline appears, because the oversized track is not drawn.
		assertEquals(2, map.getPolylines().size());
	}
}
