/*
 * Tests the Radio tab under Robolectric with a simulated microphone. setUp makes the microphone
 * shadow return 0x5A samples paced in real time. It then starts a DispatchServer with 50001 as its
 * third argument and a 3 s hang time, logs in and waits for the units. Finally it opens Radio and
 * waits for Channel 1 with PTT enabled. Tests drive pickers, PTT and de-key, and push radio, call
 * and endcall commands through server.command. They check labels, enabled states, the audio
 * reaching the AudioTrack shadow and the frames a second raw socket client hears. Two tests use
 * AudioHandle and UDPclient directly on UDP ports 50001 and 50002. tearDown closes Host, the peer
 * socket and the server in that order.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.sound.AudioHandle;
import com.quabevel.lib.sound.UDPclient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.DispatchServer;

/** The Radio tab's jobs: tab host + RadioActivity + TCP stack (and voice on 50001) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	private DispatchServer server;
	private RadioActivity radio;
	private Socket peer;
	private final StringBuilder heard = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {      // the mic: 0x5A samples in real time
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every byte is 0x5A, so any audio played later can be traced to this source by
				// checking each byte.
				Arrays.fill(data, offset, offset + size, (byte) 0x5A);
				// For example, a 320-byte read sleeps 20 ms; returning 0 when interrupted lets the
				// reading thread stop.
				try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }   // 8 kHz 16-bit: 16 bytes a ms
				return size;
			}
		});
		server = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), 50001, -1);
		server.setHangMillis(3000);                   // hang time long enough to be seen between looper idles
		server.start();
		Host.pointAt(server.getPort());
		AppParams.listRadios = new ArrayList<>();     // a new process starts without the list (statics outlive a test)
		TabLayoutActivity tabs = (TabLayoutActivity) Host.login("admin", "admin");
		assertTrue(Host.idleUntil(() -> tabs.getAllVehicle().size() > 0, 20000));      // the units came before Radio opens
		tabs.findViewById(R.id.buttonRadio).performClick();
		radio = tabs.radioActivity;
		// Channel 1 with PTT enabled means the radio list and the first gateway's status have both
		// been handled.
		assertTrue(Host.idleUntil(() -> text(R.id.textViewChannel).equals("Channel 1") && enabled(R.id.buttonPTT), 20000));
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
		if (peer != null)
			peer.close();
		server.stop();
	}

	private String text(int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	private boolean enabled(int id) {
		return radio.findViewById(id).isEnabled();
	}

	/**
	 * Opens a picker, clicks the item at that index in the AlertDialog, then idles so the
	 * resulting messages are handled before labels are read.
	 */
	private void pick(int viewId, int item) {
		radio.findViewById(viewId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	/** Another dispatcher on the stand-in: it asks for the radio list, then hears the radio pushes. */
	private void connectPeer() throws Exception {
		peer = new Socket("127.0.0.1", server.getPort());
		// Writes a raw request frame at once, so the server treats this socket as a client that
		// receives radio pushes.
		peer.getOutputStream().write("#15#0.0#30#100#".getBytes(StandardCharsets.UTF_8));
		InputStream in = peer.getInputStream();
		Thread t = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				// The loop ends at end of stream (-1) or when tearDown's close makes read throw;
				// every chunk is appended under the heard lock.
				for (int n; (n = in.read(b)) > 0; )
					synchronized (heard) { heard.append(new String(b, 0, n, StandardCharsets.UTF_8)); }
			} catch (Exception ignored) {
			}
		});
		// A daemon thread blocked in read cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	private boolean peerHeard(String part) {
		// Takes the same lock as the reader thread, since StringBuilder is not thread-safe; it
		// waits up to 15 s for the text.
		return Host.idleUntil(() -> { synchronized (heard) { return heard.indexOf(part) >= 0; } }, 15000);
	}

	@Test
	public void gatewaysShowTheFirstWithZoneChannelStatusAndSwitchOnPick() {
		// The first gateway is selected by default; the radio command then takes it offline, which
		// must disable PTT and show Offline before the second gateway is picked.
		assertEquals("127.0.0.1", text(R.id.textViewGateway));
		assertEquals("Zone 1", text(R.id.textViewZone));
		server.command("radio 10 1 0");
		assertTrue(Host.idleUntil(() -> !enabled(R.id.buttonPTT) && text(R.id.textViewMessageStatus).equals("Offline"), 15000));
		pick(R.id.layoutGateway, 1);
		assertTrue(Host.idleUntil(() -> text(R.id.textViewChannel).equals("Dispatch") && enabled(R.id.buttonPTT), 15000));
		assertEquals("127.0.0.2", text(R.id.textViewGateway));
		assertEquals("North", text(R.id.textViewZone));
	}

	@Test
	public void zoneAndChannelPicksChangeTheGateway() {
		// Picking Zone 2 moves the channel to Channel 3 by itself; item 1 of the channel picker is
		// then Channel 4 in the same zone.
		pick(R.id.layoutSpinnerZone, 1);
		assertTrue(Host.idleUntil(() -> text(R.id.textViewZone).equals("Zone 2") && text(R.id.textViewChannel).equals("Channel 3"), 15000));
		pick(R.id.layoutSpinnerChannel, 1);
		assertTrue(Host.idleUntil(() -> text(R.id.textViewChannel).equals("Channel 4"), 15000));
		assertEquals("Zone 2", text(R.id.textViewZone));
	}

	@Test
	public void callTypeAndTargetGoOutWithPTT() throws Exception {
		connectPeer();
		((RadioButton) radio.findViewById(R.id.radioGroup)).setChecked(true);
		assertEquals("1", text(R.id.textViewCallType));
		pick(R.id.layoutSpinnerCallType, 1);
		assertEquals("2", text(R.id.textViewCallType));
		((RadioButton) radio.findViewById(R.id.radioPrivate)).setChecked(true);
		pick(R.id.layoutSpinnerCallType, 1);
		assertEquals("Police 7", text(R.id.textViewCallType));
		radio.findViewById(R.id.buttonPTT).performClick();
		assertTrue(peerHeard("#50#126#10/1/1&1&102&1002&1#"));
	}

	@Test
	public void pttPressAndReleaseWithNoGatewayYet() throws Exception {
		Host.stop();
		server.stop();
		// Restarts the server with data whose lines starting with "gw " are blanked (multiline
		// regex) and clears listRadios again, so Radio opens with no gateway; PTT must still
		// toggle its label.
		server = Host.serve(d -> d.replaceAll("(?m)^gw .*$", ""));
		AppParams.listRadios = new ArrayList<>();
		TabLayoutActivity tabs = (TabLayoutActivity) Host.login("admin", "admin");
		assertTrue(Host.idleUntil(() -> tabs.getAllVehicle().size() > 0, 20000));
		tabs.findViewById(R.id.buttonRadio).performClick();
		radio = tabs.radioActivity;
		Host.idle();
		radio.findViewById(R.id.buttonPTT).performClick();
		assertEquals(radio.getString(R.string.PTToff), text(R.id.buttonPTT));
		radio.findViewById(R.id.buttonPTT).performClick();
		assertEquals(radio.getString(R.string.PTT), text(R.id.buttonPTT));
	}

	@Test
	public void pttStreamsTheMicAndPlaysWhatTheGatewaySendsThenHangTimeAndEnd() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every buffer written to any AudioTrack, under a lock, because the listener runs
		// off the test thread.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } });
		radio.findViewById(R.id.buttonPTT).performClick();
		assertEquals(radio.getString(R.string.AllCall), text(R.id.textViewMessageChannel));
		// At least 4096 bytes must be played, and all of them must be 0x5A, so what plays is the
		// microphone's data coming back.
		assertTrue(Host.idleUntil(() -> { synchronized (played) { return played.size() >= 4096; } }, 20000));
		synchronized (played) { for (byte b : played.toByteArray()) assertEquals(0x5A, b); }
		// Releasing PTT must show hang time first, then a single space with the call-type radios
		// re-enabled and the PTT label restored.
		radio.findViewById(R.id.buttonPTT).performClick();
		assertTrue(Host.idleUntil(() -> text(R.id.textViewMessageStatus).equals(radio.getString(R.string.hangTime)), 15000));
		assertTrue(Host.idleUntil(() -> text(R.id.textViewMessageStatus).equals(" ") && enabled(R.id.radioGroup), 15000));
		assertEquals(radio.getString(R.string.PTT), ((TextView) radio.findViewById(R.id.buttonPTT)).getText().toString());
	}

	@Test
	public void incomingCallsShowCallerAndTypeAndHangTimeAndEndRestore() {
		// An incoming private call must show the caller's name, check the private radio, disable
		// PTT and enable de-key; the next group call switches the labels to a group call with type
		// 2.
		server.command("call 10 1 102 0 7 1002");
		assertTrue(Host.idleUntil(() -> text(R.id.textViewMessageStatus).equals("Police 7"), 15000));
		assertEquals(radio.getString(R.string.PrivateCall), text(R.id.textViewMessageChannel));
		assertTrue(((RadioButton) radio.findViewById(R.id.radioPrivate)).isChecked());
		assertTrue(!enabled(R.id.buttonPTT) && enabled(R.id.buttonDKey));
		server.command("call 10 1 103 2 7 1001");
		assertTrue(Host.idleUntil(() -> text(R.id.textViewMessageStatus).equals("Ambulance 1"), 15000));
		assertEquals(radio.getString(R.string.GroupCall) + "(2)", text(R.id.textViewMessageChannel));
		assertEquals("2", text(R.id.textViewCallType));
		server.command("endcall 10 1");
		// Ending the call shows hang time with PTT enabled again; the radios are re-enabled and
		// de-key is disabled once that ends.
		assertTrue(Host.idleUntil(() -> text(R.id.textViewMessageStatus).equals(radio.getString(R.string.hangTime)) && enabled(R.id.buttonPTT), 15000));
		assertTrue(Host.idleUntil(() -> enabled(R.id.radioAll) && !enabled(R.id.buttonDKey), 15000));
	}

	@Test
	public void dekeyEndsTheIncomingCall() throws Exception {
		connectPeer();
		server.command("call 10 1 103 1 7 1001");
		assertTrue(Host.idleUntil(() -> enabled(R.id.buttonDKey), 15000));
		radio.findViewById(R.id.buttonDKey).performClick();
		// De-key must send this exact frame to the server, which the peer hears, and then restore
		// the idle controls.
		assertTrue(peerHeard("#50#126#10/1/1001&3&103&1&7#"));
		assertTrue(Host.idleUntil(() -> enabled(R.id.radioAll) && enabled(R.id.buttonPTT) && !enabled(R.id.buttonDKey), 15000));
	}

	private static long micThreads() {
		// Counts live threads named micListener across the whole JVM; the test compares against
		// the count taken before, so threads left by earlier tests do not matter.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("micListener") && t.isAlive()).count();
	}

	@Test
	public void destroyingTheTabHostEndsTheAudioHandler() throws Exception {
		radio.audioThread.join(10000);                // the tab's AudioHandle is made
		long before = micThreads();
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(radio.getParent());    // as logout's finish does
		assertTrue(Host.idleUntil(() -> micThreads() == before - 1, 5000));
		// The tab's receiver for the "204" action must also be unregistered.
		assertFalse("the tab's receiver is released", shadowOf(radio.getApplication()).getReceiversForIntent(new Intent("204")).contains(radio.mReceiver));
	}

	@Test
	public void udpModeSendsTheMicAndPlaysWhatArrives() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } });
		// The socket plays the gateway on the loopback address; the 5 s timeout makes a missing
		// packet fail receive instead of hanging.
		try (DatagramSocket gateway = new DatagramSocket(50001, InetAddress.getLoopbackAddress())) {
			gateway.setSoTimeout(5000);
			AudioHandle h = new AudioHandle("127.0.0.1", 1);
			try {
				DatagramPacket p = new DatagramPacket(new byte[512], 512);
				gateway.receive(p);                   // the start-up byte
				// Turning soundNeeded on starts mic sending, so the next packet's first byte must
				// be 0x5A.
				h.soundNeeded = true;
				gateway.receive(p);
				assertEquals(0x5A, p.getData()[0]);
				// Replies to the sender's address; these 4 bytes must reach the AudioTrack.
				gateway.send(new DatagramPacket(new byte[] {7, 7, 7, 7}, 4, p.getSocketAddress()));
				assertTrue(Host.idleUntil(() -> { synchronized (played) { return played.size() >= 4; } }, 5000));
			} finally {
				// Runs even when an assertion fails, so the handle's threads and socket end with
				// the test.
				h.Stop();
			}
		}
	}

	@Test
	public void udpClientWithItsPortTakenStartsAndSendsNothing() throws Exception {
		// Holding port 50002 keeps UDPclient from binding it; Send must then return false, and
		// Stop is still called on the client.
		try (DatagramSocket taken = new DatagramSocket(50002)) {
			UDPclient udp = new UDPclient("127.0.0.1");
			assertFalse(udp.Send(new byte[] {1}, 1));
			udp.Stop();
		}
	}
}
