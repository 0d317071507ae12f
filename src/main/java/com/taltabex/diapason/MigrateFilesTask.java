package com.taltabex.diapason;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

class MigrateFilesTask implements Runnable
{
   final DiapasonApp app;
   final Dialog dialog;
   final DiapasonApp pthis;

   public MigrateFilesTask(DiapasonApp param1, Dialog param2, DiapasonApp param3)
   {
      app = param1;
      dialog = param2;
      pthis = param3;
   }

   /**
    * The done task is posted to the same main looper after all count updates, so every update runs
    * before the dialog closes. When created by migrateLegacyFiles, app and pthis are the same
    * object.
    */
   public void run()
   {
      app.migrate(new MigrateFilesProgressListener(this));
      new Handler(Looper.getMainLooper()).post(new MigrateFilesDoneTask(this));
   }
}
