/*
 * Shows one ticket's properties, read from the local Database: its display id, its SLA plan,
 * spinners for department, priority, flag, owner, status and type, an editable tags field and a
 * read-only list of custom field values. Each AsyncTask loads its data in perform and fills the
 * views in handleResult. handleResult returns early when the fragment is no longer added. The view
 * tag on each spinner marks whether its first selection callback has already happened, so only
 * later, user-driven changes count. Any such change, or a tags edit, slides in the update
 * container. A department change reloads the owner, status and type lists for that department.
 */
package com.cyvenor.android.ui;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.types.Department;
import com.cyvenor.android.types.Priority;
import com.cyvenor.android.types.Staff;
import com.cyvenor.android.types.Status;
import com.cyvenor.android.types.Ticket;
import com.cyvenor.android.types.TicketCustomFieldOption;
import com.cyvenor.android.types.TicketType;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TicketPropertiesFragment extends Fragment {
	/**
	 * Stays 0 when the fragment has no arguments, and that 0 is then passed to getTicket.
	 */
	private int mTicketId;
	private Database mDatabase;
	private Ticket mTicket;
	/**
	 * Kept so that clearViewTags can detach the watcher before the tags text is reset; otherwise
	 * that setText would show the update button.
	 */
	private TextWatcher mTagsTextWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDatabase = CyvenorMobileApp.getInstance().getDatabase();

		Bundle args = getArguments();
		if (args != null) {
			mTicketId = args.getInt(TicketDetailsFragment.EXTRA_TICKET_ID);
		}

		// Loaded here because populateViews, refreshCursor and every task read mTicket's fields
		// directly.
		mTicket = mDatabase.getTicket(mTicketId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ticket_properties, container, false);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Started here rather than in onCreateView because the tasks use getActivity and getView.
		populateViews();
	}

	/**
	 * Initialize
	 * 
	 */
	public void populateViews() {
		populateProperties();
		// maintainSelections is false, so owner, status and type start at the ticket's own values
		// for its department.
		populateProperties(mTicket.departmentId, false);
		populateCustomFields();
	}

	/**
	 * Reloads the ticket from the database and refreshes the department-dependent properties.
	 */
	public void refreshCursor() {
		// Updates any property changes.
		mTicket = mDatabase.getTicket(mTicketId);
		// Only the department-dependent owner, status and type lists are rebuilt; department,
		// priority, flag, tags and custom fields keep what they showed.
		populateProperties(mTicket.departmentId, false);
	}

	/**
	 * Clear tags from all views in the fragment
	 * 
	 */
	private void clearViewTags() {
		// A null tag makes onPropertySpinnerChanged treat the next selection callback as the
		// initial one and swallow it.
		getView().findViewById(R.id.department).setTag(null);
		getView().findViewById(R.id.priority).setTag(null);
		getView().findViewById(R.id.flag).setTag(null);
		getView().findViewById(R.id.owner).setTag(null);
		getView().findViewById(R.id.status).setTag(null);
		getView().findViewById(R.id.type).setTag(null);
		((EditText)getView().findViewById(R.id.tags)).removeTextChangedListener(mTagsTextWatcher);
	}

	/**
	 * Populate the properties views for the ticket
	 * 
	 */
	private void populateProperties() {
		new AsyncTask() {
			private ArrayList<Department> departments;
			private ArrayList<Priority> priorities;
			private List<String> flags;

			@Override
			protected int perform() {
				departments = mDatabase.getAllDepartments(false);
				priorities = mDatabase.getAllPriorities();

				Resources res = getResources();
				flags = Arrays.asList(res.getStringArray(R.array.arr_flag_types));
				// The base perform supplies the result code that handleResult compares with
				// SUCCESS.
				return super.perform();
			};

			@Override
			protected void handleResult(int result) {
				// Once the fragment is detached, getView cannot be used, so the late result is
				// dropped.
				if (!isAdded() || result != SUCCESS) {
					return;
				}
				TextView id = (TextView) getView().findViewById(R.id.id);
				id.setText(mTicket.displayId);
				
				//SLA Plan if any
				if(mTicket.slaPlanId != 0){
					TextView slaplanname = (TextView) getView().findViewById(R.id.sla_plan_name);
					TextView slareplydue = (TextView) getView().findViewById(R.id.sla_reply_due);
					TextView slaresolutiondue = (TextView) getView().findViewById(R.id.sla_resolution_due);
					slaplanname.setText("SLA PLAN - "+mTicket.slaPlanTitle);
					
					// Due times are in seconds; the 1000L factor makes the product a long, so
					// 1,700,000,000 s becomes 1,700,000,000,000 ms instead of overflowing int. The
					// span is shown at minute resolution, and 0 shows as not set.
					slareplydue.setText((mTicket.replyDue == 0) ? "Not set" : 
						DateUtils.getRelativeTimeSpanString((mTicket.replyDue*1000L), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
					
					slaresolutiondue.setText((mTicket.resolutionDue == 0) ? "Not Set" :
						DateUtils.getRelativeTimeSpanString(mTicket.resolutionDue*1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
				}
				else
					getView().findViewById(R.id.sla).setVisibility(View.GONE);

				// Done before the adapters are replaced, so the selections they cause don't show
				// the update button.
				clearViewTags(); // So selection handler won't trigger.

				UIUtils.setSpinnerAdapter(getActivity(), R.id.department, departments, mTicket.departmentId);
				UIUtils.setSpinnerAdapter(getActivity(), R.id.priority, priorities, mTicket.priorityId);

				// flags is a plain string list, so flagType is also applied as a position: a
				// flagType of 2 selects the third entry.
				UIUtils.setSpinnerAdapter(getActivity(), R.id.flag, flags, mTicket.flagType);
				Spinner flags = (Spinner) getView().findViewById(R.id.flag);
				flags.setSelection(mTicket.flagType);

				// Listeners are attached after the adapters, and the tags cleared above make each
				// spinner ignore its first callback.
				initPropertySpinner(R.id.department);
				initPropertySpinner(R.id.priority);
				initPropertySpinner(R.id.flag);

				EditText tags = (EditText) getView().findViewById(R.id.tags);
				// Set while no watcher is attached, so loading the text doesn't count as an edit.
				tags.setText(mTicket.tags);

				// A new watcher is created on every run and stored, so the next clearViewTags
				// removes exactly this one.
				mTagsTextWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						showUpdatePropsButton(true);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				};
				tags.addTextChangedListener(mTagsTextWatcher);
			};
		}.start();
	}

	/**
	 * Initialize listeners for the property spinners
	 * 
	 * @param resourceId
	 */
	private void initPropertySpinner(int resourceId) {
		Spinner spinner = (Spinner) getView().findViewById(resourceId);
		// Replaces any earlier listener on the spinner, so calling this again after reloading
		// adapters doesn't stack handlers.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onPropertySpinnerChanged((Spinner) parent);
			}
		});
	}

	/**
	 * Handle a selection change in a property spinner
	 * 
	 * @param spinner
	 */
	private void onPropertySpinnerChanged(Spinner spinner) {
		// The first callback after the tag was cleared only sets a non-null marker; every later
		// callback is a real change.
		if (spinner.getTag() == null) {
			// Initial call
			spinner.setTag(new Object());
			return;
		}

		// For a department change, the dependent lists are reloaded for the new department while
		// the owner, status and type already picked are kept.
		if (spinner.getId() == R.id.department) {
			Department department = (Department) spinner.getSelectedItem();
			populateProperties(department.id, true);
		}

		showUpdatePropsButton(true);
	}

	private void showUpdatePropsButton(boolean show) {
		View view = getView().findViewById(R.id.update_container);
		int visibility = view.getVisibility();
		// && binds tighter than ||, so this returns when the container is already in the requested
		// state, and the animation is not replayed.
		if (show && visibility == View.VISIBLE || !show && visibility == View.GONE) {
			return; // No change.
		}

		view.setVisibility(show ? View.VISIBLE : View.GONE);
		view.startAnimation(AnimationUtils.loadAnimation(getActivity(), show ? R.anim.slide_up : R.anim.slide_down));
	}

	private void populateProperties(final int departmentId, final boolean maintainSelections) {
		new AsyncTask() {
			private ArrayList<Staff> staff;
			private ArrayList<Status> statuses;
			private ArrayList<TicketType> types;

			@Override
			protected int perform() {
				// TODO: If unassigned, probably shouldn't show all staff.
				staff = mDatabase.getAllStaff(departmentId);
				// Inserted at position 0, so the unassigned choice is listed first.
				staff.add(0, Staff.getUnassigned());
				statuses = mDatabase.getAllStatuses(departmentId, false);
				types = mDatabase.getAllTicketTypes(departmentId);

				return super.perform();
			};

			@Override
			protected void handleResult(int result) {
				if (!isAdded())
					return;
				// The current selections are read before the adapters below replace them.
				Spinner ownerSpinner = (Spinner) getView().findViewById(R.id.owner);
				final Staff selectedStaff = (Staff) ownerSpinner.getSelectedItem();
				Spinner statusSpinner = (Spinner) getView().findViewById(R.id.status);
				final Status selectedStatus = (Status) statusSpinner.getSelectedItem();
				Spinner typeSpinner = (Spinner) getView().findViewById(R.id.type);
				final TicketType selectedType = (TicketType) typeSpinner.getSelectedItem();

				int ownerId, statusId, typeId;
				// Falls back to the ticket's values on a plain load, or when the spinners have no
				// owner or status yet. After a department switch with owner 5 and status 2 picked,
				// those ids are kept; type falls back to the ticket's type when nothing is
				// selected.
				if (!maintainSelections || selectedStaff == null || selectedStatus == null) {
					// Use ticket values
					ownerId = mTicket.ownerStaffId;
					statusId = mTicket.statusId;
					typeId = mTicket.typeId;
				} else {
					// Use already selected values
					ownerId = selectedStaff.id;
					statusId = selectedStatus.id;
					typeId = selectedType != null ? selectedType.id : mTicket.typeId;
				}

				UIUtils.setSpinnerAdapter(getActivity(), R.id.owner, staff, ownerId);
				UIUtils.setSpinnerAdapter(getActivity(), R.id.status, statuses, statusId);
				UIUtils.setSpinnerAdapter(getActivity(), R.id.type, types, typeId);

				initPropertySpinner(R.id.owner);
				initPropertySpinner(R.id.status);
				initPropertySpinner(R.id.type);
			};
		}.start();
	}
	
	/**
	 * Populate Custom Fields
	 * 
	 */
	private void populateCustomFields() {
		new AsyncTask() {
			// Built when the task is constructed; groups and fields are added to it in perform,
			// and it is attached to the layout in handleResult.
			LinearLayout customFieldWrapper = new LinearLayout(getActivity());

			@Override
			protected int perform() {
				customFieldWrapper.setOrientation(LinearLayout.VERTICAL);

				// One row per custom field group of this ticket, read through its groupid column.
				Cursor cur = mDatabase.getCustomFieldGroupsCursor(mTicketId);
				// Iterate over all field groups
				cur.moveToFirst();

				while (!cur.isAfterLast()) {
					int groupId = cur.getInt(cur.getColumnIndex("groupid"));
					// getGroupView inflates each group once and uses the group id as its view id,
					// so a repeated groupid reuses the same holder.
					LinearLayout groupFieldsHolder = (LinearLayout) getGroupView(groupId).findViewById(R.id.group_fields_wrapper);
					// Iterate fields in group
					Cursor customFieldCursor = mDatabase.getCustomFieldsByGroup(groupId);
					customFieldCursor.moveToFirst();
					while (!customFieldCursor.isAfterLast()) {
						String type = customFieldCursor.getString(customFieldCursor.getColumnIndex("type"));
						View customFieldView = getCustomFieldView(type, customFieldCursor);
						if (customFieldView != null) {
							groupFieldsHolder.addView(customFieldView);
						}
						customFieldCursor.moveToNext();
					}
					// Each group's field cursor is closed before moving to the next group.
					customFieldCursor.close();
					cur.moveToNext();
				}

				cur.close();
				return super.perform();
			}

			@Override
			protected void handleResult(int result) {
				if (!isAdded())
					return;
				LinearLayout customLayout = (LinearLayout) getView().findViewById(R.id.custom);
				// Clearing first means a repeated call replaces the custom fields instead of
				// appending a second copy; after removeAllViews, getChildCount is 0.
				customLayout.removeAllViews();
				customLayout.addView(customFieldWrapper, customLayout.getChildCount());
			}

			public View getGroupView(int groupId) {
				// The lookup searches the wrapper's descendants by the group id set below.
				View groupView = customFieldWrapper.findViewById(groupId);
				if (groupView == null) {
					groupView = getActivity().getLayoutInflater().inflate(R.layout.item_custom_field_group, null);
					groupView.setId(groupId);
					TextView customFieldTitle = (TextView) groupView.findViewById(R.id.title);
					customFieldTitle.setText(mDatabase.getCustomFieldGroup(groupId).title);
					customFieldWrapper.addView(groupView);
				}
				return groupView;
			}

			public View getCustomFieldView(String type, Cursor cur) {
				View view = getActivity().getLayoutInflater().inflate(R.layout.item_custom_field, null);
				TextView fieldTitle = (TextView) view.findViewById(R.id.field_title);
				TextView fieldValue = (TextView) view.findViewById(R.id.field_value);
				String title = cur.getString(cur.getColumnIndex("title"));
				// A type not listed below keeps this empty value, so the field shows its title
				// with a blank value.
				String value = "";
				if (type.equals("text") || type.equals("textarea") || type.equals("password")
						|| type.equals("date")) {
					// Single-valued types are read by the field's _id and the ticket id.
					value = mDatabase.getCustomFieldValue(mTicketId, cur.getInt(cur.getColumnIndex("_id")));
				} else if (type.equals("checkbox")) {
					ArrayList<TicketCustomFieldOption> optionsList = mDatabase.getSelectedOptions(cur.getInt(cur.getColumnIndex("_id")), mTicketId);
					for (TicketCustomFieldOption option : optionsList) {
						// Selected options A and B give "A, B, ", and the trim below leaves "A,
						// B".
						value += option.title + ", ";
					}
					if(!value.equals("")){
						value = value.substring(0, value.length() -2); //Remove last ', '
					}
				}else if(type.equals("radio")){
					ArrayList<TicketCustomFieldOption> optionsList = mDatabase.getSelectedOptions(cur.getInt(cur.getColumnIndex("_id")), mTicketId);
					for (TicketCustomFieldOption option : optionsList) {
						// Radio values are joined by spaces and keep their trailing space, for
						// example "Yes ".
						value += option.title + " ";
					}
				}else if(type.equals("selectlinked")){
					ArrayList<TicketCustomFieldOption> optionsList = mDatabase.getSelectedOptions(cur.getInt(cur.getColumnIndex("_id")), mTicketId);
					for (TicketCustomFieldOption option : optionsList) {
						// Options X and Y give "X > Y > "; dropping the last two characters
						// removes "> " and leaves "X > Y ".
						value += option.title + " > ";
					}
					if(!value.equals("")){
						value = value.substring(0, value.length() -2); //Remove last >
					}
					
				}
				fieldTitle.setText(title);
				fieldValue.setText(value);
				return view;
			}
		}.start();
	}
}
