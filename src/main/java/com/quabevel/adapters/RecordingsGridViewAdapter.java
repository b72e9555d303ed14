package com.quabevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.R;
import com.quabevel.lib.Recording;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The Recordings tab's list: one row per recording with the name chosen for it (the unit's name,
 * or the user's own for the user's calls), its start time, duration and call type, and whether it
 * is playing now.
 *
 * The recordings and the playing flags are the caller's lists, kept by reference and parallel
 * (one flag per recording); the caller may refill the flags after building the adapter. A flag
 * missing for a position reads as not playing.
 */
public class RecordingsGridViewAdapter extends BaseAdapter {

    /** Call types as the radio code numbers them (RadioActivity): all, private, group. */
    private static final int ALL_CALL = 101;
    private static final int PRIVATE_CALL = 102;
    private static final int GROUP_CALL = 103;

    /** Row background while a recording plays. */
    private static final int COLOR_PLAYING = 0xFFC8E6C9;

    private final Activity activity;
    private final ArrayList<Recording> listRecordings;
    private final ArrayList<Boolean> playing;

    /** The context is not kept: rows are inflated through the activity. */
    public RecordingsGridViewAdapter(Activity activity, Context context, ArrayList<Recording> listRecordings, ArrayList<Boolean> playing) {
        this.activity = activity;
        this.listRecordings = listRecordings != null ? listRecordings : new ArrayList<Recording>();
        this.playing = playing != null ? playing : new ArrayList<Boolean>();
    }

    private static class ViewHolder {
        View layoutRow;
        TextView textViewName;
        TextView textViewStart;
        TextView textViewDuration;
        ImageView imageViewCallType;
        TextView textViewCallType;
        TextView textViewPlaying;
    }

    @Override
    public int getCount() {
        return listRecordings.size();
    }

    @Override
    public Recording getItem(int position) {
        return listRecordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_recording, parent, false);
            holder = new ViewHolder();
            // The row root itself takes the playing background.
            holder.layoutRow = convertView;
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewRecordingName);
            holder.textViewStart = (TextView) convertView.findViewById(R.id.textViewRecordingStart);
            holder.textViewDuration = (TextView) convertView.findViewById(R.id.textViewRecordingDuration);
            holder.imageViewCallType = (ImageView) convertView.findViewById(R.id.imageViewRecordingCallType);
            holder.textViewCallType = (TextView) convertView.findViewById(R.id.textViewRecordingCallType);
            holder.textViewPlaying = (TextView) convertView.findViewById(R.id.textViewRecordingPlaying);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Recording recording = listRecordings.get(position);

        // NameForDisplay is set when the list arrives: the user's name for type 1, otherwise the
        // unit's name when the unit is known. Without one, the unit's id is shown.
        if (recording.NameForDisplay != null && recording.NameForDisplay.length() > 0) {
            holder.textViewName.setText(recording.NameForDisplay);
        } else {
            // Without a display name, the unit's id fills the adp_unit_id string.
            holder.textViewName.setText(activity.getString(R.string.adp_unit_id, String.valueOf(recording.subID)));
        }

        // startGMT and endGMT are in seconds.
        SimpleDateFormat format = new SimpleDateFormat("MMM-dd HH:mm:ss", Locale.getDefault());
        // The long literal keeps the seconds-to-milliseconds product in long arithmetic.
        holder.textViewStart.setText(format.format(new Date(recording.startGMT * 1000L)));
        // An end before the start gives a negative length, which formatDuration shows as 0:00.
        holder.textViewDuration.setText(formatDuration(recording.endGMT - recording.startGMT));

        int callTypeText = getCallTypeText(recording);
        // 0 means the call type is unknown; the text and icon are hidden together.
        if (callTypeText != 0) {
            holder.textViewCallType.setText(callTypeText);
            holder.imageViewCallType.setImageResource(getCallTypeIcon(callTypeText));
            holder.textViewCallType.setVisibility(View.VISIBLE);
            holder.imageViewCallType.setVisibility(View.VISIBLE);
        } else {
            holder.textViewCallType.setVisibility(View.GONE);
            holder.imageViewCallType.setVisibility(View.GONE);
        }

        boolean isPlaying = position < playing.size() && Boolean.TRUE.equals(playing.get(position));
        // INVISIBLE keeps the column's width when a recording is not playing.
        holder.textViewPlaying.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
        if (isPlaying) {
            holder.layoutRow.setBackgroundColor(COLOR_PLAYING);
        } else {
            // Clears the green of a recycled row that showed a playing recording.
            holder.layoutRow.setBackground(null);
        }

        return convertView;
    }

    /** Sets one recording's playing flag in the caller's list and redraws the rows. */
    public void changePlaying(int position, boolean isPlaying) {
        // A position outside the recordings is ignored.
        if (position < 0 || position >= listRecordings.size()) {
            return;
        }
        // Pads the caller's flag list with false so set(position) is in range.
        while (playing.size() <= position) {
            playing.add(false);
        }
        playing.set(position, isPlaying);
        notifyDataSetChanged();
    }

    /**
     * The call type's name. The demo list numbers it in Recording.type like the radio code
     * (101 all, 102 private, 103 group); the server's list in typeID like a radio call
     * (1 private, 2 group, 3 all). 0 when unknown.
     */
    private static int getCallTypeText(Recording recording) {
        // type is checked first, so a recording with a known type is never judged by its typeID.
        switch (recording.type) {
            case ALL_CALL:
                return R.string.AllCall;
            case PRIVATE_CALL:
                return R.string.PrivateCall;
            case GROUP_CALL:
                return R.string.GroupCall;
            default:
                break;
        }
        switch (recording.typeID) {
            case 1:
                return R.string.PrivateCall;
            case 2:
                return R.string.GroupCall;
            case 3:
                return R.string.AllCall;
            default:
                return 0;
        }
    }

    private static int getCallTypeIcon(int callTypeText) {
        if (callTypeText == R.string.AllCall) {
            return R.drawable.call_all_green_small;
        } else if (callTypeText == R.string.GroupCall) {
            return R.drawable.call_group_green_small;
        }
        // PrivateCall, and any other id, gets the private icon.
        return R.drawable.call_private_green_small;
    }

    /** Seconds as m:ss, for example 75 gives 1:15; a negative length shows 0:00. */
    private static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Locale.US keeps the digits ASCII. Minutes are not folded into hours: 3725 gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
