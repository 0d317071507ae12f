/*
 * A dialog for browsing folders and picking one or more files, or a folder, which reports the
 * choice to a FilebrowserListener. Folder contents are modelled as FileBrowserNode objects: real
 * files, a MediaStore artist/album/song tree, and two entries that launch the system document
 * picker or jump to the public Music folder. Navigation sets currentDir and calls RefreshView,
 * which loads the listing on a worker thread and posts it back to the main thread into
 * currentFileList, the list that FilesAdapter draws. filetypesToShow and directorySelectionMode
 * are read when the view is built. The folder last used for each file type is kept in a static map
 * across openings.
 */
package com.taltabex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;
import com.taltabex.studio.Song;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds the navigation state (currentDir, currentFileList, currentFilesAdapter) and is the click
 * listener for every toolbar button that onCreateView wires up.
 */
public class FilebrowserFragment extends DialogFragment implements View.OnClickListener
{
    private static final String TAG = "FileBrowser";

    // Directory this Filebrowser is currently showing files from
    private FileBrowserNode currentDir = new FileBrowserNodeFile(doGetActivity(),"/");

    // Files and subdirectories for the currently browsed directory - Filename, isDir...
    private List<FileBrowserNode> currentFileList = null;

    // Adapter which handles all Items for the list virtually
    public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> implements CompoundButton.OnCheckedChangeListener {

        /**
         * The same list object as the fragment's currentFileList, handed over in
         * SetupFilesAdapter, so a refresh that refills that list in place shows up here once the
         * adapter is notified.
         */
        List <FileBrowserNode> fileList;
        // Filebrowser main class
        FilebrowserFragment parent;

        // Index of the file which currently is highlighted (via click) or -1 when no file is highlighted
        private int selectedFilePos;
        /**
         * Files whose row checkbox is ticked, kept as File objects rather than positions;
         * OnImportPressed also reads this list as the import selection. Membership is tested with
         * List.contains, which uses File.equals.
         */
        private ArrayList<File> markedForDeletion;

        /**
         * Copied from the fragment when the adapter is created; when true getView hides every
         * checkbox, so nothing can be marked.
         */
        private boolean directoryMode = false;

        /**
         * Rows are not inflated: getView builds each one as a LinearLayout, and this holder only
         * attaches the click and long-click behaviour to the row view.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View v) {
                super(v);
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during layout
                        // changes; onItemClick then gets null from getItem and only records
                        // lastCurrentDir.
                        Log.d(TAG,"Element " + getAdapterPosition() + " clicked.");
                        // parent is this holder's adapter and parent.parent is the owning
                        // fragment, so a tap is handled by FilebrowserFragment.onItemClick.
                        parent.parent.onItemClick(getAdapterPosition(), view);
                    }
                });

                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press shows the full absolute path in a dialog, or the readable
                        // snapshot label for backup files.
                        int pos = getAdapterPosition();
                        FileBrowserNode node = parent.fileList.get(pos);
                        String textToShow = node.getAbsolutePath();
                        boolean isSnapshot = IsSnapshot(node);
                        if (isSnapshot)
                            textToShow = GetFilePrettyName(node);
                        // The placeholder entries (system picker, external storage) have an empty
                        // path, so a long press on them opens no dialog.
                        if (textToShow.length() > 0) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(doGetActivity());
                            alertDialog.setMessage(textToShow);
                            alertDialog.create().show();
                        }
                        // Returning true consumes the long press so the row's normal click does
                        // not also fire.
                        return true;
                    }
                });
            }

            /**
             * Assigned by onCreateViewHolder right after construction; the click handlers and
             * SwipeToDeleteCallback reach the adapter through it.
             */
            public FilesAdapter parent;

            public View getView() {
                return this.itemView;
            }
        }

        // Constructor
        public FilesAdapter(Context context, List<FileBrowserNode> fileList, boolean directoryMode)
        {

            // Stores the list by reference; nothing is highlighted (-1) and nothing is marked when
            // the adapter starts.
            this.fileList = fileList;
            selectedFilePos = -1;
            markedForDeletion = new ArrayList<File>();
            this.directoryMode = directoryMode;
        }


        @Override
        public int getItemCount() {
            return fileList.size();
        }

        // Handle deleting the selected files in the current directory
        public void DeleteCheckedFiles()
        {
            // Nothing is deleted or notified when no file is marked.
            if(markedForDeletion.isEmpty())
                return;

            for(File fileToDelete : markedForDeletion)
            {
                // The boolean from File.delete is not checked; the refresh that
                // OnDeleteSelectedFiles runs afterwards shows whatever is still on disk.
                fileToDelete.delete();
            }

            // Marks are dropped after deleting so that a later import cannot refer to files that
            // may be gone.
            ClearSelections();
        }

        // Clears the checked files and the highlighted file
        public void ClearSelections()
        {
            // ClearSelectedFilePos goes through SetSelectedFilePos, whose notifyDataSetChanged
            // redraws every row; the refresh callback relies on this to show a reloaded list.
            markedForDeletion.clear();
            ClearSelectedFilePos();
        }

        // Returns true if the path ends with one of the given extensions
        public boolean MatchExtension(String fileExt, List<String> filetypeList)
        {
            // Adds a leading dot to each entry and tests the suffix, so the caller must lowercase
            // first. Example: "take.wav" with entry "wav" tests endsWith(".wav") and returns true;
            // "wave.mp3" does not match "wav".
            for(int i=0; i < filetypeList.size(); i++)
                if(fileExt.endsWith("."+ filetypeList.get(i) ))
                    return true;
            return false;
        }

        // Checks if the file is a dawproject file
        public boolean IsDawprojectFile(FileBrowserNode node)
        {
            return node.getPath().toLowerCase().endsWith( ".dawproject" );
        }

        // Checks if the file is a original n-Track Song file
        public boolean IsSngFile(FileBrowserNode node)
        {
            return node.getPath().toLowerCase().endsWith( ".sng" );
        }

        // Checks if the file is an audio or song file
        public boolean IsFileAudio(FileBrowserNode node)
        {
            // Lowercasing lets "TAKE.WAV" match. AudioFileTypes also lists sng, sgw and
            // dawproject, so song files count as audio too; getView tests the song types first, so
            // those still get the song icon.
            String path = node.getPath().toLowerCase();
            if (MatchExtension(path,AudioFileTypes)) {
                return true;
            }
            if (MatchExtension(path,SongFileTypes)) {
                return true;
            }
            return false;
        }

        // Checks if the file type utilizes a midi icon type
        public boolean IsFileMidi(FileBrowserNode node)
        {
            return node.getPath().toLowerCase().endsWith( ".mid");
        }

        // Checks if the file is an sgw file
        public boolean IsSgwFile(FileBrowserNode node)
        {
            return node.getPath().toLowerCase().endsWith( ".sgw" );
        }

        // Strips the file extension
        public String RemoveExtension(String filename)
        {
            // Cuts at the last dot only: "mix.v2.wav" becomes "mix.v2", and a name with no dot
            // comes back unchanged.
            int pos = filename.lastIndexOf(".");
            if(pos!=-1)
                return filename.substring(0,pos);
            return filename;
        }

        // Label elapsed days
        public String GetDays(long days)
        {
            // Counts of 0 and 1 both take the singular, so a zero count reads "0 second ago"; the
            // same rule holds in the five helpers below.
            if(days>1)
                return "days";
            else
                return "day";
        }

        // Label elapsed weeks
        public String GetWeeks(long weeks)
        {
            if(weeks>1)
                return "weeks";
            else
                return "week";
        }

        // Label elapsed months
        public String GetMonths(long months)
        {
            if(months>1)
                return "months";
            else
                return "month";
        }

        // Label elapsed hours
        public String GetHours(long hours)
        {
            if(hours>1)
                return "hours";
            else
                return "hour";
        }

        // Label elapsed minutes
        public String GetMinutes(long minutes)
        {
            if(minutes>1)
                return "minutes";
            else
                return "minute";
        }

        // Label elapsed seconds
        public String GetSeconds(long seconds)
        {
            if(seconds>1)
                return "seconds";
            else
                return "second";
        }

        // Make sure the filetime is in a human format
        public String covertTimeToText(String dataDate) {

            // Turns a snapshot timestamp into relative text such as "3 hours ago (time)". Two
            // trimmed copies of the input feed the bracketed part, while the full input is what
            // gets parsed.
            String convTime = null;

            String suffix = "ago (";
            String dateTime = dataDate;

            String time = "";

            // time keeps everything after the first space, which is the time of day shown in the
            // hour and day labels.
            int pos = dateTime.indexOf(" ");
            if (pos != -1)
                time = dateTime.substring(pos + 1);
            // dateTime drops everything up to the first dash, which removes the year field of a
            // "yyyy-MM-dd ..." stamp, and then one leading zero; the week and month labels show
            // this shorter text.
            pos = dateTime.indexOf("-");
            if (pos != -1)
                dateTime = dateTime.substring(pos + 1);
            if (dateTime.startsWith("0"))
                dateTime = dateTime.substring(1);
            // Stamps may use dots or colons between hours, minutes and seconds, so both patterns
            // are tried. SimpleDateFormat.parse reads only a leading match, so trailing text after
            // the seconds is ignored.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH.mm.ss");
            SimpleDateFormat dateFormatAlt = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");

            Date dateObj;
            try {
                dateObj = dateFormat.parse(dataDate);
            } catch (final ParseException e) {
                try {
                    dateObj = dateFormatAlt.parse(dataDate);
                } catch (final ParseException e2) {
                    // Text that matches neither pattern is returned unchanged, so any filename
                    // still gets a label.
                    return dataDate;
                }
            }

            if (dateObj != null) {

                Date dateNow = new Date();

                // A stamp in the future gives a negative difference, which lands in the seconds
                // branch with a negative count.
                long diff = dateNow.getTime() - dateObj.getTime();
                long minute = 1000 * 60;
                long hour = minute * 60;
                long day = hour * 24;

                long seconds = diff / 1000;
                long minutes = diff / minute;
                long hours = diff / hour;
                long days = diff / day;
                // Weeks and months are plain integer divisions of whole days: 10 days give 1 week,
                // 45 days give 1 month (45 / 30).
                long weeks = days / 7;
                long months = days / 30;

                // Ranges are tested in order: under 60 s, under 60 min, under 24 h, under 7 days,
                // over 360 days (raw stamp), over 30 days (months), and the rest in weeks. So
                // exactly 30 days reads "4 weeks ago" and 31 days reads "1 month ago".
                if( seconds < 60 )
                {
                    convTime = seconds + " " + GetSeconds(seconds) + " ago";
                }
                else
                if( minutes < 60 )
                {
                    convTime = minutes + " " + GetMinutes(minutes) + " ago";
                }else
                if( hours < 24 )
                {
                    // suffix already holds "ago (", so 3 hours reads "3 hours ago (" + time + ")".
                    convTime = hours + " " + GetHours(hours) + " "+suffix + time+")";
                }else if ( days < 7) {
                    convTime = days + " " + GetDays(days) + " " + suffix + time + ")";
                } else if ( days > 360 ) {
                    // Stamps older than 360 days are shown as written rather than as a count of
                    // months.
                    return dataDate;
                } else if ( days > 30 ) {
                    convTime = months + " " + GetMonths(months) + " " + suffix + dateTime + ")";
                } else {
                    convTime = weeks + " " + GetWeeks(weeks) + " " + suffix + dateTime + ")";
                }

                return convTime;
            } else
                return dataDate;
        }


        // returns if the filetype is a n-Track backup.
        public boolean isBackupFilename(String filename)
        {
            // Any name that contains the "_SNAPSHOT_" marker counts, wherever the marker sits.
            boolean isSnapshot = filename.contains("_SNAPSHOT_");
            return isSnapshot;
        }

        // Returns true for snapshot files inside a backup folder
        public boolean IsSnapshot(FileBrowserNode node)
        {
            // Depends on the folder being shown, not on the node's own location: only files listed
            // while currentDir is a backup folder (a directory named "Snapshots") are treated as
            // snapshots.
            return currentDir.isBackupFolder() && isBackupFilename(node.getName());
        }

        // Get correct label of the file string
        public String GetFilePrettyName(FileBrowserNode node)
        {
            // Snapshot files get a label built from their name; every other node shows its plain
            // name.
            boolean isSnapshot = IsSnapshot(node);
            if (isSnapshot)
            {
                boolean isSongFolder = false;
                // If the Snapshots folder sits inside a song folder that holds exactly one song
                // file, the song name is left out because the folder already identifies it.
                if (currentDir.getParent() != null)
                {
                    isSongFolder = (null != IsSongFolderSingleFile(currentDir.getParent().getAbsolutePath()));
                }

                // 10 is the length of "_SNAPSHOT_". Example: for "Demo_SNAPSHOT_<stamp>.sng" the
                // text after the marker loses ".sng", is converted, and the result reads "Demo: 2
                // hours ago (...)".
                String niceTime = covertTimeToText(RemoveExtension(node.getName().substring(node.getName().indexOf("_SNAPSHOT_") + 10)));
                if (!isSongFolder)
                    return ExtractBackupSongName(node.getName()) + ": " + niceTime;
                else
                    return niceTime;
            }
            return node.getName();
        }

        // Sets the selected files current position in the files lists
        public void SetSelectedFilePos(int pos)
        {
            // notifyDataSetChanged rebinds every row, which moves the highlight background that
            // getView draws for selectedFilePos.
            this.selectedFilePos = pos;
            this.notifyDataSetChanged();
        }

        // Gets the current selected file positon, if its highlighted.
        public int GetSelectedFilePos()
        {
            return selectedFilePos;
        }

        // Gets the song name part of a snapshot file name.
        public String ExtractBackupSongName(String strBackupFile)
        {
            // Without the marker the whole name is returned, so the label never comes out empty.
            int pos = strBackupFile.indexOf("_SNAPSHOT_");
            if(pos==-1)
                return strBackupFile;
            return strBackupFile.substring(0, pos);
        }

        // Get the time stamp of the backup file in human time.
        public String GetBackupPrettyName(String strBackupFile)
        {
            // Gives the same time text as GetFilePrettyName but without the song name in front.
            int pos = strBackupFile.indexOf("_SNAPSHOT_");
            if(pos==-1)
                return strBackupFile;

            String strDate = strBackupFile.substring(strBackupFile.indexOf("_SNAPSHOT_")+10);
            strDate = RemoveExtension(strDate);

            strDate = covertTimeToText(strDate);

            return strDate;
        }

        // Clears the highlighted file.
        public void ClearSelectedFilePos()
        {
            SetSelectedFilePos(-1);
        }

        // Returns the context of the parent fragment.
        public Context getContext() {
            // Returns null until parent is set, and getView builds its widgets with this context,
            // so rows can be created only after SetupFilesAdapter has linked the adapter to the
            // fragment.
            if(parent==null)
                return null;
            return parent.getActivity();
        }

        @Override
        public FilesAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The row is built and filled with the data of position 0; onBindViewHolder then
            // rebinds it with the real position.
            View view = getView(0, null, viewGroup);
            FilesAdapter.ViewHolder vh = new FilesAdapter.ViewHolder(view);
            // The holder needs its adapter for onItemClick and for the swipe callback's getItem
            // lookups.
            vh.parent = this;
            return vh;
        }

        // Returns the node at the given position, or null when out of range.
        public FileBrowserNode getItem(int position) {
            // Returns null for -1 (no highlight) and for NO_POSITION, so callers such as
            // OnConfirmPressed and onSwiped only need a null check.
            if(position<0 || position>=fileList.size())
                return null;
            else
                return fileList.get(position);
        }

        @Override
        public void onBindViewHolder(FilesAdapter.ViewHolder viewHolder, int i) {
            Log.d(TAG,"Element " + i + " set.");
            // convertView is never null here, so only the reuse branch of getView runs and no new
            // widgets are created.
            getView(i,viewHolder.getView(), null);
        }

        /**
         * Side of the square icon views, passed through RenderingUtils.DipToPix before use.
         */
        static final int iconHeight = 28;
        // Builds a new row or updates a reused one: icon, name, checkbox and folder link.
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new row when convertView is null and otherwise reuses one, then updates
            // both in the same way. The child order is fixed: 0 text icon, 1 image icon, 2 name, 3
            // spacer, 4 checkbox, 5 folder arrow, and the reuse branch reads the children back by
            // these indexes.
            View view = convertView;
            try {
                FileBrowserNode node = fileList.get(position);
                final TextView folderLink;
                ImageView iconImage;
                final TextView name;
                CheckBox checkbox;
                TextView iconText;
                if (convertView == null) {
                    view = new LinearLayout(getContext());
                    // row
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(p);
                    LinearLayout viewLayout = ((LinearLayout) view);
                    // text icon
                    iconText = new TextView(getContext());
                    int ico_size = iconHeight;
                    // The same pixel size is used for the text-glyph icon and the image icon, so
                    // the names line up whichever one is shown.
                    ico_size = RenderingUtils.DipToPix(ico_size);
                    LinearLayout.LayoutParams iconTextParams = new LinearLayout.LayoutParams(ico_size, ico_size);
                    iconTextParams.setMargins(RenderingUtils.DipToPix(10), 0, RenderingUtils.DipToPix(5), 0);
                    iconTextParams.gravity = Gravity.CENTER_VERTICAL;
                    iconText.setLayoutParams(iconTextParams);
                    viewLayout.addView(iconText, 0);

                    // file icon

                    iconImage = new ImageView(getContext());
                    Drawable defFileIcon = getResources().getDrawable(R.drawable.file_icon_wave, null);
                    iconImage.setImageDrawable(defFileIcon);

                    LinearLayout.LayoutParams imageIconParams = new LinearLayout.LayoutParams(ico_size, ico_size);
                    imageIconParams.setMargins(RenderingUtils.DipToPix(10), 0, RenderingUtils.DipToPix(5), 0);
                    imageIconParams.gravity = Gravity.CENTER_VERTICAL;
                    iconImage.setLayoutParams(imageIconParams);
                    viewLayout.addView(iconImage, 1);

                    // folder name
                    name = new TextView(getContext());
                    name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    name.setSingleLine();
                    // Zero width with weight 1 makes the name take all the space the fixed-size
                    // widgets leave, and the middle ellipsis keeps both ends of long names
                    // visible.
                    name.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.f));
                    viewLayout.addView(name, 2);
                    // spacer
                    View viewSpacer = new Space(getContext());
                    p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 0.f);
                    viewSpacer.setLayoutParams(p);
                    viewLayout.addView(viewSpacer, 3);

                    // programatically creation of the checkbox and arrow pad region in the UI Linear layout
                    // checkbox
                    checkbox = new CheckBox(getContext());
                    checkbox.setFocusable(false);
                    // One listener, the adapter, serves every row's checkbox; the row's node is
                    // found from the checkbox tag set on each bind.
                    checkbox.setOnCheckedChangeListener(this);

                    checkbox.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    viewLayout.addView(checkbox, 4);

                    folderLink = new TextView(getContext());
                    folderLink.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    int pad = RenderingUtils.DipToPix(5);
                    folderLink.setPadding(pad, 0, RenderingUtils.DipToPix(10), 0);
                    String folderLinkImage;
                    folderLinkImage = getResources().getString(R.string.fa_angle_right);
                    folderLink.setText(folderLinkImage);

                    // The arrow opens the node stored in its tag. The tag is reset on every bind,
                    // so a reused row opens its current node and not one it showed earlier.
                    folderLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object data = v.getTag();
                            if (data != null) {
                                FileBrowserNode node = (FileBrowserNode) data;
                                currentDir = node;
                                RefreshView();
                            }
                        }
                    });

                    viewLayout.addView(folderLink, 5);
                } else {
                    // Casts rely on the child order set up in the creation branch above.
                    LinearLayout layout = (LinearLayout) view;
                    checkbox = (CheckBox) layout.getChildAt(4);
                    name = (TextView) layout.getChildAt(2);
                    iconText = (TextView) layout.getChildAt(0);
                    iconImage = (ImageView) layout.getChildAt(1);
                    folderLink = (TextView) layout.getChildAt(5);
                }

                // Set style
                name.setTextColor(Color.WHITE);

                // Recycled rows keep whatever state they last showed, so the shared state is reset
                // on every bind before the per-type branches change it.
                iconText.setTypeface(Font.Awesome(getContext()));
                iconText.setTextSize(RenderingUtils.DipToPix(8));
                folderLink.setTextColor(Color.WHITE);
                folderLink.setTypeface(Font.Awesome(getContext()));
                folderLink.setTextSize(RenderingUtils.DipToPix(8));
                folderLink.setTag(node);
                // The arrow and the text icon start hidden and the image icon visible; only song
                // folders show the arrow and only unknown file types show the text icon.
                folderLink.setVisibility(View.GONE);
                iconText.setVisibility( View.GONE );
                iconImage.setVisibility(View.VISIBLE);

                // set text
                {
                    // Line entry with SNG Folder Archive and Directory.
                    if ( node.isDirectory() ) {
                        // Song folders are tested first; the arrow lets the user open them as
                        // folders, because a plain tap on a song folder with one song file opens
                        // that song in song mode.
                        if( Song.IsSongFolder(node.getPath()) )
                        {
                            // Set Folder edit arrow pad.
                            folderLink.setVisibility(View.VISIBLE);
                            // Song folder icon.
                            Drawable sngFolderDrawable = getResources().getDrawable(R.drawable.file_icon_sngfolder, null);
                            iconImage.setImageDrawable(sngFolderDrawable);
                        }
                        else
                        {
                            // Only a folder named exactly "Trash" gets the trash icon.
                            if(node.getName() != null && node.getName().equals("Trash"))
                            {
                                Drawable iconDrawable = getResources().getDrawable(R.drawable.trashcan, null);
                                iconImage.setImageDrawable(iconDrawable);
                            }else
                                if ( node.isMusicLibrary() )   {
                                Drawable iconDrawable = getResources().getDrawable(R.drawable.file_icon_midi, null);
                                iconImage.setImageDrawable(iconDrawable);
                            } else
                                if ( node.isSystemPicker() )   {
                                Drawable iconDrawable = getResources().getDrawable(R.drawable.android_logo, null);
                                iconImage.setImageDrawable(iconDrawable);
                            } else
                                if ( node.isExternalStorageLink() )   {
                                Drawable iconDrawable = getResources().getDrawable(R.drawable.folder, null);
                                iconImage.setImageDrawable(iconDrawable);
                            } else {
                                Drawable folderMediaDrawable = getResources().getDrawable(R.drawable.folder, null);
                                iconImage.setImageDrawable(folderMediaDrawable);
                            }
                        }
                        // Folders are bold and files normal weight (set in the else branch), so
                        // the two can be told apart on a reused row.
                        name.setTypeface(null, Typeface.BOLD);

                        /* display path */
                        if(node.getAbsolutePath().equals(getDefaultHomePath(doGetActivity())))
                            name.setText( GetDirFriendlyName(node) );
                        else
                            name.setText( node.getName() );
                    } else {

                        name.setTypeface(null, Typeface.NORMAL);
                        // Files show GetFilePrettyName, which turns snapshot files in a backup
                        // folder into "song: time" labels.
                        String strViewName = GetFilePrettyName(node);
                        name.setText(strViewName);

                        // sgw and dawproject share one icon and sng has its own; audio and MIDI
                        // are tested only after these.
                        if (IsSngFile(node) || IsSgwFile(node) ||  IsDawprojectFile(node) ) {
                            if (IsSgwFile(node) ||IsDawprojectFile(node)  ) {
                                // Sgw icon.
                                Drawable sgwFileDrawable = getResources().getDrawable(R.drawable.file_icon_sgw, null);
                                iconImage.setImageDrawable(sgwFileDrawable);
                            } else {
                                // Sng icon.
                                Drawable sngFileDrawable = getResources().getDrawable(R.drawable.file_icon_sng, null);
                                iconImage.setImageDrawable(sngFileDrawable);
                            }
                        } else if ( IsFileAudio(node) ) {
                            Drawable fileIconWaveDrawable = getResources().getDrawable(R.drawable.file_icon_wave, null);
                            iconImage.setImageDrawable(fileIconWaveDrawable);
                        } else if ( IsFileMidi(node) )  {
                            Drawable fileIconMidiDrawable = getResources().getDrawable(R.drawable.file_icon_midi, null);
                            iconImage.setImageDrawable(fileIconMidiDrawable);
                        }else {
                            // Types with no image fall back to a font glyph: the text icon is
                            // shown and the image icon hidden.
                            iconText.setText(getResources().getString(R.string.fa_file_o));
                            iconText.setVisibility( View.VISIBLE );
                            iconImage.setVisibility(View.GONE);
                        }
                    }
                }

                // set text styles
                name.setTextSize(23);
                name.setPadding(10, 7, 7, 7);
                name.setTextColor(Color.WHITE);

                // set background color
                int selection = GetSelectedFilePos();
                // Only the row at selectedFilePos gets the gray background; every other row is set
                // back to transparent because rows are reused.
                if (position == selection) {
                    view.setBackgroundColor(getResources().getColor(R.color.col_ntrack_light_gray));
                } else {
                    view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }

                // Checkboxes appear only outside folder-selection mode and only on files that are
                // not sng or sgw; dawproject files still get one.
                if (!directoryMode && !node.isDirectory() && ( !IsSngFile(node) && !IsSgwFile(node) ) ) {
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setTag(node);

                    // setChecked fires onCheckedChanged; the flag makes that callback return
                    // early, so restoring a row's checked state does not change the marks or move
                    // the highlight.
                    manuallySettingCheck = true;
                    checkbox.setChecked(this.markedForDeletion.contains(node.getFile()));
                    manuallySettingCheck = false;

                } else {
                    checkbox.setVisibility(View.GONE);
                }
            } catch (IllegalStateException e)
            {
                // Cleared here as well so that an exception between setting and clearing cannot
                // leave later user checks ignored.
                manuallySettingCheck = false;
                Log.i("NTRACK", "IllegalStateException in filebrowserfragment getview");
            }

            return view;
        }
        // Adds or removes the file of a checked row from the checked files
        @Override
        public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
            // Fires only for user taps, because getView raises manuallySettingCheck while
            // restoring state.
            if(manuallySettingCheck)
                return;
            FileBrowserNode node = (FileBrowserNode)checkbox.getTag();
            if(node != null) {
                File fileAtPos = node.getFile();
                if (fileAtPos != null) {
                    boolean contains = this.markedForDeletion.contains(fileAtPos);
                    // Adds or removes only when the state really changes, so the marked list never
                    // holds the same file twice.
                    if (contains && !checked) {
                        this.markedForDeletion.remove(fileAtPos);
                    } else if (!contains && checked) {
                        this.markedForDeletion.add(fileAtPos);
                    }

                    // The import button shows whenever at least one file is marked, except in song
                    // mode (see SetConfirmButtonState).
                    SetDeleteCheckedButtonVisibility(!this.markedForDeletion.isEmpty());
                    SetConfirmButtonState(!this.markedForDeletion.isEmpty(), filetypesToShow);
                    // Also highlights the ticked row. The check uses ==, which matches the row
                    // whose node returned this very File object; FileBrowserNodeFile.getFile
                    // returns its stored field, so the ticked row matches.
                    for (int i = 0; i < fileList.size(); i++) {
                        if(fileList.get(i)!=null && fileAtPos == fileList.get(i).getFile())
                            this.SetSelectedFilePos(i);
                    }
                }
            }
        }
    } // ends FilesAdapter

    /**
     * Static, so the guard is shared by every adapter and every fragment instance; getView and
     * onCheckedChanged run on the main thread.
     */
    static boolean manuallySettingCheck = false;
    // Swipe left icon handler.
    public class SwipeToDeleteCallback extends ItemTouchHelper.Callback {
        /**
         * The swipe handler works on the adapter passed in; onCreateView builds it with the
         * adapter from the second SetupFilesAdapter call.
         */
        private FilesAdapter mAdapter;
        private Drawable icon;
        private final ColorDrawable background;

        public SwipeToDeleteCallback( FilesAdapter adapter) {
            mAdapter = adapter;
            // The icon is loaded only when the adapter already has a context; without it the swipe
            // draws only the red background.
            if(mAdapter!=null && mAdapter.getContext() != null)
                icon = mAdapter.getContext().getDrawable(R.drawable.trashcanstraight);
            background = new ColorDrawable(Color.RED);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            FilesAdapter.ViewHolder parent = (FilesAdapter.ViewHolder)viewHolder;
            FileBrowserNode node =parent.parent.getItem(position);
            // 3 and 16 are ItemTouchHelper flag values: UP|DOWN for drag and START for swipe.
            // Nodes that cannot be deleted (picker, storage link, MediaStore entries) get no
            // flags, so they cannot be swiped.
            if(node==null ||  node.canDelete() )
                return makeMovementFlags(3, 16);
            else
                return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Dragging never reorders the list, because this always refuses the move.
            return false;
        }

        // Appends a trailing slash if it is missing
        public String AddTrailingSlash(String strPath)
        {
            // Used for prefix tests on folders, so "/a/b" is not counted as inside "/a/bc": after
            // this, "/a/bc/" does not start with "/a/b/".
            if(strPath.endsWith("/"))
                return strPath;
            return strPath+"/";
        }

        // Asks whether the swiped file should be deleted
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A swipe never removes the row directly: it may open a confirmation dialog, and the
            // row is redrawn in place at the end either way.
            int pos = viewHolder.getAdapterPosition();

            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(FilebrowserFragment.this.getActivity());
            FilesAdapter.ViewHolder v = (FilesAdapter.ViewHolder) viewHolder;
            FileBrowserNode node = v.parent.getItem(pos);
            // MediaStore library entries are ignored; their deletion is not handled here.
            if(node!=null && !node.isMusicLibrary() ) {
                String strLibPath = NativeUtility.GetTrashFolderPath();
                Song.CheckSongFolderCreated();
                // inTrashFolder is a substring test on the trash path, so anything under the trash
                // folder counts; it picks both the dialog text and whether deletion is permanent.
                boolean inTrashFolder = node.getAbsolutePath().contains(strLibPath);
                boolean isTrashFolder = node.getAbsolutePath().equals(strLibPath);
                // Swiping the trash folder itself does nothing.
                if( !isTrashFolder )
                {
                    String projectFolder = AddTrailingSlash(Song.GetAbsPath());
                    // Anything inside the currently open song project is refused with a toast, so
                    // its files are not removed while in use.
                    boolean isInProject = AddTrailingSlash(node.getAbsolutePath()).startsWith(projectFolder);
                    if( isInProject )
                    {
                        QuickAlert.Toast( nString.get(58179) );
                    }
                    else
                    {
                        builder.setMessage(nString.get(inTrashFolder ? 58178 : 65456))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    // Song folders go through Song.delete and other paths through
                                    // FilesManager.deleteToTrash; both receive inTrashFolder, then
                                    // RefreshView reloads the listing.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Is this file a song project type, perform Song.delete to complete this operation
                                        if( Song.IsSongFolder( node.getAbsolutePath() ))
                                            Song.delete(node.getAbsolutePath(), inTrashFolder);
                                        else // Normal file opperation to trash or perminet delete
                                            FilesManager.deleteToTrash(node.getAbsolutePath(), inTrashFolder);
                                        RefreshView();
                                    }

                                })
                                .setNegativeButton(R.string.no, null)
                                .show();
                    }
                }
            }
            // The redraw and notifyItemChanged put the swiped row back; if the file is deleted it
            // disappears only when the refresh after confirmation lands.
            viewHolder.itemView.invalidate();

            v.parent.notifyItemChanged(pos);
        }

        // Draws the background and the trash icon while swiping
        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            View itemView = viewHolder.itemView;
            // The red area follows the finger and runs 20 px past it, so no gap shows between the
            // background and the sliding row.
            if (dX > 0) {


                background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX)+20,
                        itemView.getBottom());
            } else if (dX < 0) {

                background.setBounds(itemView.getRight() + ((int) dX) -20,
                        itemView.getTop(), itemView.getRight(), itemView.getBottom());

            } else {
                background.setBounds(0, 0, 0, 0);
            }
            background.draw(c);
            // now the icon
            if (icon != null) {

                // One margin centres the icon vertically and also insets it from the row edge.
                // Example: a 120 px row and a 48 px icon give a margin of 36, so the icon's top is
                // 36 px below the row's top.
                int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                int itemHeight = itemView.getHeight();

                int intrinsicHeight = icon.getIntrinsicHeight();

                int top = itemView.getTop() + ((itemHeight - intrinsicHeight) / 2)
                        ;
                int bottom = top + intrinsicHeight;


                if (dX > 0) { // Swiping to the right
                    int left = itemView.getLeft() + iconMargin;
                    int right = left + icon.getIntrinsicWidth();
                    int rright = itemView.getLeft() + iconMargin;
                    icon.setBounds(left, top, right, bottom);
                    background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20,
                            itemView.getBottom());
                } else if (dX < 0) { // Swiping to the left
                    // Swiping left places the icon's right edge one margin in from the row's right
                    // edge.
                    int left = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
                    int right = itemView.getRight() - iconMargin;
                    icon.setBounds(left, top, right, bottom);
                    background.setBounds(itemView.getRight() + ((int) dX) - 20,
                            itemView.getTop(), itemView.getRight(), itemView.getBottom());
                } else { // view is unSwiped
                    background.setBounds(0, 0, 0, 0);
                }
                background.draw(c);

                // The icon is drawn only while the row is displaced; at rest there is nothing
                // under it.
                if(dX != 0) {
                    icon.draw(c);
                }
            }

        }
    }// End SwipeCallback

    // List view showing the files of the current folder.
    private RecyclerView fileListView;
    // Adapter of the current file list
    private FilesAdapter currentFilesAdapter;
    private void SetupFilesAdapter()
    {
        // The list is created once and then kept, because refreshes refill this same object and
        // the adapter holds a reference to it.
        if(currentFileList == null) {
            currentFileList = new ArrayList<FileBrowserNode>();
        }
        // The adapter copies directorySelectionMode now; a later change of mode does not reach an
        // adapter that already exists.
        currentFilesAdapter = new FilesAdapter(getActivity(), currentFileList, directorySelectionMode);
        // Must be set before any row is built, since getContext and the click handlers go through
        // parent.
        currentFilesAdapter.parent = this;
        if(fileListView!=null)
            fileListView.setAdapter( currentFilesAdapter );
    }

    // Go up to the parent folder, asking for storage permissions when leaving the default home
    private void OnBackPressed()
    {
        // Goes up one level; nothing happens at the root "/" or when the node has no parent, as
        // with the MediaStore library root.
        if(currentDir == null)
            return;
        Log.e(TAG, "GO UP. Now in "+ currentDir.getPath() + " Parent: "+ (currentDir.getParent()!=null?currentDir.getParent().getPath() : "null"));
        if(currentDir.getPath().equals("/"))
            return;

        DiapasonApp app = (DiapasonApp) getActivity().getApplication();
        if ( currentDir.getParent() != null ) {
            String path = currentDir.getParent().getPath();
            // A contains test on the default home path: parents inside home are entered at once,
            // while parents outside it ask for storage permissions first.
            if( path.contains(getDefaultHomePath(doGetActivity())) )
            {
                currentDir = currentDir.getParent();
                RefreshView();
            }
            else
            {
                ArrayList<String> notGranted = DiapasonApp.GetStoragePermissions();
                PermissionManager.requestPermissionResultListener ev = new PermissionManager.requestPermissionResultListener() {

                    @Override
                    public void onPermissionResult(int result, boolean fromCallback) {
                        // A result of 0 is treated as refusal and shows the permission message;
                        // any other result moves up one level and reloads.
                        if( result == 0 )
                        {
                            QuickAlert.Simple(DiapasonApp.getPermissionMessage(getActivity(), false));
                        }
                        else
                        {
                            currentDir = currentDir.getParent();
                            RefreshView();
                        }
                    }

                    @Override
                    public boolean wantRetry() {
                        return false;
                    }

                    @Override
                    public Activity getActivity() {
                        // Goes through doGetActivity because a plain getActivity() call here would
                        // run this override itself.
                        return doGetActivity();
                    }
                };
                app.GetPermissionManager().requestPermissions( getActivity(), ev, notGranted.toArray(new String[notGranted.size()]), false, false );
            }

        }
    }


    private void OnCancelPressed()
    {
        // The handler is optional; with none set, cancel does nothing.
        if(filebrowserHandler!=null)
            filebrowserHandler.OnFilebrowserCancel(this);
    }

    private void OnConfirmPressed()
    {
        FileBrowserNode node;
        // Folder mode confirms the folder being shown; file mode needs a highlighted row and
        // otherwise returns without calling the handler.
        if(directorySelectionMode)
            node = currentDir;
        else {
            int selection = currentFilesAdapter.GetSelectedFilePos();
            if(selection == -1)
                return;
            node = ((FilesAdapter) fileListView.getAdapter()).getItem(selection);
        }
        if(node != null)
        {
            if(filebrowserHandler!=null)
            {
                // A one-element list keeps the same callback shape as a multi-file import.
                ArrayList<File> singleFile = new ArrayList<File>();
                singleFile.add(node.getFile());
                filebrowserHandler.OnFilebrowserConfirm(this, singleFile, GetSeparateStemsMode());
            }
        }
    }

    public enum SeparateStemsMode
    {
        None,
        RemoveVocals,
        UnmixTracks
    }
    /**
     * Static, so the chosen mode is kept for later browser instances; it switches only between the
     * two non-None values.
     */
    static SeparateStemsMode currentSeparateStemsMode = SeparateStemsMode.RemoveVocals;

    public SeparateStemsMode GetSeparateStemsMode()
    {
        CheckBox checkBox = fragmentView.findViewById(R.id.separate_stems_check);
        // An unticked checkbox means None whatever mode is stored.
        if(!checkBox.isChecked())
            return SeparateStemsMode.None;
        return currentSeparateStemsMode;

    }

    private void OnDeleteSelectedFiles()
    {
        // Deletes the marked files, hides the delete and import controls, then reloads the folder.
        currentFilesAdapter.DeleteCheckedFiles();
        SetDeleteCheckedButtonVisibility(false);
        SetConfirmButtonState(false, filetypesToShow);
        RefreshView();
    }

    private void OnImportPressed()
    {
        // Imports the ticked files; marked folders are dropped, and the handler is called only
        // when at least one file is left.
        ArrayList<File> selectedFiles = currentFilesAdapter.markedForDeletion;
        ArrayList<File> supportedFiles = new ArrayList<>();
        if(!selectedFiles.isEmpty()) {
            for( int i = 0; i < selectedFiles.size(); ++i)
            {
                if( !selectedFiles.get(i).isDirectory() )
                    supportedFiles.add( selectedFiles.get(i) );
            }
            if(supportedFiles.size()>0) {
                if (filebrowserHandler != null)
                    filebrowserHandler.OnFilebrowserConfirm(this, supportedFiles, GetSeparateStemsMode());
            }
        }
    }

    // Extensions of the files shown as audio files.
    final List<String> AudioFileTypes = new ArrayList<String>(Arrays.asList("mp3","wav","aif","aiff","m4a","mp4","sng","sgw","opus","w64","flac","aac","dawproject" ));
    final List<String> SongFileTypes = new ArrayList<String>(Arrays.asList(".sng", ".sgw", "dawproject" ));

    // Reloads the files of the current directory in the background.
    private void RefreshCurrentFileList()
    {
        // The folder is captured now so that the callback can tell whether the user has moved on
        // before the result arrived.
        FileBrowserNode dir = currentDir;
        if(dir==null)
            return;
        // The extension list is copied so that filter changes made while the worker thread runs do
        // not affect this load.
        dir.getFileList(new ArrayList<String>(extensionsToShow), directorySelectionMode, new GetFileListListener() {
            @Override
            public void onListReady(List<FileBrowserNode> list) {
            // A result for a folder that is no longer current is dropped.
            if(dir != currentDir)
                return;
            // Refilled in place so the adapter, which holds this same list, sees the new contents.
            if(currentFileList != null)
            {
                currentFileList.clear();
                currentFileList.addAll(list);
            }
            else
                currentFileList = list;

                // Filter out temporary reload song files.
                FilterFileList();

                // Check the folder and see if there are songs
                CheckEmptyFolder();

                Log.i(TAG, "current files adapter: " + currentFilesAdapter);

                // ClearSelections also calls notifyDataSetChanged, which is what makes the
                // refilled list appear.
                if(currentFilesAdapter!=null)
                    currentFilesAdapter.ClearSelections();
            }
        }, disableShareStorage);
    }

    // Refresh the file list and the current folder label
    final void RefreshView()
    {
        // The load is asynchronous while the label changes at once, so the title can show the new
        // folder before its files arrive.
        RefreshCurrentFileList();
        if(currentDir != null)
            textCurrentDir.setText( GetDirFriendlyName(currentDir));
    }

    // Removes temporary ReloadSongTemp song files from the list
    public void FilterFileList()
    {
        try {
            // Removing an item while a for-each loop is running throws
            // ConcurrentModificationException, so each pass removes one match and starts over. Two
            // temp files take three passes, the last one finding nothing.
            while (true){
                boolean removed = false;
                for (FileBrowserNode node : currentFileList)
                {
                    if (node.getName().startsWith("ReloadSongTemp") && node.getName().endsWith(".sng"))
                    {
                        currentFileList.remove( node );
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    break;
                }
            }
        } catch (Exception e) { }
    }

    // Check if the folder contains items
    public void CheckEmptyFolder()
    {
        // Runs only for the first listing after onCreateView; justOpened is cleared before any
        // other work.
        if(justOpened)
        {
            justOpened = false;
            if( currentFileList == null || currentFileList.size() == 0 )
            {
                // Fall back to the default home folder
                CheckDefaultHome();
                if( currentDir!=null) {
                    currentDir.getFileList(extensionsToShow, directorySelectionMode, new GetFileListListener() {
                        @Override
                        public void onListReady(List<FileBrowserNode> list) {
                            currentFileList.clear();
                            currentFileList.addAll(list);
                            FilterFileList();
                            if(currentFilesAdapter!=null)
                                currentFilesAdapter.ClearSelections();
                        }
                    }, disableShareStorage);
                }
            }
        }
    }
    // The delete files button is not shown, so there is nothing to update
    private void SetDeleteCheckedButtonVisibility(boolean shouldDisplay)
    {
    }
    // Enable or disable the confrim and import buttons on the bottom of the File system panel.
    // Checked files enable the Import selection
    private void SetConfirmButtonState(boolean checked, int filetype)
    {
        // The confirm button depends only on folder mode; the checked flag only drives the import
        // button, which is left untouched in song mode.
        confirmButton.setVisibility( directorySelectionMode ? View.VISIBLE : View.GONE);
        if(filetype != FILETYPE_SONG)
            importButton.setVisibility( checked ? View.VISIBLE : View.GONE);
    }
    // Display the folder name in plain text whenever possible
    public String GetDirFriendlyName(FileBrowserNode node)
    {
        // Returns "" for a null node; nodes with a null name also give "".
        if(node==null)
            return "";
        String strFolderName = "";
        String strFolderPath = node.getAbsolutePath();
        String strName = node.getName();
        if(strName==null)
            strName = "";

        // The default home folder is shown with a fixed label chosen by the app variant instead of
        // its real directory name.
        if( strFolderName != null && getDefaultHomePath(doGetActivity()) != null && getDefaultHomePath(doGetActivity()).equals(strFolderPath) ) {
            if( DiapasonApp.IsSongtree() )
                return "Songtree";
            else if( DiapasonApp.IsTunerStatic() )
                return "Temperaments";
            else
                return "n-Track";

        }

        strFolderName += strName;
        return strFolderName;
    }
    // Display the default library folder if not yet set to another file path.
    public void CheckDefaultHome()
    {
        // No current folder was set
        // Set a proper default home folder
        if(currentDir == null || currentDir.getPath().equals("/") )
        {
            // "/" counts as no folder chosen yet, and the default home is used instead.
            SetDefaultHome(true);
        }
    }
    // Extension filter list
    private int filetypesToShow = 0;
    private void AddToExtensionsFilter(String ext)
    {
        // Entries are lowercase extensions without the dot, as in SetExtensionsFilter.
        extensionsToShow.add(ext);
    }
    private void ClearExtensionsFilter()
    {
        extensionsToShow.clear();
    }
    private boolean IsExtensionsFilterEmpty()
    {
        return extensionsToShow.size() == 0;
    }
    List<String> extensionsToShow = new ArrayList<String>(); // no extensions shown

    // Removes an extension from the filter.
    public void RemoveFromExtensionsFilter(String ext)
    {
        // List.remove(Object) removes only the first occurrence, so a duplicate entry would stay.
        if(extensionsToShow.contains(ext))
            extensionsToShow.remove(ext);
    }

    // Filterable types
    public static final int FILETYPE_ALL = 0;
    /**
     * filetypesToShow holds one of these values, which is also the key of lastCurrentDir, so each
     * type remembers its own last folder.
     */
    public static final int FILETYPE_SONG = 1;
    public static final int FILETYPE_AUDIO = 2;
    public static final int FILETYPE_MIDI = 4;
    public static final int FILETYPE_WAV = 5;
    public static final int FILETYPES_COUNT = 6;
    // Converts native file type flags into one of the FILETYPE values.
    public static int NativePrendinomeToType(int filetype)
    {
        // Reads the multi-file bit and clears it, then maps what remains. Example: 0x41 sets
        // multifile and leaves 1, giving FILETYPE_AUDIO; 1 alone gives FILETYPE_WAV; 0x10040 gives
        // FILETYPE_SONG; any unlisted value gives FILETYPE_ALL.
        boolean multifile = ((filetype & PRENDINOME_MULTI) != 0);
        filetype &= ~PRENDINOME_MULTI;
        switch(filetype)
        {
            case 1:
                return multifile ? FILETYPE_AUDIO : FILETYPE_WAV;
            case PRENDINOME_SNG_ONLY:
            case 2:
                return FILETYPE_SONG;
        }
        return FILETYPE_ALL;
    }
    // Sets the extension filter and the dialog title for the given file type
    public void SetExtensionsFilter(int filetype)
    {
        // Replaces the filter and sets the dialog title, but does not reload; the next RefreshView
        // uses the new filter. FILETYPE_ALL leaves the filter empty.
        filetypesToShow = filetype;
        ClearExtensionsFilter();
        int menuTitle = R.string.select_file;
        switch (filetypesToShow)
        {
            case FILETYPE_SONG:
                AddToExtensionsFilter("sng");
                AddToExtensionsFilter("sgw");
                AddToExtensionsFilter("dawproject");
                menuTitle =  R.string.open_song;
                break;
            case FILETYPE_AUDIO:
                // Audio mode lists every entry of AudioFileTypes, song formats included, plus MIDI
                // files.
                for(int i=0; i<AudioFileTypes.size(); i++)
                {
                    AddToExtensionsFilter( AudioFileTypes.get(i) );
                }
                AddToExtensionsFilter("mid");

                menuTitle = R.string.import_audio_file;
                break;
            case FILETYPE_WAV:
                AddToExtensionsFilter("wav");
                menuTitle = R.string.import_audio_file;
                break;
            case FILETYPE_MIDI:
                AddToExtensionsFilter("mid");
                menuTitle = R.string.import_midi_file;
                break;
        }
        // Folder mode uses its own title for every file type.
        if(this.directorySelectionMode)
            menuTitle = R.string.select_folder;
        // Before the dialog exists getDialog() is null and the title is not applied.
        if( getDialog() != null)
            getDialog().setTitle(menuTitle);
    }

// * * * * Application Actions
    private View fragmentView = null;

    /**
     * Receives confirm and cancel; with none set, both are ignored.
     */
    private FilebrowserListener filebrowserHandler = null;

    private Button confirmButton, importButton;
    private boolean directorySelectionMode = false;

    private TextView textCurrentDir;

    /**
     * Set again in each onCreateView and consumed by the first CheckEmptyFolder.
     */
    boolean justOpened = true;

    /**
     * Bit values of the native file-type code; NativePrendinomeToType masks PRENDINOME_MULTI out
     * before it compares.
     */
    static final int PRENDINOME_MULTI = 0x40;
    static final int PRENDINOME_SNG_ONLY = 0x10000;
    public static String getAppStoragePath(Activity activity)
    {
        // Returns null when there is no activity or application, so callers of getDefaultHomePath
        // must accept null.
        if(activity == null)
            return null;
        DiapasonApp app = (DiapasonApp) activity.getApplication();
        if(app == null)
            return null;
        return app.GetStoragePath();
    }
    public static String getDefaultHomePath(Activity activity)
    {
        // The home folder depends on the app variant: the external storage root (or "/" when there
        // is none), a "Temperaments" folder under app storage that is created if missing, or app
        // storage itself.
        if( DiapasonApp.IsSongtree() ) {
            File sdcard = Environment.getExternalStorageDirectory();
            if( sdcard != null )
                return sdcard.getAbsolutePath();
            return "/"; // some kind of fallback
        }
        else if( DiapasonApp.IsTunerStatic() )
        {
            String path = getAppStoragePath(activity);
            if (path == null)
                return null;
            path = path + "/Temperaments";
            try {
                (new File(path)).mkdirs(); // try to create dir
            } catch (Exception exc) {
                // ignore
            }
            return path;
        }
        else {
            return getAppStoragePath(activity);
        }
    }

    private void toggleSeparateStemsMode(View v)
    {
        // Switches between the two active modes and refreshes the button text; None comes only
        // from the unticked checkbox.
        currentSeparateStemsMode = (currentSeparateStemsMode==SeparateStemsMode.RemoveVocals) ? SeparateStemsMode.UnmixTracks : SeparateStemsMode.RemoveVocals;
        this.UpdateSeparateStems();
    }

    private void setSeparateStemsVisible(CompoundButton button, boolean checked)
    {
        View modeButton = fragmentView.findViewById(R.id.separate_stems_mode);
        // The mode button is visible only while the stems checkbox is ticked.
        modeButton.setVisibility(checked?View.VISIBLE:View.GONE);
    }

    public void UpdateSeparateStems()
    {
        // Stem separation is offered only when picking audio or WAV files outside folder mode;
        // this method only ever hides the group, never shows it.
        boolean allowSeparateStemsMode = directorySelectionMode == false && (this.filetypesToShow == FILETYPE_AUDIO || this.filetypesToShow == FILETYPE_WAV);
        if(!allowSeparateStemsMode)
        {
            View separateStemsButtons = fragmentView.findViewById(R.id.separate_stems_buttons);
            separateStemsButtons.setVisibility(View.GONE);
        }

        Button modeButton = (Button)fragmentView.findViewById(R.id.separate_stems_mode);
        {
            modeButton.setText(currentSeparateStemsMode == SeparateStemsMode.RemoveVocals ? nString.get(2183) : nString.get(1004));
        }
    }

    public Activity doGetActivity()
    {
        // Wrapper used by anonymous classes whose own getActivity override would otherwise be
        // called instead of the fragment's.
        return getActivity();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.button_confirm:
                OnConfirmPressed();
                break;

            case R.id.button_back:
                OnBackPressed();
                break;
            case R.id.button_home:
                // The home button offers a choice when there is more than one storage root and
                // otherwise goes straight to the default home.
                ExternalStorageRoot[] roots = DiapasonApp.GetExternalStorageRootFolders(doGetActivity());
                List<ExternalStorageRoot> rootsList = new ArrayList<ExternalStorageRoot>();

                for (int i = 0; i < roots.length; i++) {
                    rootsList.add(roots[i]);
                }
                // If more than one root path exists, show a selection dialog
                // with the default home and all external storage roots.
                if (rootsList.size() > 1) {

                    // Prepend the default home folder to the selection list
                    ExternalStorageRoot defaultHome = new ExternalStorageRoot();
                    defaultHome.name = getDefaultHomePath(doGetActivity());
                    defaultHome.readableName = "n-Track shared folder (default)";
                    // The default home is put first, so with two roots the dialog shows three
                    // entries and the first is the default.
                    rootsList.add(0, defaultHome);

                    ArrayList<String> readableNames = new ArrayList<String>();
                    for (int i = 0; i < rootsList.size(); i++)
                        readableNames.add(rootsList.get(i).readableName);

                    String[] items = readableNames.toArray(new String[0]);

                    final FilebrowserFragment owner = this;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Choose folder");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // An out-of-range choice keeps the current folder, but the view is
                            // refreshed anyway.
                            if (which >= 0 && which < rootsList.size())
                                owner.SetCurrentDir(rootsList.get(which).name);
                            owner.RefreshView();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // false skips the music-library switch, so the home button always opens a real
                    // folder.
                    SetDefaultHome(false);
                    RefreshView();
                }
                break;
            // Ask for a folder name and create it in the current folder.
            case R.id.button_create_folder:
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                alert.setTitle(nString.get(65344));

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                input.setText("");
                input.setHint( nString.get(65343));
                alert.setView(input);

                alert.setPositiveButton(nString.get(318),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                        if (currentDir != null) {
                            String name = input.getText().toString();
                            // An empty name does nothing. A name that contains "/" creates nested
                            // folders, because mkdirs creates every missing level.
                            if(name!=null && name.length()>0) {
                                File newDirectory = new File(currentDir.getAbsolutePath(), name);
                                // mkdirs returns false when the folder already exists or could not
                                // be made; the browser then stays where it is.
                                if (newDirectory.mkdirs()) // returns true if created
                                {
                                    currentDir = new FileBrowserNodeFile(doGetActivity(), newDirectory);
                                    RefreshView();
                                }
                            }
                        }
                        } catch (SecurityException ex)
                        {
                            // A SecurityException from mkdirs shows a toast instead of reaching
                            // the dialog.
                            QuickAlert.Toast(nString.get(40388));
                        }
                    }
                });

                alert.setNegativeButton( nString.get(304), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });



                alert.show();
                break;
            case R.id.button_import_checked:
                OnImportPressed();
                break;
            default:
                Log.e(TAG,"Button not handled");
        }
    }

    /** Builds the file browser view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AnalyticsTracker.SendScreenView("FileBrowser");
        try {
            // Reset on each build so the empty-folder fallback applies to the first listing of
            // this opening.
            justOpened = true;

            fragmentView = inflater.inflate(R.layout.filebrowser, container, false);

            fileListView = fragmentView.findViewById(R.id.listview_files);

            confirmButton = (Button) fragmentView.findViewById(R.id.button_confirm);
            importButton = (Button) fragmentView.findViewById(R.id.button_import_checked);

            textCurrentDir = (TextView) fragmentView.findViewById(R.id.textview_location);
            textCurrentDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentDir != null && currentDir.getPath().length() > 0)
                        QuickAlert.Toast(currentDir.getPath());
                }
            });

            // The starting folder comes from, in order: openInSpecificFolder, the last folder used
            // for this file type, or "/", which CheckDefaultHome then swaps for the default home.
            if (openInSpecificFolder != null && openInSpecificFolder.length() > 0) {
                currentDir = new FileBrowserNodeFile(doGetActivity(), openInSpecificFolder);
            } else {
                // Initializes to the last visited folder if it matches the same type of filebrowser.
                if (lastCurrentDir.containsKey(filetypesToShow))
                    currentDir = lastCurrentDir.get(filetypesToShow);
                else {

                    currentDir = new FileBrowserNodeFile(doGetActivity(), "/");
                }
            }

            CheckDefaultHome();
            // The adapter must exist before the load starts, so the callback refills the list the
            // adapter already holds.
            SetupFilesAdapter();
            // This first load copies extensionsToShow as it is now; the SetExtensionsFilter call
            // near the end does not change it.
            RefreshCurrentFileList();

            // Set current directory
            textCurrentDir.setText(GetDirFriendlyName(currentDir));

            SetupFilesAdapter();
            if (currentFilesAdapter != null)
                fileListView.setAdapter(currentFilesAdapter);

            fileListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Swipe-to-delete acts on the adapter created just above.
            SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(currentFilesAdapter);
            ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
            itemTouchhelper.attachToRecyclerView(fileListView);

            fragmentView.findViewById(R.id.button_confirm).setOnClickListener(this);

            fragmentView.findViewById(R.id.button_back).setOnClickListener(this);
            fragmentView.findViewById(R.id.button_home).setOnClickListener(this);
            fragmentView.findViewById(R.id.button_create_folder).setOnClickListener(this);
            ((Button) fragmentView.findViewById(R.id.button_create_folder)).setTypeface(Font.Awesome(getActivity()));
            // The create-folder button appears only when picking a folder.
            fragmentView.findViewById(R.id.button_create_folder).setVisibility(directorySelectionMode ? View.VISIBLE : View.GONE);

            fragmentView.findViewById(R.id.button_import_checked).setOnClickListener(this);
            ((Button) fragmentView.findViewById(R.id.button_import_checked)).setText(nString.get(357));

            ((Button) fragmentView.findViewById(R.id.separate_stems_mode)).setTypeface(Font.Montserrat(doGetActivity()));
            ((CheckBox) fragmentView.findViewById(R.id.separate_stems_check)).setTypeface(Font.Montserrat(doGetActivity()));

            this.UpdateSeparateStems();

            ((Button) fragmentView.findViewById(R.id.separate_stems_mode)).setOnClickListener(view -> onSeparateStemsModeClick(this, view));
            ((CheckBox) fragmentView.findViewById(R.id.separate_stems_check)).setOnCheckedChangeListener((buttonView, isChecked) -> onSeparateStemsChecked(this, buttonView, isChecked));

            // Apply the extension filter for the current file type.
            SetExtensionsFilter(filetypesToShow);

            // Show or hide the Accept button
            confirmButton.setVisibility((!directorySelectionMode) ? View.GONE : View.VISIBLE);

            return fragmentView;
        }
        catch(InflateException e)
        {
            nTrackLog.d("Filebrowser", "InflateException, rooted device?");
            // If inflation fails, no view is returned.
            return null;
        }
    }

    // Save current File Browser, last visited directory cache.
    static TreeMap<Integer, FileBrowserNode> lastCurrentDir = new TreeMap<Integer, FileBrowserNode>();

    // Returns the only song file of a song folder, or null
    public File IsSongFolderSingleFile(String path)
    {
        // Only sng and sgw files directly listed in a song folder are counted, folders excluded.
        // Exactly one gives that file; zero or two or more give null.
        if( Song.IsSongFolder(path) )
        {
            ArrayList<String> songExtensions = new ArrayList<String>();
            songExtensions.add("sng");
            songExtensions.add("sgw");
            List<File> files = FileUtils.getFileList(path, songExtensions, false);
            File singleFile = null;
            int fileCount = 0;
            for( int i = 0; i < files.size(); i++ )
            {
                if( !files.get(i).isDirectory() )
                {
                    fileCount++;
                    singleFile = files.get(i);
                }
            }
            if( fileCount == 1 )
                return singleFile;
        }
        return null;
    }

    // Handle file click states.
    public void onItemClick(int position, View v)
    {
        // Saved before acting, so reopening for the same file type starts in the folder where this
        // tap happened.
        lastCurrentDir.put(filetypesToShow, currentDir);

        FileBrowserNode node = currentFilesAdapter.getItem(position);

        if( node != null )
        {
            if( node.isSystemPicker() )
            {

                // The picker methods report cancel themselves before the system picker or folder
                // access request is launched, since the result goes to the activity.
                if (directorySelectionMode)
                    GetAccessToDirectory();
                else
                    OpenWithSystemPicker();

            }
            else
            if( node.isExternalStorageLink() )
            {
                // The storage link always opens the public Music directory.
                File dirMusic = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC );
                currentDir = new FileBrowserNodeFile(doGetActivity(), dirMusic);
                RefreshView();
            }
            else
            {
                File singleFile = null;
                if( !directorySelectionMode )
                    singleFile = IsSongFolderSingleFile(node.getPath());
                // In song mode a tap on a song folder that holds one song file confirms that file
                // directly instead of opening the folder.
                if( singleFile != null && filetypesToShow == FILETYPE_SONG && filebrowserHandler!=null)
                {
                    ArrayList<File> singleFileArr = new ArrayList<File>();
                    singleFileArr.add(singleFile);
                    filebrowserHandler.OnFilebrowserConfirm(this, singleFileArr, GetSeparateStemsMode());
                }
                else
                if(node.isDirectory())
                {
                    currentDir = node;
                    RefreshView();
                }
                else
                {
                    // In file mode a tap on a file highlights it and confirms at once; in folder
                    // mode file taps do nothing.
                    if( !directorySelectionMode ) {
                        // set the background color of forcus item

                        v.setBackgroundResource(R.color.filebrowser_selected);
                        currentFilesAdapter.SetSelectedFilePos(position);
                        OnConfirmPressed();
                    }
                }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (!DiapasonApp.IsTunerStatic()) {
            // Width is the larger of 70% of the screen and 500 times RenderingUtils.GetDip(): a
            // 2400 px screen with a factor of 2 gives max(1680, 1000) = 1680. The tuner variant
            // keeps the default size.
            getDialog().getWindow().setLayout((int) Math.max(RenderingUtils.GetScreenWidth() * 0.7, RenderingUtils.GetDip() * 500), LinearLayout.LayoutParams.MATCH_PARENT);
        }
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // File System Data Item callback interfaces
    public interface GetFileListListener
    {
        /**
         * getFileList calls this on the main thread.
         */
        public void onListReady(List<FileBrowserNode> list);
    }

    /**
     * One record type serves every level of the MediaStore tree: artist nodes fill artist and
     * artistid, album nodes add albumid and album, and song nodes fill everything including path.
     */
    public class MediaStoreSong
    {
        public String artist;
        public String path;
        public String album;
        public String title;
        public String albumKey;
        public boolean isUnknownArtist = false;
        public long songid;
        public long artistid;
        public long albumid;
    }

    // Virtual directory structure to hold music application like database information.
    public abstract class FileBrowserNode
    {
        public abstract String getAbsolutePath();
        public abstract FileBrowserNode getParent();
        public Activity nodeContext = null;
        public abstract String getName();
        public abstract boolean isDirectory();
        public boolean isExternalStorageLink() { return false; }
        public boolean isSystemPicker() { return false; }
        public abstract String getPath();
        public abstract File getFile();
        public abstract List<FileBrowserNode> getFileListSync(List<String> extensionsToShow, boolean directorySelectionMode, boolean disableShareStorage);

        public abstract boolean isMusicLibrary();
        public abstract boolean isBackupFolder();
        public abstract boolean canDelete();
        /**
         * Every call starts its own thread, and the listener runs on the main looper, so it may
         * update views.
         */
        public void getFileList(final List<String> extensionsToShow, final boolean directorySelectionMode, final GetFileListListener listListener, final boolean disableShareStorage)
        {
            // Every call starts its own thread, and nothing cancels an earlier one. Listeners
            // decide whether a late result still applies.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    final List<FileBrowserNode> list = getFileListSync(extensionsToShow, directorySelectionMode, disableShareStorage);
                    Handler mainThreadHandler = new Handler( Looper.getMainLooper() );
                    mainThreadHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            listListener.onListReady(list);
                        }
                    } );
                }
            }).start();
        }

        public FileBrowserNode(Activity nodeContext)
        {
            this.nodeContext = nodeContext;
        }
        /**
         * Same as above with shared-storage entries allowed.
         */
        public void getFileList(final List<String> extensionsToShow, final boolean directorySelectionMode, final GetFileListListener listListener)
        {
            getFileList(extensionsToShow, directorySelectionMode, listListener, false);
        }
    }
    // End FileBrowserNode

    public class FileBrowserNodeSystemPicker extends FileBrowserNode {

        /**
         * A list entry that is never entered: onItemClick launches the system picker instead. It
         * has no file and an empty path, and cannot be deleted.
         */
        public FileBrowserNodeSystemPicker(Activity nodeContext) {
            super(nodeContext);
        }

        public Cursor getCursor(ContentResolver cr)
        {
            return null;
        }
        public boolean isSystemPicker() { return true; }
        public boolean isMusicLibrary() {
            return false;
        }
        public boolean isBackupFolder() { return false; }

        public String getName()
        {
            return nString.get(57201);
        }

        public boolean isDirectory() {
            return true;
        }
        public String getAbsolutePath()
        {
            return "";
        }

        public String getPath()
        {
            return "";
        }

        public File getFile() {
            return null;
        }

        public FileBrowserNode getParent()
        {
            return null;
        }

        public List<FileBrowserNode> getFileListSync(List<String> extensionsToShow, boolean directorySelectionMode, boolean disableShareStorage)
        {
            return null;
        }
        public FileBrowserNodeMediaStore getNodeFromCursor(Cursor cursor){ return null; };
        public FileBrowserNodeMediaStore createChildNode(){return null; };

        public boolean canDelete() { return false; }

    }

    /**
     * Another list entry that is never entered: onItemClick replaces it with a node for the public
     * Music directory.
     */
    public class FileBrowserNodeExternalStorage extends FileBrowserNode {

        public FileBrowserNodeExternalStorage(Activity nodeContext) {
            super(nodeContext);
        }

        public Cursor getCursor(ContentResolver cr)
        {
            return null;
        }
        public boolean isSystemPicker() { return false; }
        public boolean isMusicLibrary() {
            return false;
        }
        public boolean isBackupFolder() { return false; }

        public String getName()
        {
            return nString.get(2199);
        }

        public boolean isDirectory() {
            return true;
        }
        public boolean isExternalStorageLink() {
            return true;
        }
        public String getAbsolutePath()
        {
            return "";
        }

        public String getPath()
        {
            return "";
        }

        public File getFile() {
            return null;
        }

        public FileBrowserNode getParent()
        {
            return null;
        }

        public List<FileBrowserNode> getFileListSync(List<String> extensionsToShow, boolean directorySelectionMode, boolean disableShareStorage)
        {
            return null;
        }
        public FileBrowserNodeMediaStore getNodeFromCursor(Cursor cursor){ return null; };
        public FileBrowserNodeMediaStore createChildNode(){return null; };
        public boolean canDelete() { return false; }

    }

    /**
     * Root of the MediaStore tree. getFileListSync is shared by every level, while each level's
     * getCursor and getNodeFromCursor decide what is queried and which node type is built: root,
     * then artist, then album, then song, via createChildNode.
     */
    public class FileBrowserNodeMediaStore extends FileBrowserNode {

        public FileBrowserNodeMediaStore(Activity nodeContext) {
            super(nodeContext);
        }

        /**
         * The root's record stays empty, so getFile is null and both paths are "".
         */
        MediaStoreSong song = new MediaStoreSong();
        /**
         * Set by the parent's getNodeFromCursor; the root has none, so going back from the library
         * root does nothing.
         */
        FileBrowserNodeMediaStore parent = null;

        public Cursor getCursor(ContentResolver cr)
        {
            Uri media = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String order = "artist";
            // The root lists artists, sorted by artist name.
            Cursor musicCursor = cr.query(media, null, null, null, order);
            return musicCursor;
        }
        public boolean isMusicLibrary() { return true; }
        public boolean isBackupFolder() { return false; }
        public boolean canDelete() { return false; }

        /**
         * Returning true keeps a built node out of its parent's list; only album nodes override
         * this.
         */
        public boolean wantExclude()
        {
            return false;
        }

        public boolean isDirectory() {
            return true;
        }
        public String getAbsolutePath()
        {
            File file = getFile();
            if(file==null)
                return "";
            return file.getAbsolutePath();
        }

        public String getPath()
        {
            File file = getFile();
            if(file==null)
                return "";
            return file.getPath();
        }

        public String getName()
        {
            return nString.get(65422);
        }
        public File getFile()
        {
            if(song.path == null)
                return null;
            return new File(song.path);
        }

        public FileBrowserNode getParent()
        {
            return parent;
        }

        // Get the top level list
        public List<FileBrowserNode> getFileListSync(List<String> extensionsToShow, boolean directorySelectionMode, boolean disableShareStorage)
        {


            List<FileBrowserNode> list = new ArrayList<FileBrowserNode>();
            Cursor musicCursor = null;
            try {
                // Query failures are logged and whatever was collected so far is returned; the
                // finally block closes the cursor in every case.
                musicCursor = getCursor(nodeContext.getContentResolver());
                if (musicCursor != null && musicCursor.moveToFirst()) {
                    do {
                        FileBrowserNodeMediaStore entry = getNodeFromCursor(musicCursor);
                        if(entry!=null && !entry.wantExclude() )
                            list.add(entry);
                    } while (musicCursor.moveToNext());
                }
            }
            catch(IllegalArgumentException e)
            {
                Log.d( "ContentResolver", "IllegalArgumentException" );
            }
            catch(SecurityException e)
            {
                Log.d( "ContentResolver", "SecurityException" );
            }
            catch(RuntimeException e)
            {
                Log.d( "ContentResolver", "CursorWindowAllocationException/RuntimeException" );
            }
            finally
            {
                if(musicCursor!=null)
                    musicCursor.close();
            }
            // Sort by name


            if(list!=null) {
                // Sorted by display name, with null names first.
                Collections.sort(list, new Comparator<FileBrowserNode>() {
                    @Override
                    public int compare(FileBrowserNode node1, FileBrowserNode node2)
                    {
                        if(node1 == null || node2 == null)
                            return 0;
                        if(node1.getName()==null)
                            return -1;
                        if(node2.getName()==null)
                            return 1;
                        return node1.getName().compareTo(node2.getName());
                    }
                });
            }
            return list;
        }
        public FileBrowserNodeMediaStore getNodeFromCursor(Cursor cursor)
        {
            FileBrowserNodeMediaStore childNode;

            int idColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int artistColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ARTIST);

            MediaStoreSong song = new MediaStoreSong();
            if( -1 != artistColumn)
                song.artist = cursor.getString(artistColumn);
            if( -1 != idColumn)
                song.artistid = cursor.getLong(idColumn);

            // Rows with neither an id nor a name are skipped.
            if( 0 == song.artistid && song.artist == null)
            {
                return null;
            }

            // The provider's "<unknown>" artist is shown under a localized label and flagged, so
            // its albums can later be checked by wantExclude.
            if(song.artist.equals("<unknown>"))
            {
                song.artist = nString.get(65421);
                song.isUnknownArtist = true;
            }

            childNode = createChildNode();
            childNode.parent = this;
            childNode.song = song;

            return childNode;

        }
        public FileBrowserNodeMediaStore createChildNode()
        {
            // Children of the root are artist nodes.
            return new FileBrowserNodeMediaStoreArtist(nodeContext);
        };


    }

    /**
     * Lists the albums of one artist. It has no file, so its path is "", and it inherits canDelete
     * false.
     */
    public class FileBrowserNodeMediaStoreArtist extends FileBrowserNodeMediaStore {

        public FileBrowserNodeMediaStoreArtist(Activity nodeContext) {
            super(nodeContext);
        }
        public File getFile()
        {
            return null;
        }

        public String getName()
        {
            return this.song.artist == null ? "Unknown" : this.song.artist;
        }

        public boolean isDirectory() {
            return true;
        }
        /**
         * Only the root reports being the music library, so artist and deeper directory nodes get
         * the folder icon.
         */
        public boolean isMusicLibrary() { return false; }
        public FileBrowserNodeMediaStore createChildNode()
        {
            return new FileBrowserNodeMediaStoreAlbum(nodeContext);
        };

        public Cursor getCursor(ContentResolver cr)
        {
            String[] columns = {"_id", "artist", "album", "_id", "album_key"};
            // Albums are filtered by this node's artistid.
            String where = "artist_id = "+Long.toString(this.song.artistid);
            String order = "artist ASC";
            Cursor musicCursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, where, null, order);
            return musicCursor;
        }

        public FileBrowserNodeMediaStore getNodeFromCursor(Cursor cursor)
        {
            FileBrowserNodeMediaStore childNode;
            int idColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media._ID);
            int albumColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.ALBUM);
            MediaStoreSong song = new MediaStoreSong();
            if( -1 != idColumn)
                song.albumid = cursor.getLong(idColumn);
            if( -1 != albumColumn)
                song.album= cursor.getString(albumColumn);

            // The artist id and unknown-artist flag are passed down, since wantExclude on the
            // album reads them.
            song.artistid = this.song.artistid;
            song.isUnknownArtist = this.song.isUnknownArtist;
            childNode = createChildNode();
            childNode.parent = this;
            childNode.song = song;
            return childNode;
        }

    }
    /**
     * Lists the songs of one album; getCursor filters the Media table by albumid.
     */
    public class FileBrowserNodeMediaStoreAlbum extends FileBrowserNodeMediaStore{

        public FileBrowserNodeMediaStoreAlbum(Activity nodeContext) {
            super(nodeContext);
        }

        public File getFile()
        {
            if(song.path == null)
                return null;
            return new File(song.path);
        }

        public String getName()
        {
            return song.album;
        }

        public boolean isDirectory() {
            return true;
        }
        public boolean isMusicLibrary() {
            return false;
        }
        public FileBrowserNodeMediaStore createChildNode()
        {
            return new FileBrowserNodeMediaStoreSong(nodeContext);
        };

        public Cursor getCursor(ContentResolver cr)
        {
            String order = "artist ASC";
            String where = android.provider.MediaStore.Audio.Media.ALBUM_ID+" = "+Long.toString(this.song.albumid);
            Cursor musicCursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, null, order);
            return musicCursor;
        }

        /**
         * Builds a song node with the full record, including the file path from the DATA column.
         */
        public FileBrowserNodeMediaStore getNodeFromCursor(Cursor cursor)
        {
            FileBrowserNodeMediaStore childNode;

            int titleColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.TITLE);
            int idColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media._ID);
            int artistColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ARTIST);
            int artistIdColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ARTIST_ID);
            int albumIdColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ALBUM_ID);
            int albumColumn = cursor.getColumnIndex
                    (MediaStore.Audio.Media.ALBUM);
            int pathColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.DATA);
            int albumKeyColumn = cursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ALBUM_KEY);

            MediaStoreSong song = new MediaStoreSong();
            if( -1 != idColumn)
                song.songid = cursor.getLong(idColumn);
            if( -1 != titleColumn)
                song.title = cursor.getString(titleColumn);
            if( -1 != artistColumn)
                song.artist = cursor.getString(artistColumn);

            if( -1 != albumIdColumn)
                song.albumid = cursor.getLong(albumIdColumn);
            if( -1 != artistIdColumn)
                song.artistid = cursor.getLong(artistIdColumn);

            if( -1 != pathColumn)
                song.path = cursor.getString(pathColumn);
            if( -1 != albumKeyColumn)
                song.albumKey = cursor.getString(albumKeyColumn);
            if( -1 != albumColumn)
                song.album= cursor.getString(albumColumn);


            childNode = createChildNode();
            childNode.parent = this;
            childNode.song = song;

            return childNode;
        }

        public boolean wantExclude()
        {
            // Only albums of the unknown artist are checked: their songs are listed, and the first
            // one decides whether the album is hidden because its path lies under the default
            // home. An empty album stays.
            if( this.song.isUnknownArtist )
            {
                // This runs a query per album while the artist's album list is built.
                List<FileBrowserNode> list = getFileListSync(null, false, false);
                if(list==null)
                    return false;
                for( FileBrowserNode node : list )
                {
                    String path = node.getAbsolutePath();
                    if( path != null )
                        return path.contains(getDefaultHomePath(nodeContext));
                }
            }
            return false;
        }
    }

    /**
     * Leaf of the MediaStore tree: not a directory, named after its title, with its file from the
     * stored path; it inherits isMusicLibrary true and canDelete false.
     */
    public class FileBrowserNodeMediaStoreSong extends FileBrowserNodeMediaStore {

        public FileBrowserNodeMediaStoreSong(Activity nodeContext) {
            super(nodeContext);
        }

        public String getName()
        {
            return this.song.title;
        }
        public boolean isDirectory()
        {
            return false;
        }
        public FileBrowserNodeMediaStore createChildNode()
        {
            return null;
        };
    }
    // File System paths
    public class FileBrowserNodeFile extends FileBrowserNode{

        /**
         * A real filesystem entry; isDirectory and the other checks ask the filesystem on every
         * call.
         */
        File file;
        public boolean isDirectory() {
            return file.isDirectory();
        }
        public boolean isMusicLibrary() {
            return false;
        }
        /**
         * A folder counts as a backup folder only when it is named exactly "Snapshots".
         */
        public boolean isBackupFolder() {
            return file.getName().equals("Snapshots");
        }
        public boolean canDelete() {
            return true;
        }
        public String getAbsolutePath()
        {
            if(file==null)
                return "";
            return file.getAbsolutePath();
        }
        public String getPath()
        {
            return file.getPath();
        }
        public File getFile()
        {
            return file;
        }
        public String getName()
        {
            return file.getName();
        }

        public FileBrowserNodeFile(Activity nodeContext,File file) {
            super(nodeContext);
            this.file = file;
        }
        public FileBrowserNodeFile(Activity nodeContext, String path) {
            super(nodeContext);
            this.file = new File(path);
        }
        /**
         * Builds a new node each time and returns null at the filesystem root.
         */
        public FileBrowserNode getParent()
        {
            if(file.getParentFile() == null)
                return null;
            else
                return new FileBrowserNodeFile(nodeContext, file.getParentFile());
        }
        public List<FileBrowserNode> getFileListSync(List<String> extensionsToShow, boolean directorySelectionMode, boolean disableShareStorage)
        {
            // Extension filtering and folder-only listing are left to FileUtils.getFileList.
            List<File> list = FileUtils.getFileList(this.file.getPath(), extensionsToShow, directorySelectionMode);

            if (this.isBackupFolder()) {
                // Sort the file list by edited time descending.
                Collections.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        // Backup files are sorted newest first by modification time; equal times
                        // fall back to the stamp in the name, then to the name in reverse order.
                        long t1 = o1.lastModified();
                        long t2 = o2.lastModified();
                        if (t1 < t2)
                            return 1;
                        else if (t1 > t2)
                            return -1;
                        long snapshotTime1 = GetSnapshotSortTime(o1);
                        long snapshotTime2 = GetSnapshotSortTime(o2);
                        if (snapshotTime1 < snapshotTime2)
                            return 1;
                        else if (snapshotTime1 > snapshotTime2)
                            return -1;
                        // Fallback to comparing file names
                        return o2.getName().compareTo(o1.getName());
                    }
                });
            }

            List<FileBrowserNode> nodeList = new ArrayList<FileBrowserNode>();
            String homePath = getDefaultHomePath(nodeContext);
            String curPath = getAbsolutePath();
            // In audio mode the default home gets the music-library entry at the top.
            if(homePath!=null && homePath.equals(curPath) && filetypesToShow == FILETYPE_AUDIO)
                nodeList.add(new FileBrowserNodeMediaStore(nodeContext));

            // Insert special items for the system picker and the external storage.
            if( DiapasonApp.IsTunerStatic() || homePath!=null && homePath.equals(curPath) && ( filetypesToShow != FILETYPE_ALL ||  (directorySelectionMode && !disableShareStorage) ) )
            {
                nodeList.add(new FileBrowserNodeSystemPicker(nodeContext));
                nodeList.add(new FileBrowserNodeExternalStorage(nodeContext));
            }
            // Real files follow the special entries, keeping the order above.
            for (File f:list) {
                nodeList.add(new FileBrowserNodeFile(nodeContext, f));
            }
            return nodeList;
        }

        private String RemoveExtension(String filename)
        {
            int pos = filename.lastIndexOf(".");
            if (pos != -1)
                return filename.substring(0, pos);
            return filename;
        }

        /**
         * Reads the stamp that follows "_SNAPSHOT_" (10 characters) and uses the modification time
         * when there is no marker or the stamp cannot be parsed.
         */
        private long GetSnapshotSortTime(File snapshotFile) {
            String fileName = snapshotFile.getName();
            int pos = fileName.indexOf("_SNAPSHOT_");
            if (pos != -1) {
                pos += 10;
                String snapshotName = fileName.substring(pos);
                // Only the first 19 characters are parsed, the length of "yyyy-MM-dd HH.mm.ss", so
                // any extra text after the stamp is ignored.
                snapshotName = RemoveExtension(snapshotName);
                // The part after _SNAPSHOT_ starts with the date and time
                if (snapshotName.length() >= 19)
                    snapshotName = snapshotName.substring(0, 19);
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH.mm.ss");
                SimpleDateFormat dateFormatAlt = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date dateObj;
                try {
                    dateObj = dateFormat.parse(snapshotName);
                    if (dateObj != null)
                        return dateObj.getTime();
                } catch (final ParseException e) {
                    try {
                        dateObj = dateFormatAlt.parse(snapshotName);
                        if (dateObj != null)
                            return dateObj.getTime();
                    } catch (final ParseException e2) {

                    }
                }
            }
            return snapshotFile.lastModified();
        }
    }

    // Shows or hides the separate stems mode button.
    public static void onSeparateStemsChecked( final FilebrowserFragment fb, CompoundButton buttonView, boolean isChecked )
    {
        // Static bridges called by the lambdas in onCreateView, passing the fragment explicitly.
        fb.setSeparateStemsVisible( buttonView, isChecked );
    }

    public static void onSeparateStemsModeClick( final FilebrowserFragment fb, View v )
    {
        fb.toggleSeparateStemsMode(v);
    }

    // Listener callbacks
    public interface FilebrowserListener
    {
        public abstract void OnFilebrowserCancel(FilebrowserFragment fb);
        /**
         * files holds one file when confirming a tap or a folder, and several after an import; the
         * stems mode comes from GetSeparateStemsMode.
         */
        public abstract void OnFilebrowserConfirm(FilebrowserFragment fb, List<File> files, SeparateStemsMode separateStemsMode);
    }

    public void SetFilebrowserHandler(FilebrowserListener filebrowserHandler)
    {
        this.filebrowserHandler = filebrowserHandler;
    }

    // The current directory where the filebrowser is set to
    public void SetCurrentDir(String path)
    {
        // Only replaces the node; the caller must call RefreshView to load and show it.
        currentDir = new FileBrowserNodeFile(doGetActivity(), path);
    }
    // Lets the user save a file with the system picker
    public void SaveFromSystemPicker( String strMimeType, String strTitle) {
        SaveFromSystemPicker(strMimeType,  strTitle, "");
    }
    // Lets the user save a file with the system picker, starting at the given location
    public void SaveFromSystemPicker( String strMimeType, String strTitle, String strInitialUriDir)
    {
        // Creates a new document through StartIntent with the given MIME type and title.
        StartIntent(Intent.ACTION_CREATE_DOCUMENT, strTitle, strMimeType, strInitialUriDir);
    }

    // Asks the system for access to a directory.
    public void GetAccessToDirectory() {
        GetAccessToDirectory("");
    }
    // Asks the system for access to a directory, starting at the given location.
    public void GetAccessToDirectory( String strInitialUriDir)
    {
        // A tree request needs no MIME type or title, so both are passed empty and skipped.
        StartIntent(Intent.ACTION_OPEN_DOCUMENT_TREE, "", "", strInitialUriDir);
    }
    // Starts a system document intent with optional title, mime type and initial location
    public void StartIntent( String action, String strTitle, String strMimeType, String strInitialUriDir)
    {
        // The handler hears cancel first, because the picker's result goes to the activity and not
        // back to this browser.
        if (filebrowserHandler != null)
            filebrowserHandler.OnFilebrowserCancel(this);
        Intent intent = new Intent(action);
        // Every action except a tree request is limited to openable documents.
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action))
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        // All three strings must be non-null; an empty string means the extra is left out.
        if (!strMimeType.isEmpty())
            intent.setType(strMimeType);
        if (!strTitle.isEmpty())
            intent.putExtra(Intent.EXTRA_TITLE, strTitle );
        if (!strInitialUriDir.isEmpty())
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strInitialUriDir));
        try {

            // The intent starts only if some activity can handle it; otherwise the failure is just
            // logged.
            if( intent.resolveActivity(getActivity().getPackageManager()) != null )
                getActivity().startActivityForResult(intent, nTrackBaseActivity.ACTIVITY_RESULT_SAVE_PICKER_CALLBACK_CODE);
            else
                Log.e( TAG, "no activity for intent " + action );
        }
        catch( ActivityNotFoundException ex )
        {
            Log.e(TAG, "intent " + action + " failed with ActivityNotFoundException." );
        }
    }

    // Opens the system file picker for the current file type.
    public void OpenWithSystemPicker()  {

        // Cancel is sent before launching, because the picked file reaches the activity under
        // ACTIVITY_RESULT_PICK_SONG.
        if (filebrowserHandler != null)
            filebrowserHandler.OnFilebrowserCancel(this);
        // Based on the given filetypesToShow integer, restrict to a specific file type
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if(filetypesToShow == FILETYPE_SONG)
        {
            intent.setType("application/octet-stream");
        }
        else if(filetypesToShow == FILETYPE_AUDIO)
        {
            intent.setType("*/*");
            String[] mimetypes = {
                    "audio/wav",
                    "audio/wave",
                    "audio/x-wav",
                    "audio/mpeg",
                    "audio/mp3",
                    "audio/mp4",
                    "audio/aac",
                    "audio/flac",
                    "audio/x-flac",
                    "audio/x-aiff",
                    "audio/ogg",
                    "audio/opus",
                    "audio/m4a",
                    "audio/midi",
                    "audio/x-midi",
                    "audio/mid",
                    "audio/x-mid",
                    "application/x-midi",
                    "application/x-mid",
                    "audio/sp-midi"
            };
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        else if (filetypesToShow == FILETYPE_MIDI) {
            intent.setType("*/*");
            String[] mimetypes = {
					"audio/midi",
        			"audio/x-midi"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        else if(filetypesToShow == FILETYPE_WAV)
        {
            intent.setType("audio/wav");
        }
        else if( DiapasonApp.IsTunerStatic() )
        {
            intent.setType("*/*");
            String[] mimetypes = {
                    "text/csv",
                    "application/csv",
                    "text/anytext",
                    "text/comma-separated-values",
                    "text/plain" };
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }
        else
        {
            // No picker is started for FILETYPE_ALL outside the tuner variant.
            return;
        }

        try {
            getActivity().startActivityForResult(intent, nTrackBaseActivity.ACTIVITY_RESULT_PICK_SONG);
        }
        catch(ActivityNotFoundException ex)
        {
            // Device does not implement ACTION_OPEN_DOCUMENT
            Log.e(TAG, "intent ACTION_OPEN_DOCUMENT failed with ActivityNotFoundException." );
        }
    }

    public void SetDirectorySelectionMode(boolean mode)
    {
        // The adapter copies this mode when SetupFilesAdapter creates it, so the checkboxes follow
        // it only if this is called before the view is built.
        directorySelectionMode = mode;
        if( mode )
        {
            if( getDialog() != null) {
                getDialog().setTitle( nString.get(57917) );
            }
            // Turning folder mode on reloads at once with folder-only listing.
            RefreshCurrentFileList();
        }
        else
        {
            // Turning it off resets the file type to FILETYPE_ALL and clears the extension filter.
            SetExtensionsFilter(FILETYPE_ALL);
        }
    }
    /**
     * A non-empty value overrides the remembered folder when the view is built.
     */
    public String openInSpecificFolder = "";
    /**
     * When true, folder mode at the default home shows no system-picker or storage entries, unless
     * the tuner variant or a file type adds them.
     */
    public boolean disableShareStorage = false;
    // Sets the default home folder, or the music library when browsing audio files.
    public void SetDefaultHome(boolean showByDefault) {
        String defaultHome = getDefaultHomePath(doGetActivity());
        // In audio mode the default view is the MediaStore library root, not a folder.
        if(showByDefault && filetypesToShow == FILETYPE_AUDIO) {


            File dirMusic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if (dirMusic != null) {
                defaultHome = dirMusic.getAbsolutePath();
            }
            currentDir = new FileBrowserNodeMediaStore(doGetActivity());
            return;
        }

        // A null home leaves currentDir as it was; nothing is reloaded here.
        if(defaultHome != null)
            SetCurrentDir(defaultHome);

    }
}
