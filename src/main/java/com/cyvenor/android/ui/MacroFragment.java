/*
 * Shows a dialog listing the macros and macro categories stored in the database under one category
 * id, and passes the id of a picked macro to an OnMacroSelectedListener. The category id comes
 * from the fragment arguments. For the root category the dialog first checks the stored macro
 * count and starts a desk info update through DeskUpdateManager when it is zero; the update
 * callbacks then toggle the progress bar and reload the list. Picking a category opens a new
 * instance of this fragment for that category with the same listener and dismisses the current
 * one, so nested dialogs replace each other.
 */
package com.cyvenor.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.DeskUpdateManager;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.task.GetDeskInfoTask;
import com.cyvenor.android.types.Macro;
import com.cyvenor.android.types.MacroCategory;
import com.cyvenor.android.types.MacroItem;
import com.cyvenor.android.util.AsyncTask;

import java.util.ArrayList;

public class MacroFragment extends DialogFragment implements GetDeskInfoTask.GetDeskInfoTaskListener,
		AdapterView.OnItemClickListener {

	public static final int REQUEST_CHOOSE_MACRO = 1;
	public static final String EXTRA_MACRO_ID = "macroid";
	public static final String EXTRA_CATEGORY_ID = "categoryid";

	/**
	 * Stays 0 when there are no arguments, and Bundle.getInt also yields 0 when the key is absent.
	 */
	private int mCategoryId;

	private ProgressBar mProgressBar;
	private MacroAdapter mMacroAdapter;

	/**
	 * Handed on to each nested dialog, so a macro picked at any depth reaches the same receiver.
	 */
	private OnMacroSelectedListener mListener;

	private Database mDatabase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			mCategoryId = extras.getInt(EXTRA_CATEGORY_ID);
		}

		mDatabase = CyvenorMobileApp.getInstance().getDatabase();

		// Created here so it already exists when onCreateView attaches it and when the async load
		// delivers its items.
		mMacroAdapter = new MacroAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.hdr_select_macro);
		getDialog().setCanceledOnTouchOutside(false);

		View root = inflater.inflate(R.layout.fragment_macro, container, false);

		ListView macroList = (ListView) root.findViewById(android.R.id.list);
		mProgressBar = (ProgressBar) root.findViewById(R.id.progress);

		macroList.setAdapter(mMacroAdapter);
		macroList.setOnItemClickListener(this);

		// Only the root dialog checks whether an update is needed; nested category dialogs just
		// read what is stored.
		if (mCategoryId == MacroCategory.ROOT_CATEGORY) {
			updateIfNecessary();
		}

		// Runs even when an update starts, so stored items show at once; a successful update
		// reloads the list again in onAfterGetDeskInfo.
		populateList();

		return root;
	}

	public void setOnMacroSelectedListener(OnMacroSelectedListener listener) {
		mListener = listener;
	}

	// Fetches desk info from the server when no macros are stored yet.
	private void updateIfNecessary() {
		// The count is carried from perform to handleResult through a field; the returned 0 is not
		// used.
		AsyncTask checkMacroCount = new AsyncTask() {

			private int _macroCount;

			@Override
			protected int perform() {
				_macroCount = mDatabase.getMacroCount();
				return 0;
			}

			@Override
			protected void handleResult(int result) {
				if (_macroCount == 0) {
					updateData();
				}
			}
		};
		checkMacroCount.start();
	}

	private void updateData() {
		// Passing this fragment as listener is what routes the update's before and after callbacks
		// back to the progress bar and list reload.
		DeskUpdateManager.getInstance().updateDeskInfo(
				new GetDeskInfoTask(mDatabase, this, true, false));
	}

	private void populateList() {

		AsyncTask loadMacros = new AsyncTask() {

			ArrayList<MacroItem> _items;

			@Override
			protected int perform() {
				_items = mDatabase.getMacroItems(mCategoryId);
				return 0;
			}

			@Override
			protected void handleResult(int result) {
				// The adapter keeps the loaded list itself, and notifyDataSetChanged is needed for
				// the ListView to redraw its rows.
				mMacroAdapter.setItems(_items);
				mMacroAdapter.notifyDataSetChanged();
			}
		};

		loadMacros.start();

	}

	public interface OnMacroSelectedListener {
		public void onMacroSelected(int macroId);
	}

	@Override
	public void onBeforeGetDeskInfo() {
		// Relies on mProgressBar, which is only assigned in onCreateView.
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAfterGetDeskInfo(int result, String error) {
		mProgressBar.setVisibility(View.INVISIBLE);

		// Result codes other than SUCCESS and FAILURE leave the list and screen unchanged.
		if (result == GetDeskInfoTask.SUCCESS) {
			populateList();
		} else if (result == GetDeskInfoTask.FAILURE) {
			Toast.makeText(getActivity(), "Failed: " + error,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MacroItem item = (MacroItem) mMacroAdapter.getItem(position);
		if (item != null) {
			// Type 2 is a category: open a nested dialog listing its contents
			if (item.getType() == MacroItem.TYPE_CATEGORY) {
				MacroCategory category = (MacroCategory) item;
				
				MacroFragment macroFragment = new MacroFragment();
				Bundle bundle = new Bundle();
				bundle.putInt(MacroFragment.EXTRA_CATEGORY_ID, category.id);
				macroFragment.setArguments(bundle);
				// The nested dialog gets its category id only through the arguments bundle, read
				// back in its onCreate.
				macroFragment.setOnMacroSelectedListener(mListener);
				macroFragment.show(getFragmentManager(), null);
				
				dismiss();

			} else {
				Macro macro = (Macro) item;
				// mListener must have been set beforehand; there is no null check, so a null
				// listener throws NullPointerException here.
				mListener.onMacroSelected(macro.id);
				dismiss();
			}
		}
	}

	private class MacroAdapter extends BaseAdapter {

		/**
		 * The two values match getViewTypeCount returning 2, so ListView recycles category rows
		 * and macro rows separately.
		 */
		private static final int VIEW_TYPE_CATEGORY = 0;
		private static final int VIEW_TYPE_MACRO = 1;
		
		private ArrayList<MacroItem> items = new ArrayList<MacroItem>();

		private LayoutInflater inflater;

		public MacroAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setItems(ArrayList<MacroItem> items) {
			this.items = items;
		}

		public void clearItems() {
			this.items.clear();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever the item list is replaced.
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			
			MacroItem item = (MacroItem) getItem(position);
			return item.getType() == MacroItem.TYPE_CATEGORY ? VIEW_TYPE_CATEGORY : VIEW_TYPE_MACRO;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A recycled convertView has the same view type as this position, so its tag already
			// holds a holder for the matching layout.
			if (convertView == null) {
				if (getItemViewType(position) == VIEW_TYPE_CATEGORY) {
					convertView = inflater.inflate(R.layout.macro_category_item, null);
				} else {
					convertView = inflater.inflate(R.layout.item_macro, null);
				}

				holder = new ViewHolder();

				// Both row layouts must contain a view with id title, since the holder looks it up
				// in either one.
				holder.title = (TextView) convertView.findViewById(R.id.title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set on every call because a recycled row still shows the title of its previous item.
			holder.title.setText(items.get(position).getTitle());
			
			return convertView;
		}

		private class ViewHolder {
			public TextView title;
		}
	}

}
