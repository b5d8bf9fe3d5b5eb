package com.cyvenor.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * A cursor adapter that, while more rows can be loaded, shows one pending row after the cursor's
 * rows. Showing that row asks the subclass for more once, until a cursor with another row count
 * arrives. getCount() counts the pending row.
 */
public abstract class EndlessCursorAdapter extends CursorAdapter {
	private static final int TYPE_PENDING = 1;

	private LayoutInflater mInflater;
	private int mPendingLayoutId;
	private boolean mMoreAvailable;
	private boolean mMoreRequested;

	public EndlessCursorAdapter(Context context, Cursor c, int pendingLayoutId) {
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
		mPendingLayoutId = pendingLayoutId;
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}

	public void setMoreAvailable(boolean moreAvailable) {
		mMoreAvailable = moreAvailable;
		notifyDataSetChanged();
	}

	public abstract void onMoreRequested();

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Rows added or removed move the pending row, which may then ask again.
		if (newCursor == null || newCursor.getCount() != super.getCount()) {
			mMoreRequested = false;
		}
		return super.swapCursor(newCursor);
	}

	private boolean isPending(int position) {
		return mMoreAvailable && position == super.getCount();
	}

	@Override
	public int getCount() {
		return super.getCount() + (mMoreAvailable ? 1 : 0);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? TYPE_PENDING : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position);
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return super.getView(position, convertView, parent);
		}

		if (!mMoreRequested) {
			mMoreRequested = true;
			onMoreRequested();
		}

		return convertView != null ? convertView : mInflater.inflate(mPendingLayoutId, parent, false);
	}
}
