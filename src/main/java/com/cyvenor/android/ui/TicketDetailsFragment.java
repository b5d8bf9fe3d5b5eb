/*
 * Runs the detail screen for one ticket: a TabHost of four tabs kept in step with a ViewPager
 * whose four child pages show posts, notes, properties and billing. updateData pulls ticket data
 * with a GetTicketDataTask, and on success onAfterGetData tells each child page that exists to
 * re-read the database. Menu items star, unstar or delete the ticket, and the properties button
 * pushes edits through a PushDataTask. mCurrentTaskType is set just before each push and tells the
 * push callbacks which kind of push it was. Reply, note and billing buttons open activities whose
 * OK result triggers a fresh pull, and star, update and delete outcomes reach the host activity
 * through TicketUpdateCallbacks.
 */
package com.cyvenor.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.task.GetTicketDataTask;
import com.cyvenor.android.task.PushDataTask;
import com.cyvenor.android.types.Department;
import com.cyvenor.android.types.Priority;
import com.cyvenor.android.types.PushAction;
import com.cyvenor.android.types.PushActionDelete;
import com.cyvenor.android.types.PushActionModify;
import com.cyvenor.android.types.Staff;
import com.cyvenor.android.types.Status;
import com.cyvenor.android.types.Ticket;
import com.cyvenor.android.types.TicketType;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.FragmentUtils;
import com.cyvenor.android.util.Preferences;

import java.util.Calendar;

public class TicketDetailsFragment extends Fragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, GetTicketDataTask.Listener, PushDataTask.Listener {

	/**
	 * These keys are read from the arguments bundle, which the pager adapter also hands unchanged
	 * to every child page.
	 */
	public static final String EXTRA_TICKET_ID = "caseid";
	public static final String EXTRA_SUBJECT = "subject";
	public static final String EXTRA_FULLNAME = "fullname";

	/**
	 * Request codes tell onActivityResult which launched activity returned; all three lead to the
	 * same refetch.
	 */
	private static final int REQUEST_REPLY = 1;
	private static final int REQUEST_ADD_NOTE = 2;
	private static final int REQUEST_ADD_BILLING = 3;

	private Database mDatabase;
	private int mTicketId;
	private Ticket mTicket;
	private boolean mIsStarred;
	private long mTimeNow;
	/**
	 * Set to PushAction.TYPE_MODIFY for a property update and TYPE_DELETE for a delete before a
	 * PushDataTask starts. The push callbacks read it to pick their message and follow-up.
	 */
	private int mCurrentTaskType;

	private ViewPager mPager;
	private TabHost mTabHost;
	private TextView mSubject;
	private PagerAdapter mPagerAdapter;
	private TicketPostsFragment mTicketPostsFragment;
	private TicketNotesFragment mTicketNotesFragment;
	private TicketPropertiesFragment mTicketPropertiesFragment;
	private TicketBillingsFragment mTicketBillingsFragment;

	private GetTicketDataTask mGetTicketDataTask;
	private ProgressDialog mProgressDialog;
	private ProgressBar mProgressBar;

	/**
	 * Set in onAttach and cleared in onDetach, so it is null while the fragment has no activity.
	 */
	private TicketUpdateCallbacks mCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setHasOptionsMenu(true);

	    mDatabase = CyvenorMobileApp.getInstance().getDatabase();

	    Bundle args = getArguments();
	    if (args != null){
	        mTicketId = args.getInt(EXTRA_TICKET_ID);
	    }

	    mTicket = mDatabase.getTicket(mTicketId);
	    // The star state is read once here and then kept in step by the star and unstar tasks.
	    mIsStarred = mDatabase.isStarredTicket(mTicketId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated root is the TabHost itself, so the other views are looked up under it and
		// it is the view returned.
		mTabHost = (TabHost)inflater.inflate(R.layout.fragment_ticket_details, container, false);

		mProgressBar = (ProgressBar) mTabHost.findViewById(R.id.progress);

		// setup() must run before any tab is added, since addTab needs the tab widget and content
		// views that setup locates.
		mTabHost.setup();

		// Tab content is an empty placeholder because the ViewPager shows the real pages. The tab
		// order below must match the page positions used in onTabChanged and getItem.
		final class EmptyTabFactory implements TabHost.TabContentFactory {
			public View createTabContent(String tag) {
				return new View(getActivity());
			}
		}

		mTabHost.addTab(mTabHost.newTabSpec("posts").setIndicator("Posts").setContent(new EmptyTabFactory()));
		mTabHost.addTab(mTabHost.newTabSpec("notes").setIndicator("Notes").setContent(new EmptyTabFactory()));
		mTabHost.addTab(mTabHost.newTabSpec("props").setIndicator("Info").setContent(new EmptyTabFactory()));
		mTabHost.addTab(mTabHost.newTabSpec("billing").setIndicator("Billing").setContent(new EmptyTabFactory()));

		mSubject = (TextView) mTabHost.findViewById(R.id.subject);
		mPager = (ViewPager)mTabHost.findViewById(R.id.pager);
		// The pages belong to this fragment, so they leave with it and are not restored on their own.
		mPagerAdapter = new TicketSectionPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(this);

		mTabHost.setOnTabChangedListener(this);
		mSubject.setText(getArguments().getString(EXTRA_SUBJECT));
		mSubject.setMovementMethod(new ScrollingMovementMethod()); // for vertical scrolling

		// Preload all fragments (to ensure their onCreate() methods are called)
		mPager.setOffscreenPageLimit(3);

		// A pull from offset 0 starts as soon as the view exists. With an offscreen limit of 3 and
		// four pages, every child page is created and can be refreshed when the pull finishes.
		updateData(0);

		return mTabHost;
	}

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Casting here makes a host that lacks TicketUpdateCallbacks fail at attach time with a
	    // clearer message, rather than at the first callback.
	    try {
	        mCallbacks = (TicketUpdateCallbacks)activity;
	    }
	    catch (ClassCastException e) {
	        throw new ClassCastException("Activity must implement TicketUpdateCallbacks.");
	    }
	}

	@Override
	public void onDetach() {
	    super.onDetach();
	    mCallbacks = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.ticket_details, menu);
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        // The host activity must be a BaseActivity or this cast throws. A null drawer layout is
        // treated like a closed drawer.
        DrawerLayout drawerLayout = ((BaseActivity) getActivity()).getDrawerLayout();

        final MenuItem starItem = menu.findItem(R.id.action_star);
        final MenuItem unstarItem = menu.findItem(R.id.action_unstar);
        final MenuItem deleteItem = menu.findItem(R.id.action_delete);

        // While the navigation drawer is open the ticket actions are hidden. Otherwise star,
        // unstar and delete are all shown together.
        if (drawerLayout != null &&
        		drawerLayout.isDrawerOpen(Gravity.START)) {
            starItem.setVisible(false);
            unstarItem.setVisible(false);
            deleteItem.setVisible(false);
        } else {
        	starItem.setVisible(true);
        	unstarItem.setVisible(true);
        	deleteItem.setVisible(true);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_star:
			onMenuStar();
			break;
		case R.id.action_unstar:
			onMenuUnstar();
			break;
		case R.id.action_delete:
			onMenuDelete();
			break;
		}
		// Handled items still fall through to the superclass, and its result is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}

	public void onMenuStar() {
	    // perform writes the starred flag and mirrors it in mIsStarred. handleResult then shows a
	    // toast and lets the host refresh whatever depends on starring.
	    AsyncTask task = new AsyncTask() {
	        @Override
            public int perform() {
	            mDatabase.setStarredTicket(mTicketId, true);
	            mIsStarred = true;
	            return 0;
	        }
	        @Override
	        protected void handleResult(int result) {
	            Toast.makeText(getActivity(), R.string.toast_ticket_starred, Toast.LENGTH_SHORT).show();
	            mCallbacks.onTicketStarUnstar();
	        }
	    };
	    task.start();
	}

	public void onMenuUnstar() {
	    // Mirror of onMenuStar, with the flag cleared instead of set.
	    AsyncTask task = new AsyncTask() {
	        @Override
	        public int perform() {
	            mDatabase.setStarredTicket(mTicketId, false);
	            mIsStarred = false;
	            return 0;
	        }
	        @Override
	        protected void handleResult(int result) {
	            Toast.makeText(getActivity(), R.string.toast_ticket_unstarred, Toast.LENGTH_SHORT).show();
	            mCallbacks.onTicketStarUnstar();
	        }
	    };
	    task.start();
	}

	public void onMenuDelete() {
	    // Nothing is pushed unless the user confirms; the No button only closes the dialog.
	    new AlertDialog.Builder(getActivity())
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.dlg_delete_ticket)
	        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	                PushActionDelete action = new PushActionDelete();
	                action.ticketId = mTicketId;

	                // The type must be set before start(), because onBeforePush and onAfterPush
	                // read it to pick the dialog text and the follow-up.
	                mCurrentTaskType = PushAction.TYPE_DELETE;
	                PushDataTask task = new PushDataTask(mDatabase, TicketDetailsFragment.this, action);
	                task.start();
	            }
	        })
	        .setNegativeButton(R.string.btn_no, null)
	        .show();
	}

	// Reply button
	public void onClickReply(View view) {
	    Intent intent = new Intent(getActivity(), AddReplyActivity.class);
	    // Re-read, since a properties update may have changed the ticket since it was opened.
	    mTicket = mDatabase.getTicket(mTicketId);
	    // The reply screen receives the ticket's current department and status ids along with its
	    // id.
	    intent.putExtra(AddReplyActivity.EXTRA_TICKET_ID, mTicketId);
	    intent.putExtra(AddReplyActivity.EXTRA_DEPARTMENT_ID, mTicket.departmentId);
	    intent.putExtra(AddReplyActivity.EXTRA_STATUS_ID, mTicket.statusId);
	    startActivityForResult(intent, REQUEST_REPLY);
	}

	// Add Note button
	public void onClickAddNote(View view) {
	    Intent intent = new Intent(getActivity(), AddNoteActivity.class);
	    intent.putExtra(AddNoteActivity.EXTRA_TICKET_ID, mTicketId);
	    startActivityForResult(intent, REQUEST_ADD_NOTE);
	}

	// Update properties button
	public void onClickUpdateProps(View v) {
	    // The button is hidden first so it does not stay up while the update is pushed.
	    showUpdatePropsButton(false);

	    // The spinners and the tag field belong to the properties page and are found through the
	    // activity's view tree. Each spinner needs a selection, or its cast result is null and the
	    // id reads below throw.
	    Department department = (Department)((Spinner)getActivity().findViewById(R.id.department)).getSelectedItem();
	    Staff owner = (Staff)((Spinner)getActivity().findViewById(R.id.owner)).getSelectedItem();
	    TicketType type = (TicketType)((Spinner)getActivity().findViewById(R.id.type)).getSelectedItem();
	    Status status = (Status)((Spinner)getActivity().findViewById(R.id.status)).getSelectedItem();
	    Priority priority = (Priority)((Spinner)getActivity().findViewById(R.id.priority)).getSelectedItem();
	    // The flag is sent as the selected position, so the third entry gives flagType 2.
	    int flag = ((Spinner)getActivity().findViewById(R.id.flag)).getSelectedItemPosition();
	    String tags = ((EditText)getActivity().findViewById(R.id.tags)).getText().toString();

	    PushActionModify action = new PushActionModify();
	    action.ticketId = mTicketId;
	    // updateProperties marks this modify action as a property change, and every property field
	    // is filled from the current form state.
	    action.updateProperties = true;
	    action.departmentId = department.id;
	    action.ownerId = owner.id;
	    action.typeId = type.id;
	    action.statusId = status.id;
	    action.priorityId = priority.id;
	    action.flagType = flag;
	    action.tags = tags;

	    // Marking the push as a modify makes the dialog read as an update and makes success call
	    // onTicketPropertiesUpdate.
	    mCurrentTaskType = PushAction.TYPE_MODIFY;
	    PushDataTask task = new PushDataTask(mDatabase, this, action);
	    task.start();
	}

	// Add Billing button
	public void onClickAddBilling(View view) {
	    Intent intent = new Intent(getActivity(), AddBillingActivity.class);
	    intent.putExtra(AddBillingActivity.EXTRA_TICKET_ID, mTicketId);
	    startActivityForResult(intent, REQUEST_ADD_BILLING);
	}

	// Show or hide the "update ticket properties" button
	private void showUpdatePropsButton(boolean show) {
	    // Looked up in the activity, so update_container must exist in the current view tree.
	    View view = getActivity().findViewById(R.id.update_container);
	    int visibility = view.getVisibility();

	    // No need to start animation if it's already visible/invisible
	    if ((show && visibility == View.VISIBLE) || (!show && visibility == View.GONE)) {
	        return;
	    }

	    // Only a real change of state reaches here, so the slide plays once per change. A view
	    // that is INVISIBLE and is being hidden is still switched to GONE and animated.
	    view.setVisibility(show ? View.VISIBLE : View.GONE);
	    view.startAnimation(AnimationUtils.loadAnimation(getActivity(), show ? R.anim.slide_up : R.anim.slide_down));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Cancelled child activities leave the data as it is.
	    if (resultCode != Activity.RESULT_OK) {
	        return;
	    }

	    // After a reply, note or billing entry is added, the ticket is pulled again from offset 0
	    // so every page shows the new entry.
	    switch (requestCode) {
	    case REQUEST_REPLY:
	        updateData(0);
	        break;
	    case REQUEST_ADD_NOTE:
	        updateData(0);
	        break;
	    case REQUEST_ADD_BILLING:
	        updateData(0);
	        break;
	    }
	}

	// When the time comes to fetch data for this ticket, use this function
	public void updateData(int from) {
	    // The batch size is stored as a string preference with a default of 20. A stored value
	    // such as 50 gives batches of 50, and a non-numeric value makes parseInt throw
	    // NumberFormatException.
	    SharedPreferences prefs = Preferences.getAppPrefs(getActivity().getApplicationContext());
	    int batchSize = Integer.parseInt(prefs.getString("PREF_CHUNK_SIZE", "20"));
	    mTimeNow = Calendar.getInstance().getTimeInMillis();

	    // Only need to do one pull at a time (no piling requests)
	    if (mGetTicketDataTask != null) {
	        // A pull still held in the field is ended before the new task replaces it.
	        mGetTicketDataTask.end();
	    }

	    mGetTicketDataTask = new GetTicketDataTask(mDatabase, this, mTicketId, from, batchSize);
	    mGetTicketDataTask.start();
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab ids map to page positions 0 to 3 in the order the tabs were added. onPageSelected
		// does the reverse, so tab and page stay in step whichever one the user moves.
		if ("posts".equals(tabId)) {
			mPager.setCurrentItem(0);
		} else if ("notes".equals(tabId)) {
			mPager.setCurrentItem(1);
		} else if ("props".equals(tabId)) {
			mPager.setCurrentItem(2);
		} else if ("billing".equals(tabId)) {
			mPager.setCurrentItem(3);
		}
	}

	/***************************************************************
	 **********  More OnPageChangeListener callbacks  **************
	 ***************************************************************/

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		mTabHost.setCurrentTab(page);
	}


	/***************************************************************
	 ******  GetTicketDataTask.Listener implementation  ***************
	 ***************************************************************/

	@Override
	public void onBeforeGetData() {
	    // This callback can arrive after the fragment has lost its activity, and in that case the
	    // progress bar is left alone.
	    if (getActivity() != null) {
	        mProgressBar.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	public void onAfterGetData(int result, String error) {
	    if (getActivity() == null) {
	        return;
	    }

	    mProgressBar.setVisibility(View.INVISIBLE);

	    // A child field stays null until the pager has created that page, so only created pages
	    // are asked to re-read.
	    if (isAdded() && result == GetTicketDataTask.SUCCESS) { // isAdded() ensures fragments are attached
	        if (mTicketPostsFragment != null) {
	            mTicketPostsFragment.populateViews();
	        }
	        if (mTicketNotesFragment != null) {
	            mTicketNotesFragment.populateViews();
	        }
	        if (mTicketPropertiesFragment != null) {
	            mTicketPropertiesFragment.populateViews();
	        }
	        if (mTicketBillingsFragment != null) {
	            mTicketBillingsFragment.populateViews();
	        }
	    }
	    else if (result == GetTicketDataTask.FAILURE) { // A popup toast notification
	        // Only FAILURE shows the error text; any other non-success result is silent.
	        Toast.makeText(getActivity(), "Failed: " + error, Toast.LENGTH_LONG).show();
	    }

	    // Clearing the field means the next updateData does not end this finished task.
	    mGetTicketDataTask = null;
	}

	/***************************************************************
	 *******  PushDataTask.Listener callback implementations  ******
	 ***************************************************************/

	@Override
	public void onBeforePush() {
	    // msg stays null if neither type is set. The dialog is indeterminate and cannot be
	    // cancelled, so it stays up until onAfterPush dismisses it.
	    String msg = null;
	    if (mCurrentTaskType == PushAction.TYPE_MODIFY) {
	        msg = getResources().getString(R.string.dlg_updating_ticket);
	    }
	    else if (mCurrentTaskType == PushAction.TYPE_DELETE) {
	        msg = getResources().getString(R.string.dlg_deleting_ticket);
	    }
	    mProgressDialog = ProgressDialog.show(getActivity(), "", msg, true, false);
	}

	@Override
	public void onAfterPush(int result, String error) {
	    if (mProgressDialog != null) {
	        mProgressDialog.dismiss();
	    }

	    // A result that arrives after the fragment has detached (rotated or left) is not shown, but a
	    // delete still removes the ticket's rows.
	    if (result == PushDataTask.SUCCESS) {
	        if (mCurrentTaskType == PushAction.TYPE_MODIFY && getActivity() != null) {
	            Toast.makeText(getActivity(), R.string.toast_ticket_updated, Toast.LENGTH_SHORT).show();
	            mCallbacks.onTicketPropertiesUpdate();
	        }
	        else if (mCurrentTaskType == PushAction.TYPE_DELETE) {
	            // The ticket's local rows and its star flag are removed even when no activity is
	            // left to show the result.
	            mDatabase.deleteTicket(mTicketId);
	            mDatabase.setStarredTicket(mTicketId, false);
	            if (getActivity() == null) {
	                return;
	            }
	            // Without the details container the layout is single-pane, so the screen is left
	            // before the host is told which ticket was deleted.
	            if (getActivity().findViewById(R.id.container_ticket_details) == null) {
	                getActivity().onBackPressed(); // single-pane layout, so go back
	            }
	            mCallbacks.onTicketDeleted(mTicketId);
	        }
	    }
	    else if (result == PushDataTask.FAILURE && getActivity() != null) {
	        Toast.makeText(getActivity(), "Failed: " + error, Toast.LENGTH_LONG).show();
	    }
	}

	/**************************************************************
	 ***  Interface TicketUpdateCallbacks  ***
	 **************************************************************/
    public interface TicketUpdateCallbacks {
        /**
         * onTicketPropertiesUpdate follows a successful property push, onTicketDeleted follows a
         * successful delete, and onTicketStarUnstar follows a finished star or unstar task.
         */
        void onTicketPropertiesUpdate();
        void onTicketDeleted(int ticketId);
        void onTicketStarUnstar();
    }

	/**************************************************************
	 ***  Pager adapter for our tab sections (e.g. posts tab)  ***
	 **************************************************************/

	private class TicketSectionPagerAdapter extends FragmentStatePagerAdapter {

		public TicketSectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Gets appropriate fragment to show, based on page position.
		 */
		@Override
		public Fragment getItem(int position) {
			// Each new page is also stored in its field so onAfterGetData can refresh it. If the
			// adapter creates a page again, the field points to the newest instance.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = mTicketPostsFragment = new TicketPostsFragment();
				break;
			case 1:
				fragment = mTicketNotesFragment = new TicketNotesFragment();
				break;
			case 2:
				fragment = mTicketPropertiesFragment = new TicketPropertiesFragment();
				break;
			case 3:
				fragment = mTicketBillingsFragment = new TicketBillingsFragment();
				break;
			}
			// Every child gets this fragment's arguments, so each one reads the same ticket id. A
			// position outside 0 to 3 would leave fragment null here, and getCount's 4 keeps
			// positions within range.
			fragment.setArguments(getArguments());
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the four tabs added in onCreateView.
			return 4;
		}
	}
	
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim;
        // With the shared flag set, a zero-length animation makes this fragment's transitions
        // finish at once; otherwise the default animation is used.
        if (FragmentUtils.sDisableFragmentAnimations) {
            // We define a dummy animation that is 0 seconds long and use that
            anim = new Animation() {};
            anim.setDuration(0);
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return anim;
    }
}
