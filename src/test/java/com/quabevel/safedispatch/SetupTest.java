/*
 * Drives the app under Robolectric against a local stub dispatch server to check the server
 * address settings on both the login screen and the Setup tab, the language choice, the about
 * dialog and slide menu, the message popup and alarm notification, and logout versus exit. Each
 * test gets a fresh server on a free port, and the host helper is pointed at it before anything
 * launches. Tests that change the address start a second server with the same data and prove the
 * move by the two servers' client counts. Helpers launch the login screen, log in as admin and
 * follow the started tab host, while saved values are read back from the app's SharedPreferences.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;
import com.quabevel.services.TCPhandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import stubs.server.DispatchServer;

/** Server address, Setup tab, language, about/menu, popups and notifications, logout and exit. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	/**
	 * Both servers load this data file, so the second one answers logins and lists the same way as
	 * the first.
	 */
	private static final Path DATA = Paths.get("stubs/server/dispatch-data.txt");
	/**
	 * second is set only by second(); tearDown stops it when a test created it.
	 */
	private DispatchServer server, second;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which getPort() reports afterwards.
		server = new DispatchServer(0, DATA, -1, -1);
		server.start();
		// The app must be aimed at this server before any test launches it.
		Host.pointAt(server.getPort());
	}

	@After
	public void tearDown() {
		// The app is stopped before the servers, and second is stopped only when it is non-null.
		Host.stop();
		server.stop();
		if (second != null)
			second.stop();
	}

	/**
	 * Starts another server on a free port and keeps it in the field so tearDown stops it even if
	 * the test fails.
	 */
	private DispatchServer second() throws IOException {
		second = new DispatchServer(0, DATA, -1, -1);
		second.start();
		return second;
	}

	/**
	 * The app keeps its settings in the file named after its package, in private mode; tests read
	 * the "ip", "port" and "language" keys from it.
	 */
	private static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id the image's drawable was created from, taken from Robolectric's
	 * drawable shadow, so a flag can be compared with R.drawable.de or R.drawable.es.
	 */
	private static int imageRes(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * This is the latest AlertDialog shown anywhere, so it must be read right after the click that
	 * opens the wanted dialog.
	 */
	private static AlertDialog alert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * A depth-first walk that adds EditTexts in child order; enterAddress relies on that order to
	 * put the IP field before the port field.
	 */
	private static void collectEditTexts(View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectEditTexts(((ViewGroup) v).getChildAt(i), out);
	}

	private static SDMobileActivity launch() throws Exception {
		SDMobileActivity login = (SDMobileActivity) Host.launch();
		// An enabled login button is taken as the sign that the app has connected; the test fails
		// after 15 s otherwise.
		assertTrue("connected", Host.idleUntil(() -> login.findViewById(R.id.btLogin).isEnabled(), 15000));
		return login;
	}

	private static TabLayoutActivity logIn(Activity login) throws Exception {
		((EditText) login.findViewById(R.id.etUsername)).setText("admin");
		((EditText) login.findViewById(R.id.etPassword)).setText("admin");
		login.findViewById(R.id.btLogin).performClick();
		// Waits until the login screen starts its next activity, then Host.follow builds that
		// activity, which is cast to the tab host.
		assertTrue("logged in", Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 15000));
		return (TabLayoutActivity) Host.follow(login);
	}

	/** The login screen's settings icon: types the address into the dialog and taps OK. */
	private static void enterAddress(Activity login, String ip, String port) {
		login.findViewById(R.id.imageSettings).performClick();
		AlertDialog d = alert();
		List<EditText> fields = new ArrayList<>();
		// The dialog's fields are found by walking its decor view: index 0 is the IP field and
		// index 1 the port field.
		collectEditTexts(d.getWindow().getDecorView(), fields);
		fields.get(0).setText(ip);
		fields.get(1).setText(port);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the pending looper work so the save, the toast and any reconnect have happened
		// before the caller asserts.
		Host.idle();
	}

	private static Activity openTab(TabLayoutActivity tabs, int button) {
		tabs.findViewById(button).performClick();
		Host.idle();
		// Clicking a tab button switches the tab host's local activity, so after idling the
		// current activity is that tab's screen.
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void loginSettingsSaveTheAddressAndReconnect() throws Exception {
		SDMobileActivity login = launch();
		DispatchServer b = second();
		enterAddress(login, "127.0.0.1", "" + b.getPort());
		assertEquals("" + b.getPort(), prefs().getString("port", null));
		// The reconnect counts only when the new server holds the single client, the old one has
		// none, and the login button is enabled again.
		assertTrue(Host.idleUntil(() -> b.clientCount() == 1 && server.clientCount() == 0
				&& login.findViewById(R.id.btLogin).isEnabled(), 15000));
		assertNotNull(logIn(login));
	}

	@Test
	public void portIsANumberFrom1To65535AndUnsetAddressReadsAlikeEverywhere() throws Exception {
		SDMobileActivity login = launch();
		// This is the port saved before the bad inputs, and every rejected input must leave it
		// unchanged.
		String saved = prefs().getString("port", null);
		String[] bad = {"0", "65536", "port"};
		// Each bad port (0, 65536 and a non-number) adds one toast, so after try i the count is i
		// + 1, each time with the invalidPort text.
		for (int i = 0; i < bad.length; i++) {
			enterAddress(login, "127.0.0.1", bad[i]);
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals(login.getString(R.string.invalidPort), ShadowToast.getTextOfLatestToast());
			assertEquals(saved, prefs().getString("port", null));
		}
		// 65535 is the top of the allowed range, so it is saved.
		enterAddress(login, "127.0.0.1", "65535");
		assertEquals("65535", prefs().getString("port", null));

		// With both keys removed, the login screen's defaulted address in AppParams becomes the
		// reference that the tab host and the Setup tab must match.
		prefs().edit().remove("ip").remove("port").commit();
		login.loadSettings();
		String address = AppParams.IP + ":" + AppParams.PORT;
		// The activity is built but not created, so only loadSettings runs and writes AppParams
		// again.
		Robolectric.buildActivity(TabLayoutActivity.class).get().loadSettings();
		assertEquals(address, AppParams.IP + ":" + AppParams.PORT);
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).create().get();
		assertEquals(address, text(setup, R.id.appServerIP) + ":" + text(setup, R.id.appServerPort));
	}

	@Test
	public void setupShowsAndSavesTheAddressAndTheTabHostReconnects() throws Exception {
		TabLayoutActivity tabs = logIn(launch());
		// Waiting for the unit list means the session has loaded before Setup is opened.
		assertTrue(Host.idleUntil(() -> tabs.getAllVehicle().size() > 0, 15000));
		Activity setup = openTab(tabs, R.id.buttonSetup);
		assertEquals("127.0.0.1", text(setup, R.id.appServerIP));
		assertEquals("" + server.getPort(), text(setup, R.id.appServerPort));
		// With no language saved, the label shows English.
		assertEquals(setup.getString(R.string.en), text(setup, R.id.textViewSpinnerLanguage));

		DispatchServer b = second();
		((EditText) setup.findViewById(R.id.appServerPort)).setText("" + b.getPort());
		// The handler in use before the save is kept so the test can wait for its connection to
		// end.
		TCPhandler old = Host.service.getTCPConnection();
		setup.findViewById(R.id.btn_save).performClick();
		while (old.isConnectionUP) // the old connection reports its end before the looper re-adds the listener
			Thread.sleep(10);
		assertEquals("" + b.getPort(), prefs().getString("port", null));
		assertTrue(Host.idleUntil(() -> b.clientCount() == 1 && server.clientCount() == 0, 15000));
		// A text message from the new server that reaches the tab host's message bar shows the
		// reconnected session delivers data.
		b.command("sms 1001 hello from b");
		assertTrue(Host.idleUntil(() -> text(tabs, R.id.textViewNMMessage).contains("hello from b"), 15000));
	}

	@Test
	public void languagePickRedrawsLoginAndSetupAndIsUsedAtTheNextStart() throws Exception {
		SDMobileActivity login = launch();
		login.findViewById(R.id.imageLanguage).performClick();
		// Item 1 of the language list picks German, as the de flag and the "Anmelden" label
		// confirm.
		shadowOf(alert()).clickOnItem(1);
		assertTrue(Host.idleUntil(() -> login.timerLogin == null, 5000)); // the redrawn screen found the connection up
		assertEquals(R.drawable.de, imageRes(login, R.id.imageLanguage));
		assertEquals("Anmelden", text(login, R.id.btLogin));

		TabLayoutActivity tabs = logIn(login);
		// The German pick is in the saved settings once the user has logged in.
		assertEquals("de", prefs().getString("language", null));
		Activity setup = openTab(tabs, R.id.buttonSetup);
		assertEquals("Deutsch", text(setup, R.id.textViewSpinnerLanguage));
		setup.findViewById(R.id.layoutSpinnerLanguage).performClick();
		// Item 5 picks Spanish here; the tab redraws at once, and the later Save stores the
		// choice.
		shadowOf(alert()).clickOnItem(5);
		Host.idle();
		assertEquals(R.drawable.es, imageRes(setup, R.id.imageLanguage));
		assertEquals("Guardar", text(setup, R.id.btn_save));
		setup.findViewById(R.id.btn_save).performClick();
		assertEquals("es", prefs().getString("language", null));

		// Stopping the app lets the next launch read the language from the saved settings alone.
		Host.stop();
		SDMobileActivity next = launch();
		assertEquals(R.drawable.es, imageRes(next, R.id.imageLanguage));
		assertEquals("Iniciar sesión", text(next, R.id.btLogin));
	}

	@Test
	public void logoShowsAboutAndArrowSlidesTheMenu() throws Exception {
		TabLayoutActivity tabs = logIn(launch());
		tabs.findViewById(R.id.buttonLogo).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(tabs.getString(R.string.app_name), shadowOf(about).getTitle());
		String texts = Host.texts(about.getWindow().getDecorView());
		// The about text must hold the version string and an address with '@' without pinning its
		// exact wording.
		assertTrue(texts, texts.contains(tabs.getString(R.string.version)) && texts.contains("@"));
		assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) about.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

		View menu = tabs.findViewById(R.id.layoutMenu);
		// The slide handle toggles the menu: the first click hides it and the second shows it
		// again.
		tabs.findViewById(R.id.layoutSlideMenu).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		tabs.findViewById(R.id.layoutSlideMenu).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
	}

	@Test
	public void popupAndNotificationTapsOpenTheirTab() throws Exception {
		prefs().edit().putString("language", "de").commit(); // the popup's title is matched in the screen's language
		TabLayoutActivity tabs = logIn(launch());
		TabHost host = tabs.getTabHost();
		assertTrue(Host.idleUntil(() -> tabs.getAllVehicle().size() > 0, 15000));
		server.command("sms 1001 on my way");
		// The popup's title must switch to the newMessage text, and tapping it opens the "Text"
		// tab.
		assertTrue(Host.idleUntil(() -> text(tabs, R.id.slideTabsText).equals(tabs.getString(R.string.newMessage)), 15000));
		tabs.findViewById(R.id.layoutNewMessage).performClick();
		Host.idle();
		assertEquals("Text", host.getCurrentTabTag());

		server.command("alarm 138 1002");
		NotificationManager nm = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alarm posts a notification under the alert icon's id, which is how it is found.
		assertTrue(Host.idleUntil(() -> shadowOf(nm).getNotification(R.drawable.alert) != null, 15000));
		Notification n = shadowOf(nm).getNotification(R.drawable.alert);
		// Starting NotificationActivity with the intent saved in the notification's PendingIntent
		// stands for a tap, and it must bring the tab host to "Alarms".
		Robolectric.buildActivity(NotificationActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		assertTrue(Host.idleUntil(() -> "Alarms".equals(host.getCurrentTabTag()), 5000));
	}

	@Test
	public void logoutReturnsToLoginAndExitEndsTheApp() throws Exception {
		SDMobileActivity login = launch();
		TabLayoutActivity tabs = logIn(login);
		// Back on the Setup tab asks whether to log out or exit; the neutral button logs out and
		// finishes the tab host.
		openTab(tabs, R.id.buttonSetup).onBackPressed();
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertTrue(tabs.isFinishing());
		// Robolectric does not pass activity results on by itself, so the finished tab host's
		// result is handed to the login screen, where a second login must then work.
		shadowOf(login).receiveResult(tabs.getIntent(), shadowOf((Activity) tabs).getResultCode(), shadowOf((Activity) tabs).getResultIntent());
		TabLayoutActivity again = logIn(login);

		openTab(again, R.id.buttonSetup).onBackPressed();
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This security manager allows every permission but throws on System.exit, turning the
		// app's exit into an exception that carries its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Host.idle();
			fail("exit did not end the app");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed in finally so later tests can exit normally.
			System.setSecurityManager(null);
		}
		// Besides calling exit(0), the app must finish the tab host and kill its own process.
		assertTrue(again.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
