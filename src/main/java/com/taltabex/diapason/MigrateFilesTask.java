package com.taltabex.diapason;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

class MigrateFilesTask implements Runnable
{
   final DiapasonApp app;
   final Dialog dialog;
   final DiapasonApp setupContext;

   public MigrateFilesTask(DiapasonApp app, Dialog dialog, DiapasonApp setupContext)
   {
      this.app = app;
      this.dialog = dialog;
      this.setupContext = setupContext;
   }

   /**
    * The done task is posted to the same main looper after all count updates, so every update runs
    * before the dialog closes. When created by migrateLegacyFiles, app and setupContext are the
    * same object.
    */
   public void run()
   {
      app.migrate(new MigrateFilesProgressListener(this));
      new Handler(Looper.getMainLooper()).post(new MigrateFilesDoneTask(this));
   }
}
