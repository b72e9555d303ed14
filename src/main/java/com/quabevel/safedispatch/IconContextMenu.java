package com.quabevel.safedispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A context menu whose items show an icon beside their title, built as an AlertDialog list.
 * Picking an item closes the dialog and passes the item's action id to the listener.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private static class IconContextMenuItem {
		final CharSequence title;
		final Drawable icon;
		final int actionId;

		IconContextMenuItem(CharSequence title, Drawable icon, int actionId) {
			this.title = title;
			this.icon = icon;
			this.actionId = actionId;
		}
	}

	private final Activity parentActivity;
	private final ArrayList<IconContextMenuItem> items = new ArrayList<IconContextMenuItem>();
	/**
	 * Null until set. A pick with no listener still closes the dialog and does nothing else.
	 */
	private IconContextMenuOnClickListener clickHandler = null;

	/**
	 * id is taken for the caller's signature only: the dialog is built by createMenu, not managed
	 * by id through the activity.
	 */
	public IconContextMenu(Activity parent, int id) {
		this.parentActivity = parent;
	}

	/**
	 * Uses the deprecated getDrawable(int) without a theme. Title and icon are resolved once,
	 * here, and kept with the item.
	 */
	@SuppressWarnings("deprecation")
	public void addItem(Resources res, int textResourceId, int imageResourceId, int actionId) {
		items.add(new IconContextMenuItem(res.getText(textResourceId), res.getDrawable(imageResourceId), actionId));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	/**
	 * Builds a new dialog with the items added so far; the caller shows it.
	 */
	public Dialog createMenu(String menuTitle) {
		final MenuAdapter adapter = new MenuAdapter();
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuTitle);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row position, and it matches the index in items because the adapter
				// lists them in insertion order.
				IconContextMenuItem item = adapter.getItem(which);
				if (clickHandler != null) {
					clickHandler.onClick(item.actionId);
				}
			}
		});

		AlertDialog dialog = builder.create();
		// A touch outside dismisses the menu without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * One row per item: the icon left of the title, in a TextView made in code.
	 */
	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public IconContextMenuItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The action id also serves as the row id.
			return items.get(position).actionId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconContextMenuItem item = getItem(position);
			// A recycled view is always one of these rows, so the cast holds. On reuse only the
			// text, icon and tag change.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				// The list's context carries the dialog's theme, so the text colour suits it.
				textView = new TextView(parent.getContext());
				int padding = dp(10);
				textView.setPadding(padding, padding, padding, padding);
				textView.setCompoundDrawablePadding(padding);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				textView.setMinHeight(dp(48));
			}
			textView.setText(item.title);
			textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			textView.setTag(item);
			return textView;
		}

		/**
		 * Converts dp to pixels for the activity's screen. For example, 10 dp at density 2.0 is 20
		 * px, and fractions are truncated toward zero.
		 */
		private int dp(int value) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
					parentActivity.getResources().getDisplayMetrics());
		}
	}
}
