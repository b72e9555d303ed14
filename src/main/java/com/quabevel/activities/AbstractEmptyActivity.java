/*
 * Declares a plain Activity subclass that adds no behavior of its own.
 */
package com.quabevel.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty activity.
 *
 */
public class AbstractEmptyActivity extends Activity {

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires this super call; if it is skipped, the framework throws when the
		// activity starts.
		super.onCreate(savedInstanceState);
	}
}
