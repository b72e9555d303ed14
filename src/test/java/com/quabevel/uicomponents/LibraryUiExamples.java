/*
 * Runs the library's Bluetooth tether, its combo box and font view, and helpers of the older
 * activity bases under Robolectric, printing what happens instead of asserting. The Bluetooth
 * example registers a fake headset with Robolectric's shadows, lets BluetoothTether connect to it,
 * feeds press and release frames over the headset's serial socket, then sends a disconnect
 * broadcast. The UI example builds a screen, opens each picker, picks rows and saves screenshots
 * through Host.show. Waits use Host.idleUntil and ignore timeouts, so a part that never reaches
 * its state shows up only in the printout.
 */
package com.quabevel.uicomponents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quabevel.activities.AbstractBasesTest;
import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.bluetooth.BlueEvent;
import com.quabevel.bluetooth.BluetoothTether;
import com.quabevel.bluetooth.IBlueListener;
import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.ZoneChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The library parts' examples: a caller of BluetoothTether (Robolectric's Bluetooth shadows stand
 * in for the headset with the PTT button), of TitledComboBox and EnhancedTextView (saved to
 * target/screens/), and of the older activity bases' helpers.
 * Not a test: run it with mvn -q test -Dtest=LibraryUiExamples -Dsurefire.failIfNoSpecifiedTests=false (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryUiExamples {

	@Test
	public void bluetoothTether() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A fake headset named PTT-1 is registered as connected through the adapter's headset
		// profile proxy, which is where the tether looks for it.
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setName("PTT-1");
		BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(proxy).addConnectedDevice(headset);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, proxy);

		BluetoothTether tether = new BluetoothTether(activity, activity);
		ArrayList<String> events = new ArrayList<>();
		tether.addBlueListener(new IBlueListener() {
			// A PTTclicked() value of 1 is reported as pressed; any other value is reported as
			// released.
			public void dataRecv(BlueEvent e) { events.add("dataRecv: PTT " + (e.PTTclicked() == 1 ? "pressed" : "released")); }
			public void bluetoothTethered(boolean status) { events.add("bluetoothTethered: " + status); }
		});
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// Waits up to 10 s for SCO audio, and the printout then shows whether it came on and
		// whether the audio mode is in communication.
		Host.idleUntil(audio::isBluetoothScoOn, 10000);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", SCO on: " + audio.isBluetoothScoOn()
				+ ", mode in communication: " + (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION));

		// the PTT device's serial channel: the tether reads 6-byte frames, byte 5 'P' = press, 'R' = release
		BluetoothSocket socket = headset.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Once the tether has connected the socket, each frame is written to its input and the
		// loop waits for a new event before writing the next one.
		Host.idleUntil(socket::isConnected, 10000);
		for (String frame : new String[] {"+PTT=P", "+PTT=R"}) {
			shadowOf(socket).getInputStreamFeeder().write(frame.getBytes());
			int seen = events.size();
			Host.idleUntil(() -> events.size() > seen, 10000);
		}
		// The ACL-disconnect broadcast for the headset stands for the device dropping; the next
		// printout shows the toast and whether the audio mode returned to normal.
		activity.sendBroadcast(new android.content.Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
		Host.idle();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", mode normal: " + (audio.getMode() == AudioManager.MODE_NORMAL));
		// The tether is stopped before the collected events are printed.
		tether.Stop();
		System.out.println(String.join("\n", events));
	}

	@Test
	public void uiComponents() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The font name is passed through the custom setFont attribute, as a layout file would
		// pass it.
		EnhancedTextView heading = new EnhancedTextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.setFont, "Sketch_Block.ttf").build());
		heading.setText("Radio");
		heading.setTextSize(32);
		TitledComboBox<Contact> contacts = new TitledComboBox<>(activity);
		contacts.setComboBoxTitle("Call");
		contacts.setValues(new ArrayList<>(Arrays.asList(new Contact(200, "Fleet", 2, 0, 0), new Contact(101, "Unit 12", 1, 0, 0))));
		// Fills AppParams' contact and zone lists, which the zone box reads below.
		AbstractBasesTest.radioLists();
		TitledComboBox<Zone> zones = new TitledComboBox<>(activity);
		zones.setComboBoxTitle("Zone / channel");
		zones.setValues(AppParams.listZones);
		// Picking a channel sets the box's selection to that zone and channel, and contact picks
		// do nothing.
		zones.setOnComboItemClickListener(new TitledComboBox.OnComboItemClickListener() {
			public void setOnContactItemClickListener(Contact c) {}
			public void setOnZoneItemClickListener(ZoneChannel zc) { zones.setSelectedZoneAndChannel(zc.getZone(), zc.getChannel()); }
		});
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(heading);
		screen.addView(contacts);
		screen.addView(zones);
		activity.setContentView(screen);
		// Host.show saves a screenshot of the activity under the given name.
		Host.show(activity, "library-ui");

		contacts.findViewById(R.id.layoutCombo).performClick();
		Host.show(activity, "library-ui-contacts");
		// Row 1 is the second contact row; row 4 of the zone list is the second channel row of the
		// second zone.
		pick(1);
		zones.findViewById(R.id.layoutCombo).performClick();
		Host.show(activity, "library-ui-zones");
		pick(4);
		Host.show(activity, "library-ui-picked");
		System.out.println("picked contact: " + contacts.getSelectedContact() + "\npicked zone: " + zones.getSelectedZone().ZoneName
				+ ", channel: " + zones.getSelectedChannel().chName + "\nheading in the cached Sketch_Block.ttf: " + (heading.getTypeface() == EnhancedTextView.getTypeFace(activity, "Sketch_Block.ttf")));
	}

	/**
	 * Prints the latest dialog's rows, clicks one of them and idles so the pick takes effect.
	 */
	private static void pick(int row) {
		ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		System.out.println("rows:\n" + Host.texts(list) + "picking row " + row);
		shadowOf(list).performItemClick(row);
		Host.idle();
	}

	@Test
	public void olderBases() {
		AbstractBasesTest.radioLists();
		// Radio is a concrete subclass of AbstractRadioActivity, used here to call its name and
		// number lookups.
		AbstractRadioActivity radio = new AbstractBasesTest.Radio();
		System.out.println("contacts " + AppParams.listContacts + "\nzones " + AppParams.listZones
				+ "\nprivate 101: " + radio.getName4PrivateID(101) + ", group 200: " + radio.getName4GroupID(200) + ", private 555: " + radio.getName4PrivateID(555)
				+ ", group \"Fleet\": " + radio.getGroupID4Name_old("Fleet") + "\nprivate calls: " + AbstractRadioActivity.getAllContactsName("Private Call", AppParams.listContacts)
				+ "\nzone South: " + radio.getNR4Zone_old("South") + ", channel Tac 2 of " + AppParams.crtZone.ZoneName + ": " + radio.getNR4CH_old("Tac 2"));
		AbstractBasesTest.Parent parent = Robolectric.buildActivity(AbstractBasesTest.Parent.class).setup().get();
		// The menu field gets a fresh layout that is added with height 100, so showMenu(false) has
		// a view to animate and the printout can read that animation's interpolator.
		parent.relativeLayoutMenu = new RelativeLayout(parent);
		parent.addContentView(parent.relativeLayoutMenu, new ViewGroup.LayoutParams(-1, 100));
		parent.showMenu(false);
		System.out.println("menu shown after showMenu(false): " + parent.isMenuVisibile() + ", sliding out with "
				+ parent.relativeLayoutMenu.getAnimation().getInterpolator() + "\nTCP state with no connection: " + parent.getTCPState());
	}
}
