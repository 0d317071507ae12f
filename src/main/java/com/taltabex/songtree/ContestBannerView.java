/*
 * Builds a contest banner in code: a dimmed, center-cropped image fills the frame, with two lines
 * of centered text above a bottom button that opens the current link in a browser. SetSongInfo
 * drives the banner. For a contest it fills in the text and link and asks SongtreeApi for the tree
 * image, and the listener shows the result as the background. For any other song it blanks the
 * text, the image and the link. CancelAllRequests is called on the listener before each new song
 * and again when the view leaves the window.
 */
package com.taltabex.songtree;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltabex.common.AutoResizeTextView;
import com.taltabex.common.Intents;
import com.taltabex.common.RenderingUtils;
import com.taltabex.studio.R;

/**
 * Banner showing a contest's text over a background image, with a button
 * that opens the contest link in the browser.
 */
public class ContestBannerView extends FrameLayout {
	private ImageView background;
	private AutoResizeTextView text;
	private Button urlButton;
	
	/**
	 * Link opened by the button; null when the current song is not a contest, which makes the
	 * button do nothing.
	 */
	private String url=null;
	
    
    private SongtreeApi.RequestListener apiListener;

	public ContestBannerView(Context context) {
		super(context);
		InitView();
		apiListener=new SongtreeApi.RequestListener() {
	        @Override
	        public void OnImageReceived(boolean success, String url, int token)
	        {
	        	// The image is cleared first because ImageView ignores a second call with the URI
	        	// it already shows, so a new image at the same path would not be redrawn. A failed
	        	// or null result leaves the background empty.
	        	if(success&&url!=null)
	        	{	        		
		            background.setImageURI(null);
	                background.setImageURI(Uri.parse(url));
	        	}
	        	else
	        		background.setImageURI(null);
	        }
	    };
	}
	
	public ContestBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitView();
		// Same listener as the one-argument constructor; the three constructors must be kept in
		// step.
		apiListener=new SongtreeApi.RequestListener() {
	        @Override
	        public void OnImageReceived(boolean success, String url, int token)
	        {
	        	if(success&&url!=null)
	        	{	        		
		            background.setImageURI(null);
	                background.setImageURI(Uri.parse(url));
	        	}
	        	else
	        		background.setImageURI(null);
	        }
	    };
	}
	
	public ContestBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitView();
		apiListener=new SongtreeApi.RequestListener() {
	        @Override
	        public void OnImageReceived(boolean success, String url, int token)
	        {
	        	if(success&&url!=null)
	        	{	        		
		            background.setImageURI(null);
	                background.setImageURI(Uri.parse(url));
	        	}
	        	else
	        		background.setImageURI(null);
	        }
	    };
	}
	
	private void InitView()
	{
		// Opaque black sits behind the image, which is drawn at alpha 0.84 under a translucent
		// black filter, so the picture shows darkened and the bright text stays readable.
		setBackgroundColor(0xff000000);
				
		final int buttonHeight=RenderingUtils.DipToPix(42);
		final int spaceMargin=RenderingUtils.DipToPix(15);
		
		background=new ImageView(getContext());
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
			    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageParams.gravity=Gravity.CENTER;
		background.setLayoutParams(imageParams);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		background.setAlpha(0.84f);
		background.setColorFilter(0x33000000);		
		addView(background);
		
		text=new AutoResizeTextView(getContext());
		FrameLayout.LayoutParams textLayoutParams=new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
			);		
		// The bottom margin reserves the button's band: 15*2+42 = 72dip, which is the button's
		// 42dip height, its 15dip bottom margin and a 15dip gap above it. The text therefore never
		// sits under the button.
		textLayoutParams.setMargins(spaceMargin, spaceMargin,
				spaceMargin, spaceMargin*2+buttonHeight);
		text.setLayoutParams(textLayoutParams);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(getContext().getResources().getColor(R.color.songtree_context_text_bright));
		addView(text);
		urlButton=new Button(getContext());
		FrameLayout.LayoutParams buttonLayoutParams=new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, buttonHeight);
		buttonLayoutParams.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		buttonLayoutParams.setMargins(spaceMargin, spaceMargin, spaceMargin, spaceMargin);
		urlButton.setLayoutParams(buttonLayoutParams);
		urlButton.setGravity(Gravity.CENTER);
		urlButton.setBackgroundResource(R.drawable.songtree_rounded_btn);
		urlButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		urlButton.setText(R.string.learn_more);
		urlButton.setTextColor(
				getContext().getResources().getColor(R.color.songtree_context_text_bright));
		
		addView(urlButton);
		
		urlButton.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View v) {
				if(url!=null)
				{
					Intents.OpenInBrowser(getContext(), url);
				}
				
			}
		});

	}
	
	// Text is expected as "<row1>...</row1><row2>...</row2>"
	private void SetText(String contestText)
	{
		// Both tag pairs must be present: if an opening tag is missing, split yields one element
		// and index [1] throws ArrayIndexOutOfBoundsException. Example:
		// "<row1>Win</row1><row2>Enter now</row2>" gives "Win\nEnter now".
		String row1=contestText.split("<row1>")[1].split("</row1>")[0];
		String row2=contestText.split("<row2>")[1].split("</row2>")[0];
		
		text.setText(row1+"\n"+row2);
	}
	
	
	public void SetSongInfo(SongInfo info)
	{
		// This runs on every call, before any new image request, including when the song is not a
		// contest.
		apiListener.CancelAllRequests();
		
		if(!info.isContest)
		{			
			text.setText("");
			
		    background.setImageURI(null);
			url=null;
			return;
		}
		
		SetText(info.contestText);
		url=info.contestUrl;
	      
	    // The image arrives later through apiListener, which either sets or clears the background.
	    SongtreeApi.GetImage(info.treeImage1, info.treeId, apiListener);
		
	}
	
	 @Override
	    public void onDetachedFromWindow() 
	 {
		 // The listener is cancelled before the superclass detaches the view.
		 apiListener.CancelAllRequests();
		 super.onDetachedFromWindow();
	 }
	
	
}
