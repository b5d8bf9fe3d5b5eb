/*
 * Shows the app's navigation drawer: four fixed rows (Inbox, My Tickets, Unassigned, Starred) sit
 * above an expandable list of departments, and each department's children are statuses with
 * ticket-count badges. Departments and statuses are read from the shared Database, first
 * synchronously in onCreate and then again in a background AsyncTask. updateData runs
 * GetDeskInfoTask, and when that task succeeds the list is reloaded and the host activity is told.
 * Every click goes through selectItem, which sets the activity title, checks the row, closes the
 * drawer and reports the flat position plus the department and status ids to the host. The host
 * must implement NavigationDrawerCallbacks and call setUp once its drawer layout exists.
 */
package com.cyvenor.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.task.GetDeskInfoTask;
import com.cyvenor.android.types.Department;
import com.cyvenor.android.types.Status;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.Preferences;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Acts as the listener of its own GetDeskInfoTask, so the task's progress and result arrive
 * through onBeforeGetDeskInfo and onAfterGetDeskInfo.
 */
public class NavigationDrawerFragment extends Fragment implements GetDeskInfoTask.GetDeskInfoTaskListener {
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String PREF_USER_LEARNED_NAV_DRAWER = "navigation_drawer_learned";

	/**
	 * Implemented by the hosting activity, and onAttach throws ClassCastException when it is not.
	 * For the fixed rows both ids are -1; for a status row they are the department and status ids,
	 * not list positions.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int flatPosition, int departmentId, int statusId);
		void onDeskInfoUpdated();
	}

	/**
	 * At most one refresh task is held; updateData and onDestroy end it before it is replaced or
	 * dropped.
	 */
	private GetDeskInfoTask mTask;

	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerListView;
	private ProgressBar mProgressBar;
	private View mFragmentContainerView;

	/**
	 * Flat list position of the checked row, with the four header rows counted first. It starts on
	 * My Tickets (1) and is kept across recreation through onSaveInstanceState.
	 */
	private int mCurrentSelectedPosition = 1;
	private boolean mFromSavedInstanceState;
	/**
	 * Stored in the default shared preferences once the drawer has been opened. While it is false,
	 * setUp opens the drawer by itself unless the fragment is being restored.
	 */
	private boolean mUserLearnedDrawer;

	private Database mDatabase;
	private ArrayList<Department> mDepartmentList = new ArrayList<Department>();
	/**
	 * Runs parallel to mDepartmentList: entry i holds the statuses of department i, which the
	 * adapter relies on when it indexes children by group position.
	 */
	private ArrayList<ArrayList<Status>> mStatusList = new ArrayList<ArrayList<Status>>();
	
	private LayoutInflater mInflater;
	private ExpandableListAdapter mAdapter;

	public NavigationDrawerFragment() {
	}

	/**
	 * Loads departments and statuses synchronously so the adapter has data as soon as the view is
	 * built. selectItem runs here before any view or drawer exists, so only the title and the
	 * callback take effect; mCallbacks is already set because onAttach came first. A start
	 * location that matches none of the four names selects nothing and leaves the restored or
	 * default position in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDatabase = CyvenorMobileApp.getInstance().getDatabase();
		mDepartmentList = mDatabase.getAllDepartments(true);
		
		for(Department d : mDepartmentList) {
			mStatusList.add(mDatabase.getAllStatusesWithExtra(d.id));
		}

		mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_NAV_DRAWER, false);

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}

		String startLocation = Preferences.getAppPrefs(getActivity().getApplicationContext()).getString("PREF_STARTUP_LOCATION", "My Tickets");
		
		if(startLocation.equals("Inbox")) {
			selectItem(0, -1, -1, getString(R.string.title_inbox));
		} else if(startLocation.equals("My Tickets")) {
			selectItem(1, -1, -1, getString(R.string.title_my_tickets));
		} else if(startLocation.equals("Unassigned")) {
			selectItem(2, -1, -1, getString(R.string.title_unassigned));
		} else if(startLocation.equals("Starred")) {
			selectItem(3, -1, -1, getString(R.string.title_starred));
		}
		
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		mDrawerListView = (ExpandableListView) v.findViewById(R.id.department_list);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress);

		// Header rows are added before setAdapter and take flat positions 0 to 3, which the click
		// handlers below depend on.
		addHeaderViews();

		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 3 are the header rows added above; any other position leaves the
				// title empty. Both ids are passed to selectItem as -1.
				String title = "";
				
				switch(position) {
				case 0:
					title = getString(R.string.title_inbox);
					break;
				case 1:
					title = getString(R.string.title_my_tickets);
					break;
				case 2:
					title = getString(R.string.title_unassigned);
					break;
				case 3:
					title = getString(R.string.title_starred);
					break;
				}
				
				selectItem(position, -1, -1, title);
			}
		});

		mDrawerListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// Collapse and expand states are written to the database on a background task so
				// populateList can restore them after a reload.
				final Department department = ((ExpandableListAdapter) mDrawerListView.getExpandableListAdapter()).getGroup(groupPosition);
				new AsyncTask() {
					@Override
					protected int perform() {
						mDatabase.setCollapsedDepartment(department, true);
						return super.perform();
					}
				}.start();
			}
		});

		mDrawerListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				final Department department = ((ExpandableListAdapter) mDrawerListView.getExpandableListAdapter()).getGroup(groupPosition);
				new AsyncTask() {
					@Override
					protected int perform() {
						mDatabase.setCollapsedDepartment(department, false);
						return super.perform();
					}
				}.start();
			}
		});

		mDrawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The flat position counts the header rows too. With department 0 expanded, its
				// row sits at flat position 4 and its first status at 5.
				Department department = mAdapter.getGroup(groupPosition);
				Status status = mAdapter.getChild(groupPosition, childPosition);

				String title = department.title + " - " + status.title;

				selectItem(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), groupPosition, childPosition, title);

				return true;
			}
		});

		mAdapter = new ExpandableListAdapter();
		
		mDrawerListView.setAdapter(mAdapter);
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the stored data first, then starts a refresh through GetDeskInfoTask that
		// repopulates the list when it succeeds.
		populateList();
		updateData();
	}

	public void populateList() {
		new AsyncTask() {
			@Override
			protected int perform() {
				mDatabase = CyvenorMobileApp.getInstance().getDatabase();
				mDepartmentList = mDatabase.getAllDepartments(true);
				// Filled as a new list, so the one the adapter shows is never changed off the UI
				// thread.
				ArrayList<ArrayList<Status>> statusList = new ArrayList<ArrayList<Status>>();

				for(Department d : mDepartmentList) {
					statusList.add(mDatabase.getAllStatusesWithExtra(d.id));
				}
				mStatusList = statusList;

				return super.perform();
			}

			@Override
			protected void handleResult(int result) {
				// Runs after perform. The adapter receives the newly built lists and every
				// department not marked collapsed is expanded; each expandGroup also fires the
				// expand listener, which stores the not-collapsed state again.
				if(result == SUCCESS) {
					mAdapter.setData(mDepartmentList, mStatusList);
					mAdapter.notifyDataSetChanged();

					for(int i=0; i < mDrawerListView.getExpandableListAdapter().getGroupCount(); i++) {
						if(!mDepartmentList.get(i).collapsed) {
							mDrawerListView.expandGroup(i);
						}
					}
				}
			}
		}.start();
	}

	private void addHeaderViews() {
		// The four rows share one layout and differ only in text and icon; the icon padding is
		// given in pixels.
		View inbox_header = mInflater.inflate(R.layout.item_nav_header, mDrawerListView, false);
		TextView inbox_text = (TextView) inbox_header.findViewById(R.id.section_name);
		inbox_text.setText(R.string.title_inbox);
		inbox_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.inbox, 0, 0, 0);
		inbox_text.setCompoundDrawablePadding(20);
		
		View myticket_header = mInflater.inflate(R.layout.item_nav_header, mDrawerListView, false);
		TextView myticket_text = (TextView) myticket_header.findViewById(R.id.section_name);
		myticket_text.setText(R.string.title_my_tickets);
		myticket_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.my_tickets, 0, 0, 0);
		myticket_text.setCompoundDrawablePadding(20);

		View unassigned_header = mInflater.inflate(R.layout.item_nav_header, mDrawerListView, false);
		TextView unassigned_text = (TextView) unassigned_header.findViewById(R.id.section_name);
		unassigned_text.setText(R.string.title_unassigned);
		unassigned_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unassigned, 0, 0, 0);
		unassigned_text.setCompoundDrawablePadding(20);
		
		View starred_header = mInflater.inflate(R.layout.item_nav_header, mDrawerListView, false);
		TextView starred_text = (TextView) starred_header.findViewById(R.id.section_name);
		starred_text.setText(R.string.title_starred);
		starred_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, 0, 0);
		starred_text.setCompoundDrawablePadding(20);
		
		// The order of these calls fixes the flat positions 0 to 3 that selectItem and the item
		// click listener assume.
		mDrawerListView.addHeaderView(inbox_header);
		mDrawerListView.addHeaderView(myticket_header);
		mDrawerListView.addHeaderView(unassigned_header);
		mDrawerListView.addHeaderView(starred_header);
	}
	
	public void updateData() {
		// A refresh that is still running is told to end before a new task replaces it in mTask.
		if(mTask != null) {
			mTask.end();
		}

		mTask = new GetDeskInfoTask(mDatabase, this, false, false);
		mTask.start();
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Must be called by the host after the drawer layout is inflated; until then mDrawerLayout is
	 * null, so selectItem and isDrawerOpen skip the drawer.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		//Shadow
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		//Set up ActionBarDrawerToggle.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				// Drawer events can arrive after the fragment is removed, when getActivity would
				// return null, so the menu is rebuilt only while the fragment is added.
				if(!isAdded()) {
					return;
				}
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if(!isAdded()) {
					return;
				}

				if(!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_NAV_DRAWER, true).apply();
				}

				getActivity().invalidateOptionsMenu();
			}
		};

		if(!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// syncState is posted so the toggle icon matches the drawer's state after the layout has
		// finished restoring it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	public void clearSelection() {
		// Unchecks the row at the remembered flat position; mCurrentSelectedPosition itself keeps
		// its value.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, false);
	}

	/**
	 * groupPosition and childPosition are -1 for header rows and otherwise index the adapter to
	 * look up ids. The list view and drawer can still be null when this is called from onCreate,
	 * so each is guarded.
	 */
	private void selectItem(int flatPosition, int groupPosition, int childPosition, String title) {
		getActivity().setTitle(title);

		mCurrentSelectedPosition = flatPosition;

		if(mDrawerListView != null) {
			mDrawerListView.setItemChecked(flatPosition, true);
		}

		if(mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}

		if(mCallbacks != null) {
			// Example: a click on status 2 of department 0 sends the flat position, that
			// department's id and that status's id; a header click sends -1 for both ids.
			mCallbacks.onNavigationDrawerItemSelected(flatPosition, (groupPosition ==  -1) ? -1 : mAdapter.getGroup(groupPosition).id, (childPosition == -1) ? -1 : mAdapter.getChild(groupPosition, childPosition).id);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selections or refresh results after detaching are not reported to the
		// old activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle icon in step with configuration changes; this requires setUp to have
		// created mDrawerToggle.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button press and uses it to open or close the drawer.
		if(mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the running refresh task when the fragment is destroyed.
		if(mTask != null) {
			mTask.end();
		}
	}

	@Override
	public void onBeforeGetDeskInfo() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAfterGetDeskInfo(int result, String errorMsg) {
		// The spinner is hidden for every result. Success reloads departments and statuses and
		// tells the host, failure shows the task's message, and any other result does nothing
		// more.
		mProgressBar.setVisibility(View.INVISIBLE);
		if(result == GetDeskInfoTask.SUCCESS) {
			populateList();

			if(mCallbacks != null) {
				mCallbacks.onDeskInfoUpdated();
			}
		}
		else if (result == GetDeskInfoTask.FAILURE){
			Toast.makeText(getActivity(), "Failed: " + errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Holds the lists passed to setData as they are, not copies; group i's children come from
	 * children.get(i).
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private ArrayList<Department> groups = new ArrayList<Department>();
		private ArrayList<ArrayList<Status>> children = new ArrayList<ArrayList<Status>>();

		public ExpandableListAdapter() {
		}

		public void setData(ArrayList<Department> departments, ArrayList<ArrayList<Status>> statuses) {
			this.groups = departments;
			this.children = statuses;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		};

		@Override
		public Status getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return getChild(groupPosition, childPosition).id;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.item_child_status, parent, false);
			}

			Status status = getChild(groupPosition, childPosition);

			TextView title = (TextView) convertView.findViewById(R.id.status_title);
			TextView ticketCount = (TextView) convertView.findViewById(R.id.ticket_count);

			title.setText(status.title);
			// Formats with the default locale, so 1234 shows as 1,234 in US English; a zero count
			// hides the badge.
			ticketCount.setText(NumberFormat.getInstance().format(status.ticketCount));

			if(status.ticketCount > 0) {
				ticketCount.setVisibility(View.VISIBLE);
			}
			else {
				ticketCount.setVisibility(View.GONE);
			}

			// Assumes the badge background is a GradientDrawable, so it can be tinted per status. It is
			// mutated first, so the tint does not reach the other badges that share its state.
			GradientDrawable backgroundDrawable = (GradientDrawable) ticketCount.getBackground().mutate();

			// A colour string that parseColor rejects falls back to light gray instead of breaking
			// the row.
			try {
				backgroundDrawable.setColor(Color.parseColor(status.bgcolor));
			} catch (Exception e) {
				e.printStackTrace();
				backgroundDrawable.setColor(Color.LTGRAY);
			}
			
			// Statuses flagged hasNew get a bold title and count. Both branches set the typeface
			// because recycled rows keep the one set before.
			if(status.hasNew) {
				ticketCount.setTypeface(null, Typeface.BOLD);
				title.setTypeface(null, Typeface.BOLD);
			}
			else {
				ticketCount.setTypeface(null, Typeface.NORMAL);
				title.setTypeface(null, Typeface.NORMAL);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		@Override
		public Department getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groups.get(groupPosition).id;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.item_group_department, parent, false);
			}

			Department department = getGroup(groupPosition);
			TextView title = (TextView) convertView.findViewById(R.id.title);

			// The label comes from Department.toString(), not from a title field.
			title.setText(department.toString());

			return convertView;
		}

		/**
		 * The ids reported are the department and status ids returned by getGroupId and
		 * getChildId.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
