/*
 * Builds one alarm for now and one each for a day, a month and a year earlier, then reads the date
 * text of the row getView builds for each. Today's row must match hours, minutes and seconds. The
 * others must match three letters, a dash and two digits, then hours and minutes.
 */
package com.quabevel.adapters;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quabevel.lib.Alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** A row's time: today's alarms show the time only, others the date too. */
@RunWith(RobolectricTestRunner.class)
public class AlertGridViewAdapterTest {

	@Test
	public void onlyTodaysAlarmsShowTheTimeAlone() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Alarm> alarms = new ArrayList<Alarm>();
		int[] fields = {0, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR};   // now, and now less one day, month, year
		for (int f : fields) {
			Calendar c = Calendar.getInstance();
			if (f != 0)
				c.add(f, -1);
			Alarm al = new Alarm();
			// timeGMT holds seconds, so the milliseconds are divided by 1000 to fit the int.
			al.timeGMT = (int) (c.getTimeInMillis() / 1000);
			alarms.add(al);
		}
		AlertGridViewAdapter adapter = new AlertGridViewAdapter(a, alarms, a, new ArrayList<Boolean>(Arrays.asList(false, false, true, true)));
		for (int i = 0; i < alarms.size(); i++) {
			// A null convertView makes getView build a fresh row, whose tag holds the ViewHolder
			// read here.
			AlertGridViewAdapter.ViewHolder h = (AlertGridViewAdapter.ViewHolder) adapter.getView(i, null, null).getTag();
			String time = h.textViewDate.getText().toString();
			assertTrue(i + ": " + time, time.matches(i == 0 ? "\\d\\d:\\d\\d:\\d\\d" : "[A-Z][a-z]{2}-\\d\\d \\d\\d:\\d\\d"));
		}
	}
}
