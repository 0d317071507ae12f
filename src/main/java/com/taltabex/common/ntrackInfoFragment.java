/*
 * Shows an info page whose text comes from the nString table and whose slides change on a timer.
 * onCreateView inflates the layout, fills two text views, and starts a Timer. Every 3000 ms the
 * timer posts ToggleBullet to the main thread, which moves the selection between two bullets and
 * cross-fades between three slide images. onDetach cancels the timer, and a second onCreateView
 * cancels the old timer before starting a new one. One button opens the store listing and falls
 * back to a web URL when nothing can handle the store link.
 */
package com.taltabex.common;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.DismissDialogListener;

public class ntrackInfoFragment extends Fragment
{

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private OnFragmentInteractionListener mListener;

	public ntrackInfoFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment ntrackInfoFragment.
	 */
	public static ntrackInfoFragment newInstance(String param1, String param2)
	{
		ntrackInfoFragment fragment = new ntrackInfoFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The counters start so that the first tick gives bullet 0 and image step 1. Ticks then run
	 * bullet 0,1,0,1,... and image 1,2,0,1,..., so the combined pattern repeats every 6 ticks.
	 */
	int currentBullet = -1;
	int altImage = 0;

	public void ToggleBullet()
	{
		currentBullet++;
		altImage++;
		currentBullet = currentBullet % 2;
		altImage = altImage % 3;
		// A tick can arrive after the view is destroyed. The counters still advance, and the
		// method only returns early before touching views.
		if(getView() == null)
		{
			return;
		}

		{
			View b = getView().findViewById(R.id.bullet_info_1);
			if(b != null) b.setSelected(currentBullet == 0);

			b = getView().findViewById(R.id.bullet_info_2);
			if(b != null) b.setSelected(currentBullet == 1);
		}

		View image_old = null;
		View image_new = null;
		// Each case fades out the slide shown by the previous step. For example, step 1 hides
		// slide1 and shows slide2, and step 0 wraps from slide3 back to slide1.
		switch(altImage)
		{
			case 0:
				image_old = getView().findViewById(R.id.image_slide3);
				image_new = getView().findViewById(R.id.image_slide1);
				break;
			case 1:
				image_old = getView().findViewById(R.id.image_slide1);
				image_new = getView().findViewById(R.id.image_slide2);
				break;
			case 2:
				image_old = getView().findViewById(R.id.image_slide2);
				image_new = getView().findViewById(R.id.image_slide3);
				break;
		}

		// The two 300 ms alpha animations run at the same time and give the cross-fade.
		image_old.animate().setDuration(300).alpha(0).start();
		image_new.animate().setDuration(300).alpha(1).start();
	}

	Timer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.info, container, false);

		// auto-rotating bullets on main page
		{
			View b = v.findViewById(R.id.bullet_info_1);
			b.setSelected(true);

			TextView t1 = (TextView) v.findViewById(R.id.textViewAd1);
			if (t1 != null)
			{
				// The [DEVICE] placeholder in one table string is replaced by another table entry.
				String s = nString.get(713).replace("[DEVICE]", nString.get(2253));
				t1.setText(s);
			}

			TextView t2 = (TextView) v.findViewById(R.id.textViewAd2);
			if (t2 != null)
			{
				String s = nString.get(675);
				s += "\n\n";
				s += nString.get(676);
				t2.setText(s);
			}

			Button buttonClose = (Button) v.findViewById(R.id.buttonClose);
			if (buttonClose != null)
			{
				Typeface tf = Font.Awesome(getActivity());
				buttonClose.setTypeface(tf);
			}
			buttonClose.setOnClickListener(new DismissDialogListener(9, ntrackInfoFragment.this));

			// Cancelling first stops a repeated onCreateView from leaving two timers that would
			// each advance the slides.
			if (timer != null)
			{
				timer.cancel();
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					// TimerTask runs on the timer's background thread, and Android views may be
					// changed only on the main thread, so the toggle is posted to the main looper.
					Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							ToggleBullet();
						}
					});
				}
			}, 0, 3000);

			v.findViewById(R.id.get_ntrack_8).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// A market: URI needs an app store to handle it. Without one,
						// startActivity throws ActivityNotFoundException and the same listing
						// opens through its web address instead.
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taltabex.studio.demo")));
					}
					catch (ActivityNotFoundException anfe)
					{
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.taltabex.studio.demo")));
					}
				}
			});
		}

		return v;
	}

	public void onButtonPressed(Uri uri)
	{
		if (mListener != null)
		{
			mListener.onFragmentInteraction(uri);
		}
	}

	private void closeFragment(View view)
	{
		// Pops the top back stack entry synchronously rather than scheduling it.
		getFragmentManager().popBackStackImmediate();
	}

	/**
	 * A static entry point that lets outside code reach the private closeFragment.
	 */
	public static void onCloseClicked(ntrackInfoFragment fragment, View view)
	{
		fragment.closeFragment(view);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments exist only when the fragment was made through newInstance.
		if (getArguments() != null)
		{
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;

		// Cancelling and purging stops any further ToggleBullet posts once the fragment leaves its
		// activity.
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
		}
	}

	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction(Uri uri);
	}
}
