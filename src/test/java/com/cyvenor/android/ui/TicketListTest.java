/*
 * Drives the main screen's ticket list and department drawer through simulated taps, scrolling and
 * menu choices against the eight seed tickets of the test helpdesk server. settle advances the
 * main looper by a fixed slice of time, row scrolls a list until an adapter position is on screen,
 * and tap sends a down and an up touch at that row's middle, so each click goes through the list's
 * own touch handling. On top of these, tests check which ticket ids are listed and in what order,
 * the drawer's counts, colours and collapse state, list options and search, starring, deletion on
 * the helpdesk and in the database, and the two-pane layout on a large screen.
 */
package com.cyvenor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyvenor.android.HelpdeskTest;
import com.cyvenor.android.R;
import com.cyvenor.android.task.SearchTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TicketListTest extends HelpdeskTest {
	/** Every ticket of the seed, most recent activity first (the default order). */
	private static final Integer[] INBOX = { 1, 4, 2, 8, 7, 6, 3, 5 };

	/** Lets the main looper run what is due within a moment: layout passes, delayed clicks. */
	private static void settle() {
		// Advances fake time by 300 ms rather than only running what is due now, so delayed click
		// runnables also fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The row view at an adapter position, scrolled into view as a finger would. */
	private static View row(AbsListView list, int position) {
		settle();
		// Scrolls down 50 pixels a step, at most 100 steps, then up the same way; if the position
		// is never reached, getChildAt gets an index outside the visible rows and returns null.
		for (int i = 0; i < 100 && position > list.getLastVisiblePosition(); i++) {
			list.scrollListBy(50);
			settle();
		}
		for (int i = 0; i < 100 && position < list.getFirstVisiblePosition(); i++) {
			list.scrollListBy(-50);
			settle();
		}
		// The child index counts from the first visible row: position 9 with row 7 first visible
		// is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row at an adapter position as a finger would: down and up on its middle. */
	private static void tap(AbsListView list, int position) {
		View row = row(list, position);
		float x = row.getLeft() + row.getWidth() / 2f;
		// The middle of the row's visible part, with top clamped at 0 and bottom at the list
		// height: a row from -20 to 80 in a list 400 high is tapped at y 40.
		float y = (Math.max(row.getTop(), 0) + Math.min(row.getBottom(), list.getHeight())) / 2f;
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 20 ms after the down, so the list sees a short tap rather than a long
		// press.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the click, which the list performs after the up event, run.
		settle();
	}

	private static ExpandableListView drawer(BaseActivity activity) {
		return (ExpandableListView) activity.findViewById(R.id.department_list);
	}

	private static int groupRow(ExpandableListView drawer, int group) {
		// A group's flat row position shifts with the expansion of the groups above it.
		return drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
	}

	private static int childRow(ExpandableListView drawer, int group, int child) {
		return drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
	}

	/** Waits until the drawer shows the four departments, then taps one of its rows. */
	private static void choose(BaseActivity activity, int flatPosition) {
		ExpandableListView drawer = drawer(activity);
		// Four groups is the seed's number of departments.
		waitFor("departments in the drawer", () -> drawer.getExpandableListAdapter().getGroupCount() == 4);
		tap(drawer, flatPosition);
	}

	private static Fragment details(BaseActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag("ticketdetails");
	}

	/** Opens a listed ticket by tapping its row, and waits for its data. */
	private TicketDetailsFragment open(BaseActivity activity, int ticketId) {
		// Fetches are counted before the tap, so the wait needs a new one even for a ticket opened
		// before.
		int requests = server.requestCount("/Tickets/Retrieve/Data");
		tap(listView(activity), listedIds(activity).indexOf(ticketId));
		waitFor("ticket data", () -> server.requestCount("/Tickets/Retrieve/Data") > requests);
		TicketDetailsFragment fragment = (TicketDetailsFragment) details(activity);
		// The fragment's argument must name the tapped ticket, which catches a tap landing on the
		// wrong row.
		assertEquals(ticketId, fragment.getArguments().getInt(TicketDetailsFragment.EXTRA_TICKET_ID));
		return fragment;
	}

	@Test
	public void drawerShowsDepartmentsWithStatusCountsAndKeepsACollapse() {
		BaseActivity main = openMain("Inbox");
		ExpandableListView drawer = drawer(main);
		// Waits until the last group is expanded, so every row can be reached before anything is
		// read.
		waitFor("expanded departments", () -> drawer.getExpandableListAdapter().getGroupCount() == 4
				&& drawer.isGroupExpanded(3));
		List<String> departments = new ArrayList<String>();
		for (int g = 0; g < 4; g++) {
			departments.add(((TextView) row(drawer, groupRow(drawer, g))).getText().toString());
		}
		assertEquals(Arrays.asList("General", "Billing", "Technical", "Technical, Hardware"), departments);
		// Counts as the helpdesk gives them; another department's status is left out; no badge for none.
		assertEquals(Arrays.asList("Open 2", "In Progress 1", "Closed", "Escalated"), statusRows(drawer, 0));
		assertEquals(Arrays.asList("Open 1", "In Progress", "Closed", "On Hold 1", "Escalated"),
				statusRows(drawer, 1));
		// Each badge in its own status's colour: Open green, In Progress blue
		assertEquals(Arrays.asList(0xFF4CAF50, 0xFF2196F3),
				Arrays.asList(badgeColour(drawer, 0, 0), badgeColour(drawer, 0, 1)));

		// Tapping a group's header collapses it; the collapsed state reaches the database
		// asynchronously.
		tap(drawer, groupRow(drawer, 0));
		assertFalse(drawer.isGroupExpanded(0));
		waitFor("stored collapse", () -> db().getAllDepartments(true).get(0).collapsed);

		// A new activity reads the collapse back: group 1 being expanded shows the drawer is
		// ready, and group 0 must stay collapsed.
		BaseActivity again = Robolectric.buildActivity(BaseActivity.class).setup().get();
		ExpandableListView drawerAgain = drawer(again);
		waitFor("drawer populated again", () -> drawerAgain.getExpandableListAdapter().getGroupCount() == 4
				&& drawerAgain.isGroupExpanded(1));
		assertFalse(drawerAgain.isGroupExpanded(0));
	}

	/** The status rows of a department as shown: title and, when there are tickets, their count. */
	private static List<String> statusRows(ExpandableListView drawer, int group) {
		List<String> rows = new ArrayList<String>();
		// A hidden count is left off, which gives "Closed" beside "Open 2".
		for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(group); c++) {
			View row = row(drawer, childRow(drawer, group, c));
			TextView count = (TextView) row.findViewById(R.id.ticket_count);
			rows.add(((TextView) row.findViewById(R.id.status_title)).getText()
					+ (count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
		}
		return rows;
	}

	private static int badgeColour(ExpandableListView drawer, int group, int child) {
		View badge = row(drawer, childRow(drawer, group, child)).findViewById(R.id.ticket_count);
		// The badge background is a GradientDrawable, and its colour list's default colour is
		// compared.
		return ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void drawerRowsListTheirTickets() {
		BaseActivity main = openMain("Inbox");
		assertListed(main, INBOX);
		assertEquals("Inbox", main.getTitle().toString());

		choose(main, 1);
		assertListed(main, 1, 8, 5);
		assertEquals("My Tickets", main.getTitle().toString());
		choose(main, 2);
		assertListed(main, 4, 3);
		// General's first status, Open
		choose(main, childRow(drawer(main), 0, 0));
		assertListed(main, 1, 8);
		assertEquals("General - Open", main.getTitle().toString());
	}

	@Test
	public void endOfTheListLoadsTheNextPage() {
		// Three tickets a page, so the eight seed tickets take three pages.
		setPref("PREF_CHUNK_SIZE", "3");
		BaseActivity main = openMain("Inbox");
		waitFor("the first page", () -> listedIds(main).size() >= 3);

		// The end of the list, once in view, asks for the next page until the helpdesk has no more.
		// Overlapping fetches may end on a full page, and then one more, empty page is asked for.
		for (long end = System.currentTimeMillis() + 20000; (listedIds(main).size() < 8
				|| listView(main).getCount() > 8) && System.currentTimeMillis() < end; ) {
			// Stops once exactly the eight tickets are listed and no row beyond them remains, or
			// after 20 seconds.
			row(listView(main), listView(main).getCount() - 1);
		}
		assertListed(main, INBOX);
		assertEquals(8, listView(main).getCount());
	}

	@Test
	public void listOptionsChangeTheOrderAndRows() {
		BaseActivity main = openMain("Inbox");
		assertListed(main, INBOX);
		// The cursor behind the list, kept to check that it is closed once the new sort replaces
		// it.
		Cursor shown = ((CursorAdapter) ticketList(main).getListAdapter()).getCursor();

		pick(main, R.id.menu_sort_by, "Creation time");
		assertListed(main, 4, 8, 7, 6, 2, 1, 3, 5);
		assertTrue("the replaced cursor is closed", shown.isClosed());
		pick(main, R.id.menu_sort_order, "Ascending");
		assertListed(main, 5, 3, 1, 2, 6, 7, 8, 4);

		// Row 3 of the ascending creation order holds ticket 2; its shown name changes with the
		// display option.
		TextView name = (TextView) row(listView(main), 3).findViewById(R.id.displayname);
		assertEquals("Evan Evans", name.getText().toString());
		pick(main, R.id.menu_display_name, "Last replier");
		// Rows rebind asynchronously, so each poll looks the row up again.
		waitFor("last replier shown", () -> {
			View row = row(listView(main), 3);
			return row != null && "Bob Baker".equals(
					((TextView) row.findViewById(R.id.displayname)).getText().toString());
		});

		pick(main, R.id.menu_filter, "High and urgent"); // priority High or Urgent
		assertListed(main, 2, 6, 7, 4);
		assertEquals("High and urgent", main.getTitle().toString());
	}

	/** Opens a list option's dialog from the menu and picks the choice shown as the text. */
	private static void pick(BaseActivity activity, int menuItem, String choice) {
		shadowOf(activity).clickMenuItem(menuItem);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Matches the adapter item's text; a missing choice fails the test instead of silently
		// doing nothing.
		for (int i = 0; i < dialog.getAdapter().getCount(); i++) {
			if (choice.equals(dialog.getAdapter().getItem(i).toString())) {
				dialog.clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no choice " + choice);
	}

	@Test
	public void searchListsTheMatchingTicketsPageByPageAndTakesAFilter() {
		// One ticket a page, so each further match needs a scroll to the end of the list.
		setPref("PREF_CHUNK_SIZE", "1");
		BaseActivity main = openMain("Inbox");
		waitFor("the Inbox", () -> "Inbox".equals(main.getTitle().toString()) && listedIds(main).size() > 0);
		search(main, "password");

		// A page a ticket; the end of the list asks for the next: a post of ticket 2, subject of 5
		for (long end = System.currentTimeMillis() + 20000; listedIds(main).size() < 2
				&& System.currentTimeMillis() < end; ) {
			row(listView(main), listView(main).getCount() - 1);
		}
		assertListed(main, 2, 5);
		assertEquals("Search results", main.getTitle().toString());

		// The larger page size lets the filtered list arrive in a single fetch.
		setPref("PREF_CHUNK_SIZE", "20");
		pick(main, R.id.menu_filter, "High and urgent");
		assertListed(main, 4, 2, 7, 6);
		assertEquals("High and urgent", main.getTitle().toString());

		// A search that fails once its list has been left shows nothing
		search(main, "printer");
		waitFor("search results", () -> "Search results".equals(main.getTitle().toString()));
		// Kept so it can be reached after the Starred list replaces it.
		TicketListFragment left = ticketList(main);
		choose(main, 3);
		// A null activity shows that the search fragment has been detached.
		waitFor("the Starred list", () -> left.getActivity() == null);
		// Hands a failed search to the detached fragment; the test passes if this call returns
		// without throwing.
		left.onAfterSearch(SearchTask.FAILURE, "Connection refused", false);
	}

	private static void search(BaseActivity activity, String query) {
		shadowOf(activity).clickMenuItem(R.id.action_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(query);
		// The dialog's own view is the query field, filled in before confirming.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void starredTicketEntersAndLeavesTheStarredList() {
		BaseActivity main = openMain("Inbox");
		assertListed(main, INBOX);
		open(main, 2);
		shadowOf(main).clickMenuItem(R.id.action_star);
		waitFor("starred", () -> "Ticket starred.".equals(ShadowToast.getTextOfLatestToast()));

		choose(main, 3);
		assertListed(main, 2);
		assertEquals("Starred", main.getTitle().toString());
		open(main, 2);
		shadowOf(main).clickMenuItem(R.id.action_unstar);
		waitFor("unstarred", () -> "Ticket unstarred.".equals(ShadowToast.getTextOfLatestToast()));
		// The Starred list now shows no tickets.
		assertListed(main);
		assertFalse(db().isStarredTicket(2));
	}

	@Test
	public void deletedTicketLeavesTheHelpdeskAndTheList() {
		BaseActivity main = openMain("Inbox");
		assertListed(main, INBOX);
		open(main, 8);
		// Starring first lets the test check that deleting also removes the star.
		shadowOf(main).clickMenuItem(R.id.action_star);
		waitFor("starred", () -> db().isStarredTicket(8));
		shadowOf(main).clickMenuItem(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor("deleted on the helpdesk", () -> server.getTicket(8) == null);
		assertListed(main, 1, 4, 2, 7, 6, 3, 5);
		waitFor("details closed", () -> details(main) == null);
		// The list is shown again once the details have closed.
		assertFalse(ticketList(main).isHidden());
		assertNull(db().getTicket(8));
		assertFalse("a deleted ticket leaves the Starred list", db().isStarredTicket(8));

		// The screen turns while a delete runs: the helpdesk answers only after that.
		open(main, 7);
		shadowOf(main).clickMenuItem(R.id.action_delete);
		// While this lock is held, the helpdesk's reply to the delete waits, so the recreate falls
		// in the middle of the delete.
		synchronized (server) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			// recreate destroys and rebuilds the activity, as turning the screen does; the delete
			// must still finish afterwards.
			main.recreate();
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor("deleted after the turn", () -> server.getTicket(7) == null && db().getTicket(7) == null);
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenATicketOpensBesideTheList() {
		BaseActivity main = openMain("Inbox");
		assertListed(main, INBOX);
		TicketDetailsFragment ticket = open(main, 4);
		// On a large screen the details go into their own container beside the list, and the list
		// stays shown.
		assertEquals(ticket, main.getSupportFragmentManager().findFragmentById(R.id.container_ticket_details));
		assertFalse(ticketList(main).isHidden());
		// Ticket 4 is second in the Inbox, so position 1 is the checked row.
		assertEquals(1, listView(main).getCheckedItemPosition());

		// Deleting it empties the pane and keeps the screen.
		shadowOf(main).clickMenuItem(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list without ticket 4.
		assertListed(main, 1, 2, 8, 7, 6, 3, 5);
		waitFor("pane emptied", () -> main.getSupportFragmentManager()
				.findFragmentById(R.id.container_ticket_details) == null);
		// Only the pane is emptied; the activity stays open.
		assertFalse(main.isFinishing());
	}
}
