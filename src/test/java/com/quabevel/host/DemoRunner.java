package com.quabevel.host;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

/**
 * Runs the demo build in the host: the app as the build packages it with the application id
 * com.quabevel.safedispatch.demo (target/resources-demo.ap_, aapt's --rename-manifest-package),
 * so SDMobileActivity starts it in demo mode.
 */
public class DemoRunner extends RobolectricTestRunner {

	public DemoRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		// The base properties are copied so that only the resource apk path differs from the
		// normal build.
		Properties p = new Properties();
		p.putAll(super.getBuildSystemApiProperties());
		// If the build gives no android_resource_apk, getProperty returns null and this line
		// throws.
		p.setProperty("android_resource_apk", p.getProperty("android_resource_apk").replace("resources.ap_", "resources-demo.ap_"));
		return p;
	}
}
