/*
 * Shows a panel with a parent song's name, author and avatar, plus close and upload buttons that
 * report back to the hosting activity. The song comes from the public parentSongInfo field.
 * onSaveInstanceState writes it into the saved bundle, and onActivityCreated reads it back when
 * the fragment is recreated. onViewStateRestored, which the framework calls after
 * onActivityCreated, then fills the text views and asks SongtreeApi for the avatar. Button clicks
 * go to the host through OnFragmentInteractionListener, which onAttach requires the activity to
 * implement.
 */
package com.taltabex.songtree;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SongtreeOverdubbingPanel.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SongtreeOverdubbingPanel#newInstance} factory method to
 * create an instance of this fragment.
 *
 */

public class SongtreeOverdubbingPanel extends Fragment {
    /**
     * Keys for the two strings that newInstance puts in the argument bundle and onCreate reads
     * back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * The song this panel shows. The caller sets it before the panel is displayed. While it is
     * null, nothing is saved and the song views are left unfilled.
     */
    public SongInfo parentSongInfo;
    private String mParam1;
    private String mParam2;

    /**
     * The host activity, held only from onAttach until onDetach. The click handlers check it for
     * null because a click can still arrive after detach.
     */
    private OnFragmentInteractionListener mListener;

    public SongtreeOverdubbingPanel() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SongtreeOverdubbingPanel.
     */
    public static SongtreeOverdubbingPanel newInstance(String param1, String param2) {
        // The strings go into the arguments bundle rather than fields, so the framework supplies
        // them again when it recreates the fragment through the empty constructor.
        SongtreeOverdubbingPanel fragment = new SongtreeOverdubbingPanel();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



        // Rebuilds the song from the keys that onSaveInstanceState wrote. If the recreated
        // fragment has no SongInfo, a new one is created. Missing keys fall back to an empty
        // string or to member id 0, so any non-null bundle yields a SongInfo.
        if (savedInstanceState != null) {
            if (parentSongInfo == null)
                parentSongInfo = new SongInfo();

            parentSongInfo.screenname = savedInstanceState.getString("screenname","");
            parentSongInfo.name = savedInstanceState.getString("songname","");
            parentSongInfo.avatar = savedInstanceState.getString("avatar","");
            parentSongInfo.memberId = savedInstanceState.getInt("memberid",0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time instead of silently losing clicks later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_songtree_overdubbing_panel, container, false);

        Typeface font = Font.Awesome(getActivity());
        ((TextView)v.findViewById(R.id.close)).setTypeface(font);
        ((TextView)v.findViewById(R.id.clouduploadtext)).setTypeface(font);

        // Both buttons end the panel through the same callback and differ only in the Result they
        // pass.
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onFragmentInteractionOverdubbingClosed(Result.Close);
                }
            }
        });

        v.findViewById(R.id.cloudupload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onFragmentInteractionOverdubbingClosed(Result.Upload);
                }
            }
        });

        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated. The song's name is stored
        // under "songname", not "name".
        if (parentSongInfo != null) {
            outState.putString("screenname", parentSongInfo.screenname);
            outState.putString("songname", parentSongInfo.name);
            outState.putInt("memberid", parentSongInfo.memberId);
            outState.putString("avatar", parentSongInfo.avatar);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Called on every view-state restore, including the first creation with a null bundle.
        // This is therefore where the song first appears on screen.
        if (parentSongInfo != null) {
            ((TextView)getView().findViewById(R.id.songname)).setText(parentSongInfo.name);
            ((TextView)getView().findViewById(R.id.songauthor)).setText(parentSongInfo.screenname);

            SongtreeApi.GetImage(parentSongInfo.avatar, parentSongInfo.memberId, new SongtreeApi.RequestListener() {
                @Override
                public void OnImageReceived(boolean success, String urlValue, int requestId) {
                    // The image answer comes back later through a callback. By then the view may
                    // be destroyed, so each lookup stops quietly if it finds nothing.
                    if (getView() == null) return;
                    RoundedImageView imageView = (RoundedImageView)getView().findViewById(R.id.songimage);
                    if (imageView == null) return;

                    if (success && urlValue != null) {
                        // Clears the URI first so that setting the same URI again still counts as
                        // a change and reloads.
                        imageView.setImageURI(null);
                        imageView.setImageURI(Uri.parse(urlValue));
                    }
                    else
                    {
                        // Used when the request fails or returns no URL.
                        imageView.setImageResource(R.drawable.default_avatar);
                    }
                }
            });
        }
    }

    /**
     * Tells the host which button closed the panel.
     */
    public enum Result
    {
        Close,
        Upload
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionOverdubbingClosed(Result result);
    }
}
