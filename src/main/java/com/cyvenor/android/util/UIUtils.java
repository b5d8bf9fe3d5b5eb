package com.cyvenor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyvenor.android.R;
import com.cyvenor.android.types.BaseType;

import java.util.List;

/**
 * Small helpers shared by the ticket editing screens.
 */
public class UIUtils {

	/**
	 * Fills the spinner with the items. For BaseType items selected is the id of the item to
	 * select, for any other item it is a position.
	 */
	public static <T> void setSpinnerAdapter(Activity activity, int spinnerId, List<T> items, int selected) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		if (!items.isEmpty() && items.get(0) instanceof BaseType) {
			selectTypeInSpinner(spinner, selected);
		} else if (selected >= 0 && selected < items.size()) {
			spinner.setSelection(selected);
		}
	}

	public static void selectTypeInSpinner(Spinner spinner, int id) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (((BaseType) spinner.getItemAtPosition(i)).getId() == id) {
				spinner.setSelection(i);
				return;
			}
		}
	}

	public static String getEditText(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	public static void showDiscardChangesAlert(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.dlg_title_proceed)
			.setMessage(R.string.dlg_discard_changes)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.setNegativeButton(R.string.btn_no, null)
			.show();
	}
}
