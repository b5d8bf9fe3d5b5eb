/*
 * Walks the user through a ticket creation wizard held in a ViewAnimator: department, then creator
 * and recipient fields with CC, then owner, status and priority, then subject and body. Next
 * validates the page being left, fills the following page's spinners from the local Database on a
 * background AsyncTask, and slides forward; Back slides the other way without validating. The
 * signed-in staff record is loaded once at startup and shared by the From list and the
 * staff-created path of submission. On the last page the form becomes a PushActionCreate, with any
 * applied macro overriding its properties, and is handed to PushDataTask, whose callbacks show
 * progress and close the activity on success.
 */
package com.cyvenor.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.EasyTracker;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.task.PushDataTask;
import com.cyvenor.android.types.BaseType;
import com.cyvenor.android.types.Department;
import com.cyvenor.android.types.EmailQueue;
import com.cyvenor.android.types.Macro;
import com.cyvenor.android.types.MacroCategory;
import com.cyvenor.android.types.Priority;
import com.cyvenor.android.types.PushActionCreate;
import com.cyvenor.android.types.Staff;
import com.cyvenor.android.types.Status;
import com.cyvenor.android.types.TicketType;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.UIUtils;
import com.cyvenor.android.util.Utils;

import java.util.ArrayList;

public class NewTicketActivity extends FragmentActivity implements
		PushDataTask.Listener, MacroFragment.OnMacroSelectedListener {
	/**
	 * Indices of the wizard pages as children of mViewSwitcher; onNextPage and validatePage switch
	 * on the displayed child index, so these must follow the layout's child order.
	 */
	private final int PAGE_MAIN = 0;
	private final int PAGE_TO_FROM = 1;
	private final int PAGE_PROPS = 2;
	private final int PAGE_CONTENT = 3;

	private Database mDatabase;

	private Animation mAnimationSlideInLeft;
	private Animation mAnimationSlideOutLeft;
	private Animation mAnimationSlideInRight;
	private Animation mAnimationSlideOutRight;
	/**
	 * Its displayed child index is the current page number used by navigation, validation and menu
	 * code.
	 */
	ViewAnimator mViewSwitcher;

	/**
	 * Filled asynchronously by initialize(); it is null until that task finishes, which is why the
	 * From list and onFinish check it before use.
	 */
	private Staff mCurrentStaff;
	/**
	 * Kept after its text is inserted, because onFinish later applies its department, owner, type,
	 * status, priority and tags.
	 */
	private Macro mMacro;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_ticket);

		mDatabase = CyvenorMobileApp.getInstance().getDatabase();

		mAnimationSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		mAnimationSlideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		mAnimationSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		mAnimationSlideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		mViewSwitcher = (ViewAnimator)findViewById(R.id.switcher);

		// initialize() starts the staff and department loads; updateUI then sets the controls for
		// page 0, with Back disabled.
		initialize();
		updateUI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.new_ticket, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The macro action is only offered on the last page
		final int currentChild = mViewSwitcher.getDisplayedChild();
		final boolean isLastPage = (currentChild == mViewSwitcher.getChildCount() - 1);
		MenuItem apply_macro = menu.findItem(R.id.action_apply_marco);
		apply_macro.setVisible(isLastPage);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Opens the macro picker at the root category; the chosen id comes back through
	 * onMacroSelected.
	 */
	public void onMenuApplyMacro(MenuItem item) {
		MacroFragment macroFragment = new MacroFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(MacroFragment.EXTRA_CATEGORY_ID, MacroCategory.ROOT_CATEGORY);
		macroFragment.setArguments(bundle);
		macroFragment.setOnMacroSelectedListener(this);
		macroFragment.show(getSupportFragmentManager(), null);
	}

	/**
	 * Steps back without validating; the rightward slide animations are set before showPrevious so
	 * the transition runs in the matching direction.
	 */
	public void onClickBack(View v) {
		mViewSwitcher.setInAnimation(mAnimationSlideInRight);
		mViewSwitcher.setOutAnimation(mAnimationSlideOutRight);
		mViewSwitcher.showPrevious();
		updateUI();
	}

	public void onClickNext(View v) {
		// Advances only when onNextPage validated and prepared the next page; on the content page
		// it submits instead and returns false, so the view stays put while the ticket is pushed.
		if (onNextPage(mViewSwitcher.getDisplayedChild())) {
			mViewSwitcher.setInAnimation(mAnimationSlideInLeft);
			mViewSwitcher.setOutAnimation(mAnimationSlideOutLeft);
			mViewSwitcher.showNext();
			updateUI();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only from the first page; on any other page it moves back one
		// page like the on-screen Back button.
		if (mViewSwitcher.getDisplayedChild() == PAGE_MAIN) {
			super.onBackPressed();
		} else {
			onClickBack(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MacroFragment.REQUEST_CHOOSE_MACRO && resultCode == RESULT_OK) {
			int macroId = data.getExtras().getInt(MacroFragment.EXTRA_MACRO_ID);
			applyMacro(macroId);
		}
	}

	/**
	 * Loads the macro off the UI thread and inserts its content into the body field. If the lookup
	 * yields null nothing is inserted, and mMacro is replaced, so an earlier macro's overrides are
	 * dropped.
	 */
	private void applyMacro(final int macroId) {
		new AsyncTask() {
			@Override
			protected int perform() {
				mMacro = mDatabase.getMacro(macroId);
				return 0;
			}

			@Override
			protected void handleResult(int result) {
				if (mMacro != null) {
					// Insert the macro text at the cursor position
					EditText content = (EditText)findViewById(R.id.content);
					// The text goes in at the selection start without replacing any selected text.
					int pos = content.getSelectionStart();
					content.getText().insert(pos, mMacro.content);
				}
			}
		}.start();
	}

	/**
	 * Back is disabled on page 0, Next reads Finish on the last child, and the options menu is
	 * invalidated so onPrepareOptionsMenu can toggle the macro item.
	 */
	private void updateUI() {
		int currentChild = mViewSwitcher.getDisplayedChild();
		boolean isFirstPage = (currentChild == PAGE_MAIN);
		boolean isLastPage = (currentChild == (mViewSwitcher.getChildCount() - 1));

		Button back = (Button)findViewById(R.id.back);
		Button next = (Button)findViewById(R.id.next);
		back.setEnabled(!isFirstPage);
		next.setText(isLastPage ? getString(R.string.btn_finish) : getString(R.string.btn_next));

		invalidateOptionsMenu();
	}

	/**
	 * Validates the page being left and loads what the next page needs; true means the switcher
	 * should advance. Example: leaving PAGE_TO_FROM (1) fills owner, status and priority for
	 * PAGE_PROPS (2). PAGE_PROPS has nothing to load, and PAGE_CONTENT submits through onFinish
	 * and returns false.
	 */
	private boolean onNextPage(final int page) {
		boolean result = false;

		if (validatePage(page)) {
			switch (page) {
			case PAGE_MAIN:
				populateToFromPage();
				break;

			case PAGE_TO_FROM:
				populatePropsPage();
				break;

			case PAGE_CONTENT: // submit
				onFinish();
				return result;

			default:
				break;
			}
			result = true;
		}

		return result;
	}

	/**
	 * Collects every error on the page under one header line and shows them together in a single
	 * long toast; returns false if any check failed. PAGE_MAIN and PAGE_PROPS have no checks and
	 * always pass.
	 */
	public boolean validatePage(int page) {
		Resources res = getResources();

		boolean hasErr = false;
		StringBuffer errors = new StringBuffer();
		errors.append(res.getString(R.string.toast_correct_errors));

		switch (page) {
		case PAGE_MAIN:
			break;

		case PAGE_TO_FROM: {
			boolean isAsUser = ((CheckBox)findViewById(R.id.as_user)).isChecked();
			if (isAsUser) {
				String str = UIUtils.getEditText(this, R.id.user_name);
				if (str.length() == 0) {
					hasErr = true;
					errors.append("\n").append(res.getString(R.string.toast_no_user_name));
				}
				str = UIUtils.getEditText(this, R.id.user_email);
				if (str.length() == 0) {
					hasErr = true;
					errors.append("\n").append(res.getString(R.string.toast_no_user_email));
				} else if (!Utils.validateEmailAddress(str)) {
					hasErr = true;
					errors.append("\n").append(res.getString(R.string.toast_invalid_user_email));
				}
			} else { // send to
				String str = UIUtils.getEditText(this, R.id.to).trim();
				if (str.length() == 0) {
					hasErr = true;
					errors.append("\n").append(res.getString(R.string.toast_no_to));
				} else if (!Utils.validateEmailAddress(str)) {
					hasErr = true;
					errors.append("\n").append(res.getString(R.string.toast_invalid_to_email));
				}
			}

			// Validate CC:
			String[] ccAddresses = getCCAddresses();
			// Every CC entry must be a valid address, but the loop stops at the first bad one so
			// only one CC error line is added; an empty CC field yields no entries and passes.
			for (String email: ccAddresses) {
				if (!Utils.validateEmailAddress(email)) {
					hasErr = true;
					errors.append("\n").append(res.getString(R.string.toast_invalid_cc_email));
					break;
				}
			}

			break;
		} // PAGE_TO_FROM

		case PAGE_PROPS: {
			break;
		} // PAGE_PROPS

		case PAGE_CONTENT: {
			String str = UIUtils.getEditText(this, R.id.subject).trim();
			if (str.length() == 0) {
				hasErr = true;
				errors.append("\n").append(res.getString(R.string.toast_no_subject));
			}
			str = UIUtils.getEditText(this, R.id.content).trim();
			if (str.length() == 0) {
				hasErr = true;
				errors.append("\n").append(res.getString(R.string.toast_no_content));
			}
			break;
		} // PAGE_CONTENT

		} // switch (page) {

		if (hasErr) {
			Toast.makeText(this, errors.toString(), Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * As user, the typed name and email become the creator with type "user", id 0 and the
	 * autoresponder on. Otherwise the signed-in staff is the creator and the To address is the
	 * email; if the staff record has not loaded yet it returns without submitting.
	 */
	private void onFinish() {
		int creatorId = 0;
		String creatorType;
		String fullName;
		String email;

		// Determine the ticket creator
		boolean sendAutoResponder = false;
		boolean isAsUser = ((CheckBox)findViewById(R.id.as_user)).isChecked();
		if (isAsUser) {
			creatorType = "user";
			fullName = UIUtils.getEditText(this, R.id.user_name);
			email = UIUtils.getEditText(this, R.id.user_email);
			sendAutoResponder = true;
		} else {
			if (mCurrentStaff == null) return;
			creatorId = mCurrentStaff.id;
			creatorType = "staff";
			fullName = mCurrentStaff.fullName;
			email = UIUtils.getEditText(this, R.id.to).trim();
		}

		PushActionCreate action = new PushActionCreate();
		action.mobileId = 0;
		action.subject = UIUtils.getEditText(this, R.id.subject);
		action.fullName = fullName;
		action.email = email;
		action.cc = getCCAddresses();
		action.creationType = "default";
		action.creatorType = creatorType;
		action.creatorId = creatorId;
		// Spinner selections become ids through getSelectedItemId, so an empty spinner contributes
		// 0.
		action.emailQueueId = getSelectedItemId(R.id.from);
		action.sendAutoresponder = sendAutoResponder;
		action.departmentId = getSelectedItemId(R.id.department);
		action.ownerId = getSelectedItemId(R.id.owner);
		action.typeId = getSelectedItemId(R.id.type);
		action.statusId = getSelectedItemId(R.id.status);
		action.priorityId = getSelectedItemId(R.id.priority);
		action.tags = "";
		action.reply.contents = UIUtils.getEditText(this, R.id.content);

		// Override data using data from the macro
		if (mMacro != null) {
			// A macro value of 0 or more replaces the form value, while a negative one keeps it.
			// Example: priorityId 3 and ownerId -1 give priority 3 and the owner chosen in the
			// form. Tags come only from the macro, otherwise they stay empty.
			if (mMacro.departmentId >= 0)
				action.departmentId = mMacro.departmentId;
			if (mMacro.ownerId >= 0)
				action.ownerId = mMacro.ownerId;
			if (mMacro.typeId >= 0)
				action.typeId = mMacro.typeId;
			if (mMacro.statusId >= 0)
				action.statusId = mMacro.statusId;
			if (mMacro.priorityId >= 0)
				action.priorityId = mMacro.priorityId;
			if (mMacro.tags.length() > 0)
				action.tags = mMacro.tags;
		}

		// This activity is the listener, so progress and the outcome arrive through onBeforePush
		// and onAfterPush.
		new PushDataTask(mDatabase, this, action).start();
	}

	/**
	 * Spinners are expected to hold BaseType items; 0 is returned when nothing is selected.
	 */
	private int getSelectedItemId(int spinnerId) {
		Spinner spinner = (Spinner)findViewById(spinnerId);
		BaseType item = (BaseType)spinner.getSelectedItem();
		return item != null ? item.getId() : 0;
	}

	private String[] getCCAddresses() {
		String cc = UIUtils.getEditText(this, R.id.cc).trim();
		// An empty field returns an empty array, because splitting "" would give one empty entry
		// that then fails email validation.
		if (cc.length() > 0)
			return cc.split(";[\\s]*");
		else
			return new String[0];
	}

	/**
	 * The staff load runs alongside the department load with no ordering between them, so later
	 * steps must allow mCurrentStaff to still be null.
	 */
	private void initialize() {
		new AsyncTask() {
			@Override
			public int perform() {
				mCurrentStaff = mDatabase.getStaff(UserAgent.getInstance().getStaffId());
				return 0;
			}
		}.start();

		populateMainPage();
	}

	/**
	 * Fills the department spinner, then attaches a listener so each change of department reloads
	 * the ticket types for it.
	 */
	private void populateMainPage() {
		new AsyncTask() {
			ArrayList<Department> departments;

			@Override
			protected int perform() {
				departments = mDatabase.getAllDepartments(false);
				return 0;
			}

			@Override
			protected void handleResult(int result) {
				UIUtils.setSpinnerAdapter(NewTicketActivity.this, R.id.department, departments, -1);

				Spinner spinner = (Spinner)findViewById(R.id.department);
				AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						Department department = (Department)parent.getSelectedItem();
						populateTicketTypes(department.id);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
				spinner.setOnItemSelectedListener(listener);
			}
		}.start();
	}

	/**
	 * Shows either the user name and email fields or the To field according to the as-user
	 * checkbox, then loads the From list for the chosen department. The staff member's own address
	 * is appended with id 0, so choosing it submits emailQueueId 0.
	 */
	private void populateToFromPage() {
		boolean isAsUser = ((CheckBox)findViewById(R.id.as_user)).isChecked();
		int userFieldsVisibility = isAsUser ? View.VISIBLE : View.GONE;
		int toFieldVisibility = !isAsUser ? View.VISIBLE : View.GONE;
		findViewById(R.id.user_name).setVisibility(userFieldsVisibility);
		findViewById(R.id.user_email).setVisibility(userFieldsVisibility);
		findViewById(R.id.to).setVisibility(toFieldVisibility);

		// Get DepartmentId
		final int departmentId = getSelectedItemId(R.id.department);

		new AsyncTask() {
			ArrayList<EmailQueue> emailQueueList;

			@Override
			protected int perform() {
				emailQueueList = mDatabase.getAllEmailQueues(departmentId);
				if (mCurrentStaff != null) {
					EmailQueue staffQueue = new EmailQueue();
					staffQueue.id = 0;
					staffQueue.email = mCurrentStaff.email;
					emailQueueList.add(staffQueue);
				}
				return 0;
			}

			@Override
			protected void handleResult(int result) {
				int defaultIndex = -1;
				UIUtils.setSpinnerAdapter(NewTicketActivity.this, R.id.from, emailQueueList, defaultIndex);
			}
		}.start();
	}

	/**
	 * Loads owner, status and priority lists for the chosen department; the unassigned entry is
	 * inserted at index 0 so it is the first owner choice.
	 */
	private void populatePropsPage() {
		final int departmentId = getSelectedItemId(R.id.department);
		new AsyncTask() {
			ArrayList<Staff> staffList;
			ArrayList<Status> statusList;
			ArrayList<Priority> priorityList;

			@Override
			protected int perform() {
				staffList = mDatabase.getAllStaff(departmentId);
				statusList = mDatabase.getAllStatuses(departmentId, false);
				priorityList = mDatabase.getAllPriorities();
				staffList.add(0, Staff.getUnassigned());
				return 0;
			}

			@Override
			protected void handleResult(int result) {
				int defaultIndex = -1;
				UIUtils.setSpinnerAdapter(NewTicketActivity.this, R.id.owner, staffList, defaultIndex);
				UIUtils.setSpinnerAdapter(NewTicketActivity.this, R.id.status, statusList, defaultIndex);
				UIUtils.setSpinnerAdapter(NewTicketActivity.this, R.id.priority, priorityList, defaultIndex);
			}
		}.start();
	}

	/**
	 * Reloads the type spinner for a department whenever the department selection changes.
	 */
	public void populateTicketTypes(final int departmentId) {
		new AsyncTask() {
			private ArrayList<TicketType> types;

			@Override
			protected int perform() {
				types = mDatabase.getAllTicketTypes(departmentId);
				return super.perform();
			}

		    @Override
		    protected void handleResult(int result) {
		    	UIUtils.setSpinnerAdapter(NewTicketActivity.this, R.id.type, types, -1);
		    }
		}.start();
	}

	@Override
	public void onBeforePush() {
		String message = getResources().getString(R.string.dlg_creating_ticket);
		// Indeterminate and not cancelable, so the form cannot be used while the ticket is pushed.
		mProgressDialog = ProgressDialog.show(this, "", message, true, false);
	}

	/**
	 * On success the caller gets RESULT_OK and the activity closes; on failure the form stays open
	 * and the message is shown in a long toast.
	 */
	@Override
	public void onAfterPush(int result, String message) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (result == PushDataTask.SUCCESS) {
			Toast.makeText(this, R.string.toast_success, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else if (result == PushDataTask.FAILURE) {
			String errMsg = "Failed: " + message;
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onMacroSelected(int macroId) {
		applyMacro(macroId);
	}
}
