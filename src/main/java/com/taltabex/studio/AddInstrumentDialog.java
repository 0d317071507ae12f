/*
 * Adds a SoundFont (.sf2) instrument to the current song. The constructor lists .sf2 files from
 * the cache folder and the Soundfonts documents folder in a spinner; picking one imports it at
 * once. The pick button opens the system document picker, and the activity must pass the result to
 * handleActivityResult. The static copyToSongFolder switch decides where the file goes. If set, it
 * goes to the song's Sounds folder and is registered by a "[SOUNDSFOLDER]" name. If not, it goes
 * to the documents folder and is registered by full path. Every route ends in DoAdd, which calls
 * Song.AddInstrument.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.taltabex.common.FileUtils;
import com.taltabex.common.NativeUtility;
import com.taltabex.common.nString;
import com.taltabex.common.nTrackBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddInstrumentDialog {

	public static final String SOUNDFONTS_CACHE_FOLDER = "SoundfontCache";

	/**
	 * Request code for the picker; handleActivityResult reacts only to this code.
	 */
	private static final int PICK_SF2_FILE = 27;

	private Dialog dialog;
	
	private ArrayList<String> choices;
	private ArrayList<String> paths;
	private nTrackBaseActivity activity;
	
	/**
	 * Static, so the switch state carries over between dialogs and can be read by
	 * handleActivityResult, which runs without a dialog instance.
	 */
	static boolean copyToSongFolder=true;

	public static AddInstrumentDialog CreateAndShow(nTrackBaseActivity activity)
	{
		return new AddInstrumentDialog(activity);
	}
	/**
	 * Builds and shows the dialog as a side effect; CreateAndShow only calls this constructor.
	 */
	private AddInstrumentDialog(nTrackBaseActivity activity) {

		dialog = null;
		choices = null;
		paths = null;
		this.activity = activity;
		// show dialog for adding sound soundfont
		
		List<File> cachedSoundfontsList = GetSoundfontFiles(getSoundfontsCacheFolder(activity));
			
		choices = new ArrayList<String>();
		// Index 0 is a prompt with an empty path, so choices and paths stay aligned index for
		// index.
		choices.add(nString.get(65175));
		paths = new ArrayList<String>();
		paths.add("");

		// Cached files come first, then documents-folder files, each added to both lists at the
		// same index.
		for (File sf2File : cachedSoundfontsList) {
			choices.add(sf2File.getName());
			paths.add(sf2File.getAbsolutePath());
		}
		
		final List<File> localSoundfontList = GetSoundfontFiles(getSoundfontsDocumentsFolder(this.activity));
		
		for (File sf2File : localSoundfontList) {
			choices.add(sf2File.getName());
			paths.add(sf2File.getAbsolutePath());
		}


		dialog = new Dialog(activity);
		
		dialog.setContentView(R.layout.add_soundfont_dialog);
		
		nString.Text(dialog, R.id.switch_copy_to_song, 2129);
		nString.Text(dialog, R.id.textViewTitle, 2130);
		nString.Text(dialog, R.id.button_pick, 2130);
		
		Spinner sp = (Spinner)dialog.findViewById(R.id.spinner_recent_soundfonts);

		// More than one entry means at least one file was found; otherwise the spinner is hidden.
		if (choices.size()>1)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.spinner_layout_align,choices);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
			sp.setAdapter(adapter);
			sp.setSelection(0);
			
			
			final List<String> paths2=this.paths;
			
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
					// Position 0 is the prompt; this also ignores the callback that the initial
					// setSelection(0) can trigger.
					if(pos == 0) {
						return;
					}
	
					final String path = paths2.get(pos);
					if(path != null) {
						dialog.dismiss();
						// Imports with the switch value as it is at the moment of the pick.
						ImportSoundfont(path,copyToSongFolder);
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing
				}
			});
		}
		else
		{
			sp.setVisibility(View.GONE);
		}
		
		
		Switch sw=(Switch)dialog.findViewById(R.id.switch_copy_to_song);
		sw.setChecked(copyToSongFolder);
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				copyToSongFolder=isChecked;
				
			}});
		
		((Button)dialog.findViewById(R.id.button_pick)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				

				// The picker opens only if HasLevelOne passes; the dialog is dismissed in either
				// case.
				if (AddInstrumentDialog.this.activity.HasLevelOne(true,nString.get(2396)))
					AddInstrumentDialog.this.OpenFilebr();
				
				dialog.dismiss();

				
			}});
		
		dialog.show();

	}


	/**
	 * Copy mode registers a file already in Sounds at once; otherwise it copies asynchronously and
	 * registers in the callback. Non-copy mode goes through the documents folder.
	 */
	public void ImportSoundfont(String sourcePath,boolean copyToSongsFolder)
	{
		File sf2File = new File(sourcePath);
		String soundFontName = sf2File.getName();

		String soundsFolderPath=getSoundsFolder();
		String soundFontDestPath = soundsFolderPath + "/" + soundFontName;


		// Add the soundfont to song's sounds folder
		File soundFontDestFile = new File(soundFontDestPath);
		if (copyToSongsFolder) 
		{
			if (!soundFontDestFile.exists()) 
			{
				// The callback adds with true, so the instrument is stored by its "[SOUNDSFOLDER]"
				// name.
				FileUtils.CopyFileAsync(sourcePath,soundsFolderPath,soundFontName,activity,path -> addImportedSoundfontImpl(path));
			}
			else 
			{
				DoAdd(soundFontDestPath,true);
			}
		}
		else
		{
			// Copy to the Soundfonts documents folder and add it from there
			CopyToLocalSoundfontsAndAdd(sourcePath);
			
		}
		
	}	
	
	private void OpenFilebr()
	{
		Intent intent =
				new Intent(Intent.ACTION_OPEN_DOCUMENT);
		
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Filters for openable generic binary documents; the result comes back through the
		// activity's onActivityResult with PICK_SF2_FILE.
		intent.setType("application/octet-stream");
		activity.startActivityForResult(intent, PICK_SF2_FILE);
	}
	
	/**
	 * Deletes the old path if present, then registers the new path as a full path; a
	 * RuntimeException is caught and ignored here.
	 */
	private static void deleteAndAddSoundfontImpl(String oldPath,String newPath)
	{
		try
		{
			// Delete previous file
			File fileOld=new File(oldPath);
			if (fileOld.exists())
				fileOld.delete();
			
			DoAdd(newPath,false);
	
		}catch (RuntimeException e)
		{
		}
		
	}
	
	private static void addImportedSoundfontImpl(String path)
	{
		DoAdd(path,true);
	}
	
	private static void addPickedSoundfontImpl(String path)
	{
		DoAdd(path,copyToSongFolder);
	}
	
	/**
	 * In copy mode the path becomes "[SOUNDSFOLDER]" plus the file name, for example
	 * "/x/Sounds/piano.sf2" → "[SOUNDSFOLDER]piano.sf2"; otherwise the full path is used.
	 */
	public static void DoAdd(String path,boolean copyToSongFolder)
	{
		if (copyToSongFolder)
		{
			path="[SOUNDSFOLDER]"+new File(path).getName();
		}
		Song.AddInstrument(path);
		
	}

	public static String getSoundfontsCacheFolder(nTrackBaseActivity activity)
	{
		return activity.GetApplication().GetCachePath()+ "/" + SOUNDFONTS_CACHE_FOLDER;

	}
	public static String getSoundfontsDocumentsFolder(nTrackBaseActivity activity)
	{
		return activity.GetApplication().GetStoragePath()+ "/" + "Soundfonts";

	}

	public static String getSoundsFolder()
	{
		return NativeUtility.GetSongFolder() + "/Sounds";
	}

	public static boolean handleActivityResult(int requestCode,int resultCode,Intent retIntent,nTrackBaseActivity activity)
	{
		// Returns false for other request codes or a non-OK result, leaving those to the caller;
		// returns true once consumed, even without data.
		if (requestCode != PICK_SF2_FILE || resultCode != Activity.RESULT_OK) {
			return false;
		}
		if (retIntent == null || retIntent.getData() == null) {
			return true;
		}


		Uri soundfontUri = retIntent.getData();

		// Copy into the song's Sounds folder or into the Soundfonts documents folder
		String storedFontFolder=copyToSongFolder?getSoundsFolder():getSoundfontsDocumentsFolder(activity);
		
		FileUtils.CopyFileToAppDir(soundfontUri,storedFontFolder,activity,path -> addPickedSoundfontImpl(path));
		
		
		
		// Second copy into the cache with no callback, so the file appears in the spinner next
		// time.
		if (copyToSongFolder)// Also copy to sounds cache if we first copy to song:
			FileUtils.CopyFileToAppDir(soundfontUri,getSoundfontsCacheFolder(activity),activity,null);
		
		return true;
	}
	public void CopyToLocalSoundfontsAndAdd(String sourcePath)
	{
		File sf2File = new File(sourcePath);
		String soundFontName = sf2File.getName();
		// Cached copy of the soundfont, deleted once the documents copy is added
		String cachePath=getSoundfontsCacheFolder(activity) + "/" + soundFontName;
		// The cache copy with the same name is deleted after the documents copy is added, so a
		// source taken from the cache ends up moved.
		FileUtils.CopyFileAsync(sourcePath, getSoundfontsDocumentsFolder(activity), soundFontName,activity,newPath -> deleteAndAddSoundfontImpl(cachePath,newPath));
			

		
	}
	
	public List<File> GetSoundfontFiles(String folder)
	{
		File folderFile = new File(folder);
		// Creates only the last folder level; the list then holds files ending in "sf2".
		if(!folderFile.exists())
			folderFile.mkdir();
	
		ArrayList<String> extensions = new ArrayList<String>();
		extensions.add("sf2");
	
		return FileUtils.getFileList(folder, extensions, false);
		
		
	}
}
