/*
 * Tests the protocol classes directly against loopback sockets and hand-built frames: the length
 * that TCPhandler.Write declares, the checks TCPmsg applies when parsing, the record rules of
 * LoginMSG, what TCPhandler.Stop does to the status timer, and whether TCPService dials a new
 * address. A frame's first field is its whole length in characters, so the read helper collects
 * characters until that field equals the count read so far. Tests that change static AppParams or
 * start a parser restore or stop them in finally blocks.
 */
package com.quabevel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabevel.host.Host;
import com.quabevel.interfaces.ITCPListener;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.LoginMSG;
import com.quabevel.lib.TCPmsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/** The frame rules the jobs rest on: TCPhandler.Write's length, TCPmsg's split, LoginMSG's records; the connection's stop and address. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

	@Test
	public void writeDeclaresTheWholeFrameLengthAcrossDigitBoundaries() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TCPhandler tcp = new TCPhandler(RuntimeEnvironment.getApplication(), "127.0.0.1", ss.getLocalPort());
			try (Socket s = ss.accept()) {
				assertTrue(Host.idleUntil(() -> tcp.isConnectionUP, 10000));
				s.setSoTimeout(5000);
				InputStream in = s.getInputStream();
				// payload sizes that put the frame just below, on and past 10, 100 and 1000 chars
				for (int n : new int[] {0, 1, 2, 86, 87, 88, 89, 986, 987, 988}) {
					String payload = "x".repeat(n) + "#";
					// Write must return true, and read() returns only when the frame's leading
					// length exactly matches its size, digits of that length included.
					assertTrue(tcp.Write("0.0", "#20#" + payload));
					String frame = read(in);
					TCPmsg msg = new TCPmsg(frame.toCharArray());
					// OK also shows that TCPmsg accepts the length Write produced.
					assertTrue(frame, msg.OK);
					assertEquals(20, msg.opCode);
				}
			} finally {
				// Stopping in finally ends the handler's work even when an assertion fails.
				tcp.Stop();
			}
		}
	}

	@Test
	public void stopEndsTheStatusTimer() throws Exception {
		AtomicInteger ticks = new AtomicInteger();
		TCPmsgParser parser = new TCPmsgParser();
		// The proxy counts only onTCPConnectionStatusReceived calls and answers every call with
		// null.
		parser.addTCPListener((ITCPListener) Proxy.newProxyInstance(ITCPListener.class.getClassLoader(), new Class<?>[] {ITCPListener.class},
				(p, m, a) -> { if (m.getName().equals("onTCPConnectionStatusReceived")) ticks.incrementAndGet(); return null; }));
		TCPhandler tcp = new TCPhandler(RuntimeEnvironment.getApplication(), "127.0.0.1", 1);
		try {
			// The handler reports its state through the parser's listeners, so the ticks counted
			// there come from its status timer.
			assertTrue(Host.idleUntil(() -> ticks.get() > 0, 5000));     // the status timer's first tick
			tcp.Stop();
			int seen = ticks.get();
			Thread.sleep(3500);                                          // past the next 3 s tick
			// After Stop no further tick may arrive.
			assertEquals(seen, ticks.get());
		} finally {
			// Clearing the listeners and stopping the parser keeps them from reaching later tests.
			parser.clearITCPListeners();
			parser.Stop();
		}
	}

	@Test
	public void updateTCPparametersWithNoConnectionConnectsToTheGivenAddress() throws Exception {
		String ip = AppParams.IP, port = AppParams.PORT;
		AppParams.IP = "127.0.0.1";
		AppParams.PORT = "1";                                            // the stored address: nothing listens there
		TCPService service = Robolectric.buildService(TCPService.class).create().get();
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The stored connection is stopped first so that updateTCPparameters runs with no
			// connection; accept succeeding within 10 s proves it dialed the given port.
			service.stopTCPConnection();
			service.updateTCPparameters("127.0.0.1", String.valueOf(ss.getLocalPort()));
			ss.setSoTimeout(10000);
			ss.accept().close();
		} finally {
			service.stopTCPConnection();
			service.getTCPmsgParser().Stop();
			// AppParams is static, so the old address is put back for other tests.
			AppParams.IP = ip;
			AppParams.PORT = port;
		}
	}

	/**
	 * Reads one character at a time; splitting on '#' gives an empty field and then the length, so
	 * the frame is complete when it ends in '#' and its size equals that length. A 5 s socket
	 * timeout ends a stalled read.
	 */
	private static String read(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		while (true) {
			sb.append((char) in.read());
			String[] f = sb.toString().split("#");
			if (f.length > 2 && sb.charAt(sb.length() - 1) == '#' && Integer.parseInt(f[1]) == sb.length())
				return sb.toString();
		}
	}

	@Test
	public void parseChecksLengthAndOpAndDropsEmptyFields() {
		// The declared 16 matches the 16 characters, and the empty field between a and b is left
		// out of data.
		TCPmsg ok = new TCPmsg("#16#0.0#40#a##b#".toCharArray());
		assertTrue(ok.OK);
		assertEquals("0.0", ok.seqID);
		assertEquals("a#b#", ok.data);
		// The same frame declaring 17 fails the length check.
		assertFalse(new TCPmsg("#17#0.0#40#a##b#".toCharArray()).OK);
		assertFalse(new TCPmsg("#10#0.0#x#".toCharArray()).OK);
		assertFalse(new TCPmsg("#5#0.0".toCharArray()).OK);
		// For op 242 the parsed data also carries the sequence id after the payload, as "1#1.17#"
		// shows.
		assertEquals("1#1.17#", new TCPmsg("#15#1.17#242#1#".toCharArray()).data);
	}

	@Test
	public void loginRecordsNeedThreeFields() {
		// Records are split on ';' and fields on '&'; "short&2" has only two fields and is
		// skipped, so bob becomes the second user.
		LoginMSG m = new LoginMSG(new TCPmsg("#39#0.0#40#admin&1&pw;short&2;bob&7&x;#".toCharArray()));
		assertEquals(2, m.userList.size());
		assertEquals("admin", m.userList.get(0).login);
		assertEquals(1, m.userList.get(0).id);
		assertEquals("pw", m.userList.get(0).password);
		assertEquals(7, m.userList.get(1).id);
	}
}
