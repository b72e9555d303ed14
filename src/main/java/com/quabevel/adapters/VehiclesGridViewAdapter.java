package com.quabevel.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevel.lib.R;
import com.quabevel.lib.Vehicle;

import java.util.ArrayList;

/**
 * The Live tab's grid of units: one cell per vehicle with its icon, its name, a checked/unchecked
 * mark telling whether the unit is displayed on the map, and a disabled look for units that are
 * switched off.
 *
 * The vehicle list and the disabled list are the caller's, kept by reference (the caller changes
 * them in place and then tells the adapter). The displayed flags are the adapter's own: every unit
 * starts not displayed, and the caller reports each change through changeDisplayed and
 * changeDisplayAll. Flags missing for a position (a list shorter than the vehicle list) read as
 * not displayed, and as disabled only when the vehicle's own status is off.
 */
public class VehiclesGridViewAdapter extends BaseAdapter {

    /** Alpha of a disabled unit's icon and name. */
    private static final float DISABLED_ALPHA = 0.4f;

    private final Activity activity;
    private final ArrayList<Vehicle> listVehicles;
    private final ArrayList<Boolean> disabled;
    /**
     * Unlike disabled, this list belongs to the adapter and never reaches the caller.
     */
    private final ArrayList<Boolean> displayed = new ArrayList<Boolean>();

    /** The context is not kept: rows are inflated through the activity. */
    public VehiclesGridViewAdapter(Activity activity, Context context, ArrayList<Vehicle> listVehicles, ArrayList<Boolean> disabled) {
        this.activity = activity;
        this.listVehicles = listVehicles != null ? listVehicles : new ArrayList<Vehicle>();
        this.disabled = disabled != null ? disabled : new ArrayList<Boolean>();
        // One false flag per vehicle present now. Vehicles added later read as not displayed until
        // one of the change methods grows the list.
        fillDisplayed(false);
    }

    /** Read by the caller from a cell's tag to change the mark of that cell directly. */
    public static class ViewHolder {
        public ImageView imgViewIcon;
        public TextView textViewName;
        public ImageView imgViewChecked;
        public ImageView imgViewDisabled;
    }

    @Override
    public int getCount() {
        return listVehicles.size();
    }

    @Override
    public Vehicle getItem(int position) {
        return listVehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.row_vehicle, parent, false);
            holder = new ViewHolder();
            holder.imgViewIcon = (ImageView) convertView.findViewById(R.id.imgViewVehicleIcon);
            holder.textViewName = (TextView) convertView.findViewById(R.id.textViewVehicleName);
            holder.imgViewChecked = (ImageView) convertView.findViewById(R.id.imgViewVehicleChecked);
            holder.imgViewDisabled = (ImageView) convertView.findViewById(R.id.imgViewVehicleDisabled);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Vehicle vehicle = listVehicles.get(position);
        holder.imgViewIcon.setImageResource(vehicle.getSmallIcon());
        holder.textViewName.setText(vehicle.name != null ? vehicle.name : "");
        holder.imgViewChecked.setImageResource(isDisplayed(position) ? R.drawable.checked : R.drawable.unchecked);

        boolean off = isDisabled(position);
        // Alpha and the disabled mark are set both ways, because a recycled cell may have shown a
        // disabled unit.
        holder.imgViewIcon.setAlpha(off ? DISABLED_ALPHA : 1f);
        holder.textViewName.setAlpha(off ? DISABLED_ALPHA : 1f);
        holder.imgViewDisabled.setVisibility(off ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /** Marks one unit as displayed on the map or not, and redraws the grid. */
    public void changeDisplayed(int position, boolean isDisplayed) {
        if (position < 0 || position >= listVehicles.size()) {
            return;
        }
        // Grows the list first, so set(position) stays in range for vehicles added after
        // construction.
        fillDisplayed(false);
        displayed.set(position, isDisplayed);
        notifyDataSetChanged();
    }

    /** Marks every unit as displayed on the map or not, and redraws the grid. */
    public void changeDisplayAll(boolean isDisplayed) {
        // Cleared first, so every entry takes the new value rather than only the new entries.
        displayed.clear();
        fillDisplayed(isDisplayed);
        notifyDataSetChanged();
    }

    /**
     * Sets one unit's disabled flag in the caller's list (which the caller has usually set
     * already, as the list is shared) and redraws the grid.
     */
    public void changeDisabled(int position, boolean isDisabled) {
        if (position < 0 || position >= listVehicles.size()) {
            return;
        }
        while (disabled.size() <= position) {
            // Padding entries take each vehicle's own status, the same value isDisabled gives them
            // now, so the other cells keep their look. For example, size 1 and position 3 adds
            // entries 1, 2 and 3 from status, then sets 3.
            disabled.add(!listVehicles.get(disabled.size()).status);
        }
        disabled.set(position, isDisabled);
        notifyDataSetChanged();
    }

    /** Grows the displayed flags to one per vehicle, new entries taking the given value. */
    private void fillDisplayed(boolean value) {
        while (displayed.size() < listVehicles.size()) {
            displayed.add(value);
        }
    }

    private boolean isDisplayed(int position) {
        return position < displayed.size() && Boolean.TRUE.equals(displayed.get(position));
    }

    private boolean isDisabled(int position) {
        if (position < disabled.size()) {
            return Boolean.TRUE.equals(disabled.get(position));
        }
        // With no flag for this position, a vehicle whose status is false is shown as disabled.
        return !listVehicles.get(position).status;
    }
}
