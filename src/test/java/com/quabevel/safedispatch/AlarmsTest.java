/*
 * Drives the Alarms tab end to end against a local DispatchServer loaded from
 * stubs/server/dispatch-data.txt. setUp starts the server on a free port, points Host at it, logs
 * in, waits for the four-vehicle list, opens the tab and waits for its three rows. Tests read rows
 * through the adapter's ViewHolder tags and compare icons by drawable resource id. A live alarm is
 * pushed with server.command, and tearDown stops Host before the server.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.adapters.AlertGridViewAdapter;
import com.quabevel.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubs.server.DispatchServer;

/** The Alarms tab's jobs: list, acknowledge and live alarm, through the tab host against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	private DispatchServer server;
	private TabLayoutActivity tabs;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, which getPort reports to Host.
		server = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), -1, -1);
		server.start();
		Host.pointAt(server.getPort());
		tabs = (TabLayoutActivity) Host.login("admin", "admin");
		// the vehicle list first, as a user waits for the map
		assertTrue(Host.idleUntil(() -> tabs.getAllVehicle().size() == 4, 20000));
		tabs.findViewById(R.id.buttonAlarms).performClick();
		// alarmActivity is set only once the tab has actually been created, so it is polled rather
		// than read at once.
		assertTrue(Host.idleUntil(() -> tabs.alarmActivity != null, 10000));
		grid = (GridView) tabs.alarmActivity.findViewById(R.id.gridViewAlarms);
		// The data file has three alarms, so three child views mean the list has arrived and been
		// laid out.
		assertTrue("alarm list shown", Host.idleUntil(() -> grid.getChildCount() == 3, 15000));
	}

	@After
	public void tearDown() {
		Host.stop();
		server.stop();
	}

	private AlertGridViewAdapter.ViewHolder row(int i) {
		// The adapter stores each row's ViewHolder as its view tag. Only laid-out rows are
		// children, so i must stay below getChildCount.
		return (AlertGridViewAdapter.ViewHolder) grid.getChildAt(i).getTag();
	}

	private static int icon(ImageView v) {
		// The Robolectric shadow reports the resource id the drawable was created from, so icons
		// can be compared with R.drawable constants.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void openingTheTabListsTheStandInsAlarms() {
		assertEquals("Ambulance 1", row(0).textViewUnitName.getText().toString());
		assertEquals("Speed", row(0).textViewType.getText().toString());
		// alert marks an open alarm and alert_off an acknowledged one; the next test relies on
		// this pairing.
		assertEquals(R.drawable.alert, icon(row(0).imageViewAlert));
		assertEquals("Police 7", row(1).textViewUnitName.getText().toString());
		assertEquals(R.drawable.alert_off, icon(row(1).imageViewAlert));
		assertEquals("Emergency", row(2).textViewType.getText().toString());
		// Only the shape is checked, month-day then hours:minutes, because the clock time depends
		// on the JVM's time zone.
		assertTrue(row(2).textViewDate.getText().toString().matches("Dec-01 \\d\\d:\\d\\d"));
	}

	@Test
	public void tappingAnOpenAlarmAcknowledgesItAtTheServer() {
		View first = grid.getChildAt(0);
		grid.performItemClick(first, 0, 0);
		assertTrue("row acknowledged", Host.idleUntil(() -> icon(row(0).imageViewAlert) == R.drawable.alert_off, 15000));
		// a later list, asked on the tab's next resume, comes from the server's store
		Object before = grid.getAdapter();
		// Switching to Live and back resumes the Alarms tab, which asks the server for the list
		// again.
		tabs.findViewById(R.id.buttonLive).performClick();
		tabs.findViewById(R.id.buttonAlarms).performClick();
		assertTrue(Host.idleUntil(() -> grid.getAdapter() != before && grid.getChildCount() == 3, 15000));
		assertEquals(R.drawable.alert_off, icon(row(0).imageViewAlert));
		// Only the tapped row changed; the third alarm is still open.
		assertEquals(R.drawable.alert, icon(row(2).imageViewAlert));
	}

	@Test
	public void liveAlarmShowsThePopupANotificationAndRefreshesTheList() {
		tabs.tcpTimer.cancel();   // its 3 s connection tick hides any popup; keep this one for the checks
		// The server's reply must begin "pushed 138 to 1" before the UI is waited on.
		assertTrue(server.command("alarm 138 1003").startsWith("pushed 138 to 1"));
		View popup = tabs.findViewById(R.id.layoutNewMessage);
		assertTrue("popup", Host.idleUntil(() -> popup.getVisibility() == View.VISIBLE, 15000));
		assertEquals(tabs.getString(R.string.newAlarm), ((TextView) tabs.findViewById(R.id.slideTabsText)).getText().toString());
		assertEquals("From: Taxi 3", ((TextView) tabs.findViewById(R.id.textViewNMFrom)).getText().toString());
		assertEquals("TYPE: emergency", ((TextView) tabs.findViewById(R.id.textViewNMMessage)).getText().toString());
		assertEquals(R.drawable.siren_on, icon((ImageView) tabs.findViewById(R.id.imageViewPopUp)));
		// The notification is looked up under the id R.drawable.alert, so it must have been posted
		// with that id.
		Notification n = shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.drawable.alert);
		assertNotNull("alarm notification", n);
		assertTrue(n.tickerText.toString().contains("Taxi 3"));
		// A live alarm makes the tab fetch its list again, which now has a fourth row for the
		// pushed alarm.
		assertTrue("list asked again", Host.idleUntil(() -> grid.getChildCount() == 4, 15000));
		assertEquals("Taxi 3", row(3).textViewUnitName.getText().toString());
	}

	@Test
	public void tappingTheAlarmPopupOnAnotherTabOpensTheAlarmsTabWithTheNewAlarm() {
		tabs.findViewById(R.id.buttonRadio).performClick();
		tabs.tcpTimer.cancel();
		server.command("alarm 138 1003");
		View popup = tabs.findViewById(R.id.layoutNewMessage);
		assertTrue("popup", Host.idleUntil(() -> popup.getVisibility() == View.VISIBLE, 15000));
		Host.slowResume(AlarmActivity.class, 1500);
		popup.performClick();
		// The Alarms button is selected at once by the click, before the list has loaded.
		assertTrue(tabs.findViewById(R.id.buttonAlarms).isSelected());
		assertTrue("list with the new alarm", Host.idleUntil(() -> grid.getChildCount() == 4, 15000));
		assertEquals("Taxi 3", row(3).textViewUnitName.getText().toString());
	}
}
