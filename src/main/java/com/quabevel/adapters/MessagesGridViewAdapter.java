/*
 * Binds one row per message from the caller's list, using a holder that caches each row's icon,
 * name, text and time views. getView reads the Msg at the position, uses a default icon and an
 * unknown-unit label when it has no sender, and formats the receive time with formatTime, which
 * ConversationGridViewAdapter also calls.
 */
package com.quabevel.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.Msg;
import com.quabevel.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Text tab's overview: one row per unit with its latest message, showing the unit's icon and
 * name, the text and when it was received. The list is the caller's, kept by reference.
 */
public class MessagesGridViewAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<Msg> listMessages;

    public MessagesGridViewAdapter(Activity activity, ArrayList<Msg> listMessages) {
        this.activity = activity;
        // A null list becomes an empty list owned by the adapter, so getCount returns 0 and later
        // changes to the caller's list never reach it.
        this.listMessages = listMessages != null ? listMessages : new ArrayList<Msg>();
    }

    private static class ViewHolder {
        ImageView imageViewIcon;
        TextView textViewUnitName;
        TextView textViewMessage;
        TextView textViewTime;
    }

    @Override
    public int getCount() {
        return listMessages.size();
    }

    @Override
    public Msg getItem(int position) {
        return listMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the caller's list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view is reused only when its tag holds this adapter's holder; any other view
        // is inflated anew, so the cast below cannot fail.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_message, parent, false);
            holder = new ViewHolder();
            holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewMessageUnitIcon);
            holder.textViewUnitName = (TextView) convertView.findViewById(R.id.textViewMessageUnitName);
            holder.textViewMessage = (TextView) convertView.findViewById(R.id.textViewMessageText);
            holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewMessageTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Msg msg = listMessages.get(position);
        // A message from a unit that is not in the vehicle list has no sender.
        if (msg.from != null) {
            holder.imageViewIcon.setImageResource(msg.from.getSmallIcon());
            holder.textViewUnitName.setText(msg.from.name != null ? msg.from.name : "");
        } else {
            holder.imageViewIcon.setImageResource(R.drawable.peopleblue);
            holder.textViewUnitName.setText(R.string.adp_unknown_unit);
        }
        holder.textViewMessage.setText(msg.message != null ? msg.message : "");
        holder.textViewTime.setText(formatTime(msg.received));

        return convertView;
    }

    /** Time only for today's messages, month, day and time for older ones. */
    static String formatTime(Date date) {
        if (date == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // The year is compared too, because DAY_OF_YEAR repeats every year: a message from the
        // same date last year has the same day number, so it gets the longer format.
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        // Today gives a time such as 14:05:09, and older messages something like Mar-07 09:30,
        // with the month name in the default locale.
        SimpleDateFormat format = new SimpleDateFormat(today ? "HH:mm:ss" : "MMM-dd HH:mm", Locale.getDefault());
        return format.format(date);
    }
}
