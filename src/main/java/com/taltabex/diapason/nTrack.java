/*
 * Test screen with two buttons: one copies every file in the "test" asset folder into the app's
 * cache directory, and the other calls the native GetTestString and shows its text in a scrolling
 * TextView. Both actions run on the UI thread from click handlers. The view tree is built in code
 * in onCreate.
 */
package com.taltabex.diapason;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class nTrack extends Activity 
{
   /**
    * Created in onCreate and read in the second button's handler, so it exists before any click
    * can reach it.
    */
   TextView tv; 
   
   private static final String TAG = "nTrack Test"; 
   
   private void copyFile(InputStream in, OutputStream out) throws IOException 
   {
       // Reads in 1024-byte chunks until read returns -1 at end of stream, and writes only the
       // count read: a last chunk of 300 bytes writes exactly 300. Neither stream is closed here,
       // because the caller owns both.
       byte[] buffer = new byte[1024];
       int read;
       while((read = in.read(buffer)) != -1)
       {
         out.write(buffer, 0, read);
       }
   }  
   
   private void CopyAssetsToCache()
   {
      AssetManager assetManager = getAssets();

      String[] files = null;
      try 
      {
         // Lists entries by bare name only, which is why each one is later opened as "test/" plus
         // that name.
         files = assetManager.list("test");
      } 
      catch (IOException e) 
      {
         Log.e("errore", e.getMessage());
      }
 
      String[] filenames = new String[files.length];
      
      for (String filename : files) 
      {
	      InputStream in = null;  
	      OutputStream out = null;  
	       
	      Log.i("asset", "Copying "+filename + " to " + getCacheDir());
	       
	      // The cache file keeps the asset's bare name, so each asset maps to exactly one cache
	      // file.
	      File outFile = new File(getCacheDir(), filename);
	       
	      // Files already present in the cache are not copied again
	      if(outFile.exists()==false)
	      {
	      	Log.i("asset", filename + " doesn't exist!");   
	      
	         try 
	         {
	                  in = assetManager.open("test/"+filename);  
		          out = new FileOutputStream(outFile);  
		          copyFile(in, out);  
		          in.close();  
		          in = null;  
		          out.flush();  
		          out.close();  
		          out = null;  
		          Log.i("FILE", "File appena creato!");
			 }
	         catch (Exception e)
	         {
	            Log.e("errore", e.getMessage());
	            try { if (in != null) in.close(); } catch (IOException e2) {}
	            try { if (out != null) out.close(); } catch (IOException e2) {}
	            outFile.delete();
	         }
	      }
      }
   }
   	
   public void onCreate(Bundle savedInstanceState) 
   {
        super.onCreate(savedInstanceState);
        
        final DiapasonApp app = (DiapasonApp)getApplication();
        LinearLayout l1 = new LinearLayout(this);
        
        tv = new TextView(this);
        tv.setSingleLine(false);
        
        Button btn1 = new Button(this);
        btn1.setText("Copy assets to cache");
        
        btn1.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
        		CopyAssetsToCache();
        	}
        }
        );
        
        l1.addView(btn1);
        
        Button btn2 = new Button(this);
        btn2.setText("Launch Tests");
        btn2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Runs the native test synchronously on the UI thread and shows the returned text.
            	String s = nTrack.GetTestString();
	    	      Log.i("Test", s);
	    	      tv.setText(s);
            }
        }
        );
        
        
        l1.addView(btn2);
        LinearLayout parentlay = new LinearLayout(this);
        // The ScrollView lets long multi-line output scroll while the button row stays above it in
        // the vertical parent.
        ScrollView sv = new ScrollView(this); 
        sv.addView(tv);
        parentlay.setOrientation(LinearLayout.VERTICAL);
        parentlay.addView(l1);
        parentlay.addView(sv);
        
        parentlay.setBackgroundColor(3840);
        setContentView(parentlay);
   }
   
   /**
    * Declared native, so its body is resolved through JNI; calling it before its library is loaded
    * throws UnsatisfiedLinkError.
    */
   public static native String GetTestString(); 
   

}
