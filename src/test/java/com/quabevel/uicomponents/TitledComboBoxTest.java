/*
 * Checks TitledComboBox with contact and zone values, covering ordering, selection, the dial
 * prompt and the picker's rows, and checks that EnhancedTextView loads fonts. Each box gets a
 * listener that appends every reported item to told, set before its values, so the default
 * selection made by setValues is recorded too. Helpers open the picker dialog and read its rows,
 * click a row, read the shown value and icon, and type an id into the dial prompt; AppParams' zone
 * list is filled before each test.
 */
package com.quabevel.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabevel.activities.AbstractBasesTest;
import com.quabevel.host.Host;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.ZoneChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** TitledComboBox with its row adapters, and EnhancedTextView's font. */
@RunWith(RobolectricTestRunner.class)
public class TitledComboBoxTest {

	private Activity activity;
	/**
	 * Every item the listeners report, in order; tests check it by index and by size.
	 */
	private final ArrayList<Object> told = new ArrayList<>();
	/**
	 * unit has type 1, the same type the Dial private entry gives a dialed contact.
	 */
	private final Contact unit = new Contact(101, "Unit 12", 1, 0, 0), fleet = new Contact(200, "Fleet", 2, 0, 0);

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Fills AppParams.listZones, which the zone boxes use as their values.
		AbstractBasesTest.radioLists();
	}

	/**
	 * The listener is set before setValues so the box's default selection is reported as well.
	 */
	private <T> TitledComboBox<T> box(ArrayList<T> values) {
		TitledComboBox<T> box = new TitledComboBox<>(activity);
		box.setOnComboItemClickListener(new TitledComboBox.OnComboItemClickListener() {
			public void setOnContactItemClickListener(Contact c) { told.add(c); }
			public void setOnZoneItemClickListener(ZoneChannel zc) { told.add(zc); }
		});
		box.setValues(values);
		return box;
	}

	/** Opens the picker and returns its rows' texts. */
	private static String open(TitledComboBox<?> box) {
		box.findViewById(R.id.layoutCombo).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.language)).getText()).append(';');
		return rows.toString();
	}

	private static void pick(int row) {
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(row);
	}

	private static String value(TitledComboBox<?> box) {
		return ((TextView) box.findViewById(R.id.textViewComboValue)).getText().toString();
	}

	private static int icon(TitledComboBox<?> box) {
		return shadowOf(((ImageView) box.findViewById(R.id.imageViewCombo)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void picksAContactAndAZoneChannelAndLoadsTheFont() {
		TitledComboBox<Contact> contacts = box(new ArrayList<>(Arrays.asList(fleet, unit)));
		assertSame(unit, contacts.getSelectedContact());
		// Although fleet came first, Unit 12 is listed and selected first, and three fixed entries
		// follow the contacts.
		assertEquals("Unit 12;Fleet;All Call;Dial group;Dial private;", open(contacts));
		pick(1);
		assertSame(fleet, contacts.getSelectedContact());
		assertEquals("Fleet", value(contacts));
		// unit comes from the default selection that setValues made, and fleet from the pick.
		assertEquals(Arrays.asList(unit, fleet), told);

		TitledComboBox<Zone> zones = box(AppParams.listZones);
		assertEquals("Dispatch", zones.getSelectedChannel().chName);
		// Zone rows interleave each zone name with its channels, so row 4 is the South zone's Tac
		// 2.
		assertEquals("North;Dispatch;Tac 2;South;Tac 2;", open(zones));
		pick(4);
		// Index 2 follows the two contact reports because setValues on the zone box reported
		// nothing.
		ZoneChannel picked = (ZoneChannel) told.get(2);
		assertSame(AppParams.listZones.get(1), picked.getZone());
		assertEquals("Tac 2", picked.getChannel().chName);

		EnhancedTextView text = new EnhancedTextView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.setFont, "tahoma.ttf").build());
		assertNotNull(text.getTypeface());
		// The view holds the same Typeface instance that getTypeFace returns, so fonts are cached
		// by name.
		assertSame(EnhancedTextView.getTypeFace(activity, "tahoma.ttf"), text.getTypeface());
	}

	@Test
	public void dialEntriesAskForAnIdAndZoneRowsAreNoPick() {
		TitledComboBox<Contact> contacts = box(new ArrayList<>(Arrays.asList(unit, fleet)));
		open(contacts);
		// Row 4 is Dial private, and dial types the id into the prompt that it opens.
		pick(4);
		dial("4711");
		Contact dialed = contacts.getSelectedContact();
		assertEquals(4711, dialed.id);
		assertEquals(1, dialed.contactType);
		assertEquals(R.drawable.call_private_green_small, icon(contacts));
		// The dialed contact goes to the top of the list.
		assertTrue(open(contacts).startsWith("4711;Unit 12;"));
		pick(4);
		dial("101");
		// Dialing 101, an id already listed, selects the existing unit object instead of making a
		// new one.
		assertSame(unit, contacts.getSelectedContact());

		TitledComboBox<Zone> zones = box(AppParams.listZones);
		int before = told.size();
		open(zones);
		// Row 3 is the South zone's header row, so picking it reports nothing.
		pick(3);
		assertEquals(before, told.size());
		// a refresh keeps a selection whose zone still holds the channel, with the channel's icon
		zones.setSelectedZoneAndChannel(AppParams.listZones.get(1), AppParams.listZones.get(1).channelList.get(0));
		zones.setValues(AppParams.listZones);
		assertEquals("South", zones.getSelectedZone().ZoneName);
		assertEquals(R.drawable.channel_small, icon(zones));

		EnhancedTextView text = new EnhancedTextView(activity);
		Typeface before2 = text.getTypeface();
		// A missing font asset makes setCustomFont return false and leaves the typeface unchanged.
		assertFalse(text.setCustomFont(activity, "missing.ttf"));
		assertSame(before2, text.getTypeface());
	}

	private static void dial(String id) {
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(prompt).getView()).setText(id);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}
}
