/*
 * Main-thread step posted once per migrated entry: it increments the app's filesMoved count
 * through the listener's task and shows the new total in the dialog's filescount view, if that
 * view exists.
 */
package com.taltabex.diapason;

import android.widget.TextView;

import com.taltabex.studio.R;

class MigrateFilesCountUpdate implements Runnable
{
   final MigrateFilesProgressListener listener;

   public MigrateFilesCountUpdate(MigrateFilesProgressListener listener)
   {
      this.listener = listener;
   }

   public void run()
   {
      MigrateFilesTask task =listener.task;
      task.app.filesMoved++;
      TextView tv = task.dialog.findViewById(R.id.filescount);
      if(tv != null)
         tv.setText(Integer.toString(listener.task.app.filesMoved));
      }
}
