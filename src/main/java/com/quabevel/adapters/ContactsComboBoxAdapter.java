/*
 * Backs a spinner of contacts, building both the closed view and each dropdown row in
 * getCustomView so they look the same. Rows are recycled through a holder kept in the view tag.
 * The icon is picked from contactType, with values 1 to 4 mapped to fixed drawables and anything
 * else to the blue private-call icon. The context must be an Activity, because inflation uses its
 * layout inflater.
 */
package com.quabevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.Contact;
import com.quabevel.lib.R;

import java.util.ArrayList;

/*This class transforms data from a Arraylist into an customizable list.
Each row shows the contact name and an icon for its call type.
*/
public class ContactsComboBoxAdapter extends ArrayAdapter<Contact> {

    private Context context;
    /**
     * The layout given here must contain views with the ids language and icon, since getCustomView
     * looks both up in every new row.
     */
    int layoutResourceId;
    private ArrayList<Contact> listValues;

    public ContactsComboBoxAdapter(Context context, int layoutResourceId, ArrayList<Contact> listValues) {
        super(context, layoutResourceId, listValues);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.listValues = listValues;

    }

    private class ImagesSpinnerHolder {
        ImageView imgSpinner;
        TextView textSpinner;
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);

    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        ImagesSpinnerHolder holder;

        if (row == null) {

            // The cast throws a ClassCastException if the adapter was built with a context that is
            // not an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // Passing parent with attach set to false lets the row's layout parameters resolve
            // against the spinner, and leaves adding the row to the spinner itself.
            row = inflater.inflate(layoutResourceId, parent, false);


            holder = new ImagesSpinnerHolder();
            holder.textSpinner = (TextView) row.findViewById(R.id.language);
            holder.imgSpinner = (ImageView) row.findViewById(R.id.icon);

            row.setTag(holder);

        } else {
            holder = (ImagesSpinnerHolder) row.getTag();
        }

        // Both the text and the icon are reset on every call, so a recycled row never keeps
        // another contact's data.
        holder.textSpinner.setText(getTextFromArrayList(position));
        holder.imgSpinner.setImageResource(getImageFromArrayList(position));

        return row;

    }

    // name of the contact at the given position
    private String getTextFromArrayList(final int position) {

        Contact contact = this.listValues.get(position);
        return contact.name;
    }

    // icon matching the call type of the contact at the given position
    private int getImageFromArrayList(final int position) {
        Contact contact = this.listValues.get(position);

        // For example, contactType 2 gives the green group-call icon, while 0 or 7 falls through
        // to the blue private-call icon.
        switch (contact.contactType) {
            case 1:
                return R.drawable.call_private_green_small;

            case 2:
                return R.drawable.call_group_green_small;

            case 3:
                return R.drawable.call_all_green_small;

            case 4:
                return R.drawable.dial;

            default:
                return R.drawable.call_private_blue_small;

        }
    }


}
