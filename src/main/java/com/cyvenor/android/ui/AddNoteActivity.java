/*
 * Lets the user write a colored note for a ticket, choose the note's type from a spinner, and send
 * it. onCreate reads the ticket id from the intent, selects yellow as the starting color, and
 * fills the note_type spinner from the arr_note_types string array. onMenuSubmit rejects empty
 * text, builds a NewTicketNote with a color code and a type constant, and passes it to
 * PushDataTask in a PushActionModify. The task's callbacks show a blocking progress dialog, then
 * either finish with RESULT_OK or show the error.
 */
package com.cyvenor.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.EasyTracker;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.task.PushDataTask;
import com.cyvenor.android.types.NewTicketNote;
import com.cyvenor.android.types.PushActionModify;
import com.cyvenor.android.util.UIUtils;

import java.util.Arrays;
import java.util.List;

public class AddNoteActivity extends Activity implements PushDataTask.Listener {

	public static final String
		EXTRA_TICKET_ID = "ticketid";

	/**
	 * Stays 0 when the intent has no ticket id extra.
	 */
	private int mTicketId;
	private Database mDatabase;

	private RadioButton mNoteColor;
	/**
	 * The note's text box; its background follows the chosen color, and back navigation checks
	 * whether it holds text.
	 */
	private EditText content;
	private Spinner mNoteType;

	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_add_note);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mTicketId = extras.getInt(EXTRA_TICKET_ID);
		}

		mDatabase = CyvenorMobileApp.getInstance().getDatabase();
		this.content = (EditText) findViewById(R.id.content);
		mNoteColor = (RadioButton)findViewById(R.id.radio_yellow);
		// performClick checks yellow and runs its click handler as a tap would, so the text box
		// starts with a color.
		mNoteColor.performClick();

		List<String> noteTypes = Arrays.asList(getResources().getStringArray(R.array.arr_note_types));
		UIUtils.setSpinnerAdapter(this, R.id.note_type, noteTypes, 0);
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
		getMenuInflater().inflate(R.menu.new_note, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Any text at all, even a single space, brings up the discard prompt rather than closing.
		if (content.getText().length() != 0) {
			UIUtils.showDiscardChangesAlert(this);
		} else {
			finish();
		}
	}

	public void onMenuSubmit(MenuItem item) {
		// An empty result blocks the submit and shows a toast instead.
		String contents = UIUtils.getEditText(this, R.id.content);
		if (contents.length() == 0) {
			Toast.makeText(this, R.string.toast_no_note, Toast.LENGTH_LONG).show();
		} else {
			NewTicketNote note = new NewTicketNote();
			note.contents = contents;

			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
			// Color codes 1 to 5 follow yellow, purple, blue, green, pink, as on the billing
			// screen. With no button checked, note.color is left untouched.
			switch (radioGroup.getCheckedRadioButtonId()) {
			    case R.id.radio_yellow:
			        note.color = 1;
			        break;
			    case R.id.radio_purple:
			    	note.color = 2;
			        break;
			    case R.id.radio_blue:
			    	note.color = 3;
			        break;
			    case R.id.radio_green:
			    	note.color = 4;
			        break;
			    case R.id.radio_pink:
			    	note.color = 5;
			        break;
			}

			note.type = getSelectedNoteType();

			PushActionModify action = new PushActionModify();
			action.ticketId = mTicketId;
			action.note = note;
			// Progress and the final result come back through onBeforePush and onAfterPush on this
			// activity.
			new PushDataTask(mDatabase, this, action).start();
		}
	}

	/**
	 * Only a click that leaves the button checked changes the background.
	 */
	public void onClickRadioButton(View view) {
		// Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();

	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.radio_yellow:
	            if (checked)
	            	content.setBackgroundResource(R.color.note_yellow);
	            break;
	        case R.id.radio_purple:
	        	  if (checked)
		            	content.setBackgroundResource(R.color.note_purple);
	            break;
	        case R.id.radio_blue:
	        	  if (checked)
		            	content.setBackgroundResource(R.color.note_blue);
		            break;
	        case R.id.radio_green:
	        	  if (checked)
		            	content.setBackgroundResource(R.color.note_green);
		            break;
	        case R.id.radio_pink:
	        	  if (checked)
		            	content.setBackgroundResource(R.color.note_pink);
		            break;
	    }
	}
	

	/**
	 * Maps spinner position to a type constant: 0 ticket, 1 user, 2 user organization. Any other
	 * position, including -1 when nothing is selected, falls back to ticket, so the order of
	 * arr_note_types must match these positions.
	 */
	private String getSelectedNoteType() {
		Spinner spinner = (Spinner) findViewById(R.id.note_type);
		String noteType = NewTicketNote.TYPE_TICKET;
		switch(spinner.getSelectedItemPosition()){
			case 0:
				noteType = NewTicketNote.TYPE_TICKET;
				break;
			case 1:
				noteType = NewTicketNote.TYPE_USER;
				break;
			case 2:
				noteType = NewTicketNote.TYPE_USER_ORG;
				break;
			default:
				noteType = NewTicketNote.TYPE_TICKET;
		}
		return noteType;
	}

	@Override
	public void onBeforePush() {
		String msg = getResources().getString(R.string.dlg_adding_note);
		// Not cancelable, so the dialog blocks the screen until onAfterPush dismisses it.
		mProgressDialog = ProgressDialog.show(this, "", msg, true, false);
	}

	@Override
	public void onAfterPush(int result, String error) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// A result other than SUCCESS or FAILURE only dismisses the dialog.
		if (result == PushDataTask.SUCCESS) {
			setResult(RESULT_OK);
			finish();
		} else if (result == PushDataTask.FAILURE) {
			Toast.makeText(this, "Failed: " + error, Toast.LENGTH_LONG).show();
		}
	}
}
