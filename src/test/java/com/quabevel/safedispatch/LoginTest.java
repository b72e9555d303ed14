/*
 * Tests login from SDMobileActivity under Robolectric against a local DispatchServer.
 * connectAndLogin launches the screen through Host and waits until the login button is enabled,
 * the sign of a connection. It then fills in the user name and password and clicks. Each test
 * checks either the started TabLayoutActivity intent or the text of the dialog shown. tearDown
 * stops Host and then the server.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quabevel.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import stubs.server.DispatchServer;

/** The login job: SDMobileActivity -> TCPService -> TCPhandler -> TCPmsgParser -> listener, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private DispatchServer server;
	private SDMobileActivity login;

	@Before
	public void setUp() throws Exception {
		server = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), 0, 0);
		server.start();
		Host.pointAt(server.getPort());
	}

	@After
	public void tearDown() {
		Host.stop();
		server.stop();
	}

	private void connectAndLogin(String user, String password) throws Exception {
		login = (SDMobileActivity) Host.launch();
		// The login button stays disabled until the connection is up, as the server-down test
		// confirms, so it is used here as the connected signal.
		assertTrue("connected", Host.idleUntil(() -> login.findViewById(R.id.btLogin).isEnabled(), 15000));
		((EditText) login.findViewById(R.id.etUsername)).setText(user);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
	}

	/**
	 * Scans every dialog shown so far and keeps the text of the last one that is still showing and
	 * has an R.id.text view; it returns null when there is none, which the success test relies on.
	 */
	private String shownDialogText() {
		String text = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.text) != null)
				text = ((TextView) d.findViewById(R.id.text)).getText().toString();
		return text;
	}

	@Test
	public void rightPasswordOpensTheTabHostAndNoTimeoutFollows() throws Exception {
		connectAndLogin("admin", "admin");
		assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 15000));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TabLayoutActivity.class.getName(), next.getComponent().getClassName());
		// The tab host must receive userID 1 for admin; the default -1 would show the extra was
		// missing.
		assertEquals(1L, next.getLongExtra("userID", -1));
		// The predicate is never true, so this simply idles the full 11 s, letting any login timer
		// fire before checking that no dialog appeared.
		Host.idleUntil(() -> false, 11000);
		assertNull("no login-timeout dialog after success", shownDialogText());
	}

	@Test
	public void wrongPasswordShowsInvalidUserAndStays() throws Exception {
		connectAndLogin("admin", "nope");
		assertTrue(Host.idleUntil(() -> shownDialogText() != null, 15000));
		assertEquals(login.getString(R.string.invalidUser), shownDialogText());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldShowsTheInfoDialog() throws Exception {
		connectAndLogin("admin", "");
		// Checked at once with no idling, so the empty-field dialog must be shown by the click
		// itself.
		assertEquals(login.getString(R.string.userPassError), shownDialogText());
	}

	@Test
	public void serverDownShowsTheConnectionLayoutAndDisablesLogin() throws Exception {
		server.stop();
		login = (SDMobileActivity) Host.launch();
		// With no server listening, 2 s of idling lets the connection attempt fail before the
		// layout and button are checked.
		Host.idleUntil(() -> false, 2000);
		assertEquals(View.VISIBLE, login.findViewById(R.id.layoutTCP).getVisibility());
		assertFalse(login.findViewById(R.id.btLogin).isEnabled());
	}
}
