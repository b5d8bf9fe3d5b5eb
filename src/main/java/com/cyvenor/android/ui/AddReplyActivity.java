/*
 * Composes a reply to a ticket, with an optional status change, self-assignment, macro and single
 * file attachment, and sends it. onCreate reads the ticket, department and status ids from the
 * intent, then loads that department's statuses into the status spinner. Action-bar items route to
 * submit, the macro picker and the file chooser. Picking a macro loads it into mMacro, inserts its
 * text at the cursor and selects its status. A chosen file is checked against a size limit and
 * shown in the filename checkbox, with its Uri kept as the view's tag. onMenuSubmit merges all of
 * this into one PushActionModify for PushDataTask, whose callbacks show progress and then finish
 * or show the error.
 */
package com.cyvenor.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.EasyTracker;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.core.UserAgent;
import com.cyvenor.android.task.PushDataTask;
import com.cyvenor.android.types.Macro;
import com.cyvenor.android.types.MacroCategory;
import com.cyvenor.android.types.NewTicketPost;
import com.cyvenor.android.types.PushActionModify;
import com.cyvenor.android.types.Status;
import com.cyvenor.android.types.Ticket;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.FileUtils;
import com.cyvenor.android.util.UIUtils;

import java.util.ArrayList;

public class AddReplyActivity extends FragmentActivity implements PushDataTask.Listener,
  MacroFragment.OnMacroSelectedListener{

	/**
	 * Passed to startActivityForResult in onMenuAttach and matched again in onActivityResult.
	 */
	public static final int
		REQUEST_SELECT_FILE = 0;

	public static final String
		EXTRA_TICKET_ID = "ticketid",
		EXTRA_DEPARTMENT_ID = "departmentid",
		EXTRA_STATUS_ID = "statusid";

	/**
	 * All three stay 0 without extras. mDepartmentId chooses which statuses load, and mStatusId is
	 * handed to setSpinnerAdapter along with that list.
	 */
	private int mTicketId;
	private int mDepartmentId;
	private int mStatusId;

	private Database mDatabase;
	/**
	 * Loaded once in onCreate for the ticket's department.
	 */
	private ArrayList<Status> mStatusList;

	private ProgressDialog mProgressDialog;
	/**
	 * Null until a macro is picked; applyMacro sets it, a later pick replaces it, and onMenuSubmit
	 * reads it.
	 */
	private Macro mMacro;
	/**
	 * Assigned only in onActivityResult, once a file within the size limit is accepted; null
	 * before that.
	 */
	private CheckBox mFileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_reply);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mTicketId = extras.getInt(EXTRA_TICKET_ID);
			mDepartmentId = extras.getInt(EXTRA_DEPARTMENT_ID);
			mStatusId = extras.getInt(EXTRA_STATUS_ID);
		}

		mDatabase = CyvenorMobileApp.getInstance().getDatabase();
		mStatusList = mDatabase.getAllStatuses(mDepartmentId, false);

		UIUtils.setSpinnerAdapter(this, R.id.status, mStatusList, mStatusId);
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
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ticket_reply, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			case R.id.action_submit:
				onMenuSubmit();
				break;
			case R.id.action_apply_macro:
				onMenuInsertMacro();
				break;
			case R.id.action_attach:
				onMenuAttach();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		EditText reply = (EditText)findViewById(R.id.content);
		if (reply.getText().length() != 0) {
			UIUtils.showDiscardChangesAlert(this);
		} else {
			finish();
		}
	}

	public void onMenuSubmit() {
		String contents = UIUtils.getEditText(this, R.id.content);
		if (contents.length() == 0) {
			Toast.makeText(this, R.string.toast_no_reply, Toast.LENGTH_LONG).show();
		} else {
			String  attachment = ((TextView) findViewById(R.id.filename)).getText().toString();
			Status selectedStatus = (Status) ((Spinner)findViewById(R.id.status)).getSelectedItem();
			NewTicketPost reply = new NewTicketPost();
			reply.contents = contents;
			// The && short-circuits, so mFileName is read only when the filename view has text.
			// Unchecking the box leaves the file out, and the Uri comes from the tag set in
			// onActivityResult.
			if (!attachment.equals("") && mFileName.isChecked()) {
				reply.attachments = new ArrayList<Uri>();
				reply.attachments.add((Uri) findViewById(R.id.filename).getTag());
			}
			PushActionModify action = new PushActionModify();
			action.ticketId = mTicketId;
			action.reply = reply;
			// Assign to me sets the owner to the staff id from UserAgent and flags the owner for
			// update.
			CheckBox checkBox = (CheckBox)findViewById(R.id.assign_to_me);
			if (checkBox.isChecked()) {
				action.ownerId = UserAgent.getInstance().getStaffId();
				action.updateOwner = true;
			}
			// This runs after the assign-to-me step. A selected macro's ownerId replaces the staff
			// id set there only when the macro sets an owner (0 or more).
			if (mMacro != null) {
				action.updateProperties = true;
				action.departmentId = mMacro.departmentId;
				if (!action.updateOwner || mMacro.ownerId >= 0) {
					action.ownerId = mMacro.ownerId;
				}
				action.typeId = mMacro.typeId;
				action.statusId = mMacro.statusId;
				action.priorityId = mMacro.priorityId;
				// Loads the ticket so the action carries its current flag and tags along with the
				// macro's changes. Macro tags are appended after a space: ticket tags "vip" and
				// macro tags "billing" give "vip billing".
				Ticket ticket = mDatabase.getTicket(mTicketId);
				action.flagType = ticket.flagType;
				action.tags = ticket.tags;
				if (mMacro.tags.length() > 0) {
					action.tags = action.tags + " " + mMacro.tags;
				}
			}

			// A selected spinner status overrides the macro's statusId. updateStatus is set on
			// every reply, with or without a macro.
			if (selectedStatus != null) {
				action.statusId = selectedStatus.id;
			}
			action.updateStatus = true;
			new PushDataTask(mDatabase, this, action).start();
		}
	}
	
	/**
	 * Shows MacroFragment starting at the root category; the chosen id comes back through
	 * onMacroSelected because this activity registers itself as the listener.
	 */
	public void onMenuInsertMacro() {
		MacroFragment macroFragment = new MacroFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(MacroFragment.EXTRA_CATEGORY_ID, MacroCategory.ROOT_CATEGORY);
		macroFragment.setArguments(bundle);
		macroFragment.setOnMacroSelectedListener(this);
		macroFragment.show(getSupportFragmentManager(), null);
	}

	public void onMenuAttach() {
		// When FileUtils.isPermitted returns false, this method only shows a toast.
		if (FileUtils.isPermitted(this)) {
			Intent intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
			// Any MIME type is accepted; CATEGORY_OPENABLE limits the choice to documents that can
			// be opened as a stream.
			intentBrowseFiles.setType("*/*");
			intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intentBrowseFiles, REQUEST_SELECT_FILE);
		} else {
			Toast.makeText(this, R.string.msg_allow_permission_to_download_attachments, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_FILE && resultCode == RESULT_OK) {
			// For a file Uri the name is the last path segment and the size stays 0, so the limit
			// never trips and the label shows 0 KB. Any other scheme leaves fileName null, and the
			// pick is ignored.
			Uri uri = data.getData();
			String fileName = null;
			long fileSize = 0L;
			String scheme = uri.getScheme();
			if ("file".equals(scheme)) {
				fileName = uri.getLastPathSegment();
			} else if ("content".equals(scheme)) {
				String[] projections = new String[] {
					OpenableColumns.DISPLAY_NAME,
					OpenableColumns.SIZE
				};
				// Reads the display name and size from the provider's first row. With no row the
				// name stays null; a size the provider leaves null counts as 0.
				Cursor cursor = getContentResolver().query(uri, projections, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
					fileName = cursor.getString(nameIndex);
					fileSize = cursor.getLong(sizeIndex);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			if (fileName != null) {
				// 2097152 bytes is 2 * 1024 * 1024, the 2 MB named in the toast; a file of exactly
				// 2097152 bytes is accepted.
				if (fileSize > 2097152) {
					Toast.makeText(this, "Attachment size cannot exceed 2 MB.", Toast.LENGTH_SHORT).show();
				} else {
					mFileName = (CheckBox) findViewById(R.id.filename);
					// The name and size go on two lines, with the size rounded to whole KB: 1536
					// bytes gives 1.5, shown as 2 KB, and 500 bytes gives 0 KB.
					mFileName.setText(fileName + "\n(" + Math.round(fileSize / 1024f) + " KB)");
					mFileName.setChecked(true);
					// The tag holds the Uri that onMenuSubmit attaches; picking another file
					// overwrites it.
					mFileName.setTag(uri);
					findViewById(R.id.attachment_container).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * perform looks the macro up by id, and handleResult applies it to the views. mMacro is
	 * assigned even when the lookup returns null, which clears any macro chosen before.
	 */
	private void applyMacro (final int macroId) {
			new AsyncTask() {
				@Override
				protected int perform() {
					mMacro = mDatabase.getMacro(macroId);
					return 0;
				}

				@Override
				protected void handleResult(int result) {
					if (mMacro != null) {
						EditText content = (EditText)findViewById(R.id.content);
						// The macro text goes in at the cursor position, and the existing reply
						// text is kept around it.
						int start = content.getSelectionStart();
						content.getText().insert(start, mMacro.content);
						Spinner spinner = (Spinner)findViewById(R.id.status);
						UIUtils.selectTypeInSpinner(spinner, mMacro.statusId);
					}
				}
			}.start();
	}
	
	@Override
	public void onBeforePush() {
		String msg = getResources().getString(R.string.dlg_sending_reply);
		// Not cancelable, so the reply screen stays blocked until onAfterPush dismisses the
		// dialog.
		mProgressDialog = ProgressDialog.show(this, "", msg, true, false);
	}

	@Override
	public void onAfterPush(int result, String error) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Only SUCCESS closes the screen. FAILURE shows the error, and any other result just
		// removes the dialog.
		if (result == PushDataTask.SUCCESS) {
			setResult(RESULT_OK);
			finish();
		} else if (result == PushDataTask.FAILURE) {
			Toast.makeText(this, "Failed: " + error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onMacroSelected(int macroId) {
		// Called by MacroFragment with the chosen id; applyMacro fetches and applies that macro.
		applyMacro(macroId);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only REQUEST_ATTACH_FILE is handled. An empty grantResults array, as given when the
            // request is interrupted, counts as denied.
            case FileUtils.REQUEST_ATTACH_FILE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.msg_permission_granted_to_add_attachments,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.msg_allow_permission_to_add_attachments,
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
