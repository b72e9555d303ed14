package com.quabevel.host;

import android.app.Activity;
import android.widget.EditText;

import com.quabevel.safedispatch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host the way a user starts it, against the server in the
 * settings (127.0.0.1:-Dport, default 13589). Prints each screen's texts and saves it under
 * target/screens/. With -Duser and -Dpassword it logs in and opens each tab in turn.
 * Not a test: run it with mvn test -Dtest=Start (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * The tabs are clicked in this order. Each id must be in the tab host's layout, or
	 * findViewById returns null.
	 */
	private static final int[] TABS = {R.id.buttonLive, R.id.buttonText, R.id.buttonRadio, R.id.buttonRecording,
			R.id.buttonAlarms, R.id.buttonSetup, R.id.buttonHistory};

	@Test
	public void start() throws Exception {
		// Integer.getInteger reads the system property "port", so -Dport on the command line sets
		// it.
		Host.pointAt(Integer.getInteger("port", 13589));
		Activity login = Host.launch();
		// The result is ignored, so the login screen is shown even if the button never became
		// enabled.
		Host.idleUntil(() -> login.findViewById(R.id.btLogin).isEnabled(), 10000);
		Host.show(login, "login");
		String user = System.getProperty("user");
		// Without -Duser, the run stops after the login screen.
		if (user == null)
			return;
		((EditText) login.findViewById(R.id.etUsername)).setText(user);
		((EditText) login.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
		login.findViewById(R.id.btLogin).performClick();
		// If nothing starts within 10 s, the screen at that moment, with whatever message it
		// shows, is saved and the run ends.
		if (!Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000)) {
			Host.show(login, "login-result");
			return;
		}
		Activity tabs = Host.follow(login);
		// The condition is never true, so this idles for a fixed 5 s while the server's replies
		// come in.
		Host.idleUntil(() -> false, 5000);
		Host.show(tabs, "tabs");
		for (int id : TABS) {
			tabs.findViewById(id).performClick();
			Host.idleUntil(() -> false, 4000);
			// Each file is named after the button's resource entry name, for example
			// tab-buttonLive.
			Host.show(tabs, "tab-" + tabs.getResources().getResourceEntryName(id));
		}
		Host.stop();
	}
}
