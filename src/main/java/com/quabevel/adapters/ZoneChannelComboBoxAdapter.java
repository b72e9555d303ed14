package com.quabevel.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.R;
import com.quabevel.lib.radio.ZoneChannel;

import java.util.ArrayList;

/*
 * Lists zones and their channels for the zone combo box: a zone is a section row (zone icon, bold
 * name), each of its channels follows as an indented row (channel icon, channel name). Rows come
 * from the given layout, which must hold a TextView "language" and an ImageView "icon", as for
 * ContactsComboBoxAdapter.
 */
public class ZoneChannelComboBoxAdapter extends ArrayAdapter<ZoneChannel> {

    /** Extra left indent of a channel row, in dp. */
    private static final int CHANNEL_INDENT_DP = 24;

    private final int layoutResourceId;
    private final ArrayList<ZoneChannel> listValues;

    public ZoneChannelComboBoxAdapter(Context context, int layoutResourceId, ArrayList<ZoneChannel> listValues) {
        super(context, layoutResourceId, listValues);
        this.layoutResourceId = layoutResourceId;
        this.listValues = listValues;
    }

    private static class ViewHolder {
        ImageView imgSpinner;
        TextView textSpinner;
        int basePaddingLeft;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null || !(row.getTag() instanceof ViewHolder)) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.textSpinner = (TextView) row.findViewById(R.id.language);
            holder.imgSpinner = (ImageView) row.findViewById(R.id.icon);
            // The layout's own left padding is read once, at inflate time. Otherwise the indent
            // set below would add up each time the row is recycled.
            holder.basePaddingLeft = row.getPaddingLeft();
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        ZoneChannel zoneChannel = listValues.get(position);
        int indent = 0;
        // A row without a channel is drawn as a zone even when it is not marked as a section.
        if (zoneChannel.isSection() || zoneChannel.getChannel() == null) {
            holder.textSpinner.setText(zoneChannel.getZone() != null ? zoneChannel.getZone().ZoneName : "");
            // The typeface is set in both branches because the row may be reused for the other
            // kind.
            holder.textSpinner.setTypeface(null, Typeface.BOLD);
            holder.imgSpinner.setImageResource(R.drawable.zone_small);
        } else {
            String name = zoneChannel.getChannel().chName;
            holder.textSpinner.setText(name != null ? name : "");
            holder.textSpinner.setTypeface(null, Typeface.NORMAL);
            holder.imgSpinner.setImageResource(R.drawable.channel_small);
            float density = getContext().getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding; at density 1.5, 24 dp gives 36 px.
            indent = (int) (CHANNEL_INDENT_DP * density + 0.5f);
        }
        // Zone rows get the base padding back, so a row that was a channel loses its indent.
        row.setPadding(holder.basePaddingLeft + indent, row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());

        return row;
    }
}
