package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.RecordMSG;
import com.quabevel.lib.TCPmsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.server.DispatchServer;

/** The Recordings tab: the list of the current gateway's recordings (op 29 -> 49) and playing one (op 18, audio on 50002). */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	private DispatchServer server;
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Every PCM buffer the shadowed AudioTrack is given is copied here, so a test can measure what
	 * the app actually played.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener onPlayed = (track, data, format) -> played.write(data, 0, data.length);

	@Before
	public void setUp() throws Exception {
		server = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), -1, 50002);
		server.start();
		Host.pointAt(server.getPort());
		AppParams.listRadios.clear();                           // as at an app start: the radio list is asked for again
		// The listener is registered on ShadowAudioTrack as a whole, so tearDown removes it;
		// otherwise later tests would keep writing into this buffer.
		ShadowAudioTrack.addAudioDataListener(onPlayed);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(onPlayed);
		Host.stop();
		server.stop();
	}

	/**
	 * Logs in, waits for the units (their names label the recordings) and the radios (after them nothing asks
	 * for the list again), opens the Recordings tab on a slow switch and waits until its grid lists {@code rows} recordings.
	 */
	private GridView openRecordings(String user, String password, int rows) throws Exception {
		TabLayoutActivity tabs = (TabLayoutActivity) Host.login(user, password);
		assertTrue("units and radios", Host.idleUntil(() -> tabs.getAllVehicle().size() > 0 && tabs.crtRadio != null, 30000));
		Host.slowResume(RecordingsActivity.class, 1500);
		tabs.findViewById(R.id.buttonRecording).performClick();
		assertTrue("list shown", Host.idleUntil(() -> tabs.recordingsActivity != null
				&& ((GridView) tabs.recordingsActivity.findViewById(R.id.gridViewRecordings)).getCount() == rows, 15000));
		return (GridView) tabs.recordingsActivity.findViewById(R.id.gridViewRecordings);
	}

	private static String row(GridView grid, int position) {
		return Host.texts(grid.getAdapter().getView(position, null, grid));
	}

	/**
	 * gmt is in seconds. The expected text uses the default locale and time zone, the same as the
	 * row is expected to, so the test holds in any zone. For example, 0 gives "Jan-01 00:00:00" in
	 * UTC.
	 */
	private static String start(long gmt) {
		return new SimpleDateFormat("MMM-dd HH:mm:ss", Locale.getDefault()).format(new Date(gmt * 1000L));
	}

	@Test
	public void listShowsTheGatewaysRecordingsAndTheirCount() throws Exception {
		GridView grid = openRecordings("admin", "admin", 3);
		assertEquals("admin\nPrivate Call\n" + start(1796112400) + "\n0:08\n", row(grid, 0));
		assertEquals("Ambulance 1\nGroup Call\n" + start(1796113100) + "\n0:12\n", row(grid, 1));
		assertEquals("Police 7\nGroup Call\n" + start(1796114700) + "\n0:06\n", row(grid, 2));
		// The count label shows the number of listed recordings in brackets.
		assertEquals("[3]", ((TextView) ((RecordingsActivity) grid.getContext()).findViewById(R.id.textViewCount)).getText().toString());
	}

	/** The dominant frequency of 8 kHz 16-bit little-endian PCM, from its zero crossings. */
	private static double tone(byte[] pcm) {
		int crossings = 0;
		short prev = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// The low byte is masked to stop sign extension; the high byte's sign makes the
			// sample's sign.
			short v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			// A zero sample counts as positive. prev starts at 0, so a first negative sample
			// counts as one crossing.
			if ((v < 0) != (prev < 0))
				crossings++;
			prev = v;
		}
		// There are two crossings per period, over the samples' duration. One second of 600 Hz is
		// 8000 samples with about 1200 crossings: 1200 * 8000 / 2 / 8000 = 600. Callers check that
		// at least 2 s were played before measuring.
		return crossings * 8000.0 / 2 / (pcm.length / 2);
	}

	@Test
	public void tappingARowPlaysItsAudioUntilItsEndThenAnotherPlaysItsOwn() throws Exception {
		assertEquals("the app's recordings port is free", 50002, server.getRecordingPort());
		GridView grid = openRecordings("admin", "admin", 3);
		grid.performItemClick(null, 2, 2);                      // Police 7, recording 3: 6 s, a 600 Hz tone
		assertTrue(row(grid, 2).endsWith("Playing\n"));
		// The grid stays disabled while a recording plays; its being enabled again marks the
		// playback's end.
		assertFalse(grid.isEnabled());
		assertTrue(Host.idleUntil(grid::isEnabled, 30000));
		assertFalse(row(grid, 2).contains("Playing"));
		// 8000 samples/s at 2 bytes each is 16000 bytes/s, so this asks for at least 2 s of the 6
		// s recording.
		assertTrue("played: " + played.size(), played.size() >= 2 * 16000);
		assertEquals(600, tone(played.toByteArray()), 30);

		int before = played.size();                             // a stream nobody here asked for (recording 2)
		// The length field counts the whole frame: "#13#0.0#18#2#" is 13 chars. This asks for
		// recording 2 on a second connection. The app must not play a stream that arrives after
		// its own playback ended.
		try (Socket other = new Socket("127.0.0.1", server.getPort())) {
			other.getOutputStream().write("#13#0.0#18#2#".getBytes());
			// The condition is always false, so this only runs the looper for 2 s, giving any
			// stray audio time to arrive.
			Host.idleUntil(() -> false, 2000);
		}
		assertEquals("not played after the end", before, played.size());

		// Cleared so the second tone is measured without the first one's samples.
		played.reset();
		grid.performItemClick(null, 0, 0);                      // admin, recording 1: 8 s, a 400 Hz tone
		assertTrue(Host.idleUntil(grid::isEnabled, 30000));
		assertTrue("played: " + played.size(), played.size() >= 2 * 16000);
		assertEquals(400, tone(played.toByteArray()), 30);
	}

	@Test
	public void recordsParseAndOtherUsersOwnRecordingsAreNotListed() throws Exception {
		// 63 is the frame's whole length. Fields run ID, start, end, gwID, radioGWID, subID,
		// typeID, and "8&200&260" has only 3 of them.
		String frame = "#63#0.0#49#7&100&130&10&1&1002&2;8&200&260;9&300&315&10&1&2&1;#";
		RecordMSG msg = new RecordMSG(new TCPmsg(frame.toCharArray()));
		assertEquals(2, msg.recordList.size());                 // a record of fewer than 7 fields is skipped
		assertEquals("ID: 9 | start: 300 | end: 315 | gwID: 10 | radioGWID: 1 | subID: 2 | typeID: 1", msg.recordList.get(1).toString());

		GridView grid = openRecordings("dispatcher2", "secret2", 2);   // admin's own call (type 1, sub 1) is left out
		assertTrue(row(grid, 0).startsWith("Ambulance 1\n"));
		assertTrue(row(grid, 1).startsWith("Police 7\n"));
	}
}
