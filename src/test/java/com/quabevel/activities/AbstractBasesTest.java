/*
 * Runs the concrete helpers of AbstractRadioActivity and AbstractParentActivity through subclasses
 * whose abstract members do nothing. radioLists fills the static AppParams contact and zone lists
 * that the radio lookups read. The menu test attaches its own view and its own TCPhandlers to a
 * parent activity built by Robolectric.
 */
package com.quabevel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;
import com.quabevel.services.TCPhandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

/** The older activity bases' concrete helpers, through minimal test subclasses (none exists in the app). */
@RunWith(RobolectricTestRunner.class)
public class AbstractBasesTest {

	/** A radio base with the abstract members doing nothing. */
	public static class Radio extends AbstractRadioActivity {
		public void ShowDialog(String t, String m) {} public void sendPTTFromBlueTooth(boolean b) {} public void stopAudioHandler() {}
		public Object getAudioHandlerState() { return null; } public void initUDP() {} public void startAudioHandler() {}
	}

	/** A parent base with the abstract members doing nothing. */
	public static class Parent extends AbstractParentActivity {
		public void stopAudio() {} public void stopTCP() {} public void stopTethering() {} public void recreateTCPConnection() {}
		public void setRadioActivity(AbstractRadioActivity a) {} public void setMessagesActivity(AbstractMessagesActivity a) {}
		public void executeNetworkStuff(String[] d) {} public void sendSMS(String n, long id, String s) {} public void sendPTT(int o, long id) {}
		public void sendCallType(int t, long id) {} public void sendReset() {} public void sendDekey() {} public void sendEmergency(int o) {}
		public void sendEmergency(int o, long id) {} public void unregisterReceivers(BroadcastReceiver r) {} public void displayToast(String m) {}
		public void whenBackPressed(AppParams.ActivityResult r) {} public void whenMenuPressed() {} public void enableMenuButtons(boolean e) {}
		public void changeLanguage() {} public void getSetZoneAndChannel(int a, int b, int c, int d) {} public Contact getVehicleById(long id) { return null; }
		public void startAudioHandler() {} public void getRadioStatus(int z, int c) {} public void cancelNotification(int id) {} public void removeITCPListener() {}
	}

	/** AppParams' contacts and zones as the radio reads them; the current zone is the first. */
	public static void radioLists() {
		// The lists are cleared first, since these static lists may still hold an earlier test's
		// entries.
		AppParams.listContacts.clear();
		AppParams.listZones.clear();
		// Fleet is both a group contact (200) and a private contact (102), and 16774215 is an
		// entry of type 3, all call.
		AppParams.listContacts.addAll(Arrays.asList(new Contact(101, "Unit 12", 1, 0, 0), new Contact(200, "Fleet", 2, 0, 0),
				new Contact(102, "Fleet", 1, 0, 0), new Contact(16774215L, "All Call", 3, 0, 0)));
		// North becomes zone 1 with Dispatch 11 and Tac 2 12, and South becomes zone 2 with Tac 2
		// 21. Each channel's number is the zone id times ten plus its place in the zone.
		for (String[] z : new String[][] {{"North", "Dispatch", "Tac 2"}, {"South", "Tac 2"}}) {
			Zone zone = new Zone();
			zone.id = AppParams.listZones.size() + 1;
			zone.ZoneName = z[0];
			for (int i = 1; i < z.length; i++)
				zone.channelList.add(new Channel(0, zone.id * 10 + i, z[i]));
			AppParams.listZones.add(zone);
		}
		AppParams.crtZone = AppParams.listZones.get(0);
	}

	@Test
	public void radioHelpersLookUpContactsAndZonesByTypeOrFallBack() {
		radioLists();
		Radio r = new Radio();
		// a private id is no group's and the other way round: the id itself comes back
		assertEquals("Unit 12 Fleet 200 101", r.getName4PrivateID(101) + " " + r.getName4GroupID(200) + " " + r.getName4PrivateID(200) + " " + r.getName4GroupID(101));
		// The same name Fleet gives 102 as a private id and 200 as a group id. A number that no
		// contact bears, 42, comes back parsed, while an unknown name gives -1.
		assertEquals("102 200 42 -1", r.getPrivateID4Name_old("Fleet") + " " + r.getGroupID4Name_old("Fleet") + " " + r.getGroupID4Name_old("42") + " " + r.getPrivateID4Name_old("Nobody"));
		// Tac 2 is in both zones and gives 12, North's number for it, not South's 21; crtZone is
		// North. Unknown zone and channel names give -1.
		assertEquals("2 -1 12 -1", r.getNR4Zone_old("South") + " " + r.getNR4Zone_old("West") + " " + r.getNR4CH_old("Tac 2") + " " + r.getNR4CH_old("Tac 9"));
		ArrayList<Contact> all = AppParams.listContacts;
		// "Call" keeps all four contacts, the all-call entry included. Type words match in any
		// case: "private call" and "Private Call" both pick the type 1 contacts.
		assertEquals("[Unit 12, Fleet, Fleet, All Call][Unit 12, Fleet][200][101, 102]", "" + AbstractRadioActivity.getAllContactsName("Call", all)
				+ AbstractRadioActivity.getAllContactsName("private call", all) + AbstractRadioActivity.getAllContactsIDs("Group Call", all)
				+ AbstractRadioActivity.getAllContactsIDs("Private Call", all));
	}

	@Test
	public void menuSlidesInAndOutOnceAndTcpStateTellsNoneDownUp() throws Exception {
		// setup() takes the activity through create, start and resume before the menu view is
		// attached.
		Parent parent = Robolectric.buildActivity(Parent.class).setup().get();
		RelativeLayout menu = new RelativeLayout(parent);
		menu.setVisibility(View.GONE);
		parent.addContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		// showMenu animates the view in this field, so the test's layout is put there.
		parent.relativeLayoutMenu = menu;

		parent.showMenu(true);
		Animation in = menu.getAnimation();
		assertTrue(parent.isMenuVisibile() && in.getInterpolator() instanceof DecelerateInterpolator); // slide_in_bottom
		// A second show while the menu is visible starts no new animation: the same object is
		// still set.
		parent.showMenu(true);
		assertSame(in, menu.getAnimation());
		parent.showMenu(false);
		Animation out = menu.getAnimation();
		assertTrue(!parent.isMenuVisibile() && menu.getVisibility() == View.GONE && out.getInterpolator() instanceof AccelerateInterpolator);
		// Hiding twice likewise leaves the first slide-out in place.
		parent.showMenu(false);
		assertSame(out, menu.getAnimation());

		// With no TCPhandler assigned, getTCPState gives null rather than "false".
		assertNull(parent.getTCPState());
		int port;
		// Port 0 lets the system pick a free port, which is kept in port for the second handler.
		try (ServerSocket server = new ServerSocket(0)) {
			parent.tcp = new TCPhandler(RuntimeEnvironment.getApplication(), "127.0.0.1", port = server.getLocalPort());
			// A listening socket completes the connection without accept(), so the state turns
			// "true" within the wait.
			assertTrue(Host.idleUntil(() -> "true".equals(parent.getTCPState()), 10000));
			parent.tcp.Stop();
		}
		// The server is closed by now, so nothing listens on port, and the state reads "false"
		// without any wait.
		parent.tcp = new TCPhandler(RuntimeEnvironment.getApplication(), "127.0.0.1", port);
		assertEquals("false", parent.getTCPState());
		parent.tcp.Stop();
	}
}
