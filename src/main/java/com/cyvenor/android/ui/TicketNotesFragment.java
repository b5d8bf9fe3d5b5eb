/*
 * Shows the notes of one ticket in a list. onCreate reads the ticket id from the fragment
 * arguments and loads the ticket from the shared Database. onCreateView inflates the layout,
 * attaches an adapter that starts with no cursor, and calls populateViews. populateViews runs the
 * note query in an AsyncTask's perform step and, on SUCCESS, hands the new cursor to the activity
 * and swaps it into the adapter, so rows appear after the view is shown. The inner adapter turns
 * each row into a note item with a coloured marker.
 */
package com.cyvenor.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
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

public class TicketNotesFragment extends BaseSyncableFragment
{
   private Database mDatabase;

   private int mTicketId;
   private Ticket mTicket;

   private ListView mTicketNoteList;
   private Cursor mCursorNotes;
   private TicketNotesAdapter mTicketNotesAdapter;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mDatabase = CyvenorMobileApp.getInstance().getDatabase();
      
      Bundle bundle = this.getArguments();
      // Without arguments, or without this key, mTicketId stays 0 and the lookups below run with
      // id 0.
      if (bundle != null)
         mTicketId = bundle.getInt(TicketDetailsFragment.EXTRA_TICKET_ID);
      
      mTicket = mDatabase.getTicket(mTicketId);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_ticket_notes, container, false);

      mTicketNoteList = (ListView) view.findViewById(android.R.id.list);
      // The adapter starts with a null cursor, so the list is empty until populateViews swaps one
      // in.
      mTicketNotesAdapter = new TicketNotesAdapter(getActivity(), null);
      mTicketNoteList.setAdapter(mTicketNotesAdapter);
      populateViews();
      
      return view;
   }

   public void populateViews()
   {
      (new AsyncTask()
      {
         @Override
         protected int perform()
         {
            try
            {
               // The previous cursor is released from activity management before it is replaced.
               // Any exception, such as getActivity() returning null once the fragment is
               // detached, is swallowed so the query still runs.
               getActivity().stopManagingCursor(mCursorNotes);
            }
            catch (Exception ignore) {}
            
            mCursorNotes = mDatabase.getTicketNoteCursor(mTicketId);

            return super.perform();
         }

         @Override
         protected void handleResult(int result)
         {
            if (result == SUCCESS)
            {
               try
               {
                  // Hands the new cursor to the activity so it follows the activity lifecycle; if
                  // that fails, the adapter still receives the cursor.
                  getActivity().startManagingCursor(mCursorNotes);
               }
               catch (Exception ignore) {}
                  
               // swapCursor installs the new cursor and refreshes the list without closing the
               // previous one.
               mTicketNotesAdapter.swapCursor(mCursorNotes);
            }
         }
      }).start();
   }

   private class TicketNotesAdapter extends CursorAdapter
   {
      private LayoutInflater mLayoutInflater;

      public TicketNotesAdapter(Context context, Cursor c)
      {
         super(context, c);
         mLayoutInflater = LayoutInflater.from(context);
      }
      
      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
         // The holder was attached by newView, so a recycled row reuses views that were already
         // looked up. Columns 1 to 4 hold the timestamp, author name, text and colour code.
         ViewHolder holder = (ViewHolder) view.getTag();
           int        timeStamp = cursor.getInt(1);
           String     fullName  = cursor.getString(2);
           String     content   = cursor.getString(3);
           int        color     = cursor.getInt(4);

           // The stored time is in seconds. Widening to long before multiplying avoids int
           // overflow: 1,500,000,000 s becomes 1,500,000,000,000 ms, which an int cannot hold.
           long t = (long)timeStamp * 1000;
   
           holder.timestamp.setText(Utils.formatTimeSpan(t, Calendar.getInstance().getTimeInMillis()));
           holder.fullname.setText(fullName);
           holder.content.setText(content);

           // The row background must be a LayerDrawable whose shape_triangle layer is a
           // RotateDrawable wrapping a GradientDrawable; any other drawable structure makes these
           // casts throw.
           LayerDrawable layerDrawable = (LayerDrawable) holder.color.getBackground();
           RotateDrawable rotateDrawable = (RotateDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_triangle);
           GradientDrawable gradientDrawable = (GradientDrawable) rotateDrawable.getDrawable();
           
           // Codes 1 to 5 each pick a note colour. Any other value, such as 0 or 7, falls back to
           // yellow, the same as code 1.
           switch (color) {
           case 1: // yellow
              gradientDrawable.setColor(getResources().getColor(R.color.note_yellow));
              break;
           case 2: // purple
              gradientDrawable.setColor(getResources().getColor(R.color.note_purple));
              break;
           case 3: // blue
              gradientDrawable.setColor(getResources().getColor(R.color.note_blue));
              break;
           case 4: // green
              gradientDrawable.setColor(getResources().getColor(R.color.note_green));
              break;
           case 5: // pink
              gradientDrawable.setColor(getResources().getColor(R.color.note_pink));
              break;
           default:
              gradientDrawable.setColor(getResources().getColor(R.color.note_yellow));
              break;
         }
      }
      
      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent)
      {
         // Views are looked up once here and kept in the view's tag, where bindView reads them
         // back.
         View view = mLayoutInflater.inflate(R.layout.item_ticket_note, null);

         ViewHolder holder = new ViewHolder();
         holder.fullname = (TextView) view.findViewById(R.id.fullname);
         holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
         holder.content = (TextView) view.findViewById(R.id.content);
         holder.color = (ImageView) view.findViewById(R.id.color);

         view.setTag(holder);

         return view;
      }

      private class ViewHolder
      {
         TextView  fullname;
         TextView  timestamp;
         TextView  content;
         ImageView color;
      }
   }
}
