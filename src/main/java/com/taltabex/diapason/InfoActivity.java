/*
 * Shows the info layout and offers helpers that open a web address in the browser, or a social
 * profile in its app with a web fallback.
 */
package com.taltabex.diapason;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taltabex.studio.R;

public class InfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info);
	}

	public void BrowseURL(String url) {
       	// prepend a scheme when the url has none
    	String u;
    	// A scheme is added so the parsed Uri is a web address that ACTION_VIEW can route to a
    	// browser.
    	if (!url.startsWith("http://") && !url.startsWith("https://"))
    	  u = "http://" + url;
    	else
    		u = url;
       	Intent bro = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
    	startActivity(bro);
    	
	}

	public void openFacebook()
	{
    
		// getPackageInfo throws when the app package is absent. The catch also covers a failing
		// startActivity, and either way falls back to the web page.
		try {
			this.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
	    	startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("fb://profile/100000000000")));

		} catch (Exception e) {
			BrowseURL("https://www.facebook.com/examplestudio");
		}

	}

}
