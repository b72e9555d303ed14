package com.quabevel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabevel.host.Host;
import com.quabevel.lib.LoginMSG;
import com.quabevel.lib.TCPmsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The frame rules the jobs rest on: TCPhandler.Write's length, TCPmsg's split, LoginMSG's records. */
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
					assertTrue(tcp.Write("0.0", "#20#" + payload));
					String frame = read(in);
					TCPmsg msg = new TCPmsg(frame.toCharArray());
					assertTrue(frame, msg.OK);
					assertEquals(20, msg.opCode);
				}
			} finally {
				tcp.Stop();
			}
		}
	}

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
		TCPmsg ok = new TCPmsg("#16#0.0#40#a##b#".toCharArray());
		assertTrue(ok.OK);
		assertEquals("0.0", ok.seqID);
		assertEquals("a#b#", ok.data);
		assertFalse(new TCPmsg("#17#0.0#40#a##b#".toCharArray()).OK);
		assertFalse(new TCPmsg("#10#0.0#x#".toCharArray()).OK);
		assertFalse(new TCPmsg("#5#0.0".toCharArray()).OK);
		assertEquals("1#1.17#", new TCPmsg("#15#1.17#242#1#".toCharArray()).data);
	}

	@Test
	public void loginRecordsNeedThreeFields() {
		LoginMSG m = new LoginMSG(new TCPmsg("#39#0.0#40#admin&1&pw;short&2;bob&7&x;#".toCharArray()));
		assertEquals(2, m.userList.size());
		assertEquals("admin", m.userList.get(0).login);
		assertEquals(1, m.userList.get(0).id);
		assertEquals("pw", m.userList.get(0).password);
		assertEquals(7, m.userList.get(1).id);
	}
}
