package com.quabevel.activities;

import android.app.Activity;
import android.content.Context;

/**
 * The Class AbstractMessagesActivity is used to define a base for Messages activities.
 * 
 */
public abstract class AbstractMessagesActivity extends Activity {

	/** The activity. */
	public Activity activity;
	
	/** The context. */
	public Context context;
	
	/** The parent tab. */
	public AbstractParentActivity parentTab;
	
	/** The last messages. */
	public boolean LASTMESSAGES = true;


}
