/*
 * Tests the Text tab under Robolectric against a local DispatchServer. openTextTab logs in, waits
 * for the vehicle list, switches to MessagesActivity and waits for its four-row list of each
 * unit's last message. Tests then tap rows, send messages, push sms commands to the server or
 * queue hand-built frames into TCPhandler.msgList. They read rows back through the grid's adapter.
 * One grid shows either the list or a single conversation, and conversationShown tells the two
 * apart. smsRecordRules exercises SMSmsg parsing alone, without the UI.
 */
package com.quabevel.safedispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quabevel.host.Host;
import com.quabevel.lib.SMSmsg;
import com.quabevel.lib.TCPmsg;
import com.quabevel.services.TCPhandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Paths;

import stubs.server.DispatchServer;

/** The Text tab's jobs: TabLayoutActivity -> MessagesActivity -> TCP stack, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private DispatchServer server;
	private TabLayoutActivity tabs;
	private MessagesActivity text;
	private GridView grid;

	@Before
	public void setUp() throws Exception {
		server = new DispatchServer(0, Paths.get("stubs/server/dispatch-data.txt"), -1, -1);
		server.start();
		Host.pointAt(server.getPort());
	}

	@After
	public void tearDown() {
		Host.stop();
		server.stop();
	}

	/** Logs in, opens the Text tab and waits for its list of last messages. */
	private void openTextTab() throws Exception {
		tabs = (TabLayoutActivity) Host.login("admin", "admin");
		assertTrue(Host.idleUntil(() -> tabs.getAllVehicle().size() > 0, 15000));
		tabs.findViewById(R.id.buttonText).performClick();
		text = tabs.messageActivity;
		// Every later grid lookup depends on this id 1; R.id lookups for the grid would not find
		// it.
		grid = (GridView) text.findViewById(1);	// onCreate renumbers the grid
		assertTrue(Host.idleUntil(() -> grid.getAdapter().getCount() == 4, 15000));
	}

	private String row(int i) {
		// Builds a fresh view from the adapter instead of reading laid-out children, then flattens
		// its texts; the patterns in the tests show each text followed by a newline.
		return Host.texts(grid.getAdapter().getView(i, null, grid));
	}

	private void tapRow(int i) {
		// The click listener gets position i and id i, with a freshly built row view.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	private boolean conversationShown(int size) {
		// Row count alone cannot tell the modes apart (a conversation may also have four rows), so
		// the send bar's visibility decides which mode is showing.
		return text.findViewById(R.id.layoutSendMsg).getVisibility() == View.VISIBLE && grid.getAdapter().getCount() == size;
	}

	@Test
	public void listShowsEachUnitsLastMessageNewestFirst() throws Exception {
		openTextTab();
		// The list is ordered newest first, so the unit with the latest message is row 0.
		assertTrue(row(0), row(0).startsWith("John Smith\nMeeting at the office at 11\nDec-01 "));
		assertTrue(row(1).startsWith("Taxi 3\nOff duty until 14:00\n"));
		assertTrue(row(2).startsWith("Police 7\nChecked, all clear\n"));
		assertTrue(row(3).startsWith("Ambulance 1\nPatient on board, heading to hospital\n"));
	}

	@Test
	public void tappingARowOpensTheConversationAndBackReturns() throws Exception {
		openTextTab();
		tapRow(3);
		// Ambulance 1's conversation has three rows, oldest first; rows sent by the dispatcher end
		// with their delivery state.
		assertTrue(Host.idleUntil(() -> conversationShown(3), 15000));
		assertEquals("Ambulance 1", ((TextView) text.findViewById(R.id.textViewSelectedContact)).getText().toString());
		// The time is matched with dots, so the check does not depend on the clock's time zone.
		assertTrue(row(0), row(0).matches("Patient pickup at Bd. Unirii 10, please confirm\nDec-01 ..:..\nDelivered\n"));
		assertTrue(row(1), row(1).matches("Confirmed, on my way\nDec-01 ..:..\n"));
		assertTrue(row(2).startsWith("Patient on board"));
		text.findViewById(R.id.imageButtonBack).performClick();
		assertTrue(Host.idleUntil(() -> text.findViewById(R.id.layoutHeader).getVisibility() == View.VISIBLE
				&& grid.getAdapter().getCount() == 4 && row(3).startsWith("Ambulance 1"), 15000));
	}

	@Test
	public void sentMessageShowsSendingThenDeliveredOrTheErrorAndTopsTheList() throws Exception {
		openTextTab();
		text.findViewById(R.id.imageButtonAdd).performClick();
		// The add button opens an AlertDialog of units; item 1 is Police 7, whose conversation has
		// two rows.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);	// Police 7
		assertTrue(Host.idleUntil(() -> conversationShown(2), 15000));
		((EditText) text.findViewById(R.id.editTextMsg)).setText("Stay there");
		text.findViewById(R.id.imageButtonSend).performClick();
		// Read with no idling, so the new row must appear at once with its time and the sending
		// state, before any reply is handled.
		assertTrue(row(2), row(2).matches("Stay there\n..:..:..\nSending…\n"));
		// The server's reply then turns the same row to Delivered.
		assertTrue(Host.idleUntil(() -> row(2).endsWith("Delivered\n"), 15000));
		// A 242 reply's status is its first field, the key follows: "0" shows the sending error.
		TCPhandler.msgList.add(new TCPmsg("#14#1.5#242#0#".toCharArray()));
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null, 15000));
		assertEquals("Error on sending message.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		text.findViewById(R.id.imageButtonBack).performClick();
		// Back in the list, Police 7 moves to the top with the text just sent.
		assertTrue(Host.idleUntil(() -> row(0).startsWith("Police 7\nStay there\n"), 15000));
	}

	@Test
	public void replyAfterTwoSentMessagesListsEachMessageOnce() throws Exception {
		openTextTab();
		text.findViewById(R.id.imageButtonAdd).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);	// Police 7
		assertTrue(Host.idleUntil(() -> conversationShown(2), 15000));
		EditText edit = (EditText) text.findViewById(R.id.editTextMsg);
		edit.setText("Stay there");
		text.findViewById(R.id.imageButtonSend).performClick();
		assertTrue(Host.idleUntil(() -> row(2).endsWith("Delivered\n"), 15000));
		// Without this pause both sends could fall in the same second and share a key.
		Thread.sleep(1000);	// a send's key is its second
		edit.setText("Wait for backup");
		text.findViewById(R.id.imageButtonSend).performClick();
		assertTrue(Host.idleUntil(() -> row(3).endsWith("Delivered\n"), 15000));
		server.command("sms 1002 Backup arrived");
		// After the reply arrives, a further second of idling and the exact count of five rows
		// catch any sent message being listed twice.
		assertTrue(Host.idleUntil(() -> grid.getAdapter().getCount() > 4, 15000));
		Host.idleUntil(() -> false, 1000);
		assertEquals(5, grid.getAdapter().getCount());
		assertTrue(row(2).startsWith("Stay there\n") && row(3).startsWith("Wait for backup\n") && row(4).startsWith("Backup arrived\n"));
	}

	@Test
	public void incomingMessagePopsUpNotifiesAndRefreshesListAndConversation() throws Exception {
		openTextTab();
		// One incoming message must update the list's top row, the popup's sender and text fields,
		// and a notification whose ticker contains New Message.
		server.command("sms 1001 Arrived at the hospital");
		assertTrue(Host.idleUntil(() -> row(0).startsWith("Ambulance 1\nArrived at the hospital\n"), 15000));
		assertEquals("From: Ambulance 1", ((TextView) tabs.findViewById(R.id.textViewNMFrom)).getText().toString());
		assertEquals("MSG: Arrived at the hospital", ((TextView) tabs.findViewById(R.id.textViewNMMessage)).getText().toString());
		NotificationManager nm = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().get(0).tickerText.toString().contains("New Message"));
		tapRow(0);
		// With Ambulance 1's conversation open (four rows), a second incoming message must be
		// appended as its fifth row.
		assertTrue(Host.idleUntil(() -> conversationShown(4), 15000));
		server.command("sms 1001 Patient handed over");
		assertTrue(Host.idleUntil(() -> grid.getAdapter().getCount() == 5 && row(4).startsWith("Patient handed over\n"), 15000));
	}

	@Test
	public void messageOfAUnitMissingFromTheListPopsUpAndOpensTheList() throws Exception {
		openTextTab();
		tapRow(0);
		assertTrue(Host.idleUntil(() -> conversationShown(1), 15000));
		// A hand-built message frame from 9999, which is in no unit list; the popup shows the raw
		// number, and clicking it must bring back the four-row list.
		TCPhandler.msgList.add(new TCPmsg("#29#0.1#132#9999#Who is this#".toCharArray()));
		assertTrue(Host.idleUntil(() -> tabs.findViewById(R.id.layoutNewMessage).getVisibility() == View.VISIBLE, 15000));
		assertEquals("From: 9999", ((TextView) tabs.findViewById(R.id.textViewNMFrom)).getText().toString());
		tabs.findViewById(R.id.layoutNewMessage).performClick();
		assertTrue(Host.idleUntil(() -> text.findViewById(R.id.layoutHeader).getVisibility() == View.VISIBLE
				&& grid.getAdapter().getCount() == 4, 15000));
	}

	@Test
	public void barcodeResultIsAppendedToTheMessage() throws Exception {
		openTextTab();
		tapRow(0);
		assertTrue(Host.idleUntil(() -> conversationShown(1), 15000));
		EditText edit = (EditText) text.findViewById(R.id.editTextMsg);
		edit.setText("Parcel ");
		text.findViewById(R.id.imageBarcode).performClick();
		// The shadow records the scan request instead of launching a scanner, so the test can
		// check its zxing SCAN action.
		Intent scan = shadowOf(text).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// The scanner app answers; the system hands the result to the tab host for its child.
		ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(text, "mEmbeddedID")),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, new Intent().putExtra("SCAN_RESULT", "4006381333931")),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		// The SCAN_RESULT value is appended to the text already typed.
		assertEquals("Parcel 4006381333931", edit.getText().toString());
	}

	/** SMSmsg: records end with ';', 7 '&' fields each; shorter records (and the frame's tail) are dropped. */
	@Test
	public void smsRecordRules() {
		// Three records: the second has only five fields and must be dropped, while the others
		// have seven; the empty tail after the last ';' yields nothing.
		String data = "3&2&1796113900&Hi there&11&0&0.3;4&1&1796113960&short&11;5&2&1796114000&Ok&0&12&1.1796114000;";
		SMSmsg m = new SMSmsg(new TCPmsg(("#106#0.0#43#" + data + "#").toCharArray()));
		assertEquals(2, m.smsList.size());
		// The trace shows field 5 becomes sc_id_sour (11) and field 6 becomes sc_id_dest (0); the
		// third record has them the other way round (0, then 12).
		assertEquals("idx: 3 | status: 2 | timeGMT: 1796113900 | mess: Hi there | sc_id_dest: 0 | sc_id_sour: 11 | seq_idx: 0.3",
				m.smsList.get(0).toString());
		assertEquals("idx: 5 | status: 2 | timeGMT: 1796114000 | mess: Ok | sc_id_dest: 12 | sc_id_sour: 0 | seq_idx: 1.1796114000",
				m.smsList.get(1).toString());
	}
}
