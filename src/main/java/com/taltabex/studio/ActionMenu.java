/*
 * Builds the studio's full-screen main menu as a PopupWindow over an inflated layout and wires
 * each button to song, import/export, settings, help and purchase actions on the hosting activity.
 * Most buttons dismiss the popup as part of their handling. The constructor must run first because
 * it creates the popup and its content view. Show then reads that content view back to hide or
 * show the purchase and song-management buttons before centering the popup. A second path,
 * onItemClick, handles list rows by the string resource id stored as each row's tag, which
 * ActionAdapter sets. The save-dialog callbacks close the song only after a project-format save.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.FilebrowserHandler;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.SquareTextView;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;

import java.util.ArrayList;
import java.util.List;

/**
 * The context is cast to StudioActivity and to FilebrowserHandler throughout, so the hosting
 * activity must be both or the handlers throw ClassCastException.
 */
public class ActionMenu implements AdapterView.OnItemClickListener, SaveDialog.SaveDialogListener {


    //adapter to populate the list of actions
    public class ActionAdapter extends ArrayAdapter<Integer> {
        /**
         * The layout resource is 0 because getView builds every row in code and never inflates a
         * resource.
         */
        public ActionAdapter(Context context, List<Integer> stringIdList) {
            super(context, 0, stringIdList);
        }

        /**
         * A recycled convertView is cast straight to SquareTextView, which holds because this
         * adapter creates all of its rows. Styling is applied once, when the view is created. Text
         * and tag are reset on every call, because a recycled view still carries the previous
         * row's values. For example, position 2 of the list filled by PopulateActionsIdArray
         * yields R.string.save_song.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise create the view
            SquareTextView view = (SquareTextView) convertView;

            if (view == null) {
                view = new SquareTextView(parent.getContext());
                int padding = RenderingUtils.DipToPix(10);
                view.setPadding(padding,padding,padding, padding);
                view.setTextSize(16.0f);
                view.setBackgroundColor(0xff43484d);
                view.setTextColor(0xffeeeeee);
                view.setGravity(Gravity.CENTER);
                view.setTypeface(Font.Montserrat(getContext()));
            }

            // Get the data item for this position
            int StringId = getItem(position);
            // getItem returns an Integer, which unboxes to int and selects the setText(int)
            // overload, so the row shows the resource's string rather than the number.
            view.setText(getItem(position));
            // onItemClick switches on this tag, so the tag must stay the resource id and not the
            // displayed text.
            view.setTag(StringId);

            // Return the completed view to render on screen
            return view;
        }

    }

    String TAG = "Actions menu";
    Context context;
    PopupWindow popup;
    private View anchorView;
    /**
     * Each call to PopulateActionsIdArray appends to this list without clearing it.
     */
    private ArrayList<Integer> actionsId = new ArrayList<Integer>();
    private int hList = 0;
    private TransportFragment theTransport;
    /**
     * An UNSPECIFIED measure spec lets each row report its natural height with no parent limit.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    public ActionMenu(TransportFragment transp, View anchorView) {
        this.anchorView = anchorView;
        theTransport = transp;
        context = transp.getActivity();

        RenderingUtils.IsScreenLarge();

        popup = new PopupWindow(context);
        // With focus, the popup receives key events such as back instead of the activity beneath
        // it.
        popup.setFocusable(true);
        // Both the window layout mode and the height are set to match parent, so the menu covers
        // the whole screen.
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        popup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // A non-null background, even a transparent one, is what lets a PopupWindow react to back
        // presses and outside touches on older Android releases.
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		 
		View v = transp.getActivity().getLayoutInflater().inflate(R.layout.mainmenu, null);

        (v.findViewById(R.id.opensong)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FilebrowserHandler)context).OpenFilebrowser(1, null);
                popup.dismiss();
            }
        });
        (v.findViewById(R.id.newsong)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnNewSongClicked();
                popup.dismiss();
            }
        });

        (v.findViewById(R.id.advancedsettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings dialog opens only when ShowInterstitialAd runs the callback it is
                // given.
                GetStudioActivity().ShowInterstitialAd(() -> GetStudioActivity().ShowAudioSettingsDialog(false));
                popup.dismiss();
            }
        });

        // This call only sets button labels, so its place among the listener setups does not
        // matter.
        SetLocalizedStrings(v);

        (v.findViewById(R.id.importexportmidi)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice dialog has two buttons: positive exports MIDI and negative imports a
                // MIDI file. Dismissing the dialog without choosing leaves the main menu open.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage(R.string.please_select);

                builder.setPositiveButton(context.getResources().getString(R.string.export_midi),
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                GetStudioActivity().AskToExportMIDIFile();
                                popup.dismiss();
                            }
                        });
                builder.setNegativeButton(context.getResources().getString(R.string.import_midi_file),
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                ((FilebrowserHandler)context).OpenFilebrowser(4, null);
                                popup.dismiss();
                            }
                        });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });
        (v.findViewById(R.id.importaudiofile)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetStudioActivity().ShowImportAudioBrowser();
                popup.dismiss();
            }
        });
        (v.findViewById(R.id.quickgroove)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                AnalyticsTracker.SendEvent("MainMenu", "ManageSong");
                popup.dismiss();

                // The menu popup is dismissed first, and a separate menu anchored on the same view
                // offers the song-management choices.
                MainHelpMenu menu = new MainHelpMenu(anchorView);
                // The delegate reacts to the item index. Index 0 opens the file browser in the
                // current song's Snapshots subfolder, index 1 consolidates the song, and any other
                // index does nothing.
                menu.setDelegate(index -> {
                    switch (index) {
                        case 0:
                            AnalyticsTracker.SendEvent("MainMenu", "ManageSong_RestoreSnapshot");
                            ((FilebrowserHandler)context).OpenFilebrowser(1, Song.GetAbsPath() + "/Snapshots");
                            break;
                        case 1:
                            Song.ConsolidateCurrentSong();
                            break;
                    }
                });
                menu.SetTextSize(20);
                menu.SetItemsCheckable(false);
                menu.SetFont(Font.Montserrat(context));
                ArrayList<String> items = new ArrayList<String>();
                ArrayList<Integer> itemTags = new ArrayList<Integer>();
                ArrayList<Long> itemIds = new ArrayList<Long>();

                // Items are added in the order the delegate expects (0 then 1). Every tag and id
                // is 0, so only the position tells the items apart.
                items.add(nString.get(65361));
                //noinspection UnnecessaryBoxing
                itemTags.add(Integer.valueOf(0));
                //noinspection UnnecessaryBoxing
                itemIds.add(Long.valueOf(0));
                items.add(nString.get(65360));
                //noinspection UnnecessaryBoxing
                itemTags.add(Integer.valueOf(0));
                //noinspection UnnecessaryBoxing
                itemIds.add(Long.valueOf(0));
                menu.SetItems(items, itemTags, itemIds);
                menu.Show(true);
            }
        });
        (v.findViewById(R.id.getntrackdesktop)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button only closes the menu.
                popup.dismiss();
            }
        });
        ((TextView) v.findViewById(R.id.laptoptext)).setTypeface(Font.Awesome(context));
        (v.findViewById(R.id.buyupgrade)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.SendEvent("Purchase", "PurchaseFromMainMenu");
                GetStudioActivity().ShowSubscriptionInvite(2, "");
                popup.dismiss();
            }
        });
        ((TextView) v.findViewById(R.id.buyfonticon)).setTypeface(Font.Awesome(context));
        (v.findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
        (v.findViewById(R.id.userguide)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed before help is toggled, so help does not appear behind
                // the full-screen menu.
                popup.dismiss();
                GetStudioActivity().ToggleHelp();
            }
        });
        (v.findViewById(R.id.savesong)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnSaveSongClicked();
                popup.dismiss();
            }
        });

        // Show and GetNewSongRectForTutorial look buttons up through this content view, so it must
        // be set before either is called.
        popup.setContentView(v);
    }

    final StudioActivity GetStudioActivity()
    {
        // This is an unchecked cast; it throws ClassCastException if the activity is not a
        // StudioActivity.
        return (StudioActivity)context;
    }

    private void OnNewSongClicked() {
        // The ad is requested with an empty callback whether the new-song dialog completes or is
        // cancelled, so it appears either way.
        SaveDialog.NewSong(context, new SaveDialog.NewSongListener() {
            @Override public void onNewSongCompleted() {
                GetStudioActivity().ShowInterstitialAd(() -> { });
            }
            @Override public void onNewSongCancelled() {
                GetStudioActivity().ShowInterstitialAd(() -> { });
            }
        });
    }

    private void OnSaveSongClicked() {
        // No listener is passed, so this class's OnSaveCompleted and OnSaveCancelled are not
        // registered from this path.
        SaveDialog.ShowSaveProjectDialog(context, null);
    }

    private void OnExportMixdownClicked() {
        SaveDialog.ShowAudioExportDialog(context, null);
    }

    private void ShowEstimateLatencyDialog()
    {
    }




    //call this to close the song.
    public void CloseSong() {
        Song.Close(false);
    }

    //after saving, close the song only if the project itself was saved
    @Override public void OnSaveCompleted(Song.Format format) {
        // Only a project save (SONG or PACKED_SONG) closes the song. Any other format, such as an
        // audio mixdown, leaves it open and tells the user so.
        if (format == Song.Format.SONG || format == Song.Format.PACKED_SONG)
        {
            CloseSong();
        } else {
            Toast.makeText(context, "Only saved audio mixdown. Song won't be closed.", Toast.LENGTH_LONG).show();
        }
    }
    @Override public void OnSaveCancelled() {
        Toast.makeText(context, "Didn't save song. It won't be closed.", Toast.LENGTH_LONG).show();
    }





    ////////////////////////////////////
    //   INTERACTION WITH THE VIEW   //


    //set the localized texts of the menu buttons
    public void SetLocalizedStrings(View v) {
        // Each nString.Button call labels the button with that id from the numeric string key.
        nString.Button(v, R.id.newsong, 40306);
        nString.Button(v, R.id.opensong, 57912);

        // The save button joins two localized strings with " / ". The null check lets layouts
        // without this button still load.
        Button b = (Button) v.findViewById(R.id.savesong);
        if (b != null)
            b.setText(nString.get(57918) + " / " + nString.get(65279));

        nString.Button(v, R.id.importaudiofile, 65224);
        nString.Button(v, R.id.importexportmidi, 65225);
        nString.Button(v, R.id.quickgroove, 65362);
        nString.Button(v, R.id.advancedsettings, 40541);
        nString.Button(v, R.id.userguide, 57937);
        nString.Button(v, R.id.buyupgrade, 65229);
        nString.Button(v, R.id.getntrackdesktop, 65230);
    }

    //fills up the list of action ids
    private void PopulateActionsIdArray(boolean isSLarge) {
        // The order of these adds is the order the rows appear in any list built from actionsId.
        actionsId.add(R.string.open_song);
        actionsId.add(R.string.new_song);
        actionsId.add(R.string.save_song);
        actionsId.add(R.string.settings);
        actionsId.add(R.string.export_mixdown);
        actionsId.add(R.string.import_audio_file);
        actionsId.add(R.string.import_midi_file);
        actionsId.add(R.string.export_midi);
        actionsId.add(R.string.quick_groove);
        actionsId.add(R.string.user_guide);
        actionsId.add(R.string.get_ntrack_desktop);
    }

    //find the total height of the items of a listview
    public static int getItemHeightofListView(ListView listView) {
        // Every row is freshly built (null convertView) and measured unbounded, and the heights
        // are summed without dividers. For example, three rows of 40 px return 120. An empty
        // adapter returns 0, and a list with no adapter throws NullPointerException.
        Adapter mAdapter = listView.getAdapter();

        int totalItemsHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);

            mView.measure(UNBOUNDED, UNBOUNDED);

            totalItemsHeight += mView.getMeasuredHeight();
        }
        return totalItemsHeight;
    }



    ////////////////////////////////////
    //       PUBLIC INTERFACE        //
    ///////////////////////////////////
    
    public void Dismiss()
    {
		// The null check allows calls made before the popup exists.
		if (popup != null)
			popup.dismiss();
    }
    
     //return the location of the 'new song' 
    //button 
     public int[] GetNewSongRectForTutorial()
     {        
         // The result is {x, y, width, height} in screen coordinates. It stays all zeros when
         // there is no content view or no new-song button. Before the popup has been laid out, the
         // view may report zero size.
         int ret[] = {0, 0, 0, 0};
         
         if (popup == null || popup.getContentView() == null)
         	return ret;
         
         View v = popup.getContentView().findViewById(R.id.newsong);
         if (v != null)
         {
	         int[] loc = new int[2];
	         v.getLocationOnScreen(loc);
	         ret[0] = loc[0];
	         ret[1] = loc[1];
	         ret[2] = v.getWidth();
	         ret[3] = v.getHeight();
         }
         
         return ret;
     }

    //show the menu.
    public void Show()
    {
        // Returning early stops a second Show from re-running showAtLocation on an already visible
        // popup.
        if (popup.isShowing())
            return;

        {
            // When level one is owned, the buy button and its icon are hidden and the spacer takes
            // their place. Otherwise the reverse holds, so exactly one of the two fills the slot.
            boolean v1Purchased = GetStudioActivity().HasLevelOne(false, "");
            {
                View v = popup.getContentView().findViewById(R.id.buyupgrade);
                if (v != null)
                    v.setVisibility(v1Purchased ? View.GONE : View.VISIBLE);
            }
            {
                View v = popup.getContentView().findViewById(R.id.buyfonticon);
                if (v != null)
                    v.setVisibility(v1Purchased ? View.GONE : View.VISIBLE);
            }
            {
                View v = popup.getContentView().findViewById(R.id.buyupgrade_space);
                if (v != null)
                    v.setVisibility(v1Purchased ? View.VISIBLE : View.GONE);
            }
        }
        //song management is only shown for a song folder that has been saved
        boolean isSnapshot = (Song.IsSongFolder(Song.GetAbsPath()) && Song.HasEverBeenSaved());

        // Unlike the purchase views above, this lookup has no null check, so the layout must
        // contain quickgroove.
        popup.getContentView().findViewById(R.id.quickgroove).setVisibility(isSnapshot ? View.VISIBLE : View.GONE);
        
		//show the pop up at the center of the screen
        popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
    }               

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The handler does nothing if the activity is gone or finishing, so no dialog is opened on
        // a dying activity.
        if (context == null || GetStudioActivity() == null || GetStudioActivity().isFinishing()) return;
        
    	// The tag is unboxed from Integer, so a row without a tag throws NullPointerException
    	// here.
    	switch ((Integer) view.getTag()) {
            case R.string.open_song:
                ((FilebrowserHandler)context).OpenFilebrowser(1, null);
                break;
            case R.string.new_song:
                OnNewSongClicked();
                break;
            case R.string.save_song:
                OnSaveSongClicked();
                break;
            case R.string.settings:
                GetStudioActivity().ShowAudioSettingsDialog(false);
                break;
            case R.string.user_guide:
                GetStudioActivity().OpenHelpPage();
                break;
            case R.string.splice:
                NativeSplice();
                break;
            case R.string.cut:
                NativeCut(false);
                break;
            case R.string.cut_slide_left:
                // The slide-left variant passes true, and a plain cut passes false.
                NativeCut(true);
                break;
            case R.string.copy:
                NativeCopy();
                break;
            case R.string.paste:
                NativePaste();
                break;
            case R.string.delete_part:
                NativeDeleteParts();
                break;
            case R.string.delete_track:
                NativeDeleteTracks();
                break;
            case R.string.explore_songtree:
                GetStudioActivity().StartSongtreeCommunity();
                break;
            case R.string.export_mixdown:
                OnExportMixdownClicked();
                break;
            case R.string.quick_groove:
                GetStudioActivity().ShowQuickGrooveDialog();
                break;
            case R.string.import_audio_file:
                ((FilebrowserHandler)context).OpenFilebrowser(2, null);
                break;
            case R.string.import_midi_file:
                ((FilebrowserHandler)context).OpenFilebrowser(4, null);
                break;
            case R.string.export_midi:
                GetStudioActivity().AskToExportMIDIFile();
                break;
            // This row has no action of its own and only falls through to Dismiss.
            case R.string.get_ntrack_desktop:

                break;
            case R.string.estimate_latency:
                ShowEstimateLatencyDialog();
                break;

            default:
                // Unknown ids are logged, and the menu is still dismissed below.
                Log.e(TAG, "Action not handled!");
                break;
        }
        // Every handled or unhandled row ends by closing the menu.
        Dismiss();
    }
    
    // JNI Calls
    public native void NativeDeleteTracks();
    /**
     * These declarations have no Java body, so the native library that implements them must be
     * loaded before any row calls them.
     */
    public native void NativeDeleteParts();

    public native void NativeCopy();
    public native void NativePaste();

    public native void NativeCutSlide();
    public native void NativeCut(boolean closeGap);

    public native void NativeSplice();
}
