/*
 * Lets the user record time worked and time billable on one ticket, with a colored note, and sends
 * it as a billing entry. onCreate reads the ticket id from the intent and selects yellow as the
 * starting color. It also links the hours and minutes worked fields to the billable fields, so
 * each edit of a worked field is copied into its billable field. onMenuSubmit converts both hour
 * and minute pairs to seconds, rejects an entry with no worked time, and passes a PushActionModify
 * to PushDataTask. Through onBeforePush and onAfterPush, the task shows a blocking progress
 * dialog, then either finishes with RESULT_OK or shows the error.
 */
package com.cyvenor.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.EasyTracker;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.task.PushDataTask;
import com.cyvenor.android.types.PushActionModify;
import com.cyvenor.android.types.TicketBilling;
import com.cyvenor.android.util.UIUtils;

public class AddBillingActivity extends Activity implements PushDataTask.Listener {

	public static final String
		EXTRA_TICKET_ID = "ticketid";

	/**
	 * Stays 0 when the intent carries no extras, and Bundle.getInt also gives 0 when the key is
	 * absent.
	 */
	private int mTicketId;
	private Database mDatabase;
	/**
	 * The same EditText that onMenuSubmit looks up again by id; onClickRadioButton colors its
	 * background and onBackPressed checks its length.
	 */
	private EditText note;
	private RadioButton mNoteColor;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_add_billing);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mTicketId = extras.getInt(EXTRA_TICKET_ID);
		}

		mDatabase = CyvenorMobileApp.getInstance().getDatabase();
		this.note = (EditText) findViewById(R.id.note);
		mNoteColor = (RadioButton)findViewById(R.id.radio_yellow);
		// performClick checks the yellow button and runs its click handler as a user tap would,
		// rather than only setting the checked state.
		mNoteColor.performClick();

		// Billable time starts as a copy of worked time. Each later edit of a worked field
		// overwrites the whole billable field, so a manual billable change lasts only until the
		// worked value changes again.
		setTextClone(R.id.hours_worked, R.id.hours_billable);
		setTextClone(R.id.minutes_worked, R.id.minutes_billable);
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
		getMenuInflater().inflate(R.menu.new_billing, menu);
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

	public void onMenuSubmit(MenuItem item) {
		// Both values are in seconds; for example, 1 hour 30 minutes gives (1*60+30)*60 = 5400.
		int worked = getSecondsWorked();
		int billable = getSecondsBillable();
		// Only worked time is required, and billable may be 0: 15 minutes worked with empty
		// billable fields sends 900 and 0.
		if (worked == 0) {
			Toast.makeText(this, R.string.toast_no_billing_time, Toast.LENGTH_LONG).show();
		} else {
			TicketBilling billing = new TicketBilling();
			billing.timeWorked = worked;
			billing.timeBillable = billable;
			// Unix time in seconds, cast to int; the work date and bill date are set to the same
			// moment.
			billing.workDate = (int)(System.currentTimeMillis() / 1000);
			billing.billDate = billing.workDate;
			billing.note = ((EditText)findViewById(R.id.note)).getText().toString();
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
			// Color codes 1 to 5 follow the order yellow, purple, blue, green, pink. If no button
			// is checked, the switch leaves billing.color as TicketBilling set it.
			switch (radioGroup.getCheckedRadioButtonId()) {
			    case R.id.radio_yellow:
			        billing.color = 1;
			        break;
			    case R.id.radio_purple:
			    	billing.color = 2;
			        break;
			    case R.id.radio_blue:
			    	billing.color = 3;
			        break;
			    case R.id.radio_green:
			    	billing.color = 4;
			        break;
			    case R.id.radio_pink:
			    	billing.color = 5;
			        break;
			}

			PushActionModify action = new PushActionModify();
			action.ticketId = mTicketId;
			action.billing = billing;
			// The task reports back to this activity as its listener, through onBeforePush and
			// onAfterPush.
			new PushDataTask(mDatabase, this, action).start();
		}
	}

	@Override
	public void onBackPressed() {
		// Closes without asking only when nothing was entered; any note text or any non-zero time
		// brings up the discard prompt instead.
		if (note.getText().length() == 0 && getSecondsWorked() <= 0 && getSecondsBillable() <= 0) {
			finish();
		} else {
			UIUtils.showDiscardChangesAlert(this);
		}
	}

	/**
	 * Acts only when the clicked button is now checked, setting the note's background to the
	 * matching color.
	 */
	public void onClickRadioButton(View view) {
		// Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();

	    // Check which radio button was clicked
	    switch(view.getId()) {
	        case R.id.radio_yellow:
	            if (checked)
	            	note.setBackgroundResource(R.color.note_yellow);
	            break;
	        case R.id.radio_purple:
	        	  if (checked)
		            	note.setBackgroundResource(R.color.note_purple);
	            break;
	        case R.id.radio_blue:
	        	  if (checked)
		            	note.setBackgroundResource(R.color.note_blue);
		            break;
	        case R.id.radio_green:
	        	  if (checked)
		            	note.setBackgroundResource(R.color.note_green);
		            break;
	        case R.id.radio_pink:
	        	  if (checked)
		            	note.setBackgroundResource(R.color.note_pink);
		            break;
	    }


	}

	private int getSecondsWorked() {
		return getSeconds(R.id.hours_worked, R.id.minutes_worked);
	}

	private int getSecondsBillable() {
		return getSeconds(R.id.hours_billable, R.id.minutes_billable);
	}

	/**
	 * An empty field counts as 0, and any other text goes through Integer.parseInt. Minutes are
	 * not limited to 0 to 59, so 0 hours and 90 minutes gives 5400.
	 */
	private int getSeconds(int hourId, int minuteId) {
		int hours = 0;
		int mins = 0;

		TextView hourView = (TextView)findViewById(hourId);
		String hoursText = hourView.getText().toString();
		if (!hoursText.equals("")) {
			hours = Integer.parseInt(hoursText);
		}

		TextView minView = (TextView)findViewById(minuteId);
		String minsText = minView.getText().toString();
		if (!minsText.equals("")) {
			mins = Integer.parseInt(minsText);
		}

		// For example, 2 hours 5 minutes gives (120+5)*60 = 7500 seconds.
		return (hours * 60 + mins) * 60;
	}

	/**
	 * Copies text one way only, from toCloneId into cloneId; edits to the clone never flow back.
	 */
	private void setTextClone(int toCloneId, final int cloneId) {
		final TextView toClone = (TextView)findViewById(toCloneId);
		final TextView clone = (TextView)findViewById(cloneId);
		// The copy runs on every change of the text, which soft keyboards make without key events.
		toClone.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clone.setText(toClone.getText());
			}
		});
	}

	@Override
	public void onBeforePush() {
		String msg = getResources().getString(R.string.dlg_adding_billing);
		// Indeterminate and not cancelable, so the dialog stays on screen until onAfterPush
		// dismisses it.
		mProgressDialog = ProgressDialog.show(this, "", msg, true, false);
	}

	@Override
	public void onAfterPush(int result, String error) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// A result other than SUCCESS or FAILURE only dismisses the dialog and leaves the screen
		// open.
		if (result == PushDataTask.SUCCESS) {
			setResult(RESULT_OK);
			finish();
		} else if (result == PushDataTask.FAILURE) {
			Toast.makeText(this, "Failed: " + error, Toast.LENGTH_LONG).show();
		}
	}
}
