/*
 * Drives SDMobileActivity_beforeMod, launched by an Intent, against local DispatchServer
 * instances. The first test waits for the user list, picks the second user from the picker dialog,
 * then tries a wrong and a right password. It checks the error dialog, the started
 * TabLayoutActivity intent and AppParams. The second test changes the port in the IP dialog and
 * expects the saved preference and a new connection to the second server.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import stubs.server.DispatchServer;

/** The earlier login screen, started by a caller: user list, pick a user, password check, IP dialog. */
@RunWith(RobolectricTestRunner.class)
public class BeforeModLoginTest {

	/**
	 * Both servers start as field initializers, so each test gets a fresh pair; only the IP dialog
	 * test uses the second one.
	 */
	private final DispatchServer first = server(), second = server();
	private SDMobileActivity_beforeMod login;

	/**
	 * Checked exceptions are wrapped because a field initializer cannot throw them when the
	 * implicit constructor declares none.
	 */
	private static DispatchServer server() {
		try {
			DispatchServer s = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), -1, -1);
			s.start();
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void tearDown() {
		Host.stop();
		first.stop();
		second.stop();
	}

	private TextView user() {
		return login.findViewById(R.id.textViewSpinnerUsername);
	}

	private String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null unless the latest dialog is showing and has an R.id.text view, so a missing
		// dialog fails the equality check instead of throwing.
		return d != null && d.isShowing() && d.findViewById(R.id.text) != null ? ((TextView) d.findViewById(R.id.text)).getText().toString() : null;
	}

	@Test
	public void pickUserFromServerListThenLogInOrBeRefused() throws Exception {
		Host.pointAt(first.getPort());
		login = (SDMobileActivity_beforeMod) Host.launch(new Intent(RuntimeEnvironment.getApplication(), SDMobileActivity_beforeMod.class));
		// The username view fills only after the server's user list arrives.
		assertTrue("user list", Host.idleUntil(() -> user().getText().length() > 0, 20000));
		assertEquals("admin", user().getText().toString());

		login.findViewById(R.id.layoutSpinnerUsername).performClick();
		Host.idle();
		// Picks list position 1 of the user picker.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("dispatcher2", user().getText().toString());

		((EditText) login.findViewById(R.id.Password)).setText("wrong");
		login.findViewById(R.id.buttonLogin).performClick();
		assertEquals("Incorrect password!", dialogText());
		// A refused login starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.Password)).setText("secret2");
		login.findViewById(R.id.buttonLogin).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TabLayoutActivity.class.getName(), next.getComponent().getClassName());
		// dispatcher2 logs in with user id 2, carried in the intent extra.
		assertEquals(2, next.getIntExtra("userID", -1));
		assertEquals(2, AppParams.USERID);	// what the tabs send and filter by
		assertEquals("dispatcher2", AppParams.USERNAME);
	}

	@Test
	public void ipDialogSavesTheAddressAndReconnects() throws Exception {
		Host.pointAt(first.getPort());
		login = (SDMobileActivity_beforeMod) Host.launch(new Intent(RuntimeEnvironment.getApplication(), SDMobileActivity_beforeMod.class));
		// Waits until the app holds one connection to the first server before the port is changed.
		assertTrue(Host.idleUntil(() -> first.clientCount() == 1, 20000));

		login.findViewById(R.id.imageSettings).performClick();
		Dialog ip = ShadowDialog.getLatestDialog();
		((EditText) ip.findViewById(R.id.editTextPort)).setText(String.valueOf(second.getPort()));
		ip.findViewById(R.id.buttonApplyIP).performClick();

		// The port is stored as a string under "port" in the preferences named after the package.
		assertEquals(String.valueOf(second.getPort()), login.getSharedPreferences(login.getPackageName(), 0).getString("port", null));
		assertTrue("reconnected", Host.idleUntil(() -> second.clientCount() == 1, 20000));
		// A refilled user list shows the data really came over the new connection.
		assertTrue("user list from the new server", Host.idleUntil(() -> user().getText().length() > 0, 20000));
	}
}
