/*
 * Builds and shows a share chooser with four actions: share the project, share audio as mp3,
 * upload to a song service, and export the project. Create sets the fonts and localised text, and
 * greys out the mp3 and project icons with an added notice when the activity lacks level one and
 * ad-supported mode is off. Each click hands the action to the StudioActivity and closes the
 * dialog. Dismissal drops the activity reference.
 */
package com.taltabex.studio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;

public class ShareDialog implements View.OnClickListener, DialogInterface.OnDismissListener
{
	private Dialog dialog = null;
	private StudioActivity listener =  null;

	/**
	 * Analytics, layout, fonts and text are all set before the window size and show, so the dialog
	 * first appears complete.
	 */
	private void Create(StudioActivity listener, boolean msgsEnabled)
	{
		AnalyticsTracker.SendScreenView("ShareChooser");

		this.listener = listener;

		dialog = new Dialog(listener);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.share_dialog);

		dialog.findViewById(R.id.button_share_project).setOnClickListener(this);
		dialog.findViewById(R.id.button_share_audio).setOnClickListener(this);
		dialog.findViewById(R.id.button_share_songtree).setOnClickListener(this);
		dialog.findViewById(R.id.button_export_project).setOnClickListener(this);

		SetFont(R.id.share_songtree_text);
		SetFont(R.id.share_songtree_title);
		SetFont(R.id.share_audio_text);
		SetFont(R.id.export_song_text);
		SetFont(R.id.export_song_title);
		SetFont(R.id.share_audio_title);
		SetFont(R.id.share_song_text);
		SetFont(R.id.share_song_title);

		SetFontAwesome(R.id.share_online_icon);
		SetFontAwesome(R.id.share_mp3_icon);
		SetFontAwesome(R.id.share_sgw_icon);

		TextView shareTitle = (TextView)dialog.findViewById(R.id.share_audio_title);
		// The format name is put into the localised title in place of its [format] placeholder.
		if(shareTitle!=null) shareTitle.setText(nString.get(65262).replace("[format]", "mp3"));
		nString.Text(dialog, R.id.share_audio_text, 65263);

		nString.Text(dialog, R.id.share_song_title, 65260);
		TextView songTitle = (TextView)dialog.findViewById(R.id.share_song_text);
		if(songTitle!=null) songTitle.setText(nString.get(65261) + " (Windows, Mac, iOS)");
		nString.Text(dialog, R.id.share_songtree_title, 65258);
		nString.Text(dialog, R.id.share_songtree_text, 65259);

		nString.Text(dialog, R.id.export_song_text, 2115);
		nString.Text(dialog, R.id.export_song_title, 2114);


		// The disabled styling applies only when both checks fail; the buttons still take clicks.
		if(!GetStudioActivity().HasLevelOne(false,"") && !DiapasonApp.IsAdSupportedActive())
		{
			SetDisabled(R.id.share_mp3_icon);
			SetDisabled(R.id.share_sgw_icon);

			// Appends the notice in an orange font tag below the existing audio text, so the
			// localised text must be set before this line.
			Spanned t = Html.fromHtml(""+FindTextView(R.id.share_audio_text).getText()+"<br/>" + "<font color=#e5a448>" +nString.get(65264) + "</font>");
			FindTextView(R.id.share_audio_text).setText(t);
		}

		dialog.setOnDismissListener(this);

		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// Fixed at 450 dip wide; the height follows the content.
		p.width = (int) (450 * RenderingUtils.GetDip());
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(p);

		dialog.show();
	}

	private TextView FindTextView(int id)
	{
		return (TextView)dialog.findViewById(id);
	}

	private StudioActivity GetStudioActivity()
	{
		return listener;
	}


	private void SetDisabled(int viewId)
	{
		TextView v = (TextView)dialog.findViewById(viewId);
		String color = "#FFA9A9A9";
		// Parsed as a long because the ARGB value with alpha FF exceeds the int range; the cast
		// keeps the bit pattern, giving an opaque grey.
		v.setTextColor((int)Long.parseLong(color.substring(1), 16));
	}

	public static void Show(StudioActivity listener, boolean msgsEnabled)
	{
		new ShareDialog().Create(listener, msgsEnabled);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_share_project: listener.ShareSgw(); break;
			case R.id.button_share_audio: listener.ShareMp3(); break;
			case R.id.button_share_songtree: listener.UploadToSongtree();break;
			case R.id.button_export_project: SaveDialog.ShowSaveProjectDialog(listener, null); break;
		}

		// Any click closes the dialog after its action starts, including a click on an id not
		// listed.
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface arg0)
	{
		// Clears the activity reference so the closed dialog no longer holds it.
		listener = null;
	}

	public void SetFont(int id)
	{
		((TextView) dialog.findViewById(id)).setTypeface(Font.Montserrat(dialog.getContext()));
	}

	public void SetFontAwesome(int id)
	{
		((TextView) dialog.findViewById(id)).setTypeface(Font.Awesome(dialog.getContext()));
	}

}
