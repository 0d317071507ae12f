/*
 * Builds a multiple-choice list dialog whose entries come from the server's instrument list,
 * ticking those already in the current list. The caller sets songid, the current instruments and
 * the listener before showing it. OK joins the ticked names with '|' and sends them for the song.
 * The listener's onInstrumentsSet runs only when that request succeeds, while
 * onFragmentInteraction runs on every dismissal.
 */
package com.taltabex.songtree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltabex.studio.R;

import java.util.ArrayList;

/**
 * Lets the owner of a song tick the instruments the song is looking for and sends them to the
 * server. The listener hears when the server took them and, in any case, when the dialog closes.
 */
public class SongtreeSetWantInstrument extends DialogFragment {
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
        void onInstrumentsSet();
    }

    /**
     * Id of the song to update; it stays 0 unless the caller sets it, and it is sent as it is.
     */
    public int songid = 0;
    /**
     * Names to tick once the list arrives, matched by exact string against the server's names; a
     * null list ticks nothing.
     */
    private ArrayList<String> currentInstruments = new ArrayList<>();
    private OnFragmentInteractionListener mListener = null;
    private ListView list;
    private ArrayAdapter<String> adapter;

    public void SetCurrentInstruments(ArrayList<String> instruments) {
        currentInstruments = instruments;
    }

    public void DoSetOnDismissListener(OnFragmentInteractionListener l) {
        mListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Starts empty; the instrument list request fills it later.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        SongtreeApi.GetInstrumentList(apiListener, false, false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_inst_title)
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendInstruments();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Example: with rows Bass, Drums and Guitar, and Bass and Guitar ticked, the pattern is
     * "Bass|Guitar". With nothing ticked the empty string is sent.
     */
    private void SendInstruments() {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (!list.isItemChecked(i))
                continue;
            if (pattern.length() > 0)
                pattern.append('|');
            pattern.append(adapter.getItem(i));
        }
        // Copied into a local so the callback uses the listener set at send time, even if the
        // field changes before the answer comes back.
        final OnFragmentInteractionListener l = mListener;
        SongtreeApi.SetInstrumentsWanted(getActivity(), songid, pattern.toString(), SongtreeApi.GetUserToken(), new SongtreeApi.RequestListener() {
            @Override
            public void OnRequestFinished(boolean success) {
                if (success && l != null)
                    l.onInstrumentsSet();
            }
        });
    }

    private final SongtreeApi.RequestListener apiListener = new SongtreeApi.RequestListener() {
        @Override
        public void OnInstrumentsListReceived(ArrayList<SongtreeApi.InstrumentInfo> instruments, boolean inUse, boolean loops) {
            // An answer without a list changes nothing, so the dialog keeps its rows.
            if (instruments == null || adapter == null)
                return;
            adapter.clear();
            for (SongtreeApi.InstrumentInfo info : instruments)
                adapter.add(info.name);
            // Ticks are set after all names are added, so every row index exists.
            for (int i = 0; i < adapter.getCount(); ++i)
                list.setItemChecked(i, currentInstruments != null && currentInstruments.contains(adapter.getItem(i)));
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        apiListener.CancelAllRequests();
        if (mListener != null)
            mListener.onFragmentInteraction();
    }
}
