/*
 * Shows a dialog that saves the current song as a project, exports it as audio or MIDI, or shares
 * it. The static factories build an instance, attach a listener, fill the format spinner through
 * SetupMode and then show it. The confirm button reads the name, format, quality and folder and
 * passes them to NativeSaveSong. Mixdown and compression are tracked by flags guarded by two
 * locks, and completion callbacks post to the UI thread and then dismiss. onDismiss reports the
 * outcome to the listener and may open the share chooser; on Android Q and later, saved audio is
 * also copied into the MediaStore on a background thread.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One object listens to its own widgets, the dialog, the file browser and activity destruction, so
 * every callback reads and writes the same fields below.
 */
public class SaveDialog implements View.OnKeyListener, View.OnClickListener, Dialog.OnDismissListener,
        SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, FilebrowserFragment.FilebrowserListener,
        Dialog.OnShowListener, nTrackBaseActivity.ActivityDestroyListener {

    /**
     * Label shown in place of a path whenever the chosen folder equals the app storage path.
     */
    private static final String STRING_NTRACK_DOCUMENTS = "n-Track folder";
    /**
     * Indexed directly by the quality seekbar progress in onProgressChanged, so progress must stay
     * within 0..5.
     */
    public static int qualityIDs[] = {40428, 57953, 495, 57954, 40424, 40424};
    /**
     * Static, and recomputed by CheckHasSharedStorageSupport each time the file browser is opened.
     */
    static boolean hasSharedStorageSupport = false;
    String TAG = "Save Dialog";
    boolean wantsShare = false;    // true when the share tab is selected
    /**
     * The mode the dialog was opened in; getSaveShareMode reports EXPORT instead while the share
     * tab is active.
     */
    SaveMode saveMode = SaveMode.PROJECT;
    /**
     * Spinner position i in project mode maps to entry i here, so this order must match the
     * PROJECT list in GenerateChoicesArray entry for entry (ten each).
     */
    Song.Format formatsForSpinnerSave[] = {Song.Format.SONG, Song.Format.PACKED_SONG, Song.Format.WAVE, Song.Format.WAVE24, Song.Format.MP3, Song.Format.M4A, Song.Format.FWAVE, Song.Format.FWAVE64, Song.Format.SEPARATED_TRACKS, Song.Format.MIDIFILE};
    /**
     * Same mapping for the export list; the last two entries pair with the last two EXPORT labels
     * in GenerateChoicesArray.
     */
    Song.Format formatsForSpinnerExport[] = {Song.Format.WAVE, Song.Format.WAVE24, Song.Format.MP3, Song.Format.M4A, Song.Format.FWAVE, Song.Format.FWAVE64, Song.Format.SEPARATED_TRACKS, Song.Format.MIDIFILE, Song.Format.PACKED_SONG, Song.Format.DAWPROJECT};
    /**
     * Set in the constructor with a trailing separator; FoldersPathsMatch strips one trailing
     * slash before comparing.
     */
    private String nTrackDocumentsPath = "";
    /**
     * Used in onStopTrackingTouch: a free user who releases the seekbar at 4 is put back to 2.
     */
    final int MaxFreeQualityLevel = 2; // only the lowest 3 qualities are unlocked for free users
    /**
     * Static, so the last project-mode format and name carry over to the next dialog instance
     * until ResetLastSaved clears them.
     */
    static Song.Format lastSavedFormat = Song.Format.FWAVE;
    static boolean lastSavedFormatSet = false;
    static String lastSavedPath = null;
    /**
     * Becomes true once NativeSaveSong reports that a mixdown has started; from then on the
     * confirm button acts as a cancel button.
     */
    boolean isSaving = false;
    boolean showingInterstitial = false;
    private static final boolean MIXDOWN = false;
    private static final boolean COMPRESS = true;
    private ProgressDialog pd;
    private long nativeContextPtr;
    private SaveDialogListener listener = null;
    private ProgressBar pBar = null;
    private TextView tEta = null;
    private boolean cancelButtonPressed = false;
    /**
     * Set by SaveSongForSharing and cleared on any cancel or failure; onDismiss and
     * PublishSavedAudioFile check it.
     */
    private boolean launchShareChooserWhenFinished = false;
    /**
     * Once set, it makes the spinner listener in SetupMode return early, so a programmatic
     * selection does not reset the name or folder.
     */
    private boolean autoStartingMixdown = false;
    /**
     * isMixingDown and isCompressing are read and written under mixdownLock and compressionLock
     * respectively, because completion callbacks and UI cancels can race.
     */
    private Boolean isMixingDown = false;
    Boolean isCompressing = false;
    private final Object mixdownLock = new Object();
    private final Object compressionLock = new Object();
    /**
     * Refreshed from the spinner by ShowViewsAccordingToFormat, SaveSong and the SetupMode
     * listener; the completion callbacks and onDismiss read it.
     */
    private Song.Format chosenFormat;
    /**
     * Folder plus name without extension, as composed in SaveSong; LaunchShareChooser rebuilds it
     * with an extension.
     */
    String pathSaving;
    private Context context;
    private Dialog dialog;
    /**
     * A single runnable is reused for every compression outcome; its message and filename are
     * filled in just before it is posted.
     */
    FailedSaveRunnable failedSave = new FailedSaveRunnable();
    String currentSaveDir;
    boolean mustLaunchShareChooser = false;
    private SeekBar qualitySeekbar;

    /**
     * Private: instances come only from SetupAndShowDialog, which calls SetupMode afterwards, so
     * the spinner has no adapter while this runs. The context must be an Activity whose
     * application is a DiapasonApp, and a StudioActivity for GetStudioActivity, or the casts
     * throw.
     */
    private SaveDialog(Context inContext) {
        super();

        AnalyticsTracker.SendScreenView("SaveDialog");

        this.context = inContext;
        dialog = new Dialog(context);
        nTrackDocumentsPath = ((DiapasonApp) ((Activity) context).getApplication()).GetStoragePath() + "/";
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(this);
        // Back presses and other cancels go through OnSaveDialogCancel, which stops a running
        // mixdown or compression instead of simply closing the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                OnSaveDialogCancel();
            }
        });

        dialog.setOnShowListener(this);


        dialog.setContentView(R.layout.save_dialog);
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Fixes the dialog width at 550 density-independent pixels, scaled by the device density.
        lp.width = (int) (550 * RenderingUtils.GetDip());
        dialog.getWindow().setAttributes(lp);
        final EditText editText = (EditText) dialog.findViewById(R.id.name_edit_text);
        editText.setOnKeyListener(this);
        editText.setCursorVisible(false);
        // the cursor is hidden on startup and shown again when the field is clicked
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                editText.setCursorVisible(false);
                // Soft-keyboard actions can arrive with a null event; returning false leaves them
                // to the default handling.
                if (event == null) {
                    return false;
                }

                // Only Enter hides the keyboard; the cursor was already hidden above for every
                // action.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { // hide the keyboard on enter
                    InputMethodManager imm = (InputMethodManager) inContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false; // Let the system handle all other situations
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = (EditText) dialog.findViewById(R.id.name_edit_text);
                editText.setCursorVisible(true);
            }
        });
        View v = dialog.findViewById(R.id.confirm_button);
        if (v != null) v.setOnClickListener(this);
        v = dialog.findViewById(R.id.select_location_button);
        if (v != null) v.setOnClickListener(this);
        v = dialog.findViewById(R.id.textview_purchase_to_removead);
        // The purchase prompt calls HasLevelOne with true, unlike the silent checks elsewhere that
        // pass false.
        if (v != null) v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetStudioActivity().HasLevelOne(true, "");
            }
        });

        Button locationText = (Button) dialog.findViewById(R.id.select_location_button);
        locationText.setTypeface(Font.Awesome(inContext));

        qualitySeekbar = ((SeekBar) dialog.findViewById(R.id.seekbar_quality));
        qualitySeekbar.setOnSeekBarChangeListener(this);
        // Both branches start at level 2, the highest level MaxFreeQualityLevel lets through
        // without a license.
        if (!GetStudioActivity().HasLevelOne(false, "") && !DiapasonApp.IsAdSupportedActive()) {
            qualitySeekbar.setProgress(2);
        } else {
            qualitySeekbar.setProgress(2);
        }

        ((Spinner) dialog.findViewById(R.id.format_spinner)).setOnItemSelectedListener(this);
        // users without level one start on the mp3 entry
        if (!GetStudioActivity().HasLevelOne(false, "") && (getSaveShareMode() == SaveMode.EXPORT)) {
            ((Spinner) dialog.findViewById(R.id.format_spinner)).setSelection(GetFormatIndex(Song.Format.MP3, true));
        }
        // The progress bar and ETA text stay null-checked everywhere, so a layout without them
        // still works.
        pBar = (ProgressBar) dialog.findViewById(R.id.mixdown_progress);
        tEta = (TextView) dialog.findViewById(R.id.textview_eta);
        String path = GetSaveSongRequesterInitialFolder();
        Log.d(TAG, "SAVE PATH get song abs path in savedialog : " + path);

        v = dialog.findViewById(R.id.button_save_tab);
        if (v != null) v.setOnClickListener(this);

        v = dialog.findViewById(R.id.button_share_tab);
        if (v != null) v.setOnClickListener(this);
        nString.Text(dialog, R.id.button_save_tab, 57735);
        nString.Text(dialog, R.id.button_share_tab, 50564);
        // wantsShare is still false here, so the save tab is shown as selected and the location
        // controls as visible.
        UpdateOnShareSaveChange();

        SetCurrentPath(path);
    }

    /**
     * A song that has been saved before is overwritten on a worker thread without showing any
     * dialog, and the listener receives SONG; otherwise the project dialog opens. In the overwrite
     * branch OnSaveCancelled is never called.
     */
    public static void CheckSaveSong(final Context context, final SaveDialogListener listener)
    {
        if (Song.HasEverBeenSaved())
            PerformActionOnThread.Perform(() -> {
                Song.SaveOverwrite();
                return true;
            }, saved -> listener.OnSaveCompleted(Song.Format.SONG), nString.get(57918));
        else
            ShowSaveProjectDialog(context, listener);
    }

    /**
     * Shown when NativeSaveSong returns -5. Continue repeats the save with overwrite set; the
     * negative button closes only this alert and leaves the save dialog open.
     */
    private void FolderExistsAlert(final Context context) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Folder exists");
        alertDialogBuilder
                .setMessage("Folder already exists: tracks will be saved in this folder. Continue?")
                .setPositiveButton(nString.get(632), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SaveSong(true);
                    }
                })
                .setNegativeButton(nString.get(633), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    // Builds the spinner entries; formats not covered by the user's license are shown disabled
    private SaveFormatDescriptor[] GenerateChoicesArray(SaveMode mode) {
        boolean isLicenseActiveWAV24 = GetStudioActivity().HasLevelTwo(false, "");
        boolean isLicenseActiveM4A = GetStudioActivity().HasLevelOne(false, "");
        ArrayList<SaveFormatDescriptor> list = new ArrayList<>();
        if (SaveMode.PROJECT == mode) {
            list.add(new SaveFormatDescriptor(nString.get(57948), true));
            list.add(new SaveFormatDescriptor(nString.get(57949), true));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 16 bit wav", isLicenseActiveM4A));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 24 bit wav", isLicenseActiveWAV24));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - mp3", true));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - m4a", isLicenseActiveM4A));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 32 bit wav (float)", isLicenseActiveWAV24));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 64 bit wav (float)", isLicenseActiveWAV24));
            list.add(new SaveFormatDescriptor(nString.get(65270), isLicenseActiveM4A));
            list.add(new SaveFormatDescriptor(nString.get(40564), isLicenseActiveWAV24));
        } else if (SaveMode.EXPORT == mode) {
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 16 bit wav", isLicenseActiveM4A));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 24 bit wav", isLicenseActiveWAV24));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - mp3", true));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - m4a", isLicenseActiveM4A));

            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 32 bit wav (float)", isLicenseActiveWAV24));
            list.add(new SaveFormatDescriptor(nString.get(65269) + " - 64 bit wav (float)", isLicenseActiveWAV24));
            list.add(new SaveFormatDescriptor(nString.get(65270), isLicenseActiveM4A));
            list.add(new SaveFormatDescriptor(nString.get(40564), isLicenseActiveWAV24));
            list.add(new SaveFormatDescriptor(nString.get(57949), true));
            list.add(new SaveFormatDescriptor(nString.get(2232), isLicenseActiveWAV24));
        } else if (SaveMode.MIDI == mode) {
            list.add(new SaveFormatDescriptor("MIDI file", isLicenseActiveWAV24));
        }
        return list.toArray(new SaveFormatDescriptor[0]);
    }

    // returns the format currently selected in the spinner for the active mode

    private Song.Format GetFormatFromSpinner() {
        Spinner formatSpinner = ((Spinner) dialog.findViewById(R.id.format_spinner));
        Song.Format chosenFormat = Song.Format.SONG;
        if (getSaveShareMode() == SaveMode.PROJECT) {
            if (formatSpinner.getSelectedItemPosition() >= 0 && formatSpinner.getSelectedItemPosition() < formatsForSpinnerSave.length)
                chosenFormat = formatsForSpinnerSave[formatSpinner.getSelectedItemPosition()];
        } else if (getSaveShareMode() == SaveMode.EXPORT || wantsShare) {
            if (formatSpinner.getSelectedItemPosition() >= 0 && formatSpinner.getSelectedItemPosition() < formatsForSpinnerExport.length)
                chosenFormat = formatsForSpinnerExport[formatSpinner.getSelectedItemPosition()];
        } else
            chosenFormat = Song.Format.MIDIFILE;
        return chosenFormat;
    }

    /**
     * Re-enables the inputs but leaves the quality and location views hidden by
     * ShowMixdownProgress as they are.
     */
    private void HideMixdownProgress() {
        if (tEta != null) tEta.setVisibility(View.GONE);
        if (pBar != null) pBar.setVisibility(View.GONE);
        SetControlsEnabledState(true);
    }

    /**
     * Each dismissal with a listener set produces exactly one of these calls, chosen in onDismiss.
     */
    public static interface SaveDialogListener {
        public void OnSaveCancelled();

        public void OnSaveCompleted(Song.Format f);
    }

    public interface NewSongListener {
        public void onNewSongCompleted();

        public void onNewSongCancelled();
    }

    /**
     * A modified song is closed only after the user discards it or the save completes; if the save
     * is cancelled, the song stays open. ResetLastSaved runs at once in every case, before any
     * asynchronous save has finished.
     */
    public static void NewSong(final Context context, final NewSongListener listener) {
        if (Song.IsModified()) {
            AskSaveDialog.CreateAndShow(context, new AskSaveDialog.AskSaveListener() {
                @Override
                public void OnSaveSongRequested() {
                    SaveDialog.CheckSaveSong(context, new SaveDialog.SaveDialogListener() {
                        @Override
                        public void OnSaveCancelled() {
                            if (listener != null) listener.onNewSongCancelled();
                        }

                        @Override
                        public void OnSaveCompleted(Song.Format f) {
                            Song.Close(false);
                            if (listener != null) listener.onNewSongCompleted();
                        }
                    });
                }

                @Override
                public void OnDiscardSongRequested() {
                    Song.Close(false);
                    if (listener != null) listener.onNewSongCompleted();
                }
            });

        } else {
            Song.Close(false);
            if (listener != null)
                listener.onNewSongCompleted();
        }
        ResetLastSaved();
    }


    /**
     * Checks the mixdown first and the compression second, taking the locks in that nested order.
     * While a job is running the dialog stays open; the job's completion callback dismisses it
     * later.
     */
    private void OnSaveDialogCancel() {
        Log.i(TAG, "Save dialog cancel");
        cancelButtonPressed = true;
        launchShareChooserWhenFinished = false;
        synchronized (mixdownLock) {
            if (isMixingDown)
                NativeCancelMixdown();
            else
                synchronized (compressionLock) {
                    if (isCompressing) {
                        NativeCancelCompression();  // this will cause the compression to be cancelled
                    } else {
                        Dismiss();
                    }
                }
        }
    }

    /**
     * Shown when NativeSaveSong returns -1. Confirming repeats the save with overwrite set.
     */
    private void OverwriteAlert(final Context context) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(nString.get(771));
        alertDialogBuilder
                .setMessage(nString.get(40435))
                .setPositiveButton(nString.get(632), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SaveSong(true);
                    }
                })
                .setNegativeButton(nString.get(633), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Can be called off the UI thread, because the progress bar update is posted to the activity's
     * UI thread.
     */
    private void PublishCompressionProgress(final int compProgress) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SetProgress(compProgress);
            }
        });
    }

    public static void ResetLastSaved() {
        lastSavedPath = null;
        lastSavedFormatSet = false;     //resets also format
    }

    /**
     * Opens an export dialog with no listener and starts saving straight away. A level of -1 keeps
     * the seekbar at its current value.
     */
    public static void SaveForSharing(Context context, String projectName, Song.Format chosenFormat, int level) {
        SaveDialog bouncer = SetupAndShowDialog(context, null, SaveMode.EXPORT);
        bouncer.SaveSongForSharing(projectName, chosenFormat, level);
    }

    /**
     * Counts a match only when the display name and the owner package both match, so files with
     * the same name owned by other apps do not block the name. The cursor is closed on both paths.
     */
    public boolean CheckFileExistsMediastore(String filename) {
        ContentResolver resolver = context.getContentResolver();
        String mediaOwner = "com.taltabex.studio.demo";
        String selection = "_display_name=? AND owner_package_name=?";
        String[] projection = {MediaStore.Audio.Media.DISPLAY_NAME};
        String[] selectionArgs = {filename, mediaOwner};
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor c = resolver.query(GetUriForMediaStore(), projection, selection, selectionArgs, null);
        if (c != null && c.moveToFirst()) {
            c.close();
            return true;
        } else {
            if (c != null) c.close();
            return false;

        }
    }

    /**
     * Support means some installed activity can handle ACTION_OPEN_DOCUMENT_TREE; the result is
     * stored in the static flag instead of being returned.
     */
    public void CheckHasSharedStorageSupport() {

        hasSharedStorageSupport = false;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Activity activity = GetStudioActivity();
        if (activity == null) {
            Log.e(TAG, "CheckHasIntentSupport: no activity");
            hasSharedStorageSupport = false;
            return;
        }
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            hasSharedStorageSupport = true;
            return;
        }else{
            Log.e(TAG, "CheckHasIntentSupport: no activity for intent "+Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        hasSharedStorageSupport = false;
    }

    public void CloseFileBrowser() {

    }

    /**
     * ("", "a") gives "a", ("/x/", "a") gives "/x/a", and ("/x", "a") also gives "/x/a", so the
     * separator is never doubled.
     */
    public String ComposePath(String folder, String filename) {
        if (folder.length() < 1) return filename;

        if (folder.charAt(folder.length() - 1) == File.separatorChar)
            return folder + filename;

        return folder + File.separator + filename;
    }

    /**
     * 1 means success, and the file is published. Any other value marks the save as cancelled, so
     * onDismiss reports OnSaveCancelled; only 0 adds an error toast. The UI work is posted to the
     * UI thread.
     */
    public void CompressionCompleted(int success, String filenameToSave) {
        synchronized (compressionLock) {
            isCompressing = false;
        }
        failedSave.message = "";

        if (success == 1) {
            // Set only on success; the runnable publishes it when it runs.
            failedSave.filenameSaved = filenameToSave;
            ((Activity) context).runOnUiThread(failedSave);
        } else {
            cancelButtonPressed = true;
            launchShareChooserWhenFinished = false;
            if (success == 0) {
                failedSave.message = "Compression error: please, try another location";
            }

            ((Activity) context).runOnUiThread(failedSave);
        }
    }

    /**
     * Dismissing fires onDismiss, where the listener is notified and pending native jobs are
     * cancelled.
     */
    public void Dismiss() {
        if (dialog != null && context != null) dialog.dismiss();
    }

    /**
     * "/a/b/" and "/a/b" match because one trailing slash is removed from each; "/a/b//" still
     * differs from "/a/b".
     */
    public boolean FoldersPathsMatch(String path1, String path2) {
        return NormalizePath(path1).equals(NormalizePath(path2));
    }

    /**
     * "/storage/x/Songs" and "/storage/x/Songs/" both give "Songs", because split drops trailing
     * empty pieces. "/" splits into nothing and is returned unchanged.
     */
    public String FormatPath(String originalPath) {
        // show only the last folder of the path
        String[] components = originalPath.split("" + File.separator);
        if (components.length == 0) return originalPath;
        String folderName = components[components.length - 1];
        return folderName;
    }

    /**
     * "song.mp3" gives ".mp3"; "noext" and ".hidden" give "", because a dot at index 0 does not
     * count.
     */
    public String GetExtension(String filename) {
        int last = filename.lastIndexOf(".");
        if (last <= 0) return "";
        return filename.substring(last);
    }

    /**
     * Returns 0 when the format is not in the list; SONG in the export list, for example, maps to
     * the first entry, WAVE.
     */
    public int GetFormatIndex(Song.Format f, boolean isExportList) {
        if (isExportList) {
            for (int i = 0; i < formatsForSpinnerExport.length; i++) {
                if (formatsForSpinnerExport[i] == f) return i;
            }
        } else {
            for (int i = 0; i < formatsForSpinnerSave.length; i++) {
                if (formatsForSpinnerSave[i] == f) return i;
            }
        }
        return 0;
    }

    // mime type for the media store entry, null for unknown extensions
    public String GetMimeTypeForFilename(String extension) {
        if (extension.equals(".mp3")) return "audio/mp3";
        else if (extension.equals(".wav")) return "audio/wav";
        else if (extension.equals(".m4a")) return "audio/m4a";
        else if (extension.equals(".mid")) return "audio/midi";
        return null;
    }

    /**
     * The song's own name is used only when it has been saved and is not the default name;
     * otherwise a localized default is used.
     */
    public String GetSongName() {
        String initialName = Song.GetName();
        if (!initialName.equals(Song.GetDefaultName()) && Song.HasEverBeenSaved()) {
            return initialName;
        }
        return nString.get(65265);
    }

    /**
     * MIDI mode always maps to position 0, its only entry.
     */
    public int GetSpinnerPosFromFormat(Song.Format f) {
        if (getSaveShareMode() == SaveMode.PROJECT) return GetFormatIndex(f, false);

        if (getSaveShareMode() == SaveMode.EXPORT) return GetFormatIndex(f, true);

        return 0;
    }

    public StudioActivity GetStudioActivity() {
        return (StudioActivity) context;
    }

    /**
     * From Android Q on, the audio collection of the primary external volume is used.
     */
    public Uri GetUriForMediaStore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    // recomposes the saved path from the name in the edit box and the chosen format's extension
    public void LaunchShareChooser() {

        String pathAs = ((EditText) dialog.findViewById(R.id.name_edit_text)).getText().toString();
        pathAs = pathAs + "." + chosenFormat.toExtension();
        pathSaving = ComposePath(currentSaveDir, pathAs);
        GetStudioActivity().ShowShareChooser(pathSaving, chosenFormat != Song.Format.PACKED_SONG);
    }

    // notifies about success/failure/cancellation of the mixdown
    public void MixdownCompleted(boolean success, boolean cancelled) {
        synchronized (mixdownLock) {
            isMixingDown = false;
        }

        HideMixdownProgress();

        // don't signal an error if the user simply hit the button
        if (!success && !cancelButtonPressed) {
            cancelButtonPressed = true;
            launchShareChooserWhenFinished = false;
            Dismiss();
            QuickAlert.Toast("Save error: please, try another location");
            return;
        }

        if (!success) {
            Dismiss();
            return;
        }

        if (cancelled && success)
            return;

        // publish the file
        if (chosenFormat != Song.Format.PACKED_SONG && chosenFormat != Song.Format.SONG) {
            String filenameToPublish = pathSaving + ".wav";
            PublishSavedAudioFile(filenameToPublish);
        }

        Dismiss();
    }

    /**
     * Starts the progress display without ETA text; the confirm button stays visible only if the
     * job can be cancelled.
     */
    public void MixdownStarted(boolean canCancel) {
        isMixingDown = true;
        ShowMixdownProgress(false, canCancel);
    }

    /**
     * Strips exactly one trailing "/": "/a/" becomes "/a".
     */
    public String NormalizePath(String s) {
        if (s.endsWith("/")) {
            int index = s.lastIndexOf("/");
            return s.substring(0, index);
        }
        return s;
    }

    @Override
    public void OnActivityDestroyed(Activity activity) {
        Dismiss();
    }

    // savedialog can open the filebrowser fragment, and it is its main callback delegate
    @Override
    public void OnFilebrowserCancel(FilebrowserFragment filebrowser) {
        filebrowser.dismiss();
    }

    // the first selected entry becomes the save folder; the filename is not added here
    @Override
    public void OnFilebrowserConfirm(FilebrowserFragment filebrowser, List<File> folderOrFile, FilebrowserFragment.SeparateStemsMode separateStemsMode) {
        if (folderOrFile == null || folderOrFile.size() < 1) return;
        File newFile = folderOrFile.get(0);
        if (newFile == null) return;
        TextView tv = ((TextView) dialog.findViewById(R.id.location_textview));
        currentSaveDir = newFile.getPath();
        if (tv != null) {
            if (FoldersPathsMatch(currentSaveDir, nTrackDocumentsPath) || currentSaveDir.isEmpty())
                tv.setText(FormatPath(STRING_NTRACK_DOCUMENTS));
            else
                tv.setText(FormatPath(currentSaveDir));
        }

        filebrowser.dismiss();
    }

    /**
     * An attached browser found under the tag is removed and replaced by a fresh instance. Shared
     * storage is offered only when supported and when the format is not SONG.
     */
    public void OpenFilebrowser(int mode, String specificFolder) {
        if (!(context instanceof Activity)) {
            Log.e(TAG, "you didn't open the SaveDialog from a fragment activity! Can't open the browser");
            return;
        }

        FragmentManager fragman = ((Activity) context).getFragmentManager();

        String tag = "the_location_browser";
        FilebrowserFragment filebrowser = (FilebrowserFragment) fragman.findFragmentByTag(tag);
        if (filebrowser == null) filebrowser = new FilebrowserFragment();
        else if (filebrowser.isAdded())
        {
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // has been saved.
            fragman.beginTransaction().remove(filebrowser).commitAllowingStateLoss();
            filebrowser = new FilebrowserFragment();     // don't reuse what you've removed!

        }
        filebrowser.openInSpecificFolder = specificFolder;
        filebrowser.SetFilebrowserHandler(this);
        filebrowser.SetExtensionsFilter(0);
        filebrowser.SetDirectorySelectionMode(true);
        filebrowser.SetCurrentDir(currentSaveDir);

        CheckHasSharedStorageSupport();
        filebrowser.disableShareStorage = !hasSharedStorageSupport || chosenFormat == Song.Format.SONG; // don't allow sharedstorage to be chosen for old style project saving

        filebrowser.show(fragman.beginTransaction(), tag);
    }

    /**
     * Does nothing below Android Q or while a share is pending, since a shared file goes to the
     * share chooser instead. The MediaStore queries and the copy run on a new thread.
     */
    public void PublishSavedAudioFile(String filenameToPublish) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        if (launchShareChooserWhenFinished)
            return;

        Thread thread = new Thread(() -> publishSavedFileToMediaStore(filenameToPublish));
        thread.start();
    }

    /**
     * Only the last extension is removed: "a.b.mp3" becomes "a.b"; "noext" and ".hidden" are
     * returned unchanged.
     */
    public String RemoveExtension(String filename) {
        int last = filename.lastIndexOf(".");
        if (last <= 0) return filename;
        return filename.substring(0, last);
    }

    /**
     * autoStartingMixdown is set before the spinner selection so that the SetupMode listener does
     * not replace the name or folder chosen here. The save then goes to the cache directory with
     * overwrite on.
     */
    public void SaveSongForSharing(String projectName, Song.Format chosenFormat, int level) {
        autoStartingMixdown = true;
        launchShareChooserWhenFinished = true;

        CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.move_files_checkbox);
        checkbox.setChecked(false);
        ((Spinner) dialog.findViewById(R.id.format_spinner)).setSelection(GetFormatIndex(chosenFormat, getSaveShareMode() == SaveMode.EXPORT));
        this.chosenFormat = chosenFormat;

        // Empty or default project names are replaced so the timestamped name is never just "__"
        // plus the date.
        if (projectName.isEmpty() || projectName.equals(Song.GetDefaultName())) projectName = "My_n-Track_song";

        // append the date and time to the name
        Calendar now = Calendar.getInstance();
        // The file name becomes the project name, "__" and a timestamp in this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss", Locale.getDefault());
        String date = sdf.format(now.getTime());
        String name = projectName + "__" + date;

        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        if (level > -1) qualitySeekbar.setProgress(level);
        SaveSong(true, true);
    }

    /**
     * An empty path, or one matching the app storage path, stores the storage path (with its
     * trailing separator) and shows the named label.
     */
    public void SetCurrentPath(String newPath) {
        if (FoldersPathsMatch(newPath, nTrackDocumentsPath) || newPath.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.location_textview)).setText(STRING_NTRACK_DOCUMENTS);
            currentSaveDir = nTrackDocumentsPath;
        } else {
            ((TextView) dialog.findViewById(R.id.location_textview)).setText(FormatPath(newPath));
            currentSaveDir = newPath;
        }
    }

    public void SetLocalizedStrings() {
        nString.Text(dialog, R.id.textview_purchase_to_removead, 65264);
        nString.Text(dialog, R.id.textview_quality_label, 57951);
        nString.Text(dialog, R.id.format_label, 337);
        nString.Text(dialog, R.id.save_in_label, 57944);
        nString.Text(dialog, R.id.textview_label, 57942);
        UpdateOnShareSaveChange();
    }

    public void SetSaveDialogListener(SaveDialogListener l) {
        listener = l;
    }

    public void Show() {
        if (dialog != null) dialog.show();
    }

    // the share chooser is launched only once the interstitial has been closed
    public void ShowInterstitial() {
        mustLaunchShareChooser = false;
        showingInterstitial = true;
        GetStudioActivity().ShowInterstitialAd(() -> onInterstitialClosed());
    }

    /**
     * Sharing does not use the chosen folder, so the location controls are hidden on the share
     * tab. The confirm label switches between two localized strings.
     */
    public void UpdateOnShareSaveChange() {
        Button button_share_tab = (Button) dialog.findViewById(R.id.button_share_tab);
        Button button_save_tab = (Button) dialog.findViewById(R.id.button_save_tab);
        button_save_tab.setSelected(!wantsShare);
        button_share_tab.setSelected(wantsShare);
        button_save_tab.setTextColor(wantsShare ? Color.GRAY : Color.WHITE);
        button_share_tab.setTextColor(wantsShare ? Color.WHITE : Color.GRAY);

        ArrayList<View> views = new ArrayList<>();
        views.add(dialog.findViewById(R.id.save_in_label));
        views.add(dialog.findViewById(R.id.location_group));
        views.add(dialog.findViewById(R.id.select_location_button));
        views.add(dialog.findViewById(R.id.location_textview));
        int visibility = wantsShare ? View.GONE : View.VISIBLE;
        for (int i = 0; i < views.size(); i++)
            views.get(i).setVisibility(visibility);

        int labelString = wantsShare ? 50564 : 303;
        nString.Button(dialog, R.id.confirm_button, labelString);
    }

    /**
     * The share tab always behaves as EXPORT, whatever mode the dialog was opened in.
     */
    public SaveMode getSaveShareMode() {
        return wantsShare ? SaveMode.EXPORT : saveMode;
    }

    /**
     * Switching tabs calls SetupMode again because the spinner choices depend on getSaveShareMode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_share_tab:
                wantsShare = true;
                SetupMode(saveMode); // restore project name field
                UpdateOnShareSaveChange();
                break;
            case R.id.button_save_tab:
                wantsShare = false;
                SetupMode(saveMode); // restore project name field
                UpdateOnShareSaveChange();
                break;
            case R.id.confirm_button:
                // While a save is running this button is labelled as cancel, so a press cancels
                // instead of saving again.
                if (isSaving) {  // we know it's a button to cancel
                    OnSaveDialogCancel();
                    return;
                }

                // Pro formats need level two; when the check fails the click stops here.
                if (chosenFormat.IsPro()) {
                    if (!GetStudioActivity().HasLevelTwo(true, nString.get(65267)))
                        return;
                }

                // Sharing dismisses first, which makes onDismiss report a completed save, and then
                // hands the name, format and quality to the activity. The quality is passed only
                // for M4A and MP3; other formats pass -1.
                if (wantsShare) {
                    if (chosenFormat == Song.Format.SONG)
                        chosenFormat = Song.Format.PACKED_SONG; // cannot share old song format

                    String filename = ((EditText) dialog.findViewById(R.id.name_edit_text)).getText().toString();
                    int progress = -1;
                    if (chosenFormat == Song.Format.M4A || chosenFormat == Song.Format.MP3)
                        progress = qualitySeekbar.getProgress();
                    Dismiss();
                    GetStudioActivity().Share(filename, chosenFormat, progress);
                } else
                    SaveSong(false);
                break;
            case R.id.select_location_button:
                OpenFilebrowser(0, currentSaveDir);
                break;
        }
    }

    /**
     * Posted to the UI thread by CompressionCompleted. An empty message skips the toast, a
     * non-null filename is published, and the dialog is always dismissed.
     */
    public class FailedSaveRunnable implements Runnable {

        public String message = "";
        public String filenameSaved = null;

        private FailedSaveRunnable() {
        }

        @Override
        public void run() {
            if (!message.isEmpty())
                QuickAlert.Toast(message);
            if (filenameSaved != null) {
                PublishSavedAudioFile(filenameSaved);
            }
            Dismiss();
        }
    }

    /**
     * Native jobs still running at dismissal, for example after the activity is destroyed, are
     * cancelled here and counted as a cancellation. The share chooser opens only when nothing was
     * cancelled; if an interstitial is still showing, the launch waits for onInterstitialClosed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        ((nTrackBaseActivity) context).RemoveActivityDestroyListener(this);
        boolean wasCancelled = false;
        synchronized (mixdownLock) {
            if (isMixingDown) {
                NativeCancelMixdown();
                wasCancelled = true;
            }
        }
        synchronized (compressionLock) {
            if (isCompressing) {
                NativeCancelCompression();
                wasCancelled = true;
            }
        }

        if (listener != null) {
            if (!wasCancelled && !cancelButtonPressed)
                listener.OnSaveCompleted(chosenFormat);
            else
                listener.OnSaveCancelled();
        }

        if (!wasCancelled && launchShareChooserWhenFinished) {
            if (!showingInterstitial) LaunchShareChooser();
            else mustLaunchShareChooser = true;
        }
    }

    /**
     * SetupMode replaces this listener on the spinner with its own, so this runs only before
     * SetupMode.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ShowViewsAccordingToFormat();
    }

    /**
     * Consumes Enter key-down on the name field; every other key event goes on to default
     * handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Levels 3 and above show white text and the headphone image; levels 0 to 2 show grey text and
     * the radio image.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView textViewQuality = (TextView) dialog.findViewById(R.id.textview_quality_value);
        textViewQuality.setText(nString.get(qualityIDs[progress]));

        ImageView iw = (ImageView) dialog.findViewById(R.id.quality_image);
        if (progress > 2) {
            textViewQuality.setTextColor(Color.WHITE);
            iw.setImageResource(R.drawable.headphone_small);
        } else {
            textViewQuality.setTextColor(0xff999999);
            iw.setImageResource(R.drawable.radio);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Math.min limits the release point to MaxFreeQualityLevel. Only users without level one or
     * the ad-supported mode are pushed back and shown the purchase prompt.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = qualitySeekbar.getProgress();
        int min = Math.min(MaxFreeQualityLevel, progress);
        if (min < progress && !GetStudioActivity().HasLevelOne(false, "")
                && !DiapasonApp.IsAdSupportedActive()
        )
        {
            qualitySeekbar.setProgress(min);
            GetStudioActivity().HasLevelOne(true, nString.get(65268));
        }
    }

    /**
     * The format is sent as its enum ordinal, so changing the order of Song.Format changes the
     * number the native side receives.
     */
    private native int NativeSaveSong(String filename, int choosenFormat, int qualityLevel, boolean organizeFiles, boolean overwrite, boolean temp, boolean forSharing);

    private void SaveSong(boolean overwrite) {
        SaveSong(overwrite, false);
    }

    /**
     * In shared-directory mode the file goes into a ".tempshared" subfolder: the folder "/x" and
     * the name "a" give "/x/.tempshared/a". When sharing, the cache path replaces the folder and
     * becomes currentSaveDir, so LaunchShareChooser composes from it later.
     */
    private void SaveSong(boolean overwrite, boolean forSharing) {
        CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.move_files_checkbox);
        boolean organizeFiles = checkbox.isChecked();
        chosenFormat = GetFormatFromSpinner();
        String filename = ((EditText) dialog.findViewById(R.id.name_edit_text)).getText().toString();
        if (filename.isEmpty()) {
            if (chosenFormat == Song.Format.SEPARATED_TRACKS)
                QuickAlert.Toast("Please choose a name for the folder");
            else
                QuickAlert.Toast("Please choose a name for the file");
            return;
        }
        String saveDir = currentSaveDir;
        boolean temp = StudioActivity.WantsToSaveInSharedDirectory();
        if (temp) {  // saving to shared storage goes through a temporary folder first
            saveDir = ComposePath(saveDir, ".tempshared");
        }

        if (forSharing) {
            saveDir = ((DiapasonApp) ((Activity) context).getApplication()).GetCachePath();
            currentSaveDir = saveDir;
        }

        String folderFile = ComposePath(saveDir, filename);
        pathSaving = folderFile;
        int qualityLevel = qualitySeekbar.getProgress();
        Log.i(TAG, "BOUNCE - save song!");

        // The name is remembered before the native call, so it is kept even when that call fails.
        if (saveMode == SaveMode.PROJECT) lastSavedPath = filename;     // remember the name used in project mode
        // The result codes handled below are -5 (folder exists), -3 (error), -1 (file exists) and
        // 1 (mixdown started); any other value is treated as an immediate finish.
        int result = NativeSaveSong(folderFile, chosenFormat.ordinal(), qualityLevel, organizeFiles, overwrite, temp, forSharing);

        if (result == -5) { //folder exists
            FolderExistsAlert(context);
            return;
        }

        if (result == -3) { //generic error
            QuickAlert.Toast("Save error: please try a different location");
            return;
        }

        if (result == -1) { //overwrite
            OverwriteAlert(context);
            return;
        }

        // A started mixdown keeps the dialog open, marks it as saving and relabels the confirm
        // button; the completion callbacks dismiss it later.
        if (result == 1) //mixdown started
        {
            isSaving = true;
            nString.Button(dialog, R.id.confirm_button, 304);
            if (saveMode == SaveMode.PROJECT) {
                lastSavedFormatSet = true;
                lastSavedFormat = chosenFormat;
            }
            ShowInterstitial();
        } else {
            ShowInterstitial();
            if (saveMode == SaveMode.PROJECT) {
                lastSavedFormatSet = true;
                lastSavedFormat = chosenFormat;
            }
            Dismiss();
        }
    }

    private void SetControlsEnabledState(boolean b) {
        dialog.findViewById(R.id.name_edit_text).setEnabled(b);
        dialog.findViewById(R.id.format_spinner).setEnabled(b);
        dialog.findViewById(R.id.move_files_checkbox).setEnabled(b);
        dialog.findViewById(R.id.seekbar_quality).setEnabled(b);
        dialog.findViewById(R.id.select_location_button).setEnabled(b);
    }

    private void SetEta(String text) {
        if (tEta != null) tEta.setText(text);
    }

    private void SetProgress(int value) {
        if (pBar != null) pBar.setProgress(value);
    }

    /**
     * Registers for activity destruction so the dialog is dismissed with the activity. It replaces
     * the spinner listener, rebuilds the name, title and choices, and picks the starting
     * selection.
     */
    private void SetupMode(SaveMode mode) {

        ((nTrackBaseActivity) context).AddActivityDestroyListener(this); // so that we can clean up stuff when destroying
        saveMode = mode;
        final Spinner spin = (Spinner) dialog.findViewById(R.id.format_spinner);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Song.Format f = GetFormatFromSpinner();

                // formats other than song, packed song and mp3 need level one
                boolean isBlocked = (!GetStudioActivity().HasLevelOne(false, "") && f != Song.Format.SONG && f != Song.Format.PACKED_SONG && f != Song.Format.MP3);
                if (isBlocked) {
                    GetStudioActivity().HasLevelOne(true, nString.get(65267));
                    spin.setSelection(GetFormatIndex(Song.Format.MP3, wantsShare || saveMode != SaveMode.PROJECT));
                }

                if (autoStartingMixdown) {
                    return; // don't do this if programmatically launched.
                }

                if (GetFormatFromSpinner() == Song.Format.SONG) {
                    ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(GetSongName());
                }

                ShowViewsAccordingToFormat();
                chosenFormat = GetFormatFromSpinner();
                // Mixdowns and separated tracks default to the native mixdowns folder; project
                // formats default to the native initial folder.
                if (chosenFormat.IsMixdown())
                    SetCurrentPath(GetSaveSongMixdownsFolder());
                else if (chosenFormat == Song.Format.SEPARATED_TRACKS)
                    SetCurrentPath(GetSaveSongMixdownsFolder());
                else
                    SetCurrentPath(GetSaveSongRequesterInitialFolder());


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SetLocalizedStrings();

        // Reuses the last project-mode name unless that save was a plain SONG; the flag is cleared
        // only by ResetLastSaved.
        String initialName = GetSongName();

        // reuse the last name saved in project mode, unless it was saved as a plain song
        if (lastSavedPath != null && saveMode == SaveMode.PROJECT && lastSavedFormat != Song.Format.SONG)
            initialName = lastSavedPath;

        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(initialName);


        // Built from getSaveShareMode, so the share tab always gets the export list.
        SaveFormatDescriptor choicesArray[] = GenerateChoicesArray(getSaveShareMode());

        if (saveMode == SaveMode.PROJECT) {
            dialog.setTitle(nString.get(57938));
            nString.Text(dialog, R.id.textview_label, 57941);
            ((Spinner) dialog.findViewById(R.id.format_spinner)).setVisibility(View.VISIBLE);
            ((Spinner) dialog.findViewById(R.id.format_spinner)).setEnabled(true);
            dialog.findViewById(R.id.format_label).setVisibility(View.VISIBLE);
        } else if (saveMode == SaveMode.EXPORT) {
            ((Spinner) dialog.findViewById(R.id.format_spinner)).setVisibility(View.VISIBLE);
            ((Spinner) dialog.findViewById(R.id.format_spinner)).setEnabled(true);
            dialog.findViewById(R.id.format_label).setVisibility(View.VISIBLE);
        } else { // MIDI
            dialog.setTitle(nString.get(57940));
            nString.Text(dialog, R.id.textview_label, 57943);
            ((Spinner) dialog.findViewById(R.id.format_spinner)).setVisibility(View.VISIBLE);
            ((Spinner) dialog.findViewById(R.id.format_spinner)).setEnabled(false);
            dialog.findViewById(R.id.format_label).setVisibility(View.VISIBLE);
        }

        // Application of the Array to the Spinner
        final ArrayAdapter<SaveFormatDescriptor> spinnerArrayAdapter = new ArrayAdapter<SaveFormatDescriptor>(dialog.getContext(), R.layout.spinner_layout_align, choicesArray)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (android.widget.TextView) mView;
                SaveFormatDescriptor pt = getItem(position);
                if (!pt.IsEnabled())
                    mTextView.setTextColor(Color.GRAY);
                else
                    mTextView.setTextColor(Color.WHITE);

                return mView;
            }
        };

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(spinnerArrayAdapter);



        // when sharing or exporting without level one, default to mp3
        if ((wantsShare || saveMode == SaveMode.EXPORT)
                && !GetStudioActivity().HasLevelOne(false, "")
        )
        {
            spin.setSelection(GetFormatIndex(Song.Format.MP3, true));
        } else {

            if (lastSavedFormatSet)
                spin.setSelection(GetSpinnerPosFromFormat(lastSavedFormat));
            else
                spin.setSelection(0);
        }

        ShowViewsAccordingToFormat();
    }

    public static SaveDialog ShowAudioExportDialog(Context context, SaveDialogListener listener) {
        return SetupAndShowDialog(context, listener, SaveMode.EXPORT);
    }

    public static SaveDialog ShowMIDIExportDialog(Context context, SaveDialogListener listener) {
        return SetupAndShowDialog(context, listener, SaveMode.MIDI);
    }

    // when we start mixdown, we can't modify the dialog
    private void ShowMixdownProgress(boolean showETA, boolean canCancel) {
        SetControlsEnabledState(false);

        if (pBar != null) {
            pBar.setVisibility(View.VISIBLE);
            SetProgress(0);
        }
        if (tEta != null) {
            tEta.setVisibility(View.VISIBLE);
            if (showETA) {
                String moveString = nString.get(241);
                if (chosenFormat == Song.Format.M4A) moveString = moveString.replace("mp3", "m4a");
                tEta.setText(moveString);
            }
        }

        dialog.findViewById(R.id.save_in_label).setVisibility(View.GONE);
        dialog.findViewById(R.id.textview_quality_label).setVisibility(View.GONE);
        dialog.findViewById(R.id.seekbar_quality).setVisibility(View.GONE);
        dialog.findViewById(R.id.textview_quality_value).setVisibility(View.GONE);
        dialog.findViewById(R.id.quality_image).setVisibility(View.GONE);
        if (canCancel == false)
            dialog.findViewById(R.id.confirm_button).setVisibility(View.GONE);
    }

    public static SaveDialog ShowSaveProjectDialog(Context context, SaveDialogListener listener) {
        return SetupAndShowDialog(context, listener, SaveMode.PROJECT);
    }

    /**
     * A null stream ends the copy silently. On an IOException the error is logged and the
     * destination entry is removed. Both streams are closed by try-with-resources.
     */
    private void copyFile(Uri source, Uri destination, ContentResolver resolver) {
        // copy errors remove the destination entry
        try (InputStream in = resolver.openInputStream(source)) {
            if (in == null) return;

            try (OutputStream out = resolver.openOutputStream(destination)) {
                if (out == null) return;

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Copy to media store failed: " + e.toString());
            resolver.delete(destination, null, null);
        }
    }

    /**
     * The order matters: SetupMode needs the constructed views, and Show comes only after the
     * spinner has its adapter.
     */
    private static SaveDialog SetupAndShowDialog(Context context, SaveDialogListener listener, SaveMode mode) {
        SaveDialog sd = new SaveDialog(context);
        sd.SetSaveDialogListener(listener);
        sd.SetupMode(mode);
        sd.Show();
        StudioActivity.ResetOpenSharedDirectory();
        return sd;
    }

    /**
     * Opens the share chooser if onDismiss deferred it while the ad was showing.
     */
    private void onInterstitialClosed() {
        showingInterstitial = false;

        if (mustLaunchShareChooser)
            LaunchShareChooser();

        mustLaunchShareChooser = false;
    }

    // copies the saved file into the media store under a name not yet used by this app
    private void publishSavedFileToMediaStore(String source) {
        try {
            File fileToMove = new File(source);
            ContentResolver resolver = context.getContentResolver();
            String filename = fileToMove.getName();

            String extension = GetExtension(fileToMove.getName());
            String basepath = RemoveExtension(fileToMove.getName());
            String fullpath = fileToMove.getName();
            String mimeType = GetMimeTypeForFilename(extension);
            for (int i = 1; i < 999; i++) {
                if (!CheckFileExistsMediastore(fullpath)) {
                    break; // out of the loop
                } else {
                    basepath = RemoveExtension(fileToMove.getName()) + " (" + Integer.toString(i) + ")" + extension;
                    fullpath = basepath;
                }
            }
            filename = fullpath;

            Uri collection = GetUriForMediaStore();
            ContentValues newSong = new ContentValues();
            newSong.put(MediaStore.Audio.Media.DISPLAY_NAME, filename);
            newSong.put(MediaStore.Files.FileColumns.OWNER_PACKAGE_NAME, "com.taltabex.studio.demo");
            if (mimeType != null)
                newSong.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
            Uri songUri = resolver.insert(collection, newSong);

            if (songUri == null) {
                newSong.put(MediaStore.Audio.Media.DISPLAY_NAME, RemoveExtension(fileToMove.getName()) + Integer.toString(1) + extension);
                songUri = resolver.insert(collection, newSong);
            }

            Uri destination = songUri;

            Uri src = Uri.fromFile(fileToMove);

            copyFile(src, destination, resolver);
        } catch (Exception e) {
            Log.i("SaveSong", "Exception in publishing file to media store: " + source + " Details: " + e.toString());
        }
    }

    /**
     * Also refreshes chosenFormat, so callers can read it afterwards. The quality controls appear
     * only for compressed mixdowns, and the purchase text only when there is also no level one and
     * no ad-supported mode.
     */
    private void ShowViewsAccordingToFormat() {
        chosenFormat = GetFormatFromSpinner();

        // the quality controls are only shown for compressed mixdowns
        dialog.findViewById(R.id.textview_quality_label).setVisibility(chosenFormat.IsCompressedMixdown() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.textview_quality_value).setVisibility(chosenFormat.IsCompressedMixdown() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.quality_image).setVisibility(chosenFormat.IsCompressedMixdown() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.seekbar_quality).setVisibility(chosenFormat.IsCompressedMixdown() ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.textview_purchase_to_removead).setVisibility((chosenFormat.IsCompressedMixdown() && !GetStudioActivity().HasLevelOne(false, "") && !DiapasonApp.IsAdSupportedActive()
        ) ? View.VISIBLE : View.GONE);

        // Separated tracks are saved into a new folder, so the labels ask for a folder name.
        if (chosenFormat == Song.Format.SEPARATED_TRACKS) {
            ((TextView) dialog.findViewById(R.id.textview_label)).setText("New Folder name");
            dialog.setTitle("Export tracks in new folder");
            ((TextView) dialog.findViewById(R.id.save_in_label)).setText(R.string.save_dialog_create_folder_in);
        } else {
            if (chosenFormat.IsMixdown()) {
                nString.Text(dialog, R.id.textview_label, 57942);
                nString.Text(dialog, R.id.textview_label, 57942);
                dialog.setTitle(nString.get(57939));

                nString.Text(dialog, R.id.save_in_label, 57944);
            } else
            // other cases, we set the default label
            {
                nString.Text(dialog, R.id.textview_label, 57941);
                dialog.setTitle(nString.get(57938));
                nString.Text(dialog, R.id.save_in_label, 57944);
            }
        }
    }

    /**
     * Shows progress with ETA text and a cancel button; the view changes are posted to the UI
     * thread.
     */
    private void StartCompression() {
        isCompressing = true;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowMixdownProgress(true, true);
            }
        });
    }

    /**
     * Expects a fraction: 0.42 becomes 42 on the bar, and the int cast truncates, so 0.999 shows
     * as 99.
     */
    private void UpdateMixdownProgress(float prog, final String eta) {
        final float progCopy = prog;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SetProgress((int) (progCopy * 100));
                SetEta(eta);
            }
        });
    }

    private native String GetSaveSongMixdownsFolder();

    private native String GetSaveSongRequesterInitialFolder();

    private native void NativeCancelCompression();

    private native void NativeCancelMixdown();

    /**
     * PROJECT saves the song or a mixdown, EXPORT lists export formats first, and MIDI offers a
     * single, locked entry.
     */
    public enum SaveMode {
        PROJECT, EXPORT, MIDI
    }

    /**
     * ArrayAdapter shows toString, so the name is the text in the spinner, and the enabled flag
     * only sets its drop-down colour.
     */
    public class SaveFormatDescriptor {
        String name;
        boolean enabled;

        public SaveFormatDescriptor(String name,
                                    boolean enabled)
        {
            this.name = name;
            this.enabled = enabled;
        }

        public boolean IsEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return name;
        }

    }

}
