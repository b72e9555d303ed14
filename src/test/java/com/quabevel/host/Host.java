package com.quabevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabevel.services.TCPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import stubs.server.DispatchServer;

/**
 * Runs the app in its host as a user starts it: the launcher activity resolved through the
 * PackageManager, the bound TCPService created when the activity binds it, the main looper idled.
 */
public final class Host {

	private Host() {}

	/** The app's bound service, once launch() created it. */
	public static TCPService service;

	/** Points the app's saved settings (file = package name) at the stand-in server on loopback. */
	public static void pointAt(int port) {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the settings are stored before a following launch
		// reads them.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("ip", "127.0.0.1").putString("port", String.valueOf(port)).commit();
	}

	/** Starts a stand-in (no audio ports) on a copy of its data file changed by edit and points the app at it. */
	public static DispatchServer serve(UnaryOperator<String> edit) throws Exception {
		// The edit goes into a temporary copy, so the shared data file under stubs/server is never
		// changed.
		Path data = Files.createTempFile("dispatch", ".txt");
		Files.writeString(data, edit.apply(Files.readString(Paths.get("stubs/server/dispatch-data.txt"))));
		DispatchServer server = new DispatchServer(0, data, -1, -1);
		server.start();
		pointAt(server.getPort());
		return server;
	}

	/** Starts the MAIN/LAUNCHER activity; the service bound in its onCreate is created then. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// If no MAIN/LAUNCHER activity resolves, info is null and the next line throws.
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		return launch(main.setClassName(app, info.activityInfo.name));
	}

	/** Starts the activity of the intent as a caller does; the service it binds is created then. */
	public static Activity launch(Intent main) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<TCPService> service = Robolectric.buildService(TCPService.class);
		// The binder must be registered before the activity's create, because the activity binds
		// the service in onCreate. The binder comes from the not-yet-created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TCPService.class), service.get().onBind(main));
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(main.getComponent().getClassName()), main);
		c.create();
		// The service is created only after the activity's onCreate, the same order in which a
		// bind creates it on a device.
		Host.service = service.create().get();
		c.start().postCreate(null).resume().visible();
		idle();
		return c.get();
	}

	/** Starts the activity that {@code from} asked for with startActivity(ForResult). */
	public static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity removes the intent, so a second call gets the following intent or
		// null.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, next).setup().get();
		idle();
		return a;
	}

	/** Ends the connection and parser threads of the last launch, telling no listener. */
	public static void stop() {
		if (service != null) {
			// Listeners are removed first, so that stopping the connection and the parser reaches
			// none of them.
			service.clearITCPListeners();
			service.stopTCPConnection();
			service.getTCPmsgParser().Stop();
			// The field is cleared so that a second stop() does nothing.
			service = null;
		}
	}

	/** Launches, logs in as a user does and returns the tab host that the login opens. */
	public static Activity login(String user, String password) throws Exception {
		Activity login = launch();
		// The result is ignored, so after 15 s the login goes ahead even if the button is still
		// disabled.
		idleUntil(() -> login.findViewById(com.quabevel.safedispatch.R.id.btLogin).isEnabled(), 15000);
		((android.widget.EditText) login.findViewById(com.quabevel.safedispatch.R.id.etUsername)).setText(user);
		((android.widget.EditText) login.findViewById(com.quabevel.safedispatch.R.id.etPassword)).setText(password);
		login.findViewById(com.quabevel.safedispatch.R.id.btLogin).performClick();
		// peek leaves the intent in place, so follow() can still take it.
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 15000);
		return follow(login);
	}

	/**
	 * Holds the main thread for millis after each resume of a {@code type} activity, as a slow
	 * device's tab switch does: the server's reply to what its onResume asked for comes in before
	 * the code after the switch runs.
	 */
	public static void slowResume(Class<? extends Activity> type, long millis) {
		// The callback is never unregistered, so it stays in effect for the rest of this
		// application's run. Every callback method returns null, which is right because they all
		// return void.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Host.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					// args[0] is the activity whose callback this is.
					if (method.getName().equals("onActivityPostResumed") && type.isInstance(args[0]))
						Thread.sleep(millis);
					return null;
				}));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; false when the deadline passes first. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		// The deadline uses wall-clock time. The condition is checked after the first idle, so
		// with millis 0 a condition that already holds still returns true.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				// The 20 ms pause lets background threads post their work to the main looper
				// before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is reported like a timeout.
				return false;
			}
		}
	}

	/** The texts of the shown views under root, one per line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Prints the screen's texts (and the shown dialog's) and saves it as target/screens/name.png. */
	public static void show(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("== " + name + " ==\n" + texts(root));
		save(root, name);
		// The latest dialog may already be dismissed, so it is saved only while it is showing.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("-- dialog --\n" + texts(d.getWindow().getDecorView()));
			save(d.getWindow().getDecorView(), name + "-dialog");
		}
	}

	private static void save(View root, String name) throws Exception {
		// The width is fixed at 480 px, and the height can grow up to 800 px.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		// The height is at least 1 because createBitmap rejects a height of 0, which an empty view
		// measures to.
		root.layout(0, 0, 480, Math.max(1, root.getMeasuredHeight()));
		Bitmap b = Bitmap.createBitmap(480, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
