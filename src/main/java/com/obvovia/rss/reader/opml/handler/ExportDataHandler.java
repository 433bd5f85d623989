/*
 * Exports all stored RSS feeds as an OPML file on external storage, then offers the file for
 * sharing. exportData first checks that storage is mounted, then starts an AsyncTask. onPreExecute
 * shows a cancelable progress dialog. doInBackground reads every feed sorted by name through the
 * content provider, writes them with OpmlWriter and returns "OK" or "ERROR". onPostExecute
 * dismisses the dialog and either opens a share chooser or shows a failure toast. The task, dialog
 * and file live in fields that these callbacks share.
 */
package com.obvovia.rss.reader.opml.handler;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.opml.parser.OpmlWriter;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.news.mma.BuildConfig;
import com.news.mma.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ExportDataHandler {
    private Context mContext;
    /**
     * Kept so that the progress dialog's cancel listener can reach the running task.
     */
    private ExportTask mExportTask;
    private ProgressDialog mProgress;
    /**
     * Set in the background step and read again in onPostExecute to build the toast and the share
     * URI.
     */
    private File mFile;

    public ExportDataHandler(Context context) {
        mContext = context;
    }

    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void exportData() {
        if (isExternalStorageWritable()) {
            mExportTask = new ExportTask();
            // Running on the thread pool executor keeps the export from queuing behind other
            // AsyncTasks on the default serial executor.
            mExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.external_storage_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    private class ExportTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                // The export waits one second before reading. An interrupt here is only logged,
                // and the export carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            List<RssFeed> rssFeedList = new ArrayList<>();
            ContentResolver contentResolver = mContext.getContentResolver();

            // A null projection returns all columns, ordered by the "name" column.
            Cursor cursor = contentResolver.query(MyContentProvider.CONTENT_URI_RSS_FEED, null, null, null, "name");
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an OPML document with no feeds is written.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                rssFeedList.add(RssFeedDb.cursorToRssFeed(cursor));
                cursor.moveToNext();
            }
            cursor.close();

            OpmlWriter opmlWriter = new OpmlWriter();
            File dir = Environment.getExternalStorageDirectory();
            // The name is a string resource followed by "Feeds.opml". Because the stream is opened
            // without append, each export overwrites the previous file.
            mFile = new File(dir, mContext.getString(R.string.filename_opml) + "Feeds.opml");

            String ret;

            // Try-with-resources closes the stream on both success and IOException.
            try (FileOutputStream outputStream = new FileOutputStream(mFile)) {
                StringWriter stringWriter = new StringWriter();
                opmlWriter.writeDocument(rssFeedList, stringWriter);
                // The whole document is built in memory first, then written as bytes in the
                // platform default charset.
                outputStream.write(stringWriter.toString().getBytes());

                ret = "OK";
            } catch (IOException e) {
                e.printStackTrace();
                ret = "ERROR";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgress != null) {
                mProgress.dismiss();
            }
            if (result.equals("OK")) {
                Toast.makeText(mContext, mContext.getString(R.string.feeds_exported) + " " + mFile.getAbsoluteFile(), Toast.LENGTH_LONG).show();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/xml");
                Uri fileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileUri = FileProvider.getUriForFile(mContext, BuildConfig.APPLICATION_ID + ".provider", mFile);
                } else {
                    fileUri = Uri.fromFile(mFile);
                }
                sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // Lets the app that receives the share read the content URI.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getString(R.string.export_chooser_title)));
            } else {
                Toast.makeText(mContext, R.string.export_failed, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress = new ProgressDialog(mContext);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // cancel(true) interrupts the background thread. Android then calls
                    // onCancelled instead of onPostExecute, so no share chooser appears.
                    mExportTask.cancel(true);
                }
            });
            mProgress.setMessage(mContext.getString(R.string.exporting));
            mProgress.setCancelable(true);
            mProgress.setIndeterminate(true);
            mProgress.show();
        }


    }

}
