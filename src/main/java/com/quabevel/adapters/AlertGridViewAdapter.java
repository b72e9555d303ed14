/*
 * Fills each alarm row with the unit name, type, time and an alert icon that shows whether that
 * alarm is acknowledged. The acknowledged flags live in a separate list that runs in parallel with
 * the alarm list, matched by position, so it needs at least as many entries as the alarm list.
 * changeACK sets one flag to true, and the row shows the "off" icon the next time getView draws
 * that position.
 */
package com.quabevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.lib.Alarm;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlertGridViewAdapter extends BaseAdapter {

    /**
     * The empty initial list is always replaced by the constructor argument, which is kept by
     * reference and shared with the caller.
     */
    private ArrayList<Boolean> acknowledged = new ArrayList<Boolean>();
    private Activity activity;
    private ArrayList<Alarm> listAlarms;

    public AlertGridViewAdapter(final Activity activity, ArrayList<Alarm> list, Context context, ArrayList<Boolean> acknowledged) {
        this.activity = activity;
        listAlarms = list;
        this.acknowledged = acknowledged;


    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public int getCount() {
        return listAlarms.size();
    }

    @Override
    public Alarm getItem(int position) {
        return listAlarms.get(position);
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        public TextView textViewUnitName;
        public TextView textViewType;
        public TextView textViewDate;
        public ImageView imageViewRecycle;
        public ImageView imageViewAlert;
        public LinearLayout layoutAlert;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        LayoutInflater inflater = activity.getLayoutInflater();

        // A new row is inflated only when the list offers no recycled view; a recycled one already
        // carries its holder in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.row_alert, null);

            holder.textViewUnitName = (TextView) convertView.findViewById(R.id.textViewUnitName);
            holder.textViewType = (TextView) convertView.findViewById(R.id.textViewType);
            holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
            holder.imageViewRecycle = (ImageView) convertView.findViewById(R.id.imageViewRecycle);
            holder.imageViewAlert = (ImageView) convertView.findViewById(R.id.imageViewAlert);
            holder.layoutAlert = (LinearLayout) convertView.findViewById(R.id.layoutAlert);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //Populate Data.
        holder.textViewUnitName.setText(listAlarms.get(position).unitName);
        holder.textViewType.setText(listAlarms.get(position).typestr);

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");


        // timeGMT is in seconds and is converted to milliseconds; the long literal keeps the
        // product in long arithmetic.
        Date date = new Date(listAlarms.get(position).timeGMT * 1000L);

        // DATE IS USED IN TODAY FORMAT

        SimpleDateFormat format;

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // Both dates are formatted as yyyyMMdd in the default time zone, and the strings are
        // compared to tell whether the alarm happened today. An alarm from today shows only hours,
        // minutes and seconds, such as "09:15:02". An older one shows the abbreviated month, the
        // day, and the hour and minute.
        if (day.format(date).equals(day.format(Calendar.getInstance().getTime()))) { // today
            format = new SimpleDateFormat("HH:mm:ss");
        } else {
            format = new SimpleDateFormat("MMM-dd HH:mm");
        }
        holder.textViewDate.setText(String.valueOf(format.format(date)));


        // Unboxing a null flag would throw, and a flag list shorter than the alarm list throws on
        // the index.
        boolean choice = acknowledged.get(position);
        if (choice) {
            if (choice) {
                holder.imageViewAlert.setImageResource(R.drawable.alert_off);
            }
        } else {
            holder.imageViewAlert.setImageResource(R.drawable.alert);
        }


        return convertView;
    }

    public void changeACK(final int position) {
        ViewHolder holder;

        boolean acknowledgedOnStart = acknowledged.get(position);
        SM.Debug("ACK ON START: " + position + "  | " + (acknowledgedOnStart ? "true" : "false"));
        // Removing and re-adding at the same index replaces the flag in place, so the list keeps
        // its size and the positions stay aligned with the alarms.
        acknowledged.remove(position);
        acknowledged.add(position, true);


        LayoutInflater inflater = activity.getLayoutInflater();
        holder = new ViewHolder();
        View row = inflater.inflate(R.layout.row_alert, null);
        try {
            holder.imageViewAlert = (ImageView) row.findViewById(R.id.imageViewAlert);
            holder.imageViewAlert.setImageResource(R.drawable.alert_off);
            row.setTag(holder);
            holder = (ViewHolder) row.getTag();

        } catch (Exception ignored) {
        }


    }


}
