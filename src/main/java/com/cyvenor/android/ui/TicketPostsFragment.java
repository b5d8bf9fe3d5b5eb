/*
 * Shows the posts of one ticket and lets the user open their attachments. onCreate loads the
 * ticket, onCreateView attaches an empty endless adapter, and populateViews fills it from the
 * database, also telling the adapter whether more replies exist than are loaded. Tapping a post's
 * attachment icon opens a dialog listing that post's attachments. Picking one checks permission
 * and storage, starts a GetAttachmentTask with this fragment as listener, and shows a progress
 * dialog. The task's callbacks dismiss that dialog and then either open the downloaded file
 * through a FileProvider URI or show the failure reason.
 */
package com.cyvenor.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenor.android.R;
import com.cyvenor.android.core.Database;
import com.cyvenor.android.core.CyvenorMobileApp;
import com.cyvenor.android.task.GetAttachmentTask;
import com.cyvenor.android.types.Ticket;
import com.cyvenor.android.types.TicketAttachment;
import com.cyvenor.android.util.AsyncTask;
import com.cyvenor.android.util.FileUtils;
import com.cyvenor.android.util.FormatUtils;
import com.cyvenor.android.util.Utils;

import java.io.File;
import java.util.Calendar;

public class TicketPostsFragment extends BaseSyncableFragment
      implements GetAttachmentTask.Listener
{
   private Database mDatabase;

   private int             mTicketId;
   private Ticket          mTicket;

   private ListView        mTicketPostList;
   private Cursor          mCursorPosts;
   private TicketPostAdapter mTicketPostAdapter;
   private ProgressDialog  mProgressDialog;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      mDatabase = CyvenorMobileApp.getInstance().getDatabase();

      Bundle bundle = this.getArguments();
      // Missing arguments or a missing key leave mTicketId at 0.
      if (bundle != null)
         mTicketId = bundle.getInt(TicketDetailsFragment.EXTRA_TICKET_ID);

      mTicket = mDatabase.getTicket(mTicketId);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_ticket_posts, container, false);

      mTicketPostList = (ListView) view.findViewById(android.R.id.list);
      mTicketPostAdapter = new TicketPostAdapter(getActivity(), null);
      mTicketPostList.setAdapter(mTicketPostAdapter);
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
               // Releases the old cursor from activity management. Exceptions, such as a null
               // activity after detach, are ignored so the new query still runs.
               getActivity().stopManagingCursor(mCursorPosts);
            }
            catch (Exception ignore) {}

            mCursorPosts = mDatabase.getTicketPostCursor(mTicketId);

            return super.perform();
         }

         @Override
         protected void handleResult(int result)
         {
            if (result == SUCCESS)
            {
               try
               {
                  getActivity().startManagingCursor(mCursorPosts);
               }
               catch (Exception ignore) {}

               mTicketPostAdapter.swapCursor(mCursorPosts);
               // An empty result leaves the more-available flag as it was. Otherwise more is
               // available while fewer posts are loaded than the ticket's reply count: 20 rows of
               // 35 replies gives true, and 35 of 35 gives false.
               int cnt = mCursorPosts.getCount();
               if (cnt > 0)
                  mTicketPostAdapter.setMoreAvailable(cnt < mTicket.replyCount);
            }
         }
      }).start();
   }

   public void onClickViewAttachments(int ticketpostId)
   {
      // This cursor belongs to the dialog. It is closed either when an item is picked or when the
      // dialog is cancelled.
      final Cursor cur = mDatabase.getTicketAttachmentCursor(ticketpostId);

      AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
      b.setTitle(R.string.dlg_cap_attachments);

      b.setAdapter(new TicketAttachmentAdapter(getActivity(), cur),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int pos)
               {
                  // Columns 1, 4 and 5 hold the attachment id, type and local path. If the
                  // position cannot be reached, nothing is downloaded, but the dialog is still
                  // dismissed and the cursor closed.
                  if (cur.moveToPosition(pos))
                  {
                     int ticketattachId = cur.getInt(1);
                     String localpath = cur.getString(5);
                     String filetype = cur.getString(4);

                     onClickAttachment(ticketattachId, localpath, filetype);
                  }

                  dialog.dismiss();
                  cur.close();
               }
            });

      b.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            cur.close();
         }
      });

      b.show();
   }

   private void onClickAttachment(int ticketattachmentId, String localpath, String filetype)
   {
      // Downloading needs the permission checked by FileUtils and mounted external storage. If
      // either is missing, only a toast is shown.
      if (FileUtils.isPermitted(getActivity()))
      {
         String external = Environment.getExternalStorageState();
         if (Environment.MEDIA_MOUNTED.equals(external))
         {
            // execute download task
            GetAttachmentTask gt = new GetAttachmentTask(getActivity(), mDatabase,
                  this, mTicketId, ticketattachmentId);
            gt.start();

            String title = "";
            String message = getResources().getString(R.string.dlg_downloading_attachment);
            // The indeterminate progress dialog stays up until onAttachmentDownloaded or
            // onAttachmentDownloadFailed dismisses it.
            mProgressDialog = ProgressDialog.show(getActivity(), title, message,
                  true);
         }
         else
            Toast.makeText(getActivity(), getString(R.string.toast_sd_card_unmounted), Toast.LENGTH_SHORT).show();
      }
      else
         Toast.makeText(getActivity(), R.string.msg_allow_permission_to_download_attachments, Toast.LENGTH_SHORT).show();
   }

   @Override
   public void onAttachmentDownloaded(int ticketattachmentId)
   {
      // Called by GetAttachmentTask when the file has been stored. The attachment row is read
      // again for its local path and MIME type; if the row is missing, nothing is opened.
      if (mProgressDialog != null)
         mProgressDialog.dismiss();

      TicketAttachment ta = mDatabase.getTicketAttachment(ticketattachmentId);
      if (ta != null)
      {
         File file = new File(ta.localPath);
         viewAttachment(file, ta.type, ticketattachmentId);
      }
   }

   @Override
   public void onAttachmentDownloadFailed(String reason)
   {
      if (mProgressDialog != null)
         mProgressDialog.dismiss();

      Toast.makeText(getActivity(), "Failed: " + reason, Toast.LENGTH_LONG)
            .show();
   }

   private void viewAttachment(File file, String mimetype, int ticketattachmentId)
   {
      // The authority string must match a FileProvider declared by the app. The resulting content
      // URI lets another app read the file without direct file-path access.
      Uri photoURI = FileProvider.getUriForFile(getActivity(),
            "com.cyvenor.android.provider",
            file);

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setDataAndType(photoURI, mimetype);
      // FLAG_GRANT_READ_URI_PERMISSION gives the chosen viewer read access to the URI, and
      // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

      try
      {
         getActivity().startActivity(intent);
      }
      catch (ActivityNotFoundException e)
      {
         // Reached when no installed app handles this MIME type; the user gets an explanatory
         // dialog instead of a crash.
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setMessage(R.string.dlg_open_attachment_error);
         builder.setNeutralButton(R.string.btn_ok,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int id)
                  {
                     dialog.dismiss();
                  }
               });
         builder.show();
      }
      // The attachment timestamp is updated whether or not a viewer was found.
      mDatabase.updateTicketAttachmentTimestamp(ticketattachmentId);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         // Only REQUEST_ATTACH_FILE is handled; other codes are ignored.
         case FileUtils.REQUEST_ATTACH_FILE:
            // An empty grantResults array is treated the same as a denial.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               Toast.makeText(getActivity(), R.string.msg_permission_granted_to_download_attachments, Toast.LENGTH_SHORT).show();
            }
            else
            {
               Toast.makeText(getActivity(), R.string.msg_allow_permission_to_download_attachments, Toast.LENGTH_SHORT).show();
            }
      }
   }

   private class TicketAttachmentAdapter extends CursorAdapter
   {
      private LayoutInflater inflater;

      public TicketAttachmentAdapter(Context context, Cursor c)
      {
         super(context, c);
         inflater = LayoutInflater.from(context);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
         ViewHolder holder = (ViewHolder) view.getTag();
         // Columns 2 and 3 hold the file name and size, and Utils.formatFileSize turns the size
         // into display text.
         String filename = cursor.getString(2);
         int filesize = cursor.getInt(3);

         holder.filename.setText(filename);
         holder.filesize.setText(Utils.formatFileSize(filesize));
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent)
      {
         View view = inflater.inflate(R.layout.ticketattachment_item, null);

         ViewHolder holder = new ViewHolder();
         holder.filename = (TextView) view.findViewById(R.id.filename);
         holder.filesize = (TextView) view.findViewById(R.id.filesize);

         view.setTag(holder);

         return view;
      }

      private class ViewHolder
      {
         TextView  filename;
         TextView  filesize;
      }
   }

   private class TicketPostAdapter extends EndlessCursorAdapter
   {
      public TicketPostAdapter(Context context, Cursor c)
      {
         super(context, c, R.layout.pending_indicator);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor)
      {
         ViewHolder holder = (ViewHolder) view.getTag();
         // id is final because the click listener below captures it. Columns 1 to 5 hold the post
         // id, timestamp in seconds, author, text and attachment flag.
         final int   id        = cursor.getInt(1);
         int        timeStamp = cursor.getInt(2);
         String     fullName  = cursor.getString(3);
         String     content   = cursor.getString(4);
         int        has_attachment  = cursor.getInt(5);

         // Widened to long before scaling to milliseconds so that large second counts do not
         // overflow int.
         long t = (long)timeStamp * 1000;

         holder.timestamp.setText(Utils.formatTimeSpan(t, Calendar.getInstance().getTimeInMillis()));
         holder.fullname.setText(fullName);
         holder.content.setText(FormatUtils.formatTicketPost(content));
         // Only a flag of exactly 1 shows the attachment icon; any other value hides it.
         holder.viewAttachments.setVisibility(has_attachment == 1 ? View.VISIBLE : View.GONE);
         // A fresh listener is set on every bind because recycled rows show different posts, so
         // the captured id must match the current row.
         holder.viewAttachments.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               onClickViewAttachments(id);
            }
         });
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent)
      {
         // getInflater comes from EndlessCursorAdapter. Views are looked up once and cached in the
         // tag for bindView.
         View view = getInflater().inflate(R.layout.item_ticket_post, null);

         ViewHolder holder = new ViewHolder();
         holder.fullname = (TextView) view.findViewById(R.id.fullname);
         holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
         holder.content = (TextView) view.findViewById(R.id.content);
         holder.viewAttachments = (ImageView) view.findViewById(R.id.view_attachments);

         view.setTag(holder);

         return view;
      }

      private class ViewHolder
      {
         TextView  fullname;
         TextView  timestamp;
         TextView  content;
         ImageView viewAttachments;
      }

      @Override
      public void onMoreRequested()
      {
         // The start offset is one less than getCount(), so 21 gives 20. It is passed to the
         // TicketDetailsFragment registered under the tag ticketdetails, which must exist for this
         // call to succeed.
         int start = getCount() - 1;

         TicketDetailsFragment fragment = (TicketDetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ticketdetails");
         fragment.updateData(start);
      }
   }
}
