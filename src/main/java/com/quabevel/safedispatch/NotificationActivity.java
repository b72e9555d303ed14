/*
 * Turns a notification tap into an app broadcast. The int extra "key" of the launching intent
 * picks the action (1 message, 2 alert, 3 poll), then the activity sends the broadcast, returns
 * RESULT_OK with its own intent and finishes without showing a layout.
 */
package com.quabevel.safedispatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    public static final String NOTIFICATION_ALERT_INTENT = "notification_alert_clicked_intent";
    public static final String NOTIFICATION_MESSAGE_INTENT = "notification_message_clicked_intent";
    public static final String NOTIFICATION_POLL_INTENT = "notification_poll_clicked_intent";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b= getIntent().getExtras();
        int result = b.getInt("key");

        Intent broadcast = new Intent();
        // Any other key leaves the action unset, and the broadcast is still sent.
        switch(result){
            case 1: broadcast.setAction(NOTIFICATION_MESSAGE_INTENT); break;
            case 2: broadcast.setAction(NOTIFICATION_ALERT_INTENT); break;
            case 3: broadcast.setAction(NOTIFICATION_POLL_INTENT); break;
        }
        this.getBaseContext().sendBroadcast( broadcast );

        setResult( Activity.RESULT_OK, getIntent() );
        finish();
    }
}
