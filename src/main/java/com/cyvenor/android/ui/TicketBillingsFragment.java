/*
 * Shows the billing entries of one ticket in a list. The ticket id comes from the fragment
 * arguments under TicketDetailsFragment.EXTRA_TICKET_ID. populateViews loads a billing cursor for
 * that id from the shared Database and hands it to a CursorAdapter, which builds each row once in
 * newView and fills it in bindView. The ticket screen calls populateViews again after each data
 * pull, so the list is re-read from the database every time.
 */
package com.cyvenor.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.types.Ticket;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.Utils;

import java.util.Calendar;

public class TicketBillingsFragment extends BaseSyncableFragment {

    private TicketBillingAdapter mAdapterBilling;
    private Database mDatabase;
    private int mTicketId;
    private Ticket mTicket;
    private Cursor mCursorBilling;

    private ListView mTicketBillingList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDatabase = CyvenorMobileApp.getInstance().getDatabase();

        // Without arguments mTicketId stays 0, and the lookups below run with that id.
        Bundle args = getArguments();
        if (args != null) {
            mTicketId = args.getInt(TicketDetailsFragment.EXTRA_TICKET_ID);
        }
        mTicket = mDatabase.getTicket(mTicketId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ticket_billings, container, false);

        mTicketBillingList = (ListView)root.findViewById(android.R.id.list);

        // The adapter starts with no cursor, so the list is empty until populateViews swaps one
        // in.
        mAdapterBilling = new TicketBillingAdapter(getActivity(), null);
        mTicketBillingList.setAdapter(mAdapterBilling);

        populateViews();

        return root;
    }

    /** Populates the UI from the database (does not pull from API). */
    public void populateViews() {

        // perform builds the new cursor, and handleResult attaches it only when the result equals
        // SUCCESS; the cursor field carries it from one step to the other.
        AsyncTask task = new AsyncTask() {
            @Override
            protected int perform() {
                try {
                    // The old cursor is released from the activity first so it is not managed
                    // alongside its replacement. The empty catch also absorbs the case where
                    // getActivity() returns null after the fragment detaches.
                    getActivity().stopManagingCursor(mCursorBilling);
                } catch (Exception e) { }
                mCursorBilling = mDatabase.getTicketBillingCursor(mTicketId);
                return super.perform();
            }
            @Override
            protected void handleResult(int result) {
                if (result == SUCCESS) {
                    try {
                        // startManagingCursor ties the new cursor to the activity's lifecycle.
                        // swapCursor then replaces the adapter's cursor and returns the old one
                        // without closing it.
                        getActivity().startManagingCursor(mCursorBilling);
                    } catch (Exception e) { }
                    mAdapterBilling.swapCursor(mCursorBilling);
                }
            }
        };
        task.start();
    }

    /**
     * Row views are inflated once and carry a ViewHolder tag, so bindView reads cached child views
     * instead of looking them up for each row.
     */
    private class TicketBillingAdapter extends CursorAdapter {
        private LayoutInflater _inflater;
        private String _worked;
        private String _billable;

        public TicketBillingAdapter(Context context, Cursor c) {
            super(context, c);
            _inflater = LayoutInflater.from(context);             
            _worked = context.getString(R.string.lbl_billing_worked);
            _billable = context.getString(R.string.lbl_billing_billable);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();

            // Column 3 holds seconds. Multiplying by 1000L keeps the product in long range, since
            // 3,000,000 * 1000 as an int would overflow past 2,147,483,647.
            final long time = cursor.getInt(3) * 1000L;
            holder.timestamp.setText(Utils.formatTimeSpan(time, Calendar.getInstance().getTimeInMillis()));

            holder.staffName.setText(cursor.getString(5));
            
            // formatElapsedTime reads columns 1 and 2 as seconds, so a value of 3725 shows as
            // 1:02:05.
            holder.timeWorked.setText(DateUtils.formatElapsedTime(cursor.getInt(1)));
            holder.timeBillable.setText(DateUtils.formatElapsedTime(cursor.getInt(2)));
            
            String note = cursor.getString(6);
            // A note with no text hides the note view, so a recycled row does not keep showing the
            // previous row's note.
            if (!note.equals("")) {
                holder.note.setText(note);
                holder.note.setVisibility(View.VISIBLE);
            }
            else {
            	holder.note.setVisibility(View.GONE);
            }
            
            // The item background must be a LayerDrawable whose shape_triangle layer is a
            // RotateDrawable wrapping a GradientDrawable. Any other drawable type makes these
            // casts throw ClassCastException.
            LayerDrawable layerDrawable = (LayerDrawable) holder.color.getBackground();
            RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_triangle);
            GradientDrawable gradientDrawable = (GradientDrawable) rotateDrawable.getDrawable();                
            
            
            // Column 7 picks the marker colour. Values 1 to 5 map to five colours, and any other
            // value falls back to the same yellow as 1.
            switch(cursor.getInt(7)) {
	        	case 1:
	        		gradientDrawable.setColor(getResources().getColor(R.color.note_yellow));
	        		break;
	        	case 2:
	        		gradientDrawable.setColor(getResources().getColor(R.color.note_purple));
	        		break;
	        	case 3:
	        		gradientDrawable.setColor(getResources().getColor(R.color.note_blue));
	        		break;
	        	case 4:
	        		gradientDrawable.setColor(getResources().getColor(R.color.note_green));
	        		break;
	        	case 5:
	        		gradientDrawable.setColor(getResources().getColor(R.color.note_pink));
	        		break;
	        	default:
	        		gradientDrawable.setColor(getResources().getColor(R.color.note_yellow));
	        }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with a null parent returns the item view itself, which is tagged with its
            // holder before the adapter binds it.
            final View itemView = _inflater.inflate(R.layout.item_ticket_billing, null);

            ViewHolder holder = new ViewHolder();
            holder.note = (TextView)itemView.findViewById(R.id.note);
            holder.staffName = (TextView)itemView.findViewById(R.id.staffname);
            holder.timestamp = (TextView)itemView.findViewById(R.id.timestamp);
            holder.timeWorked = (TextView)itemView.findViewById(R.id.timeworked);
            holder.timeBillable = (TextView)itemView.findViewById(R.id.timebillable);
            holder.color = (ImageView)itemView.findViewById(R.id.color);

            itemView.setTag(holder);

            return itemView;
        }

        private class ViewHolder {
            ImageView color;
            TextView note;
            TextView staffName;
            TextView timestamp;
            TextView timeWorked;
            TextView timeBillable;
        }
    }

}
