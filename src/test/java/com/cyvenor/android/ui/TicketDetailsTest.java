/*
 * Checks the ticket details screen using seed ticket 1 of the test helpdesk server: what its
 * posts, notes, billing and properties pages show, how an attachment is downloaded and handed to a
 * viewer, how changed properties are sent and stored, and how posts load page by page. openTicket
 * taps the ticket's row in the Inbox and waits until the three list pages have rows. page, rows,
 * text, selected and texts then read the views that the child fragments of the details fragment
 * have built. The details fragment is found by the tag "ticketdetails"; its view is a TabHost
 * holding a pager of these pages.
 */
package com.cyvenor.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvenor.android.HelpdeskTest;
import com.cyvenor.android.R;
import com.cyvenor.android.types.Ticket;

import helpdesk.HelpdeskServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TicketDetailsTest extends HelpdeskTest {
	/** Opens the ticket from the Inbox list as a tap on its row does; waits for its data. */
	private BaseActivity openTicket(int ticketId) {
		BaseActivity activity = openMain("Inbox");
		// The list fills asynchronously, so the row's position is looked up only after the id
		// appears.
		waitFor("ticket in the list", () -> listedIds(activity).contains(ticketId));
		ListView list = listView(activity);
		int position = listedIds(activity).indexOf(ticketId);
		// getView builds a row view for the click, and the ticket id is passed as the row id
		// argument.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, ticketId);
		// All three list pages must have rows; tests that need the properties page wait on it
		// separately.
		waitFor("the ticket's pages", () -> filled(activity, TicketPostsFragment.class)
				&& filled(activity, TicketNotesFragment.class) && filled(activity, TicketBillingsFragment.class));
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T page(BaseActivity activity, Class<T> type) {
		Fragment details = activity.getSupportFragmentManager().findFragmentByTag("ticketdetails");
		for (Fragment f : details.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null) {
				return (T) f;
			}
		}
		return null;
	}

	private static boolean filled(BaseActivity activity, Class<? extends Fragment> type) {
		// False while the page is absent or while its list adapter gives no rows.
		return page(activity, type) != null && !rows(page(activity, type).getView()).isEmpty();
	}

	/** Each row view of a page's list, as the list's adapter makes it. */
	private static List<View> rows(View page) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		Adapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<View>();
		// A null adapter yields an empty list instead of failing, so filled can poll before the
		// page has data.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Rows are built fresh from the adapter rather than read from on-screen children, so
			// rows out of view are included too.
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String selected(View view, int id) {
		// String.valueOf turns a missing selection into "null" instead of throwing.
		return String.valueOf(((Spinner) view.findViewById(id)).getSelectedItem());
	}

	/** The texts of the view and of the views in it, in their order. */
	private static List<String> texts(View view, List<String> texts) {
		// Walks depth first, parent before children, appending to the given list, so callers pass
		// a fresh list.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		// A view that is not a ViewGroup ends the recursion, because the loop condition fails at
		// once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), texts);
		}
		return texts;
	}

	@Test
	public void openedTicketShowsPostsNotesPropertiesAndBilling() {
		BaseActivity activity = openTicket(1);
		View details = activity.getSupportFragmentManager().findFragmentByTag("ticketdetails").getView();
		assertEquals("Printer shows error 42", text(details, R.id.subject));

		List<View> posts = rows(page(activity, TicketPostsFragment.class).getView());
		assertEquals(3, posts.size());
		assertEquals("Done, the log page says the fuser is cold.", text(posts.get(0), R.id.content));
		assertEquals("Alice Admin", text(posts.get(1), R.id.fullname));
		// Only the second of the three posts has attachments, so its icon is visible and the third
		// post's is gone.
		assertEquals(View.VISIBLE, posts.get(1).findViewById(R.id.view_attachments).getVisibility());
		assertEquals(View.GONE, posts.get(2).findViewById(R.id.view_attachments).getVisibility());

		List<View> notes = rows(page(activity, TicketNotesFragment.class).getView());
		assertEquals(2, notes.size());
		assertEquals("Fuser part is in stock.", text(notes.get(0), R.id.content));
		assertEquals("Alice Admin", text(notes.get(1), R.id.fullname));

		List<View> billing = rows(page(activity, TicketBillingsFragment.class).getView());
		assertEquals(1, billing.size());
		assertEquals("Remote diagnosis", text(billing.get(0), R.id.note));
		assertEquals("30:00", text(billing.get(0), R.id.timeworked));
		assertEquals("20:00", text(billing.get(0), R.id.timebillable));

		View props = page(activity, TicketPropertiesFragment.class).getView();
		// The custom fields and the type spinner fill in later than the rest, so both are polled
		// before anything is read.
		waitFor("properties", () -> !texts(props.findViewById(R.id.custom), new ArrayList<String>()).isEmpty()
				&& ((Spinner) props.findViewById(R.id.type)).getSelectedItem() != null);
		assertEquals("GEN-0001", text(props, R.id.id));
		assertEquals("SLA PLAN - Standard SLA", text(props, R.id.sla_plan_name));
		assertEquals("In 59 minutes", text(props, R.id.sla_reply_due));
		assertEquals("General", selected(props, R.id.department));
		assertEquals("Alice Admin", selected(props, R.id.owner));
		assertEquals("Open", selected(props, R.id.status));
		assertEquals("Normal", selected(props, R.id.priority));
		assertEquals("Issue", selected(props, R.id.type));
		assertEquals("Purple", selected(props, R.id.flag));
		assertEquals("printer office", text(props, R.id.tags));

		// Custom fields: group titles, then each field's title and value.
		assertEquals(Arrays.asList("Customer details", "Account number", "AC-1001", "Environment",
				"Windows 11, office network", "Printer PIN", "4711", "Purchase date", "03/14/2025",
				"Contract", "Gold ", "Equipment", "Devices", "Printer, Scanner", "Location type", "Office ",
				"Site", "Europe > Berlin "), texts(props.findViewById(R.id.custom), new ArrayList<String>()));
	}

	/** Taps the attachment icon of the post in the given row and picks the first attachment. */
	private static void pickAttachment(BaseActivity activity, int row) {
		// Uses the on-screen child at that index, so the row must be laid out; tapping the icon
		// opens a dialog listing the post's attachments.
		ListView list = (ListView) page(activity, TicketPostsFragment.class).getView().findViewById(android.R.id.list);
		list.getChildAt(row).findViewById(R.id.view_attachments).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the first listed file's name before picking it.
		assertEquals("steps.txt", text(dialog.getListView().getAdapter().getView(0, null, dialog.getListView()), R.id.filename));
		shadowOf(dialog).clickOnItem(0);
	}

	@Test
	public void attachmentIsDownloadedAndViewedOnceStorageIsPermitted() throws Exception {
		BaseActivity activity = openTicket(1);

		// Without mounted storage and the write permission, picking the file only shows a toast.
		pickAttachment(activity, 1);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_allow_permission_to_download_attachments),
				ShadowToast.getTextOfLatestToast());
		// No attachment request shows that the refusal came before any download.
		assertEquals(0, server.requestCount("/Tickets/Retrieve/Attachment"));
		// The app asks for the permission instead.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

		// A device with storage mounted, on which the user allowed it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Granted on the application, so the permission check made by the activity passes too.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pickAttachment(activity, 1);
		// peek leaves the intent queued, so the next line can take it and inspect it.
		waitFor("viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The file is shared as a content URI from the app's provider authority rather than as a
		// file path.
		assertEquals("content", view.getData().getScheme());
		assertEquals("com.cyvenor.android.provider", view.getData().getAuthority());
		HelpdeskServer.Attachment attachment = server.getTicket(1).posts.get(1).attachments.get(0);
		assertEquals(attachment.fileType, view.getType());
		// The attachment's stored local path links the database record to the file that is shown.
		File file = new File(db().getTicketAttachment(1).localPath);
		assertEquals(file.getName(), view.getData().getLastPathSegment());
		// The downloaded file must match the server's attachment byte for byte.
		assertArrayEquals(attachment.data, Files.readAllBytes(file.toPath()));
	}

	/** Picks the item shown as the given text in the spinner, as a tap in its list does. */
	private static void select(View page, int spinnerId, String item) {
		Spinner spinner = (Spinner) page.findViewById(spinnerId);
		// Waits for the item, since the spinner's contents change after earlier choices such as a
		// new department.
		waitFor(item, () -> position(spinner, item) >= 0);
		spinner.setSelection(position(spinner, item));
		// Idling runs the posted selection callback, so the page reacts before the next select.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * -1 means the item is not there yet, which keeps select waiting.
	 */
	private static int position(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				return i;
			}
		}
		return -1;
	}

	@After
	public void spinnerDefaults() {
		// Clears the property that one test sets, so later tests get the default selection
		// behaviour even when that test fails.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void changedPropertiesReachTheHelpdeskAndTheStoredTicket() {
		// Selections call back after layout, as on a device (not at once from setSelection), so
		// that the page's first callback per spinner is the one it ignores.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		BaseActivity activity = openTicket(1);
		TabHost tabs = (TabHost) activity.getSupportFragmentManager().findFragmentByTag("ticketdetails").getView();
		// Robolectric's TabHost draws no tab views: choosing the Info tab is what a tap on it does.
		tabs.setCurrentTabByTag("props");
		// Choosing the props tab moves the pager to index 2, the properties page.
		assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
		View props = page(activity, TicketPropertiesFragment.class).getView();
		View update = props.findViewById(R.id.update_container);
		// The update controls stay hidden until a property changes.
		assertEquals(View.GONE, update.getVisibility());

		// A new department brings its own staff, statuses and types (Bug is Technical's only).
		select(props, R.id.department, "Technical");
		// Type, owner and status are picked after the department, because their choices come from
		// it.
		select(props, R.id.type, "Bug");
		select(props, R.id.owner, "Bob Baker");
		select(props, R.id.status, "In Progress");
		select(props, R.id.priority, "Urgent");
		select(props, R.id.flag, "Red");
		((EditText) props.findViewById(R.id.tags)).setText("printer fuser");
		assertEquals(View.VISIBLE, update.getVisibility());
		((ViewGroup) update).getChildAt(0).performClick();
		// The sent and stored values are read only after the success toast.
		waitFor("update", () -> "Ticket updated.".equals(ShadowToast.getTextOfLatestToast()));

		// Department, owner, status, priority, type, flag and tags
		List<Object> expected = Arrays.<Object>asList(3, 2, 2, 4, 3, 5, "printer fuser");
		// The seven values are checked in the same order on the server and in the database.
		HelpdeskServer.Ticket sent = server.getTicket(1);
		assertEquals(expected, Arrays.<Object>asList(sent.departmentId, sent.ownerStaffId, sent.statusId,
				sent.priorityId, sent.typeId, sent.flagType, sent.tags));
		Ticket stored = db().getTicket(1);
		assertEquals(expected, Arrays.<Object>asList(stored.departmentId, stored.ownerStaffId, stored.statusId,
				stored.priorityId, stored.typeId, stored.flagType, stored.tags));

		// A reply started now begins from the changed status, not the one the ticket opened with.
		((ViewGroup) page(activity, TicketPostsFragment.class).getView()).getChildAt(1).performClick();
		// The reply intent carries the department and status as changed above: 3 and 2.
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(3, reply.getIntExtra("departmentid", 0));
		assertEquals(2, reply.getIntExtra("statusid", 0));
	}

	@Test
	public void morePostsLoadWithoutLosingBillingOrCustomFields() {
		// Two posts a page, so the ticket's three posts need a second fetch.
		setPref("PREF_CHUNK_SIZE", "2");
		BaseActivity activity = openTicket(1);
		waitFor("the third post", () -> rows(page(activity, TicketPostsFragment.class).getView()).size() == 3);
		// Exactly two data fetches: the first page and one more page of posts.
		assertEquals(2, server.requestCount("/Tickets/Retrieve/Data"));

		// The posts-only page came after the first page's billing and custom fields were stored.
		assertEquals(1, db().getTicketBillingCursor(1).getCount());
		assertEquals(2, db().getCustomFieldGroupsCursor(1).getCount());
	}
}
