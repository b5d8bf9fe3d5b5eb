/*
 * Shows a list of help-desk tickets read from the local database and pages more in from the server
 * through GetTicketsTask or SearchTask. onCreate reads the sort preferences and the fragment
 * arguments, and onActivityCreated then picks what happens by list type: build the local cursor,
 * fetch the first page, or start a search. The task callbacks record whether more rows exist and
 * call refreshCursor, which builds a cursor for the current list type and swaps it into the
 * TicketAdapter. The menu dialogs change sort, order, display name or filter, then reload the
 * cursor and usually refetch. Tapping a row opens TicketDetailsFragment, either beside the list or
 * on top of it.
 */
package com.cyvenor.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.task.GetTicketsTask;
import com.cyvenor.android.task.SearchTask;
import com.cyvenor.android.types.Filter;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.FragmentUtils;
import com.cyvenor.android.util.Preferences;
import com.cyvenor.android.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class TicketListFragment extends BaseSyncableFragment implements GetTicketsTask.Listener,
		SearchTask.Listener {
	/**
	 * Binds each cursor row into an item_ticket_list row by fixed column positions, and turns the
	 * adapter's request for more rows into the next server page.
	 */
	protected class TicketAdapter extends EndlessCursorAdapter {

		/** for optimized view lookups */
		private class ViewHolder {
			public TextView subject;
			public TextView displayName;
			public TextView status;
			public TextView type;
			public TextView priority;
			public TextView overdue;
			public TextView extra;
			public View statusColor;
			public View priorityColor;

			public ImageView favourite;
			public ImageView escalated;
			public ImageView attachment;
			public ImageView assignedToMe;
			public ImageView avatar;
			public TextView replyCount;
			public ImageView flagType;
		}

		/**
		 * One time snapshot per cursor swap, so every row's relative time and overdue check in a
		 * pass compares against the same instant.
		 */
		private long timeNow;
		/**
		 * getResources() belongs to the enclosing fragment, so the adapter must be built while the
		 * fragment is attached. The trailing space separates the prefix from the formatted span.
		 */
		private String prefixDue = getResources().getString(R.string.prefix_due) + " ";
		private String prefixCreated = getResources().getString(R.string.prefix_created) + " ";
		private String prefixUpdated = getResources().getString(R.string.prefix_updated) + " ";

		public TicketAdapter(Context context, Cursor c) {
			super(context, c, R.layout.pending_indicator);
			updateTime();
		}

		public void updateTime() {
			timeNow = Calendar.getInstance().getTimeInMillis();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView, so every row reaching bindView already carries
			// one.
			ViewHolder holder = (ViewHolder) view.getTag();

			// Column positions are fixed: 2 subject, 3 display name, 11 status, 12 priority, 13
			// type. Any change to the query's column order in Database must be mirrored here.
			holder.subject.setText(cursor.getString(2));
			holder.displayName.setText(cursor.getString(3));
			holder.status.setText(cursor.getString(11));
			holder.priority.setText(cursor.getString(12));
			holder.type.setText(cursor.getString(13));

			// Rows are recycled, so a strip hidden by an earlier failed colour parse must be shown
			// again before parsing.
			holder.statusColor.setVisibility(View.VISIBLE);
			holder.priorityColor.setVisibility(View.VISIBLE);

			// Any exception from parsing the stored colour, for example an empty or malformed
			// string, hides the strip instead of failing the whole bind.
			try {
				holder.statusColor.setBackgroundColor(Color.parseColor(cursor.getString(14)));
			} catch (Exception ex) {
				holder.statusColor.setVisibility(View.GONE);
			}

			try {
				holder.priorityColor.setBackgroundColor(Color.parseColor(cursor.getString(15)));
			} catch (Exception ex) {
				holder.priorityColor.setVisibility(View.GONE);
			}

			// Depending upon the cursor column used to load this list, we'll set the extra text
			String extraText = new String();
			// Column 17 exists only when the query adds an extra column. Its column name picks the
			// format: statusid is blanked, the three time columns become a prefixed relative span,
			// and any other name shows its raw text.
			final int columnExtra = 17;

			if (cursor.getColumnCount() > columnExtra) {
				extraText = cursor.getString(columnExtra);

				boolean isDate = false;
				String prefix = null;

				final String extraName = cursor.getColumnName(columnExtra);

				if (extraName.equals("statusid")) {
					extraText = "";
				} else if (extraName.equals("replydue")) {
					isDate = true;
					prefix = prefixDue;
				} else if (extraName.equals("creationtime")) {
					isDate = true;
					prefix = prefixCreated;
				} else if (extraName.equals("lastactivity")) {
					isDate = true;
					prefix = prefixUpdated;
				}

				if (isDate) {
					// The stored value is in seconds; the 1000L keeps the product in long
					// arithmetic, so 90 becomes 90000 ms. A result of 0 or less leaves the extra
					// text blank.
					final long time = Utils.stringToInt(extraText) * 1000L;

					if (time > 0) {
						final StringBuilder builder = new StringBuilder();

						if (prefix == null) {
							prefix = "";
						}

						builder.append(prefix);
						builder.append(Utils.formatTimeSpan(time, timeNow));

						extraText = builder.toString();
					} else {
						extraText = "";
					}
				}
			}

			holder.extra.setText(extraText);

			// Column 5 is the SLA plan and column 4 the resolution due time in seconds. With
			// resolutionDue 100 and timeNow 100001 ms the marker shows. INVISIBLE keeps its layout
			// space when hidden.
			final int slaPlan = cursor.getInt(5);
			final long resolutionDue = cursor.getLong(4);

			if ((slaPlan != 0) && (resolutionDue != 0)) {
				holder.overdue.setVisibility(
						timeNow > resolutionDue * 1000L ? View.VISIBLE : View.INVISIBLE);
			} else {
				holder.overdue.setVisibility(View.INVISIBLE);
			}

			// Column 16 marks starred rows; unlike the icons below, which use GONE, a hidden star
			// keeps its space.
			final int isStarred = cursor.getInt(16);
			holder.favourite.setVisibility(isStarred == 1 ? View.VISIBLE : View.INVISIBLE);

			final int isEscalated = cursor.getInt(6);
			holder.escalated.setVisibility(isEscalated == 1 ? View.VISIBLE : View.GONE);

			final int hasAttachments = cursor.getInt(7);
			holder.attachment.setVisibility(hasAttachments == 1 ? View.VISIBLE : View.GONE);

			// Column 8 holds the owner's staff id; the icon shows only when it equals the
			// signed-in agent's id.
			final int staffId = UserAgent.getInstance().getStaffId();
			final boolean isAssignedToMe = cursor.getInt(8) == staffId;
			holder.assignedToMe.setVisibility(isAssignedToMe ? View.VISIBLE : View.GONE);

			// Column 9 selects one of six coloured flags, and 0 hides it. A value outside 0–6
			// matches no case, so the view keeps whatever visibility and image the recycled row
			// had.
			int flagType = cursor.getInt(9);

			switch (flagType) {
				case 0: {
					holder.flagType.setVisibility(View.GONE);
					break;
				}

				case 1: {
					holder.flagType.setVisibility(View.VISIBLE);
					holder.flagType.setImageResource(R.drawable.ic_flag_purple);
					break;
				}

				case 2: {
					holder.flagType.setVisibility(View.VISIBLE);
					holder.flagType.setImageResource(R.drawable.ic_flag_orange);
					break;
				}

				case 3: {
					holder.flagType.setVisibility(View.VISIBLE);
					holder.flagType.setImageResource(R.drawable.ic_flag_green);
					break;
				}

				case 4: {
					holder.flagType.setVisibility(View.VISIBLE);
					holder.flagType.setImageResource(R.drawable.ic_flag_yellow);
					break;
				}

				case 5: {
					holder.flagType.setVisibility(View.VISIBLE);
					holder.flagType.setImageResource(R.drawable.ic_flag_red);
					break;
				}

				case 6: {
					holder.flagType.setVisibility(View.VISIBLE);
					holder.flagType.setImageResource(R.drawable.ic_flag_blue);
					break;
				}
			}

			// Concatenation turns the count into text; passing the int straight to setText would
			// look it up as a string resource id.
			final int replyCount = cursor.getInt(10);
			holder.replyCount.setText("" + replyCount);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Builds each row once and caches its child views in a ViewHolder tag, so bindView
			// avoids repeated findViewById lookups.
			final View row = getInflater().inflate(R.layout.item_ticket_list, null);

			// Initialize view holder
			final ViewHolder holder = new ViewHolder();
			holder.subject = (TextView) row.findViewById(R.id.subject);
			holder.displayName = (TextView) row.findViewById(R.id.displayname);
			holder.status = (TextView) row.findViewById(R.id.ticket_status);
			holder.priority = (TextView) row.findViewById(R.id.ticket_priority);
			holder.type = (TextView) row.findViewById(R.id.ticket_type);
			holder.overdue = (TextView) row.findViewById(R.id.ticket_overdue);
			holder.extra = (TextView) row.findViewById(R.id.extra);
			holder.favourite = (ImageView) row.findViewById(R.id.favourite);
			holder.statusColor = row.findViewById(R.id.color_ticket_status);
			holder.priorityColor = row.findViewById(R.id.color_ticket_priority);
			holder.escalated = (ImageView) row.findViewById(R.id.escalated);
			holder.attachment = (ImageView) row.findViewById(R.id.attachment);
			holder.assignedToMe = (ImageView) row.findViewById(R.id.assigned_to_me);
			holder.avatar = (ImageView) row.findViewById(R.id.agent_avatar);
			holder.replyCount = (TextView) row.findViewById(R.id.reply_count);
			holder.flagType = (ImageView) row.findViewById(R.id.flag_type);

			row.setTag(holder);
			return row;
		}

		@Override
		public void onMoreRequested() {
			// The next page starts at one less than the adapter count; with 21 items the request
			// offset is 20. Search lists page through doSearch, all others through updateData.
			final int start = getCount() - 1;
			if (mListType == TYPE_SEARCH) {
				doSearch(start);
			} else {
				updateData(start);
			}
		}
	}

	/**
	 * Argument keys read in onCreate.
	 */
	public static final String EXTRA_SEARCH_QUERY = "searchquery";
	public static final String EXTRA_DEPARTMENT_ID = "departmentid";
	public static final String EXTRA_STATUS_ID = "statusid";
	public static final String EXTRA_OWNER_ID = "ownerid";
	public static final String EXTRA_TICKET_ID = "ticketid";
	public static final String EXTRA_FILTER_ID = "filterid";
	public static final String EXTRA_RUN_DESK_INFO_TASK = "rundeskinfotask";
	public static final String EXTRA_LIST_TYPE = "listtype";
	/**
	 * The list type picks the cursor query in refreshCursor and whether a server fetch runs on
	 * start or after a sort change.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_NOTIFICATION = 1;
	public static final int TYPE_SEARCH = 2;
	public static final int TYPE_STARRED = 3;
	/**
	 * Parallel to the arr_ticket_sort_criteria resource array: the dialog's chosen index picks the
	 * value here, so both must stay in the same order.
	 */
	private String[] mSortItems = { "statusid", "displayorder",
									"replydue", "creationtime",
									"lastactivity" };
	private String[] mSortOrderItems = { "asc", "desc" };
	private String[] mDisplayNameItems = { "userfullname", "lastreplier" };
	private ProgressBar mProgressBar;
	private TextView mEmptyTextView;
	private String mSortBy;
	private String mSortOrder;
	private String mDisplayName;
	private Database mDatabase;
	private String mDepartmentIds;
	private String mStatusIds;
	private String mOwnerIds;
	private String mTicketIds;
	/**
	 * -1 means no saved filter, the same id given to the "no filter" entry in onMenuFilter.
	 */
	private int mFilterId = -1;
	private String mQuery;
	private Cursor mCursor;
	private GetTicketsTask mTask;
	private SearchTask mSearchTask;
	private int mListType = TYPE_NORMAL;

	/**
	 * Chunk size comes from a string preference defaulting to "20"; a non-numeric value makes
	 * parseInt throw. Any running search is ended first so only one is outstanding. Results are
	 * stored under the "SEARCH" request id that refreshCursor reads for search lists.
	 */
	private void doSearch(final int start) {
		Context applicationContext = getActivity().getApplicationContext();
		SharedPreferences appPrefs = Preferences.getAppPrefs(applicationContext);
		int chunkSize = Integer.parseInt(appPrefs.getString("PREF_CHUNK_SIZE", "20"));
		if (mSearchTask != null) {
			mSearchTask.end();
		}

		mSearchTask = new SearchTask(mDatabase, this, mQuery, true, true, true, false, true,
				true, false, false, false, false, true, start, chunkSize, "SEARCH");
		mSearchTask.start();
	}

	/**
	 * getArguments() must be non-null, since every field is read from it without a check. The
	 * query is read only for search lists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Context applicationContext = getActivity().getApplicationContext();
		SharedPreferences appPrefs = Preferences.getAppPrefs(applicationContext);

		mSortBy = appPrefs.getString("PREF_TICKETS_SORT_BY", "lastactivity");
		mSortOrder = appPrefs.getString("PREF_TICKETS_SORT_ORDER", "desc");
		mDisplayName = appPrefs.getString("PREF_TICKETS_DISPLAY_NAME", "userfullname");
		mDatabase = CyvenorMobileApp.getInstance().getDatabase();

		Bundle bundle = getArguments();
		mDepartmentIds = bundle.getString(EXTRA_DEPARTMENT_ID);
		mStatusIds = bundle.getString(EXTRA_STATUS_ID);
		mOwnerIds = bundle.getString(EXTRA_OWNER_ID);
		mTicketIds = bundle.getString(EXTRA_TICKET_ID);
		mFilterId = bundle.getInt(EXTRA_FILTER_ID, -1);
		mListType = bundle.getInt(EXTRA_LIST_TYPE, TYPE_NORMAL);

		// If we are a search result list,
		if (mListType == TYPE_SEARCH) {
			// we'll set the query
			mQuery = bundle.getString(EXTRA_SEARCH_QUERY);
		}
	}

	/**
	 * The adapter starts with no cursor; rows appear once refreshCursor delivers one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ticket_list, container, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);

		mEmptyTextView.setText("No Tickets");
		setListAdapter(new TicketAdapter(getActivity(), null));
		return view;
	}

	/**
	 * Normal lists show local rows at once and fetch the first page. Starred and notification
	 * lists only read the local database. Search lists start the search, whose callback then
	 * builds the cursor.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		switch (mListType) {
			case TYPE_NORMAL: {
				refreshCursor();
				updateData(0);
				break;
			}
			case TYPE_NOTIFICATION:
			case TYPE_STARRED: {
				refreshCursor();
				break;
			}
			case TYPE_SEARCH:
				doSearch(0);
				break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.ticket_list, menu);
	}

	/**
	 * While the navigation drawer is open, the sort, filter and display-name items are hidden. The
	 * host must be a BaseActivity for the cast to work.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		DrawerLayout drawerLayout = ((BaseActivity) getActivity()).getDrawerLayout();

		MenuItem menuSort = menu.findItem(R.id.menu_sort);
		MenuItem menuFilter = menu.findItem(R.id.menu_filter);
		MenuItem menuDisplayName = menu.findItem(R.id.menu_display_name);

		if ((drawerLayout != null) &&
			drawerLayout.isDrawerOpen(Gravity.LEFT | Gravity.START)) {

			menuSort.setVisible(false);
			menuFilter.setVisible(false);
			menuDisplayName.setVisible(false);
		} else {
			menuSort.setVisible(true);
			menuFilter.setVisible(true);
			menuDisplayName.setVisible(true);
		}
	}

	/**
	 * Unhandled items fall through to the superclass, whose return value is passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
			case R.id.menu_display_name: {
				onMenuDisplayName();
				break;
			}

			case R.id.menu_sort_by: {
				onMenuSortBy();
				break;
			}

			case R.id.menu_sort_order: {
				onMenuSortOrder();
				break;
			}

			case R.id.menu_filter: {
				onMenuFilter();
				break;
			}

			default: {
				consumed = super.onOptionsItemSelected(item);
				break;
			}
		}

		return consumed;
	}

	/**
	 * The current key's index preselects a row. Picking one stores the key, reloads the local
	 * cursor at once and refetches page 0, except for starred and notification lists, which are
	 * local-only.
	 */
	private void onMenuSortBy() {
		String[] arrSortBy = getResources().getStringArray(R.array.arr_ticket_sort_criteria);
		int selItem = Utils.indexOf(mSortBy, mSortItems);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dlg_cap_sort);
		builder.setSingleChoiceItems(arrSortBy, selItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				mSortBy = mSortItems[item];
				refreshCursor();
				if ((mListType != TYPE_STARRED) && (mListType != TYPE_NOTIFICATION)) {
					updateData(0);
				}

				((BaseActivity) getActivity()).clearDetailsPane();

				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Same flow as the sort dialog, over the ascending and descending values.
	 */
	private void onMenuSortOrder() {
		String[] arrSortOrder = getResources().getStringArray(R.array.arr_ticket_sort_order);
		int selItem = Utils.indexOf(mSortOrder, mSortOrderItems);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dlg_cap_sort_order);
		builder.setSingleChoiceItems(arrSortOrder, selItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				mSortOrder = mSortOrderItems[item];
				refreshCursor();
				if ((mListType != TYPE_STARRED) && (mListType != TYPE_NOTIFICATION)) {
					updateData(0);
				}

				((BaseActivity) getActivity()).clearDetailsPane();

				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * A "no filter" entry with id -1 is put first. The loop finds the entry matching mFilterId:
	 * with [none(-1), A(5), B(7)] and mFilterId 7 it stops at 2.
	 */
	private void onMenuFilter() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dlg_cap_filter);

		ArrayList<Filter> filters = mDatabase.getAllFilters();
		final Filter noFilter = new Filter();
		noFilter.id = -1;
		noFilter.title = getResources().getString(R.string.no_filter);
		filters.add(0, noFilter);

		int selItem = 0;

		for (Filter filter : filters) {
			if (filter.id == mFilterId) {
				break;
			}

			selItem++;
		}

		final ArrayAdapter<Filter> adapter = new ArrayAdapter<Filter>(getActivity(),
				android.R.layout.simple_list_item_single_choice, filters);
		builder.setSingleChoiceItems(adapter, selItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Picking a filter clears the department, status, owner and ticket ids, so the
				// request id then depends only on the filter id.
				Filter filter = adapter.getItem(item);

				// Clear automatic filters
				mDepartmentIds = null;
				mStatusIds = null;
				mOwnerIds = null;
				mTicketIds = null;

				mFilterId = filter.id;
				if (mFilterId != -1) {
					getActivity().setTitle(filter.title);
				} else {
					getActivity().setTitle("Inbox");
				}

				// Marks that no more rows exist before the new fetch, so the list does not ask for
				// pages of the old result.
				getListAdapter().setMoreAvailable(false);

				// Filters apply only to the normal list. Starred, notification and search views
				// switch to it so that updateData fetches from the server.
				if ((mListType == TYPE_STARRED) || (mListType == TYPE_NOTIFICATION)
						|| (mListType == TYPE_SEARCH)) {
					mListType = TYPE_NORMAL;
				}

				refreshCursor();
				updateData(0);

				((BaseActivity) getActivity()).clearDetailsPane();
				((BaseActivity) getActivity()).clearNavigationDrawerSelection();

				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Same flow as the sort dialog, choosing which name column rows display.
	 */
	private void onMenuDisplayName() {
		String[] arrDisplayName = getResources().getStringArray(R.array.arr_ticket_display_name);
		int selItem = Utils.indexOf(mDisplayName, mDisplayNameItems);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dlg_cap_display_name);
		builder.setSingleChoiceItems(arrDisplayName, selItem,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					mDisplayName = mDisplayNameItems[item];
					refreshCursor();
					if ((mListType != TYPE_STARRED) && (mListType != TYPE_NOTIFICATION)) {
						updateData(0);
					}

					((BaseActivity) getActivity()).clearDetailsPane();

					dialog.dismiss();
				}
			});

		builder.show();
	}

	/**
	 * Reads the ticket id and subject by column name. If the row cannot be reached, id 0 and a
	 * null subject are passed on.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Cursor cur = getListAdapter().getCursor();
		int caseId = 0;
		String subject = null;

		if (cur.moveToPosition(position)) {
			caseId = cur.getInt(cur.getColumnIndex("id"));

			subject = cur.getString(cur.getColumnIndex("subject"));
		}

		final Fragment fragment = new TicketDetailsFragment();
		final Bundle args = new Bundle();

		args.putInt(TicketDetailsFragment.EXTRA_TICKET_ID, caseId);
		args.putString(TicketDetailsFragment.EXTRA_SUBJECT, subject);

		fragment.setArguments(args);

		final FragmentTransaction transaction = getActivity().getSupportFragmentManager()
								.beginTransaction();

		transaction.setCustomAnimations(
					R.anim.slide_in_left, R.anim.slide_out_left,
					R.anim.slide_in_right, R.anim.slide_out_right);

		// With a details container present (two panes), the details replace its content and the
		// row stays checked. Otherwise they are added over the list, the list is hidden, and the
		// back stack entry lets Back return to it.
		if (getActivity().findViewById(R.id.container_ticket_details) != null) {
			transaction.replace(R.id.container_ticket_details, fragment, "ticketdetails").commit();
			l.setItemChecked(position, true);
		} else {
			transaction.add(R.id.container, fragment, "ticketdetails");
			transaction.hide(this);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * Releases the old cursor from the activity, with any exception ignored, and queries the
	 * source for the current list type. Notification and search lists always sort by lastactivity
	 * descending. A detached fragment returns FAILURE, so nothing is swapped.
	 */
	public void refreshCursor() {
		new AsyncTask() {
			@Override
			protected int perform() {
				if (getActivity() == null) {
					return FAILURE;
				}

				try {
					getActivity().stopManagingCursor(mCursor);
				} catch (Exception ex) {
				}

				switch (mListType) {
					case TYPE_NORMAL: {
						mCursor = mDatabase.getTicketCursor(getRequestId(), mSortBy, mSortOrder,
								mDisplayName);
						break;
					}

					case TYPE_STARRED: {
						mCursor = mDatabase.getStarredTicketsCursor(mSortBy, mSortOrder,
								mDisplayName);
						break;
					}

					case TYPE_NOTIFICATION: {
						mCursor = mDatabase.getTicketCursor("NOTIFICATION",
								"lastactivity", "desc", mDisplayName);
						break;
					}

					case TYPE_SEARCH: {
						mCursor = mDatabase.getTicketCursor("SEARCH",
								"lastactivity", "desc", mDisplayName);
						break;
					}
				}

				return super.perform();
			}

			@Override
			protected void handleResult(int result) {
				// On success, the time snapshot is refreshed before the swap so the new rows
				// format against the current time, then the new cursor is handed to the activity
				// to manage.
				if ((getActivity() != null) && (result == SUCCESS)) {
					getListAdapter().updateTime();
					// changeCursor closes the cursor it replaces, which perform() released from the
					// activity.
					getListAdapter().changeCursor(mCursor);

					if (mListType == TYPE_STARRED) {
					} else if (mListType == TYPE_NOTIFICATION) {
						if (mCursor.getCount() == 0) {
						}
					} else if (mListType == TYPE_SEARCH) {
					}

					try {
						getActivity().startManagingCursor(mCursor);
					} catch (Exception ex) {
					}
				}

				super.handleResult(result);
			}
		}.start();
	}

	@Override
	public TicketAdapter getListAdapter() {
		return (TicketAdapter) super.getListAdapter();
	}

	/**
	 * Same query refreshCursor uses for normal lists, but with the caller's sort and order.
	 */
	protected Cursor getCursor(String sortBy, String orderBy) {
		return mDatabase.getTicketCursor(getRequestId(), sortBy, orderBy, mDisplayName);
	}

	protected Cursor getStarredTicketsCursor(String sortBy, String orderBy) {
		return mDatabase.getStarredTicketsCursor(sortBy, orderBy, mDisplayName);
	}

	/**
	 * Combines every filter input into one id. GetTicketsTask stores rows under it and
	 * getTicketCursor reads them back, so both must be given the same values.
	 */
	private String getRequestId() {
		return Utils.generateRequestId(mDepartmentIds, mStatusIds, mOwnerIds, mTicketIds, mFilterId);
	}

	/**
	 * Ends any running fetch so only one is outstanding, reads the chunk size as doSearch does,
	 * and maps the local sort key to the server's with convertSortBy.
	 */
	private void updateData(final int start) {
		Context applicationContext = getActivity().getApplicationContext();
		SharedPreferences appPrefs = Preferences.getAppPrefs(applicationContext);
		int chunkSize = Integer.parseInt(appPrefs.getString("PREF_CHUNK_SIZE", "20"));
		if (mTask != null) {
			mTask.end();
		}

		mTask = new GetTicketsTask(mDatabase, this, getRequestId(), mDepartmentIds, mStatusIds,
				mOwnerIds, mTicketIds, mFilterId, false, false, Utils.convertSortBy(mSortBy),
				mSortOrder, start, chunkSize);
		mTask.start();
	}

	/**
	 * The progress bar is touched only while attached, since the views belong to this fragment's
	 * layout.
	 */
	@Override
	public void onBeforeGetTickets() {
		if (getActivity() != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On success, the more-available flag is set and the cursor reloaded from the rows the task
	 * stored. mTask is cleared only while attached.
	 */
	@Override
	public void onAfterGetTickets(int result, String message, boolean isMoreAvailable) {
		if (getActivity() != null) {
			mProgressBar.setVisibility(View.INVISIBLE);

			if (result == GetTicketsTask.SUCCESS) {
				getListAdapter().setMoreAvailable(isMoreAvailable);
				refreshCursor();
			} else if (result == GetTicketsTask.FAILURE) {
				Toast.makeText(getActivity(), "Failed: " + message, Toast.LENGTH_LONG).show();
			}

			mTask = null;
		}
	}

	@Override
	public void onBeforeSearch() {
	}

	/**
	 * Non-failure results set the more-available flag and rebuild the cursor from the rows stored
	 * under "SEARCH".
	 */
	@Override
	public void onAfterSearch(int result, String message, boolean isMoreAvailable) {
		if (result == SearchTask.FAILURE) {
			// A failure that arrives after the fragment has detached is not shown.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "Failed: " + message, Toast.LENGTH_LONG).show();
			}
		} else {
			getListAdapter().setMoreAvailable(isMoreAvailable);
			refreshCursor();
		}

		mSearchTask = null;
	}

	/**
	 * When the global flag is set, a zero-duration empty animation makes fragment transitions
	 * instant; otherwise the default applies.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;

		if (FragmentUtils.sDisableFragmentAnimations) {
			animation = new Animation() {
			};

			animation.setDuration(0);
		} else {
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}

		return animation;
	}
}
