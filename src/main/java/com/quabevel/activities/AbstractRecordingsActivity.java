/*
 * Declares an abstract Activity that subclasses complete by implementing deleteSelected, with
 * public activity, context and parentTab fields.
 */
package com.quabevel.activities;

import android.app.Activity;
import android.content.Context;

public abstract class AbstractRecordingsActivity extends Activity{
	
	public Activity activity;
	public Context context;
	/** Tab attribute */
	public AbstractParentActivity parentTab;


	public abstract void deleteSelected(int todelete);	
}
