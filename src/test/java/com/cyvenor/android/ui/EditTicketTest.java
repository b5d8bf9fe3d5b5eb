package com.cyvenor.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvenor.android.HelpdeskTest;
import com.cyvenor.android.R;
import com.cyvenor.android.types.BaseType;
import com.cyvenor.android.types.MacroItem;
import com.cyvenor.android.util.UIUtils;

import helpdesk.HelpdeskServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EditTicketTest extends HelpdeskTest {
	private static final String PUSH = "/Tickets/Push/Index";

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
				.setup().get();
	}

	/** The reply screen with the extras TicketDetailsFragment.onClickReply gives, once the ticket is listed. */
	private AddReplyActivity openReply(int ticketId) {
		BaseActivity main = openMain("Inbox");
		waitFor("ticket " + ticketId + " listed", () -> listedIds(main).contains(ticketId));
		HelpdeskServer.Ticket ticket = server.getTicket(ticketId);
		return open(AddReplyActivity.class, new Intent().putExtra("ticketid", ticketId)
				.putExtra("departmentid", ticket.departmentId).putExtra("statusid", ticket.statusId));
	}

	/** Clicks the Save item of the activity's own menu, which calls its android:onClick method. */
	private static void clickSave(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.action_submit, 0);
	}

	private static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void select(Activity activity, int spinnerId, int id) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		waitFor("item " + id + " to choose", () -> {
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getCount(); i++)
				if (((BaseType) spinner.getItemAtPosition(i)).getId() == id)
					return true;
			return false;
		});
		UIUtils.selectTypeInSpinner(spinner, id);
	}

	private static int selectedId(Activity activity, int spinnerId) {
		return ((BaseType) ((Spinner) activity.findViewById(spinnerId)).getSelectedItem()).getId();
	}

	@Test
	public void replyReachesTheHelpdeskWithStatusOwnerAndAttachment() throws Exception {
		AddReplyActivity reply = openReply(3);
		shadowOf(reply).clickMenuItem(R.id.action_submit);
		assertEquals(string(R.string.toast_no_reply), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requestCount(PUSH));

		// A provider that leaves the size out: the file is attached, as 0 KB
		Uri scan = Uri.parse("content://com.example.files/scan");
		RoboCursor scanInfo = new RoboCursor();
		scanInfo.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
		scanInfo.setResults(new Object[][] { { "scan.pdf", null } });
		shadowOf(reply.getContentResolver()).setCursor(scan, scanInfo);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(reply).clickMenuItem(R.id.action_attach);
		shadowOf(reply).receiveResult(shadowOf(reply).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(scan));
		assertEquals("scan.pdf\n(0 KB)", text(reply, R.id.filename));

		// Attach a file as the file picker gives it back, through the app's own FileProvider
		File file = new File(reply.getCacheDir(), "printer-log.txt");
		byte[] bytes = "fuser temperature: 14 C\n".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), bytes);
		shadowOf(reply).clickMenuItem(R.id.action_attach);
		ShadowActivity.IntentForResult pick = shadowOf(reply).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(reply).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(reply, "com.cyvenor.android.provider", file)));
		assertTrue(((CheckBox) reply.findViewById(R.id.filename)).isChecked());

		setText(reply, R.id.content, "We refunded the second charge.");
		select(reply, R.id.status, 2);
		((CheckBox) reply.findViewById(R.id.assign_to_me)).setChecked(true);
		shadowOf(reply).clickMenuItem(R.id.action_submit);
		waitFor("reply sent", reply::isFinishing);

		HelpdeskServer.Ticket ticket = server.getTicket(3);
		HelpdeskServer.Post post = ticket.lastPost();
		assertEquals("We refunded the second charge.", post.contents);
		assertEquals(1, post.staffId);
		assertEquals("printer-log.txt", post.attachments.get(0).fileName);
		assertArrayEquals(bytes, post.attachments.get(0).data);
		// The file's MD5, whose 13th byte is 0f
		assertEquals("3530de4cc4641f6e671a6e220fefa233", post.attachments.get(0).md5);
		assertEquals(2, ticket.statusId);
		assertEquals(1, ticket.ownerStaffId);
		assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
		assertEquals(1, db().getTicket(3).ownerStaffId);
	}

	@Test
	public void noteReachesTheHelpdeskWithColourAndType() {
		login("admin", "admin123");
		AddNoteActivity note = open(AddNoteActivity.class, new Intent().putExtra("ticketid", 2));
		clickSave(note);
		assertEquals(string(R.string.toast_no_note), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requestCount(PUSH));

		setText(note, R.id.content, "User asked for a call back.");
		note.findViewById(R.id.radio_blue).performClick();
		((Spinner) note.findViewById(R.id.note_type)).setSelection(1);
		clickSave(note);
		waitFor("note sent", note::isFinishing);

		HelpdeskServer.Note added = server.getTicket(2).notes.get(0);
		assertEquals("User asked for a call back.", added.contents);
		assertEquals(3, added.color);
		assertEquals("user", added.type);
		assertEquals(1, added.staffId);
	}

	@Test
	public void billingReachesTheHelpdeskWithWorkedAndBillableTime() {
		login("admin", "admin123");
		AddBillingActivity billing = open(AddBillingActivity.class, new Intent().putExtra("ticketid", 2));
		setText(billing, R.id.minutes_billable, "30");
		clickSave(billing);
		assertEquals(string(R.string.toast_no_billing_time), ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requestCount(PUSH));

		// Worked time, typed as a soft keyboard does (no key events), is copied to billable time.
		setText(billing, R.id.hours_worked, "1");
		setText(billing, R.id.minutes_worked, "15");
		assertEquals("1 15", text(billing, R.id.hours_billable) + " " + text(billing, R.id.minutes_billable));
		setText(billing, R.id.minutes_billable, "30");
		setText(billing, R.id.note, "Phone support");
		clickSave(billing);
		waitFor("billing sent", billing::isFinishing);

		HelpdeskServer.Billing added = server.getTicket(2).billings.get(0);
		assertEquals(4500, added.timeWorked);
		assertEquals(5400, added.timeBillable);
		assertEquals("Phone support", added.note);
		assertEquals(1, added.staffId);
	}

	private BaseActivity main;
	private Intent newTicketIntent;

	/** The new ticket screen, opened from the main screen's menu, once its first page is filled. */
	private NewTicketActivity openNewTicket() {
		main = openMain("Inbox");
		shadowOf(main).clickMenuItem(R.id.action_new_ticket);
		newTicketIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewTicketActivity.class.getName(), newTicketIntent.getComponent().getClassName());
		NewTicketActivity activity = Robolectric.buildActivity(NewTicketActivity.class, newTicketIntent)
				.setup().get();
		waitFor("ticket types", () -> ((Spinner) activity.findViewById(R.id.type)).getAdapter() != null);
		return activity;
	}

	/** Clicks Next (Finish on the last page) of the new ticket screen. */
	private static void next(NewTicketActivity activity) {
		activity.findViewById(R.id.next).performClick();
	}

	@Test
	public void newTicketToAnAddressIsCreatedWithItsQueueAndProperties() {
		NewTicketActivity activity = openNewTicket();
		select(activity, R.id.department, 3);
		select(activity, R.id.type, 3);
		next(activity);
		select(activity, R.id.from, 3);
		setText(activity, R.id.to, "hal@hooli");
		next(activity);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(string(R.string.toast_invalid_to_email)));
		assertEquals(1, activity.mViewSwitcher.getDisplayedChild());

		setText(activity, R.id.to, "hal@hooli.test");
		next(activity);
		select(activity, R.id.owner, 2);
		select(activity, R.id.status, 2);
		select(activity, R.id.priority, 4);
		next(activity);
		setText(activity, R.id.subject, "New laptop for Hal");
		setText(activity, R.id.content, "Please order a laptop.");
		next(activity);
		waitFor("ticket created", activity::isFinishing);

		HelpdeskServer.Ticket ticket = server.getTicket(9);
		assertEquals("New laptop for Hal", ticket.subject);
		assertEquals("hal@hooli.test", ticket.email);
		assertEquals("Alice Admin", ticket.fullName);
		assertEquals("staff", ticket.creatorType);
		assertEquals(1, ticket.creatorStaffId);
		assertEquals(3, ticket.emailQueueId);
		assertEquals(3, ticket.departmentId);
		assertEquals(3, ticket.typeId);
		assertEquals(2, ticket.ownerStaffId);
		assertEquals(2, ticket.statusId);
		assertEquals(4, ticket.priorityId);
		assertEquals("Please order a laptop.", ticket.posts.get(0).contents);
		assertEquals(1, ticket.posts.get(0).staffId);
		assertEquals(string(R.string.toast_success), ShadowToast.getTextOfLatestToast());
		assertEquals("New laptop for Hal", db().getTicket(9).subject);

		// Back on the main screen, the Inbox lists it
		shadowOf(main).receiveResult(newTicketIntent, shadowOf(activity).getResultCode(), null);
		assertListed(main, 9, 1, 4, 2, 8, 7, 6, 3, 5);
	}

	@Test
	public void newTicketAsAUserIsCreatedInTheUsersName() {
		NewTicketActivity activity = openNewTicket();
		select(activity, R.id.department, 2);
		((CheckBox) activity.findViewById(R.id.as_user)).setChecked(true);
		next(activity);
		setText(activity, R.id.user_name, "Hal Hooper");
		setText(activity, R.id.user_email, "hal@hooli.test");
		next(activity);
		select(activity, R.id.status, 4);
		next(activity);
		setText(activity, R.id.subject, "Invoice address");
		setText(activity, R.id.content, "Please send invoices to our new address.");
		next(activity);
		waitFor("ticket created", activity::isFinishing);

		HelpdeskServer.Ticket ticket = server.getTicket(9);
		assertEquals("user", ticket.creatorType);
		assertEquals("Hal Hooper", ticket.fullName);
		assertEquals("hal@hooli.test", ticket.email);
		assertTrue(ticket.sendAutoresponder);
		assertEquals(2, ticket.departmentId);
		assertEquals(4, ticket.statusId);
		assertEquals(0, ticket.ownerStaffId);
		assertEquals("Invoice address", ticket.subject);
		assertEquals(0, ticket.posts.get(0).staffId);
	}

	/** The list of the macro picker shown after the one given, once it holds items. */
	private static ListView macroList(ListView before) {
		ListView[] list = new ListView[1];
		waitFor("macros listed", () -> {
			list[0] = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
			return list[0] != before && list[0].getAdapter().getCount() > 0;
		});
		return list[0];
	}

	@Test
	public void macroFetchedOpenedAndPickedFillsTheReply() {
		AddReplyActivity reply = openReply(6); // Bob's, flag 2
		assertEquals(0, db().getMacroCount());
		int infoRequests = server.requestCount("/Core/Default/GetInfo");

		shadowOf(reply).clickMenuItem(R.id.action_apply_macro);
		waitFor("macros fetched", () -> db().getMacroCount() > 0);
		assertEquals(infoRequests + 1, server.requestCount("/Core/Default/GetInfo"));
		ListView list = macroList(null);
		assertEquals("Closing", ((MacroItem) list.getAdapter().getItem(0)).getTitle());
		shadowOf(list).performItemClick(0);

		list = macroList(list);
		assertEquals("Resolved", ((MacroItem) list.getAdapter().getItem(1)).getTitle());
		shadowOf(list).performItemClick(1);
		String text = "We have resolved your issue. Reply to this message to reopen the ticket.";
		assertEventually(text, () -> ((EditText) reply.findViewById(R.id.content)).getText().toString());
		assertEquals(3, selectedId(reply, R.id.status));
		((CheckBox) reply.findViewById(R.id.assign_to_me)).setChecked(true);

		shadowOf(reply).clickMenuItem(R.id.action_submit);
		waitFor("reply sent", reply::isFinishing);
		HelpdeskServer.Ticket ticket = server.getTicket(6);
		assertEquals(text, ticket.lastPost().contents);
		assertEquals(3, ticket.statusId);
		assertEquals(1, ticket.priorityId);
		assertEquals("a macro that leaves the owner keeps Assign to me", 1, ticket.ownerStaffId);
		assertEquals("keyboard resolved", ticket.tags);
		assertEquals(2, ticket.flagType);
	}
}
