/*
 * Shows the upgrade panel: a purchase button labeled with the price, and a four-slide carousel
 * with matching bullet indicators. onCreateView inflates the layout, wires the button to the host
 * activity's purchase flow and starts a Timer that, at once and then every 3 seconds, posts
 * ToggleBullet to the main thread. ToggleBullet advances the shared counters currentBullet and
 * altImage and cross-fades the slides; onDetach cancels the timer. The factory stores two string
 * arguments that onCreate reads back.
 */
package com.taltabex.tuner;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GetTunerProFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GetTunerProFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Created in each onCreateView call and cancelled only in onDetach.
     */
    Timer timer;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public GetTunerProFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GetTunerProFragment.
     */
    public static GetTunerProFragment newInstance(String param1, String param2) {
        GetTunerProFragment fragment = new GetTunerProFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Both start at -1 so the first tick, which runs with no delay, moves them to 0: bullet 1
     * selected and slide 1 shown.
     */
    int currentBullet = -1;
    int altImage = -1;

    // advances the bullet selection and cross-fades to the next slide image
    void ToggleBullet()
    {
        // Increment then modulo keeps both in 0..3; after 3 the next tick gives 4 % 4 = 0,
        // wrapping to the first slide.
        currentBullet++;
        altImage++;

        currentBullet %= 4;
        altImage %= 4;

        // The counters advance even when there is no view, so a tick that arrives without a view
        // still moves the sequence on.
        if (getView() == null)
            return;

        {
            // Each block selects its bullet only when it matches currentBullet, so exactly one
            // bullet is selected at a time.
            View someView = getView().findViewById(R.id.bullet_info_1);
            if (someView != null)
                someView.setSelected(currentBullet == 0);
        }
        {
            View someView = getView().findViewById(R.id.bullet_info_2);
            if (someView != null)
                someView.setSelected(currentBullet == 1);
        }
        {
            View someView = getView().findViewById(R.id.bullet_info_3);
            if (someView != null)
                someView.setSelected(currentBullet == 2);
        }
        {
            View someView = getView().findViewById(R.id.bullet_info_4);
            if (someView != null)
                someView.setSelected(currentBullet == 3);
        }

        // Each case fades out the previous slide and fades in the next; case 0 fades out slide 4
        // to close the wrap. Default is never reached, since altImage stays in 0..3.
        View mustGo = null, imageToShow = null;
        switch (altImage) {
            case 0:
                mustGo = getView().findViewById(R.id.image_slide4);
                imageToShow = getView().findViewById(R.id.image_slide1);
                break;
            case 1:
                mustGo = getView().findViewById(R.id.image_slide1);
                imageToShow = getView().findViewById(R.id.image_slide2);
                break;
            case 2:
                mustGo = getView().findViewById(R.id.image_slide2);
                imageToShow = getView().findViewById(R.id.image_slide3);
                break;
            case 3:
                mustGo = getView().findViewById(R.id.image_slide3);
                imageToShow = getView().findViewById(R.id.image_slide4);
                break;
            default:
                break;
        }
        if (mustGo != null && imageToShow != null) {
            // Both fades run 300 ms at once, producing the cross-fade.
            mustGo.animate().setDuration(300).alpha(0.f).start();
            imageToShow.animate().setDuration(300).alpha(1.f).start();
        }

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both parameters stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.getpro_panel, container, false);

        Button buyOnce = (Button)v.findViewById(R.id.get_pro_button);

        // The label is the get_pro string followed directly by the price text from DiapasonApp.
        buyOnce.setText( getString(R.string.get_pro) + DiapasonApp.GetPriceInBraces());

        // The click casts the host activity to TunerProManager, so a host that does not implement
        // it throws ClassCastException here.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TunerProManager)getActivity()).StartPurchaseForAdsRemoval();
            }
        };
        v.findViewById(R.id.get_pro_button).setOnClickListener(ocl);
        // Bullet 1 is selected before the first tick runs.
        v.findViewById(R.id.bullet_info_1).setSelected(true);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // TimerTask runs on the Timer's own background thread, so each tick posts ToggleBullet to
        // the main looper, where views may be changed; delay 0, period 3000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToggleBullet();
                    }
                });

            }
        }, 0, 3000);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // cancel stops future ticks and purge drops cancelled tasks from the queue; a Runnable
        // already posted may still run, which ToggleBullet handles through its getView check.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
