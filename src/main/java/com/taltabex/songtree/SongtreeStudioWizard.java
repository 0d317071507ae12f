/*
 * Shows a three-button choice screen whose labels, icon fonts and click results all depend on the
 * current WizardMode. The constructor picks the starting mode from DiapasonApp.IsSongtree().
 * onSaveInstanceState and onCreate carry the mode across recreation, and onActivityCreated calls
 * UpdateWizardMode once the view exists, labelling the buttons from GetButtonText and
 * GetButtonTypeface. A click either pushes a fresh wizard in a deeper mode through SwitchToWizard
 * or reports a WizardResult to the hosting activity, cast to OnFragmentInteractionListener. In the
 * Songtree flow, SingPlayOrExplore leads on to SingCoverOrOriginal or
 * PlayCoverOrOriginalOrNewSong.
 */
package com.taltabex.songtree;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltabex.common.NativeUtility;
import com.taltabex.common.nString;
import com.taltabex.common.utils.Font;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

import unnamed.DelayedTask;

/**
 * Activities that contain this fragment must implement the
 * {@link com.taltabex.songtree.SongtreeStudioWizard.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link com.taltabex.songtree.SongtreeStudioWizard#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class SongtreeStudioWizard extends Fragment {

	/**
	 * Selects which label set and click actions the three buttons use; WizardModeNTrack is the
	 * start mode outside Songtree, and the other three form the Songtree flow.
	 */
	public enum WizardMode {
		WizardModeSingPlayOrExplore,
		WizardModeSingCoverOrOriginal,
		WizardModePlayCoverOrOriginalOrNewSong,
		WizardModeNTrack
	};
	
	/**
	 * Values handed to the activity's onFragmentInteraction; the fragment only passes them on and
	 * does not act on them itself.
	 */
	public enum  WizardResult{
		WIZARD_RESULT_BASES, WIZARD_RESULT_COVER, WIZARD_RESULT_UPLOAD, WIZARD_RESULT_NEW_SONG, WIZARD_RESULT_CLOSE, 
		WIZARD_RESULT_SING_ON_COVER, WIZARD_RESULT_SING_ON_ORIGINAL, WIZARD_RESULT_CLOSE_COVERS
	};
    /**
     * The fragment initialization parameters
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle key under which onSaveInstanceState stores the mode's enum name for onCreate to read
     * back.
     */
    private static final String STATE_WIZARD_MODE = "wizard_mode";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    
    /**
     * Package-private so SwitchToWizard can set it on a new instance right after construction,
     * overriding the constructor default before the fragment is attached.
     */
    WizardMode wizardMode;
    
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SongtreeStudioWizard.
     */
    public static SongtreeStudioWizard newInstance(String param1, String param2) {
    	// Both strings travel in the argument bundle, which is kept across recreation, and
    	// onCreate copies them into mParam1 and mParam2.
    	SongtreeStudioWizard fragment = new SongtreeStudioWizard();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public SongtreeStudioWizard() {
        // This default holds unless SwitchToWizard or a saved state replaces it; a recreated
        // fragment runs this constructor again, which is why onCreate restores the saved mode.
        if(DiapasonApp.IsSongtree()) {
        	wizardMode = WizardMode.WizardModeSingPlayOrExplore;
        } else {
        	wizardMode = WizardMode.WizardModeNTrack;
        }
    }

	public String GetButtonText(int i) {
		// Each label is the icon text from a string resource, three spaces, then a localized
		// caption from nString; UpdateWizardMode relies on the icon sitting at the start of the
		// string. An index a mode does not define falls through to the empty string, e.g. index 2
		// in WizardModeSingCoverOrOriginal, which hides the third button.
		switch(wizardMode) {
		case WizardModeSingCoverOrOriginal:
			switch(i) {
			case 0:
				return getActivity().getText(R.string.fa_songtree_disc) + "   " + nString.get(2343);
			case 1:
				return getActivity().getText(R.string.fa_music) + "   " + nString.get(2344);
			}
			break;
			
		case WizardModePlayCoverOrOriginalOrNewSong:
			switch(i) {
			case 0:
				return getActivity().getText(R.string.fa_music) + "   " + nString.get(2340);
			case 1:
				return getActivity().getText(R.string.fa_songtree_disc) + "   " + nString.get(2341);
			case 2:
				return getActivity().getText(R.string.fa_songtree_mic) + "   " + nString.get(2342);
			}
			break;
			
		case WizardModeSingPlayOrExplore:
			switch(i) {
			case 0:
				return getActivity().getText(R.string.fa_songtree_vocals) + "   " + nString.get(2337);
			case 1:
				return getActivity().getText(R.string.fa_songtree_play_note) + "   " + nString.get(2338);
			case 2:
				return getActivity().getText(R.string.fa_songtree_explore) + "   " + nString.get(2339);
			}
			break;
		case WizardModeNTrack:
			switch(i) {
				case 0:
					return getActivity().getText(R.string.fa_microphone) + "   " + nString.get(2334);
				case 1:
					return getActivity().getText(R.string.fa_music) + "   " + nString.get(2335);
				case 2:
					return getActivity().getText(R.string.fa_cloud_upload) + "   " + nString.get(2336);
			}
			break;
		}
		return "";
	}
	public Typeface GetButtonTypeface(int i) {
		// Picks the font for the icon part of label i: every NTrack icon uses Font.Awesome, while
		// in the Songtree modes only the fa_music icon does (index 0 in
		// PlayCoverOrOriginalOrNewSong, index 1 in SingCoverOrOriginal) and every other icon uses
		// Font.Songtree.
		if(wizardMode == WizardMode.WizardModeNTrack) {
			return Font.Awesome(getActivity());
		}
		Typeface st = Font.Songtree(getActivity());
		if(wizardMode == WizardMode.WizardModePlayCoverOrOriginalOrNewSong) {
			if( i== 0)
				return Font.Awesome(getActivity());
		} else if(wizardMode == WizardMode.WizardModeSingCoverOrOriginal) {
			if( i== 1)
				return Font.Awesome(getActivity());
		}

		return st;
	}
	public void SwitchToWizard(WizardMode new_wizard_mode) {
		Log.d("songtreewizard", "SwitchToWizard");
		// A new instance is created rather than changing this one's mode, so the current step
		// stays on the back stack and pressing back returns to it.
		SongtreeStudioWizard wizard = new SongtreeStudioWizard();
		wizard.wizardMode = new_wizard_mode;
	    FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
        fragmentTransaction.replace(R.id.content_view_group, wizard, WizardFragmentTag);
        fragmentTransaction.addToBackStack("wizardmode");
        // commitAllowingStateLoss lets the switch run even after the activity has saved its state,
        // at the cost that the transaction can be lost if the activity is then recreated.
        fragmentTransaction.commitAllowingStateLoss();		
	}
	public void UpdateWizardMode() {
		// Needs the inflated view, so it can only run after onCreateView; onActivityCreated is
		// where it is called.
		View view = getView();
        String firstButtonText = GetButtonText(0);
        Typeface firstButton = GetButtonTypeface(0);
        SpannableStringBuilder sb = new SpannableStringBuilder(firstButtonText);
        // Characters 0 to 2, the start of the label where the icon text sits, get the icon font,
        // 1.5 times the size and a fixed color; the rest goes back to the default typeface. These
        // spans need a label of at least two characters, which indexes 0 and 1 have in every mode.
        sb.setSpan(new CustomTypefaceSpan("", firstButton), 0 /* start */, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE );
        sb.setSpan(new RelativeSizeSpan(1.5f), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#b01e52")), 0, 2,  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        Typeface default_ = Typeface.DEFAULT;
        sb.setSpan(new CustomTypefaceSpan("", default_), 2 /* start */, firstButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Button b = (Button)view.findViewById(R.id.find_bases);
        b.setText(sb);

        // The second and third buttons repeat the same span layout, each with its own icon color.
        String secondButtonText = GetButtonText(1);
        Typeface secondButtonTypeface = GetButtonTypeface(1);
        SpannableStringBuilder sb2 = new SpannableStringBuilder(secondButtonText);
        sb2.setSpan(new CustomTypefaceSpan("", secondButtonTypeface), 0 /* start */, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE );
        sb2.setSpan(new RelativeSizeSpan(1.5f), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sb2.setSpan(new ForegroundColorSpan(Color.parseColor("#51a1bf")), 0, 2,  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sb2.setSpan(new CustomTypefaceSpan("", default_), 2 /* start */, secondButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b = (Button)view.findViewById(R.id.find_cover);
        b.setText(sb2);

        String thirdButtonText = GetButtonText(2);
        Typeface thirdButtonType = GetButtonTypeface(2); 
        // An empty label means the mode has no third choice; INVISIBLE rather than GONE keeps the
        // button's space in the layout.
        if(thirdButtonText.length() == 0) {
        	b = (Button)view.findViewById(R.id.upload_current);
            b.setVisibility(View.INVISIBLE);
        	
        } else {
        	b = (Button)view.findViewById(R.id.upload_current);
            b.setVisibility(View.VISIBLE);

	        SpannableStringBuilder sb3 = new SpannableStringBuilder(thirdButtonText);
	        sb3.setSpan(new CustomTypefaceSpan("", thirdButtonType), 0 /* start */, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE );
	        sb3.setSpan(new RelativeSizeSpan(1.5f), 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        sb3.setSpan(new ForegroundColorSpan(Color.parseColor("#14a29d")), 0, 2,  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	
	        sb3.setSpan(new CustomTypefaceSpan("", default_), 2 /* start */, thirdButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        b.setText(sb3);
        }
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UpdateWizardMode();
	}

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // mListener is set only when the host implements the interface; otherwise the error is
        // reported and mListener stays null.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
        	DelayedTask.reportError(activity, " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Restores the mode written by onSaveInstanceState, overriding the constructor default;
        // the stored value is an enum name, so valueOf maps it back exactly.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_WIZARD_MODE) != null) {
            wizardMode = WizardMode.valueOf(savedInstanceState.getString(STATE_WIZARD_MODE));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the mode lets a wizard pushed by SwitchToWizard reopen at the same step after
        // recreation instead of at the constructor default.
        outState.putString(STATE_WIZARD_MODE, wizardMode.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.songtree_studio_wizard, container, false);
        // A clickable root consumes touches, so they do not reach views behind the wizard.
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        view.findViewById(R.id.find_bases).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// First button: moves from SingPlayOrExplore to SingCoverOrOriginal, reports
				// SING_ON_COVER in SingCoverOrOriginal, and reports BASES in NTrack and
				// PlayCoverOrOriginalOrNewSong.
				if(wizardMode == WizardMode.WizardModeSingPlayOrExplore) {
					SwitchToWizard(WizardMode.WizardModeSingCoverOrOriginal);
				} else if ( wizardMode == WizardMode.WizardModeSingCoverOrOriginal) {
					((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_SING_ON_COVER);
				} else {
					((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_BASES);
				}
			}
		});
        view.findViewById(R.id.find_cover).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Second button: moves from SingPlayOrExplore to PlayCoverOrOriginalOrNewSong,
				// reports SING_ON_ORIGINAL in SingCoverOrOriginal, and reports COVER in the other
				// two modes.
				if(wizardMode == WizardMode.WizardModeSingPlayOrExplore) {
					SwitchToWizard(WizardMode.WizardModePlayCoverOrOriginalOrNewSong);
				} else if ( wizardMode == WizardMode.WizardModeSingCoverOrOriginal) {
					((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_SING_ON_ORIGINAL);
				} else {
					((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_COVER);
				}
			}
		});
        view.findViewById(R.id.upload_current).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Third button: reports CLOSE from SingPlayOrExplore, does nothing in
				// SingCoverOrOriginal where it is hidden, and otherwise reports NEW_SONG under
				// Songtree or UPLOAD outside it.
				if(wizardMode == WizardMode.WizardModeSingPlayOrExplore) {
					((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_CLOSE);
				} else if ( wizardMode == WizardMode.WizardModeSingCoverOrOriginal) {
					// no third choice in this mode
				} else {
					if(DiapasonApp.IsSongtree()) {
						((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_NEW_SONG);
					} else {
						((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_UPLOAD);
					}
				}
			}
		});
        
        // The close button's whole label is drawn in the Awesome font.
        Typeface font = Font.Awesome(getActivity());
        Button closeButton = (Button)view.findViewById(R.id.close);
        closeButton.setTypeface(font);
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(WizardResult.WIZARD_RESULT_CLOSE);
				// Runs after onFragmentInteraction returns, so it sees whatever the activity
				// changed while handling CLOSE.
				NativeUtility.CheckShowSingleTrackUI();
			}
		});
        
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not hold on to an activity it has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(WizardResult result);
    }
    
    /**
     * Tag under which SwitchToWizard adds each wizard, so the activity can look up the current one
     * by tag.
     */
    final public static String WizardFragmentTag = "songtree_wizard_fragment";

}
