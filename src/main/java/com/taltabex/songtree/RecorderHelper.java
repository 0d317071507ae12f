/*
 * Bundles the recorder's support logic: a single reusable file-browser fragment, the latency
 * estimator dialog, subscription gating and file import. The browser is created once, then added
 * and removed with transactions that tolerate state loss. The estimator reference is kept so that
 * a device change, view teardown or a new check can dismiss the dialog currently shown. ImportFile
 * picks a path for each selected file by its lowercase extension. Plain audio goes straight into
 * the song, while compressed formats are decoded asynchronously first. Project files replace the
 * current song after an optional save prompt, and MIDI files go through PerformActionOnThread.
 */
package com.taltabex.songtree;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.widget.Toast;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.AudioDevice;
import com.taltabex.common.FileUtils;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.LatencyCompensation;
import com.taltabex.common.PerformActionOnThread;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.nString;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.AskSaveDialog;
import com.taltabex.studio.LatencyEstimator;
import com.taltabex.studio.MetronomeFragment;
import com.taltabex.studio.Mp3Decoder;
import com.taltabex.studio.PurchaseManagerStudio;
import com.taltabex.studio.SaveDialog;
import com.taltabex.studio.Song;
import com.taltabex.studio.SubscriptionInviteDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class RecorderHelper {
    /**
     * Holds the project to open once the save prompt finishes, because the save callback runs
     * after ImportFile has returned.
     */
    public File fileToOpen = null;
    public FilebrowserFragment filebrowser = null;
    /**
     * The latency estimator currently shown, or null. It is cleared after dismissal so the same
     * dialog is not dismissed twice.
     */
    LatencyEstimator estimator = null;

    /**
     * The transaction is committed even when no browser exists. commitAllowingStateLoss lets this
     * run after the activity has saved its state.
     */
    public void CloseFileBrowser(Activity activity) {
        FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
        if (filebrowser != null)
            trans.remove(filebrowser);
        trans.commitAllowingStateLoss();
    }

    public void DismissLatencyEstimationDialog() {
        if(estimator != null) {
            estimator.Dismiss();
            estimator = null;
        }
    }

    void OnDeviceChanged() {
        if(estimator != null)
            estimator.Dismiss();
        estimator = null;
    }

    public void OnSongSetupCompleted(Context ctx) {
        CheckLatency(ctx);
    }

    public boolean CheckLatency(Context ctx) {
        // Estimation is needed only when latency compensation is marked dirty and no USB audio
        // device is active, so with a USB device the check always passes.
        if(LatencyCompensation.IsDirty() && !AudioDevice.IsUsbDeviceActive())
        {
            // Any estimator already open is dismissed before a new one replaces the reference, so
            // only one is shown at a time.
            if(estimator != null)
                estimator.Dismiss();
            ShowLatencyEstimator(ctx, true);
            return false;
        }
        return true;
    }

    public void ShowLatencyEstimator(Context ctx, boolean applySettings)
    {
        estimator = LatencyEstimator.Show(ctx, applySettings);
    }

    public void ShowMetronome(Context ctx) {
        MetronomeFragment.CreateAndShow((Activity) ctx, true);
    }

    /**
     * Receives the result of asynchronous decoding. A decoded file is imported with the stems
     * mode's ordinal, and a failure only shows an alert.
     */
    private Mp3Decoder.OnDecodeFinishedListener mp3DecodeListener = new Mp3Decoder.OnDecodeFinishedListener() {
        public void OnDecodeCompleted(String path, FilebrowserFragment.SeparateStemsMode separate) {
            Song.ImportAudioFile(path, separate.ordinal());
        }
        public void OnDecodeFailed()
        {
            QuickAlert.Info("Import error", "Audio file import failed!");
        }
    };

    void OnDestroyView()
    {
        if(estimator != null)
            estimator.Dismiss();
        estimator = null;
    }

    /**
     * Maps the level to a start page. The annual-splash jump opens the annual page when annual
     * subscriptions are enabled and the start page otherwise. The suite jump opens the suite page,
     * any other positive level opens the subscription table, and zero or a negative level keeps
     * page 0.
     */
    public void ShowSubscriptionInvite(Context ctx, PurchaseManagerStudio pm, int level, String subject) {
        int page = 0;
        if(level == SubscriptionInviteDialog.JumpToAnnualSplash)
        {
            if(SubscriptionInviteDialog.AnnualSubscriptionEnabledStatic())
                page = SubscriptionInviteDialog.PageAnnualSubscription;
            else
                page = SubscriptionInviteDialog.PageStart;
        }
        else if(level == SubscriptionInviteDialog.JumpToSuite)
        {
            page=SubscriptionInviteDialog.PageSuite;
        }
        else if (level > 0)
        {
            page = SubscriptionInviteDialog.PageSubscriptionTable;
        }
        SubscriptionInviteDialog.CreateAndShow((Activity) ctx, pm, subject, page);
    }

    /**
     * With no purchase manager every level counts as owned. Levels other than 1 and 2 also return
     * true, so only a missing level one or two can show the invitation.
     */
    public boolean HasLevel(Context ctx, PurchaseManagerStudio pm, int level, boolean show_invitation, String subject) {
        if(pm == null)
            return true;
        boolean ok = true;

        if (level == 1)
        {
            ok = pm.HasLevelOne();
        }
        else if (level == 2)
        {
            ok = pm.HasLevelTwo();
        }
        if (!ok && show_invitation)
        {
            ShowSubscriptionInvite(ctx, pm, level, subject);
        }
        return ok;
    }

    /**
     * The tuner build accepts only csv and json; every other build gets the list of audio, project
     * and MIDI formats.
     */
    public static Vector<String> GetAllowedExtensions()
    {
        String[] ext_list;
        if (DiapasonApp.IsTunerStatic()) {
            ext_list= new String[]{"csv", "json"};
        }
        else
        {
            ext_list= new String[]{ "wav", "aif","aiff", "sng", "sgw", "flac", "w64", "opus", "aac","m4a","mp3", "mid", "dawproject" };
        }
        return new Vector<String>(Arrays.asList(ext_list));
    }

    /**
     * Handles files in order and stops at the first one it rejects. For example, with a.wav,
     * notes.txt and b.mp3, the wav is imported, a toast reports notes.txt, false is returned and
     * b.mp3 is never handled. A null list returns false, and an empty list returns true.
     */
    public boolean ImportFile(Context ctx, List<File> selFiles, FilebrowserFragment.SeparateStemsMode separateStems) {
        if(selFiles == null)
            return false;
        for(File selFile : selFiles) {
            // Lowercasing lets Take.WAV match wav. The extension is sent as an analytics event
            // before its type is checked.
            final String ext = FileUtils.getExtension(selFile.getPath()).toLowerCase();
            AnalyticsTracker.SendEvent(ext, "ImportAudioFile");
            if (ext.equals("wav") || ext.equals("aiff") || ext.equals("aif") || ext.equals("w64")) {
                Song.ImportAudioFile(selFile.getPath(), separateStems.ordinal());
            } else if (ext.equals("aac") || ext.equals("m4a") || ext.equals("mp4") || ext.equals("mp3") || ext.equals("flac") || ext.equals("opus")) {
                // Decoding finishes later through mp3DecodeListener, so the loop does not wait and
                // the audio reaches the song after ImportFile returns.
                Mp3Decoder.DecodeAsync(selFile.getPath(), mp3DecodeListener, ctx, separateStems);
            } else if (ext.equals("sng") || ext.equals("sgw") || ext.equals("dawproject")) {
                // In the Songtree app, projects cannot be opened here, so the call returns false.
                if (DiapasonApp.IsSongtree()) {
                    return false;
                }
                // With unsaved changes the user chooses to save or discard. Discarding opens the
                // project at once. Saving opens it only when the save wrote a song or packed-song
                // format.
                if (Song.IsModified()) {
                    fileToOpen = selFile;
                    AskSaveDialog.CreateAndShow(ctx, new AskSaveDialog.AskSaveListener() {
                        public void OnSaveSongRequested() {
                            SaveDialog.CheckSaveSong(ctx, new SaveDialog.SaveDialogListener() {
                                public void OnSaveCancelled() {
                                }

                                public void OnSaveCompleted(Song.Format fmt) {
                                    if (fmt == Song.Format.SONG || fmt == Song.Format.PACKED_SONG) {
                                        Song.Close(true);
                                        Song.Open(fileToOpen.getPath(), true, ctx);
                                    }
                                }
                            });
                        }

                        public void OnDiscardSongRequested() {
                            Song.Close(true);
                            Song.Open(selFile.getPath(), true, ctx);
                        }
                    });
                } else {
                    Song.Close(true);
                    Song.Open(selFile.getPath(), true, ctx);
                }
            } else if (ext.equals("mid")) {
                if (DiapasonApp.IsSongtree()) {
                    return false;
                }
                // The MIDI import runs through PerformActionOnThread with a message taken from
                // nString, and its completion callback does nothing.
                PerformActionOnThread.Perform(() -> {
                    Song.ImportMIDIFile(selFile.getPath());
                    return true;
                }, result -> {
                }, nString.get(40565));
            } else {
                Toast.makeText(ctx, "Unsupported file type", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * The browser fragment is created once and reused. The listener is attached only at creation,
     * so later calls keep the first listener, while the folder and extension filter are updated on
     * every call.
     */
    public void OpenFileBrowser(Activity activity, int extensions_filter, FilebrowserFragment.FilebrowserListener listener, String openInSpecificFolder) {
        if (filebrowser == null) {
            filebrowser = new FilebrowserFragment();
            filebrowser.SetFilebrowserHandler(listener);
        }
        filebrowser.openInSpecificFolder = openInSpecificFolder;
        filebrowser.SetExtensionsFilter(extensions_filter);
        // A browser already on screen is not added a second time, though its new filter and folder
        // still apply.
        if (filebrowser.isVisible())
            return;
        FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
        trans.add(filebrowser, "the_filebrowser");
        trans.commitAllowingStateLoss();
    }
}
