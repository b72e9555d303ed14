/*
 * A titled picker view that shows one current value and, when tapped, opens a dialog listing
 * contacts, the channels of radio zones, or plain strings. setValues takes the list, picks the
 * mode from the first element's class, builds the contacts or zoneChannels list that the dialog
 * shows, and restores or chooses the selection. Choices made in the dialog, in the manual-dial
 * prompt or in the contact path of setValues are reported to the registered
 * OnComboItemClickListeners, while the setSelected methods only update the display. The selection
 * fields, the two derived lists and the open dialog are state shared by all these paths; until
 * setValues runs, the lists are empty and the dialog shows no entries.
 */
package com.quabevel.uicomponents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.adapters.ContactsComboBoxAdapter;
import com.quabevel.adapters.ZoneChannelComboBoxAdapter;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.ZoneChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

public class TitledComboBox<T> extends RelativeLayout {

    private Context context = null;

    private LinearLayout layoutCombo = null;
    private TextView titleCombo = null;
    private ImageView imageViewCombo = null;
    private TextView textViewComboValue = null;

    /**
     * setValues replaces this only for a non-empty list, so for an empty list this value, or one
     * from setType, decides whether the default contact entries are built.
     */
    private ComboType type = ComboType.CONTACT;
    /**
     * The list last passed to setValues, kept by reference; the STRING dialog's labels come from
     * it.
     */
    private ArrayList<T> listValues = new ArrayList<T>();

    private Contact selectedContact = null;
    private ZoneChannel selectedZoneChannel = null;

    /**
     * Entries the dialog actually shows in CONTACT and ZONE mode; setValues rebuilds both, and
     * contacts can also grow at the front through the manual-dial and id-based selection paths.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
    private ArrayList<ZoneChannel> zoneChannels = new ArrayList<ZoneChannel>();

    /**
     * The picker dialog currently or last shown, kept so a new tap or hideVisibleDialogs can
     * dismiss it.
     */
    private AlertDialog alert = null;


    public TitledComboBox(Context context) {
        super(context);

        inflateUI(context);
    }

    public TitledComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateUI(context);
    }

    public TitledComboBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflateUI(context);
    }

    /**
     * Shared by all constructors: inflates the layout into this view, wires the tap handler and
     * applies the tahoma.ttf asset font through the shared typeface cache. Each lookup is
     * null-checked, so a layout that lacks a view does not fail here, though later setters that
     * use those views would.
     */
    private void inflateUI(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.titled_combobox, this);

        layoutCombo = (LinearLayout) this.findViewById(R.id.layoutCombo);
        if (layoutCombo != null)
            layoutCombo.setOnClickListener(layoutComboClickListener);

        titleCombo = (TextView) this.findViewById(R.id.titleCombo);
        imageViewCombo = (ImageView) this.findViewById(R.id.imageViewCombo);
        textViewComboValue = (TextView) this.findViewById(R.id.textViewComboValue);

        if (textViewComboValue != null)
            textViewComboValue.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));
        if (titleCombo != null)
            titleCombo.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));
    }

    public void setComboBoxTitle(String titleString) {
        titleCombo.setText(titleString);
    }

    public void setTitleFontFace(Typeface tf) {
        titleCombo.setTypeface(tf);
    }

    public void setTitleFontSize(int fontSize) {
        titleCombo.setTextSize(fontSize);
    }

    /**
     * Only the tappable row changes its enabled state, and that is what stops the picker from
     * opening.
     */
    @Override
    public void setEnabled(boolean enabled) {
        layoutCombo.setEnabled(enabled);
    }

    /**
     * Null is ignored. For example, a list whose first element is a Zone switches to ZONE mode,
     * while an element of any other class keeps the current mode and the casts below then assume
     * that mode's element type.
     */
    public void setValues(ArrayList<T> listValues) {
        if(listValues == null) return;

        if (listValues.size() > 0) {
            if (listValues.get(0) instanceof Contact)
                type = ComboType.CONTACT;
            else if (listValues.get(0) instanceof Zone)
                type = ComboType.ZONE;
            else if (listValues.get(0) instanceof String)
                type = ComboType.STRING;
        }

        this.listValues = listValues;

        // For an empty contact list the view shows N/A and builds only the default entries from
        // string resources (all-call, dial group, dial private); the selection and listeners are
        // left untouched.
        if (listValues.size() == 0 && type == ComboType.CONTACT) {
            textViewComboValue.setText("N/A");
            imageViewCombo.setImageResource(R.drawable.call_private_blue_small);
            contacts = new ArrayList<Contact>();

            contacts.add(new Contact(16774215L, context.getString(R.string.AllCall), 3, 0,0));
            contacts.add(new Contact(0, context.getString(R.string.dialGroup), 4, 0,0));
            contacts.add(new Contact(0, context.getString(R.string.dialPrivate), 4, 0,0));

        } else if (listValues.size() == 0 && type == ComboType.ZONE) {
            // an empty zone list leaves the current selection unchanged
        } else if (type == ComboType.CONTACT) {

            // A ConcurrentModificationException from iterating listValues while it changes
            // elsewhere is logged, and the rest of the update is skipped.
            try {
                contacts = new ArrayList<Contact>();
                boolean foundDialGroup = false;
                boolean foundAllCall = false;
                // Copies every contact and notes whether an all-call entry (contactType 3) and an
                // entry named by the manualDial string are already present, so the extra entries
                // below are added at most once.
                for (T t : listValues) {
                    contacts.add((Contact) t);
                    if(((Contact)t).contactType == 3)
                        foundAllCall = true;
                    if(((Contact)t).name.equals(context.getString(R.string.manualDial)))
                        foundDialGroup = true;
                }

                if (!foundDialGroup) {
                    contacts.add(new Contact(0, context.getString(R.string.dialGroup), 4, 0, 0));
                    contacts.add(new Contact(0, context.getString(R.string.dialPrivate), 4, 0, 0));
                }

                if (!foundAllCall) {
                    contacts.add(new Contact(16774215L, context.getString(R.string.AllCall), 3, 0, 0));
                }

                // Sorts ascending by contactType and then by id, so contacts.get(0) below is the
                // entry with the lowest type; for example, a type 1 entry comes ahead of types 2,
                // 3 and 4.
                sortContacts(SortMode.CALL_TYPE, true);

                // The previous selection survives only if an equal element is in the new list; the
                // search covers listValues, not the extra entries.
                boolean foundSelectedContact = false;

                if(selectedContact != null) {
                    for (T t : listValues)  {
                        if (((Contact) t).equals(selectedContact)) {
                            foundSelectedContact = true;
                            break;
                        }
                    }
                }

                // Either way the listeners are told the resulting selection, so each non-empty
                // contact update fires one callback per registered listener.
                if(foundSelectedContact) {
                    textViewComboValue.setText(selectedContact.name);
                    imageViewCombo.setImageResource(this.getImageResourceFromGenericType(this.selectedContact));

                    this._fireOnContactItemClick(selectedContact);

                } else {
                    // contacts is not empty here, since this branch runs only for a non-empty
                    // listValues and every element was copied in.
                    selectedContact = contacts.get(0);
                    textViewComboValue.setText(contacts.get(0).name);
                    imageViewCombo.setImageResource(this.getImageResourceFromGenericType(contacts.get(0)));

                    this._fireOnContactItemClick(contacts.get(0));
                }

            } catch (ConcurrentModificationException e) {
                SM.Debug("TitledComboBox", "Concurrent Modification Exception for Contact");
            }

        } else if (type == ComboType.ZONE) {

            try {
                // Flattens the zones into one list for the dialog: each zone adds a header entry
                // built from the zone alone, followed by one entry per channel. Example: zones
                // A{c1,c2} and B{} give A, A/c1, A/c2, B.
                zoneChannels = new ArrayList<ZoneChannel>();

                for (Zone zone : (ArrayList<Zone>) listValues){

                    zoneChannels.add(new ZoneChannel(zone));

                    for (Channel channel : zone.channelList) {
                        zoneChannels.add(new ZoneChannel(zone, channel));
                    }
                }

                // The old selection is kept when its zone is still present and still contains its
                // channel.
                boolean foundSelectedZoneChannel = false;

                if(selectedZoneChannel != null) {

                    zonesLoop:
                    for (T t : listValues) {
                        Zone zone = (Zone) t;
                        if (zone.equals(selectedZoneChannel.getZone())) {
                            if (zone.channelList.contains(selectedZoneChannel.getChannel())) {
                                foundSelectedZoneChannel = true;
                                break zonesLoop;
                            }
                        }
                    }
                }

                // The zone path updates only the display and selectedZoneChannel; unlike the
                // contact path, it fires no listener.
                if(foundSelectedZoneChannel) {
                    textViewComboValue.setText(selectedZoneChannel.getChannel().chName);
                    imageViewCombo.setImageResource(R.drawable.channel_small);

                } else {

                    // Falls back to the first channel entry; if no zone has channels, nothing is
                    // chosen and the old selection stays.
                    for(ZoneChannel zoneChannel : zoneChannels) {
                        if (!zoneChannel.isSection()) {
                            selectedZoneChannel = new ZoneChannel(zoneChannel.getZone(), zoneChannel.getChannel());
                            textViewComboValue.setText(zoneChannel.getChannel().chName);
                            imageViewCombo.setImageResource(R.drawable.channel_small);
                            break; // pick the first
                        }
                    }
                }

            } catch (ConcurrentModificationException e) {
                SM.Debug("TitledComboBox", "Concurrent Modification Exception for Zone");
            }
        }
    }

    private enum SortMode {
        NAME,
        CALL_TYPE
    }

    /**
     * Sorts contacts in place; ascending=false negates each comparison result, which reverses the
     * order.
     */
    private void sortContacts(SortMode mode, final boolean ascending) {
        final int orderCompensation = ascending ? 1 : -1;

        if(mode == SortMode.CALL_TYPE) {
            Collections.sort(contacts,
                new Comparator<Contact>() {
                    public int compare(Contact obj1, Contact obj2)  {
                        // sort true for ASCENDING/A->Z order, simple switch for DESCENDING
                        if(obj1.contactType > obj2.contactType )
                            return +1 * orderCompensation;
                        else if(obj1.contactType == obj2.contactType  )
                            return Long.compare(obj1.id, obj2.id) * orderCompensation;
                        else
                            return -1 * orderCompensation;
                    }
                }
            );
        } else if(mode == SortMode.NAME) {
            Collections.sort(contacts,
                    new Comparator<Contact>() {
                        // Names are compared with String.compareTo, so the order is case-sensitive
                        // and follows UTF-16 code units.
                        public int compare(Contact obj1, Contact obj2) {
                            // sort true for ASCENDING/A->Z order, simple switch for DESCENDING
                            return orderCompensation * obj1.name.compareTo(obj2.name);
                        }
                    }
            );
        }
    }

    /**
     * Maps contactType 1 to 4 to its icon; any other type, and any object that is not a Contact,
     * String or Zone, falls back to the blue private icon.
     */
    private int getImageResourceFromGenericType(Object object) {
        if (object instanceof Contact) {
            int contactType = ((Contact) object).contactType;
            if (contactType == 1) {
                return R.drawable.call_private_green_small;
            } else if (contactType == 2) {
                return R.drawable.call_group_green_small;
            } else if (contactType == 3) {
                return R.drawable.call_all_green_small;
            } else if (contactType == 4) {
                return R.drawable.dial;
            }
        } else if (object instanceof String) {
            return R.drawable.call_private_blue_small;
        } else if (object instanceof Zone){
            return R.drawable.zone_small;
        }

        return R.drawable.call_private_blue_small;
    }

    /**
     * Builds labels for the plain adapter according to the current mode; an element whose class
     * does not match the mode throws ClassCastException.
     */
    private ArrayList<String> getStringListFromArray(ArrayList<T> values) {

        ArrayList<String> stringValues = new ArrayList<String>();
        for (T t : values) {
            switch(type) {
                case CONTACT:
                    stringValues.add(((Contact) t).name); break;
                case ZONE:
                    stringValues.add(((Zone) t).ZoneName); break;
                case STRING:
                    stringValues.add(((String) t)); break;
            }
        }

        return stringValues;
    }

    /**
     * Each tap dismisses any open picker, builds fresh adapters over the current lists and shows a
     * new dialog, so the dialog reflects the latest setValues. The plain string adapter is built
     * in every mode but shown only in STRING mode.
     */
    private OnClickListener layoutComboClickListener = new OnClickListener() {
        public void onClick(View view) {
            if(alert != null && alert.isShowing())
                alert.dismiss();

            ArrayAdapter<String> baseAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1, getStringListFromArray(listValues));

            final ArrayAdapter<ZoneChannel> zcAdapter = (type == ComboType.ZONE) ?
                    new ZoneChannelComboBoxAdapter(context, R.layout.spinner, zoneChannels) : null;

            final ArrayAdapter<Contact> contactAdapter = (type == ComboType.CONTACT) ?
                    new ContactsComboBoxAdapter(context, R.layout.spinner, contacts) : null;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            {
                builder.setTitle(type == ComboType.CONTACT ? context.getString(R.string.selectContact) : context.getString(R.string.selChannel));
                builder.setAdapter((type == ComboType.CONTACT) ? contactAdapter : (type == ComboType.ZONE) ? zcAdapter : baseAdapter,
                        new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The size checks guard against an index past a list that changed
                            // after the dialog was built. STRING picks match neither branch and
                            // change nothing.
                            if (type == ComboType.CONTACT && contacts.size() > item) {

                                // Dial entries open the number prompt instead of becoming the
                                // selection; any name other than the dialGroup string, including
                                // type 4 entries with other names, opens the prompt in private
                                // mode.
                                if (contacts.get(item).contactType == 4 ||
                                        context.getString(R.string.dialGroup).equals(contacts.get(item).name) || context.getString(R.string.dialPrivate).equals(contacts.get(item).name)) {

                                    showManualDial(!context.getString(R.string.dialGroup).equals(contacts.get(item).name));

                                } else {

                                    textViewComboValue.setText(contacts.get(item).name);
                                    selectedContact = contacts.get(item);
                                    imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));

                                    _fireOnContactItemClick(contacts.get(item));
                                }

                            } else if (type == ComboType.ZONE && zoneChannels.size() > item) {

                                if(zoneChannels.get(item).getChannel() == null)
                                    return; // this is a zone selection, but only channel selection is permitted

                                // A channel pick only notifies listeners; the shown value and
                                // selectedZoneChannel stay as they were until the caller sets
                                // them.
                                _fireOnZoneItemClick(zoneChannels.get(item));
                            }
                        }
                });

                alert = builder.create();
                alert.show();
            }
        }
    };

    /**
     * Prompts for a numeric id of at most 8 digits, so Long.parseLong cannot overflow; empty input
     * just closes the dialog.
     */
    private void showManualDial(boolean isPrivate) {
        final  EditText input = new EditText(context);
        input.setSelectAllOnFocus(true);
        input.setText("");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});


        new AlertDialog.Builder(context)
                .setTitle(!isPrivate ? context.getString(R.string.dialGroup) : context.getString(R.string.dialPrivate))
                .setView(input)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        long radioID;
                        try {
                            radioID = Long.parseLong(input.getText().toString());
                        } catch (NumberFormatException e) {
                            // nothing entered
                            return;
                        }

                        // 0xFFFFFF is 16777215. Larger ids show a toast and close the dialog
                        // with no change.
                        if(radioID > 0xFFFFFF) {
                            Toast.makeText(context, context.getString(R.string.radioIDValues), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Contact aUserDefinedContact = null;

                        // check if it exists in public contacts
                        aUserDefinedContact = checkContactWithIDExists(radioID);
                        // didn't find it, creating a user defined one
                        if(aUserDefinedContact == null) {
                            // A new contact is named by the id's decimal text, typed 1 for private
                            // or 2 for group, and placed first so the next dialog lists it at the
                            // top. An existing match is reused whatever its type.
                            aUserDefinedContact = new Contact(radioID, radioID + "", isPrivate ? 1 : 2, 0,0);
                            contacts.add(0, aUserDefinedContact);
                        }

                        textViewComboValue.setText(aUserDefinedContact.name);
                        selectedContact = aUserDefinedContact;
                        imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));

                        TitledComboBox.this._fireOnContactItemClick(selectedContact);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // check if such an existing contact exists in the list
    private Contact checkContactWithIDExists(long radioID) {
        // Linear scan in which the first contact with an equal id wins.
        for(Contact c : contacts) {
            if(c.id == radioID)
                return c;
        }
        return null;
    }

    /**
     * setValues overrides this for a non-empty list, so it matters mainly before an empty list is
     * passed.
     */
    public void setType(ComboType type) {
        this.type = type;
    }

    /**
     * Returns null until a zone selection exists, and the same holds for getSelectedZone.
     */
    public Channel getSelectedChannel() {
        return selectedZoneChannel == null ? null : selectedZoneChannel.getChannel();
    }

    public Zone getSelectedZone() {
        return selectedZoneChannel == null ? null : selectedZoneChannel.getZone();
    }

    /**
     * channel must be non-null because its name is shown. The pair is stored without being checked
     * against the current zones, and no listener is called.
     */
    public void setSelectedZoneAndChannel(Zone zone, Channel channel) {
        selectedZoneChannel = new ZoneChannel(zone, channel);
        textViewComboValue.setText(channel.chName);
        imageViewCombo.setImageResource(R.drawable.channel_small);
    }

    public Contact getSelectedContact() {
        return selectedContact;
    }

    /**
     * Sets the shown contact directly; it need not be in contacts and must be non-null, and
     * listeners are not notified.
     */
    public void setSelectedContact(Contact selectedContact) {
        this.selectedContact = selectedContact;

        textViewComboValue.setText(selectedContact.name);
        imageViewCombo.setImageResource(this.getImageResourceFromGenericType(this.selectedContact));
    }

    /**
     * Example: ctype 3 matches the first all-call entry whatever its id, while ctype 2 with id 100
     * matches only an entry with id 100 and type 2. With no match, a new contact named by the id
     * is added at the front. No listener is notified.
     */
    public void setSelectedContact(long radioID, int ctype) {

        Contact aUserDefinedContact = null;
        boolean foundContact = false;

        for(Contact c : contacts) {
            if( (c.contactType==3 && ctype == 3)
                    || (c.id==radioID && c.contactType==ctype)) {

                selectedContact = c;
                foundContact = true;

                textViewComboValue.setText(c.name);
                imageViewCombo.setImageResource(this.getImageResourceFromGenericType(selectedContact));
                break;
            }
        }

        if(!foundContact) {
            // The (int) casts keep only the low 32 bits of radioID.
            aUserDefinedContact = new Contact(radioID, radioID + "", ctype, (int)radioID, (int)radioID);
            contacts.add(0, aUserDefinedContact);

            textViewComboValue.setText(aUserDefinedContact.name);
            selectedContact = aUserDefinedContact;
            imageViewCombo.setImageResource(this.getImageResourceFromGenericType(selectedContact));
        }
    }

    /**
     * Does nothing when no picker has been shown yet.
     */
    public void hideVisibleDialogs() {
        if(alert == null) return;

        if(alert.isShowing())
            alert.dismiss();
    }

    /**
     * Listeners are only ever added, never removed, so registering one twice makes it fire twice
     * per event.
     */
    private ArrayList<OnComboItemClickListener> _listeners = new ArrayList<OnComboItemClickListener>();
    public synchronized void setOnComboItemClickListener(OnComboItemClickListener listener){
        _listeners.add(listener);
    }

    /**
     * Synchronized together with registration, so another thread cannot add a listener during the
     * loop.
     */
    private synchronized void _fireOnContactItemClick(Contact source) {
        for (OnComboItemClickListener listener : _listeners) {
            listener.setOnContactItemClickListener(source);
        }
    }

    private synchronized void _fireOnZoneItemClick(ZoneChannel source) {
        for (OnComboItemClickListener listener : _listeners) {
            listener.setOnZoneItemClickListener(source);
        }
    }

    /**
     * Contact events arrive from setValues, the dialog and the manual-dial prompt; zone events
     * arrive only from the dialog.
     */
    public interface OnComboItemClickListener {
        public void setOnContactItemClickListener(Contact source);
        public void setOnZoneItemClickListener(ZoneChannel source);
    }

    /**
     * In STRING mode the list is shown in a plain dialog, and picks from it are not acted on.
     */
    public static enum ComboType {
        CONTACT,
        ZONE,
        STRING;
    }
}
