/*
 * Drives BluetoothTether against Robolectric's shadow adapter, headset proxy and RFCOMM socket,
 * with ptt as the headset that has the PTT button. Each test records the listener's callbacks as
 * strings in events, sends ACL and adapter-state broadcasts, and feeds frames to the socket the
 * tether reads. It then checks the toasts, the audio mode, AppParams.BluCommState and the order of
 * the events. send idles after each broadcast, so a test that needs two broadcasts handled
 * together sends the first one directly.
 */
package com.quabevel.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.AudioManager;

import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** BluetoothTether against Robolectric's Bluetooth shadows standing in for the headset with the PTT button. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTetherTest {

	private Activity activity;
	private AudioManager audio;
	private BluetoothHeadset proxy;
	/**
	 * Its address ends in 44:55, the part one test puts in AppParams.BluCom.
	 */
	private final BluetoothDevice ptt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
	/**
	 * The list is synchronized because callbacks can come from the tether's reader thread while
	 * the test thread reads the list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		audio = activity.getSystemService(AudioManager.class);
		shadowOf(ptt).setName("PTT-1");
		proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
		// The tether's request for a headset proxy is answered with this proxy, whose connected
		// devices the tests set.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, proxy);
		// AppParams is static, so these lines reset whatever an earlier test changed.
		AppParams.TETHERSOUND = true;
		AppParams.BluCom = "n/a";
	}

	private BluetoothTether tether() {
		BluetoothTether tether = new BluetoothTether(activity, activity);
		tether.addBlueListener(new IBlueListener() {
			public void dataRecv(BlueEvent e) { events.add("ptt " + e.PTTclicked()); }
			public void bluetoothTethered(boolean status) { events.add("tethered " + status); }
		});
		return tether;
	}

	private void send(String action, BluetoothDevice device) {
		activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling runs the receiver before the next step.
		Host.idle();
	}

	private boolean await(int size) {
		return Host.idleUntil(() -> events.size() >= size, 15000);
	}

	private BluetoothSocket socket() throws IOException {
		// Waits up to 15 s for this socket to be connected by the tether, so frames fed to it
		// reach the tether's reader.
		BluetoothSocket socket = ptt.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		assertTrue(Host.idleUntil(socket::isConnected, 15000));
		return socket;
	}

	/** Feeds bytes to the tether's end of the socket and waits until it has read them. */
	private static void feed(BluetoothSocket socket, String frame) throws IOException {
		shadowOf(socket).getInputStreamFeeder().write(frame.getBytes());
		// An IOException while checking counts as not yet read.
		Host.idleUntil(() -> { try { return socket.getInputStream().available() == 0; } catch (IOException e) { return false; } }, 15000);
	}

	@Test
	public void tethersTheHeadsetRoutesScoAndReadsPttPressAndRelease() throws Exception {
		// ptt is already connected to the proxy when the tether is made, so it tethers without any
		// broadcast.
		shadowOf(proxy).addConnectedDevice(ptt);
		BluetoothTether tether = tether();
		assertTrue(await(1));
		assertEquals("Bluetooth device PTT-1 connected", ShadowToast.getTextOfLatestToast());
		// With TETHERSOUND on, audio moves to communication mode with SCO on.
		assertTrue(Host.idleUntil(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION && audio.isBluetoothScoOn(), 15000));
		BluetoothSocket socket = socket();
		feed(socket, "+PTT=P");
		assertTrue(await(2));
		assertEquals(2, AppParams.BluCommState);
		feed(socket, "+PTT=R");
		assertTrue(await(3));
		assertEquals(1, AppParams.BluCommState);
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, ptt);
		assertEquals("Bluetooth device PTT-1 disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals("[tethered true, ptt 1, ptt 0, tethered false]", events.toString());
		tether.Stop();
	}

	@Test
	public void onlyTheBluComDeviceOpensPttOnlySixByteFramesCountAndADisconnectRequestUntethers() throws Exception {
		AppParams.TETHERSOUND = false;
		BluetoothTether off = tether();
		send(BluetoothDevice.ACTION_ACL_CONNECTED, ptt);
		assertNull(ShadowToast.getTextOfLatestToast());
		off.Stop();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, proxy); // Stop closed it; a device binds a new one

		AppParams.TETHERSOUND = true;
		// Only a device whose address contains 44:55 opens the PTT link. The other headset gets a
		// toast but no event.
		AppParams.BluCom = "44:55";
		BluetoothTether tether = tether();
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		shadowOf(other).setName("Headset");
		send(BluetoothDevice.ACTION_ACL_CONNECTED, other);
		assertEquals("Bluetooth device Headset connected", ShadowToast.getTextOfLatestToast());
		send(BluetoothDevice.ACTION_ACL_CONNECTED, ptt);
		assertTrue(await(1));
		assertEquals(1, AppParams.BluCommState);
		BluetoothSocket socket = socket();
		// A five-byte frame, and a six-byte one that is neither P nor R, add no event. Only the
		// third frame counts, as the final list shows.
		feed(socket, "+PT=P");
		feed(socket, "+PTT=X");
		feed(socket, "+PTT=P");
		assertTrue(await(2));
		assertTrue(Host.idleUntil(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION, 15000));
		// A disconnect request untethers just as a disconnect does, giving state 0 and normal
		// audio mode.
		send(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, ptt);
		assertEquals(0, AppParams.BluCommState);
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertEquals("[tethered true, ptt 1, tethered false]", events.toString());
		tether.Stop();
	}

	@Test
	public void adapterOffAndADisconnectQueuedTogetherBothUntether() {
		BluetoothTether tether = tether();
		send(BluetoothDevice.ACTION_ACL_CONNECTED, ptt);
		// This is sent without idling, so it waits in the queue together with the disconnect sent
		// next, and each of the two gives tethered false. The connect before them gives no event,
		// since BluCom "n/a" matches no device.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, ptt);
		assertEquals("Bluetooth device PTT-1 disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals("[tethered false, tethered false]", events.toString());
		tether.Stop();
	}

	@Test
	public void aConnectQueuedBehindADisconnectIsSkipped() {
		BluetoothTether tether = tether();
		// Left in the queue, the disconnect is handled first. The connect behind it adds no event,
		// and the toast stays the disconnect's.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, ptt));
		send(BluetoothDevice.ACTION_ACL_CONNECTED, ptt);
		assertEquals("Bluetooth device PTT-1 disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals("[tethered false]", events.toString());
		tether.Stop();
	}

	@Test
	public void aDroppedSerialLinkLeavesTheReaderSleepingNotSpinning() throws Exception {
		shadowOf(proxy).addConnectedDevice(ptt);
		BluetoothTether tether = tether();
		PipedOutputStream remote = shadowOf(socket()).getInputStreamFeeder();
		Thread link = new Thread(() -> { try { remote.write("+PTT=P".getBytes()); } catch (IOException e) {} });
		link.start();
		link.join(); // the writing end is gone: once the frame is read, each read throws
		assertTrue(await(2));
		// The reader thread is taken by reflection, as the tether does not expose it.
		Thread reader = ReflectionHelpers.getField(tether, "bluCommThread");
		// A sleep frame in its stack shows that the reader waits between failing reads instead of
		// retrying at once.
		assertTrue(Host.idleUntil(() -> Arrays.stream(reader.getStackTrace()).anyMatch(f -> f.getMethodName().equals("sleep")), 10000));
		tether.Stop();
	}

	@Test
	public void aProxyThatConnectsAgainKeepsItsOneReaderAndStopEndsIt() throws Exception {
		shadowOf(proxy).addConnectedDevice(ptt);
		BluetoothTether tether = tether();
		// The reader starts once the proxy connects, so the test waits for it before taking it.
		assertTrue(Host.idleUntil(() -> ReflectionHelpers.getField(tether, "bluCommThread") != null, 15000));
		Thread reader = ReflectionHelpers.getField(tether, "bluCommThread");
		BluetoothProfile.ServiceListener listener = ReflectionHelpers.getField(tether, "mProfileListener");
		// Calls the tether's profile listener a second time with the same proxy.
		listener.onServiceConnected(BluetoothProfile.HEADSET, proxy);
		assertTrue(await(2));
		// This wait must time out: for 4 s the field keeps the same reader.
		assertFalse(Host.idleUntil(() -> ReflectionHelpers.getField(tether, "bluCommThread") != reader, 4000));
		tether.Stop();
		// Stop must end the reader within 5 s.
		reader.join(5000);
		assertFalse(reader.isAlive());
	}
}
