/*
 * Final main-thread step of a migration. It closes the progress dialog and tells the user the copy
 * finished, naming both folders. It turns off further migration prompts, reruns external storage
 * setup and sets the legacy storage preference to 0.
 */
package com.taltabex.diapason;

import com.taltabex.common.CommonUtilities;
import com.taltabex.common.PrefManager;
import com.taltabex.common.QuickAlert;

class MigrateFilesDoneTask implements Runnable
{
    final MigrateFilesTask task;

    public MigrateFilesDoneTask(MigrateFilesTask task)
    {
        this.task = task;
    }

    public void run()
    {
        task.dialog.dismiss();
        QuickAlert.Simple("Copy completed. The original folder has not been changed. Sng files may be hidden by Android, you may need to copy the files using a file manager app from: " + CommonUtilities.legacyStoragePath() + " to: " + task.app.getExternalFilesDir(null) + ". Please contact us at support@tunewave.example if you have any issue.");
        PrefManager.SaveBool("PromptToMigrateStorage", false);
        task.app.utilities.ExternalStorageSetup(task.setupContext);
        task.app.utilities.SetLegacyStoragePreference(0);
    }
}
