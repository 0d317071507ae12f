/*
 * Shows a dialog that lets the user choose between ad-supported mode and staying in free mode.
 * CheckShowOnDismiss counts dialog dismissals and calls Show on every third one when the user
 * lacks level one and ad-supported mode is off. Show replaces any earlier instance found under
 * THE_TAG and stores the listener on the new fragment. In the layout, the confirm button stays
 * hidden until the user picks an option. Picking an option restyles the two option buttons and
 * rewrites the text; confirming hands the choice and the listener to the hosting StudioActivity. A
 * checkbox writes a preference that blocks later non-forced shows.
 */
package com.taltabex.studio;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.PrefManager;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;

public class AdSupportedSplash extends DialogFragment {
	
	/**
	 * Period of the dismiss counter: with 3, the splash is considered on the 3rd, 6th, 9th call
	 * and so on.
	 */
	static final int ShowAdSupportedEveryDismiss=3;
	
	/**
	 * Static, so one count is shared by every caller and every activity, and nothing here resets
	 * it.
	 */
	static int dismissCount;
	
	public static void CheckShowOnDismiss(PurchaseManagerStudio purchaseManager,Activity activity)
	{
		// The count goes up before the null check, so calls without a purchase manager still move
		// the cycle on; for example 2 becomes 3, and 3 % 3 == 0 then passes the next test.
		dismissCount++;
		if (purchaseManager==null)
			return;
		
		if (dismissCount%ShowAdSupportedEveryDismiss==0)
		{
			if (!purchaseManager.HasLevelOne() && !DiapasonApp.IsAdSupportedActive() && IsAdSupportedSplashEnabled())
			{
				// Not forced, so the "don't show" preference can still block it; the listener does
				// nothing.
				Show(activity,false,()->{});			
			}
		}
	}
	
    public static boolean GetDefaultEnableSplash(){return true;}

    /**
     * Always returns true, so the gate in CheckShowOnDismiss depends only on the purchase check
     * and the active-mode check.
     */
    static public boolean IsAdSupportedSplashEnabled() {

        return true;
    }

	
	
	public interface AdSplashListener
	{
		public void OnSplashClosed();
	};
	
	/**
	 * Used both to find and remove an earlier instance and to add the new one, so at most one
	 * splash carries this tag.
	 */
	public static final String THE_TAG = "subscription_adsupported_tag";
	

	
	
	/**
	 * Set directly by Show rather than through fragment arguments; onDismiss calls it and then
	 * clears it.
	 */
	AdSplashListener adSplashListener;
	/**
	 * The option picked last, which the confirm button sends; it can only be pressed after a pick,
	 * because confirm starts invisible.
	 */
	boolean lastModeAdsupported=false;
	

	public AdSupportedSplash() {
		super();
		
	}

	/**
	 * Does nothing when the id is not in the inflated layout.
	 */
	private void SetFont(View v, int ctrlId, boolean bold) {
		final TextView txt = (TextView)v.findViewById(ctrlId);
		if(txt != null)
			txt.setTypeface(Font.Montserrat(getActivity()), bold ? Typeface.BOLD : Typeface.NORMAL);
	}		
	
	/**
	 * Becomes true the first time Show gets past its preference check, because Show saves this
	 * flag before building the fragment.
	 */
	public static boolean EverShownAdSupportedSplash()
	{
		return PrefManager.LoadBool("evershownadsupportedsplash", false);
	}
	
	/**
	 * force skips the "showntrackadsupportedsplash" preference; that preference defaults to true,
	 * so the splash shows until the user ticks the checkbox.
	 */
	public static void Show(Activity activity, boolean force, AdSplashListener adSplashListener) {
	
		if (!force)
			if (!PrefManager.LoadBool("showntrackadsupportedsplash",true))
				return;
		
		PrefManager.SaveBool("evershownadsupportedsplash", true);

		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

		// Remove any existing instance
		Fragment prev =
			activity.getFragmentManager().findFragmentByTag(AdSupportedSplash.THE_TAG);
		// Removing the old instance in the same transaction as the add swaps the splash in a
		// single commit.
		if (prev != null) {
			ft.remove(prev);
		}

		AdSupportedSplash splash = new AdSupportedSplash();
		splash.adSplashListener = adSplashListener;
		ft.add(splash, AdSupportedSplash.THE_TAG);
		// Lets the transaction commit even after the activity state was saved; the trade-off is
		// that it may be dropped when that state is restored.
		ft.commitAllowingStateLoss();

		AnalyticsTracker.SendScreenView("AdSupportedSplash");

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
			View v = inflater.inflate(R.layout.adsupported_splash, container,false);
			
            View purchaseButton = v.findViewById(R.id.button_confirm);
            // Hidden until one of the two option buttons is pressed; DoSwitchMode makes it
            // visible.
            purchaseButton.setVisibility(View.INVISIBLE);
            
            v.findViewById(R.id.checkBoxDontshow);
            
            v.findViewById(R.id.button_switchtoad).setOnClickListener((View view)->
            {
                // The choice is recorded before the restyle, so the confirm handler reads the
                // latest pick.
                lastModeAdsupported=true;
                switchMode(true);
            });
            v.findViewById(R.id.button_keepfree).setOnClickListener((View view)->
            {
                lastModeAdsupported=false;
                switchMode(false);
            });
            
            purchaseButton.setOnClickListener((View view)->
            {
                // The hosting activity must be a StudioActivity, or this cast fails.
                dismissAllowingStateLoss();
                ((StudioActivity)getActivity()).SetAdSupported(lastModeAdsupported,adSplashListener);
                AnalyticsTracker.SendEvent("AdSupported",lastModeAdsupported?"adsupported_splash_activated":"adsupported_splash_refused");
                CompoundButton cb2 = (android.widget.CheckBox)v.findViewById(R.id.checkBoxDontshow);
                // The "don't show" event is sent only when the user refused ad-supported mode and
                // the box is ticked.
                if (!lastModeAdsupported && cb2.isChecked())
                    AnalyticsTracker.SendEvent("AdSupported", "adsupporteddontshow");

            });
                
            ((android.widget.CheckBox)v.findViewById(R.id.checkBoxDontshow)).setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked)->
                PrefManager.SaveBool("showntrackadsupportedsplash", !isChecked));


            
            // Filled as for ad-supported mode, so before any pick the two bullets show checkmarks.
            UpdateText(v,true);
			
			
			return v;
	}
		

	/**
	 * Styles the chosen option as on and the other as off, shows confirm, and rewrites the
	 * mode-dependent text.
	 */
	public void DoSwitchMode(View v,boolean adsupported)
	{
		
		v.findViewById(R.id.button_switchtoad).setBackground(getActivity().getDrawable((adsupported?R.drawable.button_splash_on:R.drawable.button_splash_off)));
		v.findViewById(R.id.button_keepfree).setBackground(getActivity().getDrawable((adsupported?R.drawable.button_splash_off:R.drawable.button_splash_on)));
		
		View buttonConfirm = v.findViewById(R.id.button_confirm);
        buttonConfirm.setVisibility(View.VISIBLE);		
        
        v.findViewById(R.id.checkBoxDontshow);
        buttonConfirm.setVisibility(View.VISIBLE);
		
		UpdateText(v,adsupported);
		
	}
	/**
	 * The export line, the fourth bullet and both bullet marks change with adsupported; every
	 * other label is set the same way in both modes.
	 */
	public void 	UpdateText(View v, boolean adsupported) {
		

		
		TextView tvFeatures = (TextView)v.findViewById(R.id.textViewFeatures);
		tvFeatures.setText(nString.get(2256)+":");
		SetFont(v,R.id.textViewFeatures, false);
		
		nString.Text(v, R.id.textViewUnlimitedTracks, 58077);
		SetFont(v,R.id.textViewUnlimitedTracks, false);		
		
		nString.Text(v, R.id.textViewVocaltune, 933);
		SetFont(v,R.id.textViewVocaltune, false);		
		
		TextView tvExport = (TextView)v.findViewById(R.id.textViewExport);
		// The "{FORMAT}" placeholder in the chosen string is replaced with "mp3".
		tvExport.setText(nString.get(adsupported?934:937).replace("{FORMAT}","mp3"));		
		SetFont(v, R.id.textViewExport, false);		
		
		nString.Text(v, R.id.textViewBullet4, adsupported?935:58140);
		SetFont(v, R.id.textViewBullet4, false);		

		nString.Text(v, R.id.text_buyswitch, 938);
		SetFont(v, R.id.text_buyswitch, false);	
		
		nString.Text(v, R.id.text_keepfree, 939);
		SetFont(v, R.id.text_keepfree, false);	
        

		TextView bullet1=(TextView)v.findViewById(R.id.bullet1);
		// Ad-supported mode gives a checkmark in the subscription colour; free mode gives an "X"
		// in the disabled colour.
		bullet1.setTextColor(getActivity().getResources().getColor(adsupported?R.color.subscription_button_top:R.color.check_disabled));
		bullet1.setText(adsupported?"\u2713":"X");
		
		TextView bullet2 = (TextView)v.findViewById(R.id.bullet2);
		bullet2.setTextColor(getActivity().getResources().getColor(adsupported?R.color.subscription_button_top:R.color.check_disabled));
		bullet2.setText(adsupported?"\u2713":"X");
		
		
		nString.Text(v, R.id.text_confirm, 58192);
		SetFont(v, R.id.text_confirm, false);		
		
		final CheckBox checkBoxDontshow = (CheckBox)v.findViewById(R.id.checkBoxDontshow);
        checkBoxDontshow.setText(nString.get(58093));
        checkBoxDontshow.setTypeface(Font.Montserrat(getActivity()));
		checkBoxDontshow.setTypeface(Font.Montserrat(getActivity()));
		
	}

	public void switchMode(boolean b) {
		// Uses getView, so it works only after onCreateView has returned; the click handlers that
		// call it meet this.
		DoSwitchMode(getView(),b);
		
	}


	

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The listener is cleared right after, so it fires at most once per instance.
		if (adSplashListener != null) {
			adSplashListener.OnSplashClosed();
		}
		adSplashListener = null;
	}

	
	@Override
	  public void onStart()
	  {
	    super.onStart();
	    // safety check
	    if (getDialog() == null)
	      return;
	    // Returns early when the fragment has no dialog. Otherwise the window is 30 × GetDip()
	    // smaller than the screen in each dimension; for example, a width of 1080 with GetDip 3.0
	    // gives 1080 − 90 = 990.
	    int dialogWidth = (int)(RenderingUtils.GetScreenWidth() - RenderingUtils.GetDip()*30);
	    int dialogHeight =(int)(RenderingUtils.GetScreenHeight() - RenderingUtils.GetDip()*30);
	    
	    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	    // Full-screen flag hides the status bar while the splash is shown.
	    getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	  }

}
