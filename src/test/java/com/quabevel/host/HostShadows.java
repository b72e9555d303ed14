package com.quabevel.host;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's configuration: Robolectric fakes the tab host by default; these
 * pass-through shadows let the real TabHost/TabActivity/LocalActivityManager run the tabs.
 * Registered for every run in robolectric.properties.
 */
public final class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/** A tab child's getParent() gives the real parent, as on a device. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		protected Activity getParent() {
			// This reads the parent field that Activity keeps, instead of the shadow's own answer.
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/**
	 * TabActivity is given the same real getParent() as every other activity.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealParentActivity {}

	/**
	 * This applies from SDK 34 on. Answering false for every intent makes each intent start as an
	 * ordinary activity.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false, minSdk = 34)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
