package com.quabevel.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.lib.Msg;
import com.quabevel.lib.R;

import java.util.ArrayList;

/**
 * One conversation with a unit: messages the dispatcher sent are drawn on the right, the unit's on
 * the left, each with its text and time; the dispatcher's also show whether the unit acknowledged
 * them (delivered) or not yet (sending).
 *
 * The three lists are the caller's and run in parallel (one flag of each per message). The acked
 * list is kept by reference and updated by setACK; a flag missing for a position reads as false.
 */
public class ConversationGridViewAdapter extends BaseAdapter {

    /** Bubble colours: the dispatcher's messages (right) and the unit's (left). */
    private static final int COLOR_DISPATCHER = 0xFFD6E6FA;
    private static final int COLOR_UNIT = 0xFFEEEEEE;

    private final Activity activity;
    private final ArrayList<Msg> listMessages;
    private final ArrayList<Boolean> sentByDispatcher;
    private final ArrayList<Boolean> acked;

    public ConversationGridViewAdapter(Activity activity, ArrayList<Msg> listMessages,
                                       ArrayList<Boolean> sentByDispatcher, ArrayList<Boolean> acked) {
        this.activity = activity;
        this.listMessages = listMessages != null ? listMessages : new ArrayList<Msg>();
        this.sentByDispatcher = sentByDispatcher != null ? sentByDispatcher : new ArrayList<Boolean>();
        this.acked = acked != null ? acked : new ArrayList<Boolean>();
    }

    private static class ViewHolder {
        LinearLayout layoutRow;
        LinearLayout layoutBubble;
        TextView textViewMessage;
        TextView textViewTime;
        TextView textViewStatus;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a ViewHolder tag is inflated anew, so the cast in the else
        // branch cannot fail.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = activity.getLayoutInflater().inflate(R.layout.row_conversation, parent, false);
            holder = new ViewHolder();
            holder.layoutRow = (LinearLayout) convertView.findViewById(R.id.layoutConversationRow);
            holder.layoutBubble = (LinearLayout) convertView.findViewById(R.id.layoutConversationBubble);
            holder.textViewMessage = (TextView) convertView.findViewById(R.id.textViewConversationText);
            holder.textViewTime = (TextView) convertView.findViewById(R.id.textViewConversationTime);
            holder.textViewStatus = (TextView) convertView.findViewById(R.id.textViewConversationStatus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Msg msg = listMessages.get(position);
        // flag() reads a position past the end of a shorter list as false instead of throwing.
        boolean mine = flag(sentByDispatcher, position);

        // Side, colour, text and status are all set on every call, because a recycled row may
        // still show a message from the other side.
        holder.layoutRow.setGravity(mine ? Gravity.END : Gravity.START);
        holder.layoutBubble.setBackgroundColor(mine ? COLOR_DISPATCHER : COLOR_UNIT);
        holder.textViewMessage.setText(msg.message != null ? msg.message : "");
        holder.textViewTime.setText(MessagesGridViewAdapter.formatTime(msg.received));

        if (mine) {
            holder.textViewStatus.setVisibility(View.VISIBLE);
            // Status is shown for the dispatcher's messages only. It must be made visible again
            // here, since the row may have been hidden with GONE for a unit's message.
            holder.textViewStatus.setText(flag(acked, position) ? R.string.adp_delivered : R.string.adp_sending);
        } else {
            holder.textViewStatus.setVisibility(View.GONE);
        }

        return convertView;
    }

    /** Marks the messages with this sequence id as acknowledged by the unit. */
    public void setACK(String seqID) {
        if (seqID == null) {
            return;
        }
        // Every message with this seqID is marked, not just the first. No redraw happens here;
        // changeView does that.
        for (int i = 0; i < listMessages.size(); i++) {
            if (seqID.equals(listMessages.get(i).seqID)) {
                // Pads the acked list with false up to i so set(i) is in range. For example, size
                // 2 and a match at i = 4 adds entries 2, 3 and 4, then sets 4 to true.
                while (acked.size() <= i) {
                    acked.add(false);
                }
                acked.set(i, true);
            }
        }
    }

    /** Redraws the rows if a message with this sequence id is in the conversation. */
    public void changeView(String seqID) {
        if (seqID == null) {
            return;
        }
        // Redraws once, at the first match; an id not in the conversation changes nothing.
        for (Msg msg : listMessages) {
            if (seqID.equals(msg.seqID)) {
                notifyDataSetChanged();
                return;
            }
        }
    }

    private static boolean flag(ArrayList<Boolean> flags, int position) {
        // A null entry reads as false, as does a missing one.
        return position < flags.size() && Boolean.TRUE.equals(flags.get(position));
    }
}
