/*
 * Receives each moved-entry callback on the migration thread and posts a MigrateFilesCountUpdate
 * to the main looper, where dialog views can be updated.
 */
package com.taltabex.diapason;

import android.os.Handler;
import android.os.Looper;

class MigrateFilesProgressListener implements DiapasonApp.FilesMoveListener
{
   final MigrateFilesTask task;

   public MigrateFilesProgressListener(MigrateFilesTask task)
   {
      this.task= task;
   }

   public void onFileMoved(String fileName)
   {
      new Handler(Looper.getMainLooper()).post(new MigrateFilesCountUpdate(this));
   }
}
